package com.pellevel.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellevel.jdbc.net.OPConnect;
import com.pellevel.jdbc.pool.OPConnectManage;
import com.pellevel.stubs.server.StandInServer;

import org.junit.Test;

/** The pool lends connections and resets or drops dead ones. */
public class OPConnectManageTest extends JdbcTestBase {

	@Test
	public void lendsResetsAndDrops() throws Exception {
		OPConnectManage pool = conn.getOPConnectManage();
		OPConnect c = pool.getConnect();
		assertTrue(c.isActive());
		pool.freeConnect(c);
		assertSame(c, pool.getConnect());

		// the server goes away and comes back on the same port: the session is reset
		int port = server.getPort();
		server.close();
		server = StandInServer.start(port, null, null);
		pool.freeConnect(c);
		assertSame(c, pool.getConnect());
		assertTrue(c.isActive());

		// a closed connection is dropped and a new one made
		c.destroy();
		pool.freeConnect(c);
		OPConnect d = pool.getConnect();
		assertNotSame(c, d);
		assertTrue(d.isActive());
		pool.freeConnect(d);
		assertEquals(0, conn.createStatement().executeUpdate("UPDATE Realtime SET AV = 1"));
	}

	@Test(expected = IllegalStateException.class)
	public void noServerNoConnection() throws Exception {
		int port = server.getPort();
		server.close();
		new SQLConnection(new com.pellevel.jdbc.net.OPConf("127.0.0.1", port, null, null)).getOPConnectManage().getConnect();
	}
}
