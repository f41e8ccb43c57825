package com.pellevel.jdbc;

import com.pellevel.jdbc.net.OPConf;
import com.pellevel.stubs.server.StandInServer;
import com.pellevel.stubs.server.Store;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;

/**
 * A stand-in server on a free port holding the points W3.N.P1, W3.N.P2 (AX) and W3.N.P3 (DX),
 * and an SQLConnection to it through the stand-in native library.
 */
public abstract class JdbcTestBase {

	protected StandInServer server;
	protected SQLConnection conn;
	protected int p1, p2, p3;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, null, null);
		Store store = server.getStore();
		int node = store.insert(Store.NODE, 1, "N", null, null).id;
		p1 = store.insert(Store.AX, node, "P1", null, null).id;
		p2 = store.insert(Store.AX, node, "P2", null, null).id;
		p3 = store.insert(Store.DX, node, "P3", null, null).id;
		conn = new SQLConnection(new OPConf("127.0.0.1", server.getPort(), null, null));
	}

	@After
	public void stopServer() throws Exception {
		conn.close();
		server.close();
	}

	/** The value of one column of one point's real-time row, read with SELECT. */
	protected double realtime(String column, int id) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("select " + column + " from Realtime where ID = " + id);
		try {
			return rs.next() ? rs.getDouble(1) : Double.NaN;
		} finally {
			rs.close();
		}
	}
}
