package com.pellevel.net;

import com.pellevel.stubs.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

/**
 * Starts a stand-in server on a free port and connects a V3 client to it, as a user would.
 */
public abstract class V3TestBase {

	static StandInServer server;
	static OPConnect conn;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0, null, null);
		conn = new OPConnect("127.0.0.1", server.getPort(), "user", "pw");
	}

	@AfterClass
	public static void stopServer() throws IOException {
		conn.close();
		server.close();
	}

	/** Inserts a node into W3 and returns its id. */
	static int insertNode(String name) throws IOException {
		return conn.insertNode(conn.createNode(1, name)).getID();
	}

	/** Inserts a point of the type under the node and returns it as the server answered. */
	static OPStaticInfo insertPoint(int nodeId, String name, String type) throws IOException {
		return conn.insertPointStaticInfo(conn.createStaticInfo(nodeId, name, type));
	}
}
