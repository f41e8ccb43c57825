package com.pellevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.exception.io.NetIOProtocolException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Connecting, databases and nodes, point static info, and the small programs.
 */
public class V3ConnectTest extends V3TestBase {

	/** The connection has loaded the metadata and answers the server time. */
	@Test
	public void connectLoadsMetaData() throws Exception {
		long time = conn.getServerTime();
		assertTrue(Math.abs(time - System.currentTimeMillis()) < 5000);
		assertEquals("UTF-8", conn.getDataBaseMetaData().getEncoding());
		assertEquals(0x30200, conn.getDataBaseMetaData().getCommProtocolVersion().getValue());
		assertEquals(72, conn.getDataBaseMetaData().getStatic(32).getTotalLength());
		assertEquals(10, conn.getDataBaseMetaData().getDynamic(32).getTotalLength());
		assertEquals(14, conn.getDataBaseMetaData().getDynamic(36).getTotalLength());
		OPConnect other = new OPConnect("127.0.0.1", server.getPort(), "user", "pw");
		other.close();
		try {
			other.getServerTime();
			fail("closed connection answered");
		} catch (java.io.IOException expected) {
		}
	}

	/** The database list, nodes inserted and found again. */
	@Test
	public void databasesAndNodes() throws Exception {
		OPDB[] dbs = conn.getDBs();
		assertEquals(1, dbs.length);
		assertEquals("W3", dbs[0].getName());
		assertEquals(1, dbs[0].getId());
		assertEquals(1, dbs[0].getServerID());
		int id = insertNode("Boiler");
		assertEquals(1, id >> 21);
		OPNode[] more = conn.insertNodes(new OPNode[] { conn.createNode(1, "TURBINE"), conn.createNode(1, "FAN") });
		assertEquals("FAN", more[1].getName());
		HashSet<String> names = new HashSet<String>();
		for (OPNode node : conn.getAllNodesByDBName("W3"))
			names.add(node.getName());
		assertTrue(names.containsAll(Arrays.asList("BOILER", "TURBINE", "FAN")));
		assertEquals(id, conn.getNodeByNodeName("W3.BOILER").getID());
		assertNull(conn.getNodeByNodeName("W3.NO_NODE"));
		// a name with a dot is refused before anything is sent
		assertNull(conn.createNode(1, "A.B"));
	}

	/** Point static info inserted, read by name and id, changed and deleted. */
	@Test
	public void pointStaticInfo() throws Exception {
		int node = insertNode("PUMP");
		OPStaticInfo ax = conn.createStaticInfo(node, "flow", "AX");
		ax.putValue("EU", "t/h");
		ax.putValue("ED", "feed flow");
		OPStaticInfo dx = conn.createStaticInfo(node, "RUN", OPNetConst.RT_DX_TYPE);
		OPStaticInfo[] done = conn.insertPointStaticInfos(new OPStaticInfo[] { ax, dx });
		int id = done[0].getID();
		assertEquals(node, done[0].getND());

		OPStaticInfo byName = conn.getPointStaticInfo("W3.PUMP.FLOW");
		assertEquals(id, byName.getID());
		assertEquals("FLOW", byName.getPN());
		assertEquals("AX", byName.getRT());
		assertEquals("t/h", byName.getEU());
		assertEquals("feed flow", byName.getED());
		assertEquals("DX", conn.getPointStaticInfo(done[1].getID()).getRT());
		assertEquals(2, conn.getPointStaticInfos(new int[] { id, done[1].getID() }).size());

		byName.putValue("EU", "kg/s");
		assertEquals("kg/s", conn.updatePointStaticInfo(byName).getEU());
		assertEquals("kg/s", conn.getPointStaticInfo(id).getEU());
		// modify inserts what is not there yet
		OPStaticInfo level = conn.modifyPointStaticInfo(conn.createStaticInfo(node, "LEVEL", "R8"));
		assertEquals("R8", conn.getPointStaticInfo("W3.PUMP.LEVEL").getRT());

		assertEquals(3, conn.getAllPointStaticInfosByNodeName("W3.PUMP").length);
		Map<Integer, String> names = conn.getPointNamesMap("W3.PUMP");
		assertEquals("LEVEL", names.get(level.getID()));
		assertEquals(Integer.valueOf(id), conn.getPointIdsMap("W3.PUMP").get("FLOW"));
		List<OPStaticInfo> all = conn.getAllPointStaticInfosByDBName("W3");
		assertTrue(all.size() >= 3);

		assertEquals(0, conn.deletePointStaticInfo("W3.PUMP.LEVEL"));
		assertNull(conn.getPointStaticInfo("W3.PUMP.LEVEL"));
		assertArrayEquals(new int[] { 0, 0 }, conn.deletePointStaticInfos(new String[] { "W3.PUMP.FLOW", "W3.PUMP.RUN" }));
		assertEquals(0, conn.getAllPointStaticInfosByNodeName("W3.PUMP").length);
	}

	/** Refusals and argument errors, answered as the code says. */
	@Test
	public void staticInfoErrors() throws Exception {
		int node = insertNode("ERR");
		insertPoint(node, "P", "AX");
		// the server refuses a second point of that name: the result holds null
		assertNull(conn.insertPointStaticInfos(new OPStaticInfo[] { conn.createStaticInfo(node, "P", "AX") })[0]);
		// an update of a point that is not there
		assertNull(conn.updatePointStaticInfo(conn.createStaticInfo(node, "NONE", "AX")));
		assertEquals(1, conn.deletePointStaticInfo("W3.ERR.NONE"));
		Map<String, OPStaticInfo> found = conn.getPointStaticInfos(new String[] { "W3.ERR.P", "W3.ERR.NONE" });
		assertEquals(2, found.size());
		assertNull(found.get("W3.ERR.NONE"));
		// argument checks: nothing is sent
		assertNull(conn.getPointStaticInfos(new String[0]));
		assertNull(conn.getPointStaticInfos((int[]) null));
		assertNull(conn.insertPointStaticInfos(new OPStaticInfo[0]));
		assertNull(conn.createStaticInfo(node, "BAD NAME", OPNetConst.RT_AX_TYPE));
		assertNull(conn.createStaticInfo(node, "X", ""));
		// a refused request: the error code's message from errorcode.xml
		try {
			conn.getPointNamesMap("W3.NOTHING");
			fail("no error");
		} catch (NetIOProtocolException e) {
			assertEquals(1, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("object does not exist"));
		}
		// the connection goes on after a refusal
		assertEquals("P", conn.getPointStaticInfo("W3.ERR.P").getPN());
	}

	/** The small programs print what their comments say. */
	@Test
	public void smallPrograms() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			A.main(new String[0]);
			OPNetConst.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String nl = System.lineSeparator();
		assertEquals("0" + nl + "1" + nl + "2" + nl + "3" + nl + "4" + nl + "270544960" + nl, buf.toString());
	}
}
