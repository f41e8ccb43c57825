package com.pellevel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellevel.net.pool.SocketIO;
import com.pellevel.stubs.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;

/**
 * Pooled connections and session connections against the stand-in server.
 */
public class OPPooledConnectsTest {

	static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0, null, null);
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.close();
	}

	static OPPooledConnects pool() {
		return new OPPooledConnects("127.0.0.1", server.getPort(), "user", "pw");
	}

	/** Writes an AX value to W3.node.name, inserting node and point first when asked. */
	static void write(IOPConnect conn, String node, String name, double av, boolean insert) throws IOException {
		if (insert) {
			int id = conn.insertNode(conn.createNode(1, node)).getID();
			conn.insertPointStaticInfo(conn.createStaticInfo(id, name, "AX"));
		}
		OPDynamicData d = conn.createDynamicData("AX");
		d.putValue("AV", av);
		conn.insertPointDynamicData(new String[] { "W3." + node + "." + name }, new OPDynamicData[] { d });
	}

	/** Connections read and write; a freed connection's socket serves the next one. */
	@Test
	public void pooledConnectionsReuseSockets() throws Exception {
		OPPooledConnects pool = pool();
		assertEquals("sockets:2,active:0,min:2,max:10", pool.getUsage());
		IOPConnect conn = pool.getConnect();
		write(conn, "POOL", "P1", 4.5, true);
		SocketIO socket = conn.getSocketIO();
		assertTrue(socket.isNewCreate());
		assertEquals("sockets:2,active:1,min:2,max:10", pool.getUsage());
		pool.freeConnect(conn);
		assertEquals("sockets:2,active:0,min:2,max:10", pool.getUsage());

		IOPConnect again = pool.getConnect();
		assertSame(socket, again.getSocketIO());
		assertFalse(socket.isNewCreate());
		assertEquals(4.5, again.getPointDynamicData("W3.POOL.P1").getAV(), 0);
		// The second socket logs in on its own and takes the metadata the first one loaded.
		IOPConnect other = pool.getConnect();
		assertSame(pool.getOPMetaData(), again.getDataBaseMetaData());
		assertSame(pool.getOPMetaData(), other.getDataBaseMetaData());
		assertEquals(4.5, other.getPointDynamicData("W3.POOL.P1").getAV(), 0);
		assertEquals("sockets:2,active:2,min:2,max:10", pool.getUsage());
		pool.closeAll();
	}

	/** Past max the pool answers null; freeing above max or above min really closes the socket. */
	@Test
	public void sizeRules() throws Exception {
		OPPooledConnects pool = pool();
		pool.setMaxConn(3);
		IOPConnect a = pool.getConnect(), b = pool.getConnect(), c = pool.getConnect();
		assertNotNull(c);
		assertNull(pool.getConnect());
		pool.freeConnect(c); // three in use, above min 2
		assertEquals("sockets:2,active:2,min:2,max:3", pool.getUsage());

		pool.setMaxConn(1);
		assertNull(pool.getConnect()); // two sockets, above the new max
		SocketIO socket = b.getSocketIO();
		pool.freeConnect(b);
		assertFalse(socket.getChannel().isOpen());
		assertEquals("sockets:1,active:1,min:2,max:1", pool.getUsage());
		pool.closeAll();
	}

	/** closeConnect closes one socket, closeAll every socket, free or in use. */
	@Test
	public void closeConnectAndCloseAll() throws Exception {
		OPPooledConnects pool = pool();
		IOPConnect a = pool.getConnect(), b = pool.getConnect(), c = pool.getConnect();
		SocketIO sa = a.getSocketIO(), sb = b.getSocketIO(), sc = c.getSocketIO();
		pool.closeConnect(a);
		assertFalse(sa.getChannel().isOpen());
		pool.freeConnect(c);
		assertEquals("sockets:2,active:1,min:2,max:10", pool.getUsage());
		pool.closeAll();
		assertFalse(sb.isConnected());
		assertFalse(sc.isConnected());
		assertEquals("sockets:0,active:0,min:2,max:10", pool.getUsage());
	}

	/**
	 * A reused socket whose server is gone fails its probe; the pool drops it and the fresh sockets
	 * it tries next (a third one too), and answers null.
	 */
	@Test
	public void deadServerGivesNull() throws Exception {
		StandInServer gone = StandInServer.start(0, null, null);
		OPPooledConnects pool = new OPPooledConnects("127.0.0.1", gone.getPort(), "user", "pw");
		pool.freeConnect(pool.getConnect());
		pool.setMinConn(3);
		pool.socketPool.initialize();
		gone.close();
		assertNull(pool.getConnect());
		assertEquals("sockets:0,active:0,min:3,max:10", pool.getUsage());
	}

	/** A server restarted before the pool's first use: its closed sockets don't pass for a greeting. */
	@Test(timeout = 10000)
	public void serverRestartedBeforeFirstUse() throws Exception {
		StandInServer first = StandInServer.start(0, null, null);
		OPPooledConnects pool = new OPPooledConnects("127.0.0.1", first.getPort(), "user", "pw");
		first.close();
		StandInServer again = StandInServer.start(first.getPort(), null, null);
		assertNull(pool.getConnect());
		assertTrue(pool.getConnect().getServerTime() > 0);
		pool.closeAll();
		again.close();
	}

	/**
	 * A point's value comes from the server first, then from the polling thread's cache;
	 * a point nobody asks for drops out after its lifetime.
	 */
	@Test
	public void sessionConnectionsAnswerFromCache() throws Exception {
		OPSessionConnects pool = new OPSessionConnects("127.0.0.1", server.getPort(), "user", "pw");
		IOPConnect conn = pool.getConnect();
		write(conn, "SESS", "A", 1.5, true);
		write(conn, "SESS2", "B", 2.5, true);
		assertEquals(1.5, conn.getPointDynamicData("W3.SESS.A").getAV(), 0);
		assertEquals(2.5, conn.getPointDynamicData("W3.SESS2.B").getAV(), 0);
		write(conn, "SESS", "A", 3.5, false);
		assertTrue(waitFor(pool, conn, "W3.SESS.A", 3.5));

		// Only A is asked for from here on; B leaves the polled names and the cache.
		assertTrue(waitFor(pool, conn, "W3.SESS2.B", false));
		assertFalse(pool.requestPointNames.contains("W3.SESS2.B"));
		assertTrue(pool.responsePointDynamicDatas.containsKey("W3.SESS.A"));
		pool.closeAll();
		// The polling thread stops with the pool: no later round opens a socket again.
		Thread.sleep(1500);
		assertEquals("sockets:0,active:0,min:2,max:10", pool.getUsage());
	}

	/**
	 * Asks for A every 200 ms, for 10 s at most, until the cache holds the point or not (a
	 * Boolean), or the answer is the cache's own record with the value (a Double).
	 */
	static boolean waitFor(OPSessionConnects pool, IOPConnect conn, String name, Object expect) throws Exception {
		for (int i = 0; i < 50; i++) {
			OPDynamicData a = conn.getPointDynamicData("W3.SESS.A");
			OPDynamicData cached = pool.responsePointDynamicDatas.get(name);
			if (expect instanceof Boolean ? expect.equals(cached != null)
					: cached != null && cached == a && expect.equals(a.getAV()))
				return true;
			Thread.sleep(200);
		}
		return false;
	}
}
