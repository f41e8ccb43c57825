package com.pellevel.net.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPPooledConnects;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.stubs.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ACL login of the V3 client, the lightning connect, real-time values and
 * archives, against a server that requires login.
 */
public class LightningTest {

	static StandInServer server;
	static com.pellevel.net.OPConnect v3;
	static int ax;
	static int dx;
	/** A whole second two hours ago; archives are written from here. */
	static final long T = (System.currentTimeMillis() / 1000 - 7200) * 1000;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0, "admin", "secret");
		v3 = new com.pellevel.net.OPConnect("127.0.0.1", server.getPort(), "admin", "secret");
		int node = v3.insertNode(v3.createNode(1, "LINE")).getID();
		ax = v3.insertPointStaticInfo(v3.createStaticInfo(node, "FLOW", "AX")).getID();
		dx = v3.insertPointStaticInfo(v3.createStaticInfo(node, "PUMP", "DX")).getID();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		v3.close();
		server.close();
	}

	static OPConnect connect(String password, boolean zip) throws IOException {
		return new OPConnect("127.0.0.1", server.getPort(), 60, "admin", password).connect(zip);
	}

	/**
	 * The V3 client logs in, alone and pooled; with a wrong password the connection ends
	 * closed with UsersException and the pool hands out nothing.
	 */
	@Test
	public void v3LoginAndRefusal() throws Exception {
		assertEquals("W3.LINE.FLOW", "W3.LINE." + v3.getPointStaticInfo(ax).getPN());
		try {
			new com.pellevel.net.OPConnect("127.0.0.1", server.getPort(), "admin", "wrong");
			fail("refused login gave a connection");
		} catch (UsersException expected) {
		}
		OPPooledConnects pool = new OPPooledConnects("127.0.0.1", server.getPort(), "admin", "secret");
		IOPConnect pooled = pool.getConnect();
		assertEquals("FLOW", pooled.getPointStaticInfo(ax).getPN());
		pool.freeConnect(pooled);
		pool.closeAll();
		OPPooledConnects wrong = new OPPooledConnects("127.0.0.1", server.getPort(), "admin", "wrong");
		assertNull(wrong.getConnect());
		wrong.closeAll();
	}

	/**
	 * With and without zip, one connection closed and connected again, values
	 * written are read back and unknown points count as errors; a wrong password is refused.
	 */
	@Test
	public void connectWriteAndLoadDynamic() throws Exception {
		OPConnect conn = new OPConnect("127.0.0.1", server.getPort(), 60, "admin", "secret");
		conn.close();
		for (boolean zip : new boolean[] { true, false }) {
			conn.connect(zip);
			double av = zip ? 12.5 : 7.25;
			assertEquals(0, conn.writeDynamic(Arrays.asList(new DynamicData(ax, (short) 0, av),
					new DynamicData(dx, (short) 0, 1))));
			assertEquals(1, conn.writeDynamic(Arrays.asList(new DynamicData(0x7fffff, (short) 0, 1))));
			Map<Integer, DynamicData> read = conn.loadDynamic(Arrays.asList(ax, dx, 0x7fffff));
			assertEquals(av, read.get(ax).getAV(), 0);
			assertEquals(1, read.get(dx).getAV(), 0);
			assertTrue(read.containsKey(0x7fffff));
			assertNull(read.get(0x7fffff));
			assertTrue(Math.abs(read.get(ax).getTM().getTime() - System.currentTimeMillis()) < 5000);
			conn.close();
		}
		try {
			connect("wrong", true);
			fail("wrong password accepted");
		} catch (IOException expected) {
			assertEquals("login is refused by server", expected.getMessage());
		}
	}

	/** An archive larger than a page is written and read back, oldest first. */
	@Test
	public void writeArchiveInPagesAndLoad() throws Exception {
		int rows = 100005;
		List<ArchiveData> datas = new ArrayList<ArchiveData>();
		for (int i = 0; i < rows; i++)
			datas.add(new ArchiveData(ax, new Date(T + i * 1000L), (short) 0, i % 100));
		Map<Integer, List<ArchiveData>> archive = new HashMap<Integer, List<ArchiveData>>();
		archive.put(ax, datas);
		OPConnect conn = connect("secret", true);
		assertEquals(Collections.singletonMap(ax, 0), conn.writeArchive(archive, false));
		Map<Integer, List<ArchiveData>> read = conn.loadHisDatas(Arrays.asList(ax), new Date(T),
				new Date(T + (rows - 1) * 1000L), OPConnect.HIS_TYPE_SAMPLE, 1);
		List<ArchiveData> back = read.get(ax);
		assertEquals(rows, back.size());
		assertEquals(T, back.get(0).getTM().getTime());
		assertEquals(99, back.get(99999).getAV(), 0);
		conn.close();
	}

	/**
	 * A span under 300 s with zip is resampled locally: analog values are interpolated on
	 * the grid, digital ones keep the earlier sample.
	 */
	@Test
	public void localResampling() throws Exception {
		long t0 = T - 3600 * 1000L;
		Map<Integer, List<ArchiveData>> archive = new HashMap<Integer, List<ArchiveData>>();
		archive.put(ax, Arrays.asList(new ArchiveData(ax, new Date(t0), (short) 0, 10),
				new ArchiveData(ax, new Date(t0 + 4000), (short) 0, 18)));
		archive.put(dx, Arrays.asList(new ArchiveData(dx, new Date(t0), (short) 0, 1),
				new ArchiveData(dx, new Date(t0 + 4000), (short) 0, 0)));
		OPConnect conn = connect("secret", true);
		conn.writeArchive(archive);
		Map<Integer, List<ArchiveData>> read = conn.loadHisDatas(Arrays.asList(ax, dx), new Date(t0),
				new Date(t0 + 4000), OPConnect.HIS_TYPE_SPAN, 2, true);
		assertEquals("[10.0, 14.0, 18.0]", values(read.get(ax)));
		assertEquals("[1.0, 1.0, 1.0]", values(read.get(dx)));
		assertEquals(t0 + 2000, read.get(ax).get(1).getTM().getTime());
		assertEquals(t0 + 4000, read.get(dx).get(2).getTM().getTime());
		// irregular samples: a pair shorter than the way to the next grid point is skipped
		long t1 = t0 - 60 * 1000L;
		archive.clear();
		archive.put(ax, Arrays.asList(new ArchiveData(ax, new Date(t1), (short) 0, 10),
				new ArchiveData(ax, new Date(t1 + 5000), (short) 0, 20),
				new ArchiveData(ax, new Date(t1 + 6000), (short) 0, 22),
				new ArchiveData(ax, new Date(t1 + 12000), (short) 0, 10)));
		conn.writeArchive(archive);
		read = conn.loadHisDatas(Arrays.asList(ax), new Date(t1), new Date(t1 + 12000), OPConnect.HIS_TYPE_SPAN, 4, true);
		assertEquals("[10.0, 18.0, 18.0, 10.0]", values(read.get(ax)));
		assertEquals(t1 + 8000, read.get(ax).get(2).getTM().getTime());
		conn.close();
	}

	static String values(List<ArchiveData> datas) {
		List<Double> values = new ArrayList<Double>();
		for (ArchiveData data : datas)
			values.add(data.getAV());
		return values.toString();
	}
}
