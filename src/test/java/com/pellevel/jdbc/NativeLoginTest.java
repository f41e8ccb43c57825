/*
 * Checks that a server started with user op and password secret accepts a connection with those
 * credentials and refuses one with a wrong password.
 */
package com.pellevel.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pellevel.jdbc.net.OPConf;
import com.pellevel.stubs.server.StandInServer;

import org.junit.Test;

/** Against a server that requires login, the native library logs in with the connection's user. */
public class NativeLoginTest {

	@Test
	public void loginAcceptedAndRefused() throws Exception {
		StandInServer server = StandInServer.start(0, "op", "secret");
		SQLConnection conn = new SQLConnection(new OPConf("127.0.0.1", server.getPort(), "op", "secret"));
		// Making this SQLConnection does not fail; the refusal shows only when a statement needs a
		// connection.
		SQLConnection wrong = new SQLConnection(new OPConf("127.0.0.1", server.getPort(), "op", "wrong"));
		try {
			// No points exist on this server, so the update counts 0.
			assertEquals(0, conn.createStatement().executeUpdate("UPDATE Realtime SET AV = 1"));
			try {
				wrong.createStatement().executeUpdate("UPDATE Realtime SET AV = 1");
				fail();
			} catch (IllegalStateException e) {
				// refused: no connection
			}
		} finally {
			conn.close();
			wrong.close();
			server.close();
		}
	}
}
