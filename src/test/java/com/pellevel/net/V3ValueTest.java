/*
 * Drives an OPConnect against the test server for values: real-time writes and reads, history
 * insert, query, update and delete, statistics, alarm records and concurrent queries. Tests share
 * the class-wide server and connection from V3TestBase, and the @BeforeClass here adds the node
 * UNIT, which holds most of their points. The helpers value, history and at build data and dates
 * relative to T, so samples lie at T, T+10 s, T+20 s and T+30 s and query windows read as seconds
 * from T. Each test uses its own point names, since the node and server outlive a single test.
 */
package com.pellevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Real-time values, history, statistics and alarms.
 */
public class V3ValueTest extends V3TestBase {

	/** A whole second an hour ago; history samples are written from here. */
	static final long T = (System.currentTimeMillis() / 1000 - 3600) * 1000;
	/**
	 * Id of the UNIT node, set once before any test runs.
	 */
	static int node;

	@BeforeClass
	public static void nodeForValues() throws Exception {
		node = insertNode("UNIT");
	}

	/**
	 * Real-time data of the given type with only AV set and no TM, so the write carries no time of
	 * its own.
	 */
	static OPDynamicData value(String type, double av) {
		OPDynamicData d = conn.createDynamicData(type);
		d.putValue("AV", av);
		return d;
	}

	/**
	 * One sample per value, 10 s apart: history("AX", 1, 2, 3, 4) puts 1 at T, 2 at T+10000, 3 at
	 * T+20000 and 4 at T+30000 ms.
	 */
	static OPHisData[] history(String type, double... values) {
		OPHisData[] datas = new OPHisData[values.length];
		for (int i = 0; i < values.length; i++) {
			datas[i] = conn.createHisData(type);
			datas[i].putValue("TM", T + i * 10000L);
			datas[i].putValue("AV", values[i]);
		}
		return datas;
	}

	/**
	 * Multiplying by 1000L keeps the product in long arithmetic before it is added to T.
	 */
	static Date at(int seconds) {
		return new Date(T + seconds * 1000L);
	}

	/** Values written single and batch, by id and by name, read back with their flags. */
	@Test
	public void realTimeValues() throws Exception {
		int ax = insertPoint(node, "RT_AX", "AX").getID();
		int i4 = insertPoint(node, "RT_I4", "I4").getID();
		insertPoint(node, "RT_R8", "R8");
		OPDynamicData d = value("AX", 12.5);
		d.setAlarmHigh(true);
		d.setQuality("Bad");
		// A return of 0 is success; the alarm-high flag and the Bad quality travel with the value
		// and are checked on the read below.
		assertEquals(0, conn.insertPointDynamicData(ax, d));
		OPDynamicData read = conn.getPointDynamicData("W3.UNIT.RT_AX");
		assertEquals(12.5, read.getAV(), 0);
		assertTrue(read.isAlarmHigh());
		assertFalse(read.isAlarmLow());
		assertEquals("Bad", read.getQuality());
		// No TM was sent, and the time read back lies within 5 s of now rather than near T.
		assertTrue(Math.abs(read.getTime() - System.currentTimeMillis()) < 5000);

		assertEquals(0, conn.updatePointDynamicData(i4, value("I4", 70000), true));
		// Batch writes answer one code per point, here 0 for each.
		assertArrayEquals(new int[] { 0, 0 }, conn.insertPointDynamicData(new String[] { "W3.UNIT.RT_AX",
				"W3.UNIT.RT_R8" }, new OPDynamicData[] { value("AX", 1.5), value("R8", 2.25) }));
		assertArrayEquals(new int[] { 0 }, conn.insertPointDynamicData(new int[] { ax }, new OPDynamicData[] { value("AX", 3) }));
		// An unknown name stays in the map as a key with a null value.
		Map<String, OPDynamicData> map = conn.getPointDynamicDatas(new String[] { "W3.UNIT.RT_R8", "W3.UNIT.NONE" });
		assertEquals(2.25, map.get("W3.UNIT.RT_R8").getAV(), 0);
		assertTrue(map.containsKey("W3.UNIT.NONE"));
		assertNull(map.get("W3.UNIT.NONE"));
		OPDynamicData[] byIds = conn.getPointDynamicDatasByIds(new int[] { ax, i4 });
		// ax reads 3, the last of 12.5, 1.5 and 3 written to it.
		assertEquals(3, byIds[0].getAV(), 0);
		assertEquals(70000, byIds[1].getValue().intValue());
		// This form keeps the order of the names, with null in the slot of an unknown one.
		OPDynamicData[] byNames = conn.getPointDynamicDatas2(new String[] { "W3.UNIT.NONE", "W3.UNIT.RT_I4" });
		assertNull(byNames[0]);
		// RT_I4 was written without a quality and reads back Good.
		assertEquals("Good", byNames[1].getQuality());
		// argument checks
		assertEquals(-1, conn.updatePointDynamicData(ax, null));
		assertNull(conn.getPointDynamicDatas(new String[0]));
		assertNull(conn.getPointDynamicData(""));
	}

	/** History written (by name, by id, cached), read as sample, span and plot, deleted. */
	@Test
	public void history() throws Exception {
		int dx = insertPoint(node, "H_DX", "DX").getID();
		insertPoint(node, "H_AX", "AX");
		Map<String, OPHisData[]> byName = new HashMap<String, OPHisData[]>();
		byName.put("W3.UNIT.H_AX", history("AX", 1, 2, 3, 4));
		// One code per map entry comes back, here a single 0.
		assertArrayEquals(new int[] { 0 }, conn.insertPointHistorys(byName));
		Map<Integer, OPHisData[]> byId = new HashMap<Integer, OPHisData[]>();
		byId.put(dx, history("DX", 0, 1, 1, 0));
		assertArrayEquals(new int[] { 0 }, conn.insertPointHistorysByID(byId, true));

		// Interval 1 in sample mode returns all four stored samples between 0 and 30 s, the last
		// holding 4.
		OPHisData[] sample = conn.getPointHistory("W3.UNIT.H_AX", at(0), at(30), OPNetConst.HISTORY_DATA_SAMPLE, 1);
		assertEquals(4, sample.length);
		assertEquals(T, sample[0].getTime());
		assertEquals(4, sample[3].getAV(), 0);
		// span: a value every 5 s from start to end, the sample before holds
		OPHisData[] span = conn.getPointHistory(dx, at(0), at(20), OPNetConst.HISTORY_DATA_SPAN, 5);
		// Steps of 5 s from 0 to 20 s give 0, 5, 10, 15 and 20 s, five values. At 10 s the DX
		// sample 1 applies, so span[2] is 1.
		assertEquals(5, span.length);
		assertEquals(1, span[2].getAV(), 0);
		assertEquals(T + 15000, span[3].getTime());
		// plot: first, min, max and last of each interval
		OPHisData[] plot = conn.getPointHistory("W3.UNIT.H_AX", at(0), at(39), OPNetConst.HISTORY_DATA_PLOT, 40);
		// 0 to 39 s is a single 40 s interval whose first and min are 1 and whose max and last are
		// 4; two records come back, the second holding 4.
		assertEquals(2, plot.length);
		assertEquals(4, plot[1].getAV(), 0);
		// At 15 s the sample from 10 s, value 2, applies; DX at exactly 10 s gives its own sample
		// there, 1.
		assertEquals(2, conn.getPointHistoryValue("W3.UNIT.H_AX", at(15)).getAV(), 0);
		assertEquals(1, conn.getPointHistoryValue(dx, at(10)).getAV(), 0);

		Map<String, Map<Long, OPHisData>> keyed = conn.getPointHistorys2(new String[] { "W3.UNIT.H_AX" }, at(0), at(30), OPNetConst.HISTORY_DATA_SAMPLE, 1);
		// getPointHistorys2 keys each point's samples by time, so T+20000 maps to 3; the by-id
		// form keys points by the id as a string.
		assertEquals(3, keyed.get("W3.UNIT.H_AX").get(T + 20000).getAV(), 0);
		assertEquals(4, conn.getPointHistorys2(new int[] { dx }, at(0), at(30), OPNetConst.HISTORY_DATA_SAMPLE, 1).get(dx + "").size());
		// Each name pairs with its own window: H_AX over 0 to 10 s gives samples 1 and 2, and H_DX
		// over 20 to 30 s gives two samples.
		Map<String, OPHisData[]> ranges = conn.getPointHistorys(new String[] { "W3.UNIT.H_AX", "W3.UNIT.H_DX" },
				new Date[] { at(0), at(20) }, new Date[] { at(10), at(30) }, OPNetConst.HISTORY_DATA_SAMPLE, 1);
		assertEquals(2, ranges.get("W3.UNIT.H_AX")[1].getAV(), 0);
		assertEquals(2, ranges.get("W3.UNIT.H_DX").length);

		// One sample of 9 at T, replacing the stored 1 there.
		OPHisData[] changed = history("AX", 9);
		assertEquals(0, conn.updatePointHistory("W3.UNIT.H_AX", changed));
		// a point with no data sends nothing; the others are written
		Map<String, OPHisData[]> withEmpty = new HashMap<String, OPHisData[]>();
		withEmpty.put("W3.UNIT.H_AX", changed);
		withEmpty.put("W3.UNIT.H_DX", new OPHisData[0]);
		// Two entries go in but only one code comes back, because H_DX has no samples to send.
		assertArrayEquals(new int[] { 0 }, conn.updatePointHistorys(withEmpty));
		assertEquals(9, conn.getPointHistory("W3.UNIT.H_AX", at(0), at(0), OPNetConst.HISTORY_DATA_SAMPLE, 1)[0].getAV(), 0);
		// Deleting 0 to 15 s removes the samples at T and T+10 s, leaving two of the four.
		assertEquals(0, conn.deletePointHistorys(new OPHisDeleteDelegate("W3.UNIT.H_AX", at(0), at(15))));
		assertEquals(2, conn.getPointHistory("W3.UNIT.H_AX", at(0), at(30), OPNetConst.HISTORY_DATA_SAMPLE, 1).length);
	}

	/** History argument checks and an unknown point: null, as the code says. */
	@Test
	public void historyErrors() throws Exception {
		// An unknown point gives null rather than an exception.
		assertNull(conn.getPointHistory("W3.UNIT.NONE", at(0), at(10), OPNetConst.HISTORY_DATA_SAMPLE, 1));
		assertNull(conn.getPointHistorys(new String[0], at(0), at(10), OPNetConst.HISTORY_DATA_SAMPLE, 1));
		// Interval 0, an end before the start and mode 3 are each refused with null.
		assertNull(conn.getPointHistory("W3.UNIT.X", at(0), at(10), OPNetConst.HISTORY_DATA_SAMPLE, 0));
		assertNull(conn.getPointHistory("W3.UNIT.X", at(10), at(0), OPNetConst.HISTORY_DATA_SAMPLE, 1));
		assertNull(conn.getPointHistory("W3.UNIT.X", at(0), at(10), 3, 1));
		// An empty map gives null, not an empty code array.
		assertNull(conn.updatePointHistorys(new HashMap<String, OPHisData[]>()));
		// The statistics query also answers null for these arguments, including kind 2.
		assertNull(conn.getPointStat("W3.UNIT.X", at(0), at(10), OPNetConst.STAT_DATA_MAX, 1));
		assertNull(conn.getPointStat("W3.UNIT.X", at(0), at(10), 2, 10));
	}

	/** Statistics of each kind over the stored history, by name and id, with fill mode. */
	@Test
	public void statistics() throws Exception {
		int id = insertPoint(node, "S_AX", "AX").getID();
		Map<String, OPHisData[]> map = new HashMap<String, OPHisData[]>();
		map.put("W3.UNIT.S_AX", history("AX", 1, 2, 3, 4));
		conn.insertPointHistorys(map, false);
		// Values in the order the loop visits the kinds. Over 0 to 30 s the values 1, 2 and 3 each
		// apply for 10 s: 60 is 10+20+30, 3 and 1 are the extremes, 2 is their mean and 2/3 is
		// their population variance.
		double[] expected = { 60, 3, 1, 2, 2, 2 / 3.0 };
		// The loop relies on the kind constants being consecutive from FLOW to VARIANCE, since
		// expected is indexed by kind minus STAT_DATA_FLOW.
		for (int kind = OPNetConst.STAT_DATA_FLOW; kind <= OPNetConst.STAT_DATA_VARIANCE; kind++) {
			OPStatData[] stats = conn.getPointStat("W3.UNIT.S_AX", at(0), at(30), kind, 30);
			assertEquals(1, stats.length);
			assertEquals("kind " + kind, expected[kind - OPNetConst.STAT_DATA_FLOW], stats[0].getValue(), 1e-9);
		}
		// 0 to 40 s in 20 s intervals gives two records; the second covers 20 to 40 s, whose max
		// is 4.
		OPStatData[] two = conn.getPointStat(id, at(0), at(40), OPNetConst.STAT_DATA_MAX, 20);
		assertEquals(2, two.length);
		assertEquals(T, two[0].getTime());
		assertEquals(4, two[1].getValue(), 0);
		// SUMSTAT records are OPSumStatData keyed by the id as a string; over 0 to 30 s the max of
		// 3 falls at T+20000 and cavg is 2.
		OPSumStatData sum = (OPSumStatData) conn.getPointStats(new int[] { id }, at(0), at(30), OPNetConst.STAT_DATA_SUMSTAT, 30).get(id + "")[0];
		assertEquals(3, sum.getMax(), 0);
		assertEquals(T + 20000, sum.getMaxTime());
		assertEquals(2, sum.getCavg(), 0);
		// from 5 s: 2, 3 and 4 held 10, 10 and 5 s: time-weighted avg 2.8, arithmetic cavg 3
		sum = (OPSumStatData) conn.getPointStats(new int[] { id }, at(5), at(35), OPNetConst.STAT_DATA_SUMSTAT, 30).get(id + "")[0];
		assertEquals(2.8, sum.getAvg(), 1e-9);
		assertEquals(3, sum.getCavg(), 1e-9);
		// The clone keeps the time and the time-weighted average.
		OPSumStatData copy = sum.clone();
		assertEquals(sum.getTime(), copy.getTime());
		assertEquals(2.8, copy.getAvg(), 1e-9);
		// fill mode: the value held at the start of the interval counts
		assertEquals(2, conn.getPointStat("W3.UNIT.S_AX", at(5), at(35), OPNetConst.STAT_DATA_MIN, 30, 0)[0].getValue(), 0);
		assertEquals(1, conn.getPointStat("W3.UNIT.S_AX", at(5), at(35), OPNetConst.STAT_DATA_MIN, 30, 1)[0].getValue(), 0);
		assertEquals(1, conn.getPointStat(id, at(5), at(35), OPNetConst.STAT_DATA_MIN, 30, 1)[0].getValue(), 0);
	}

	/** History and statistics queries share a connection with other requests. */
	@Test
	public void queriesFromTwoThreads() throws Exception {
		// A separate connection, so closing it leaves the shared conn open for the other tests.
		final OPConnect shared = new OPConnect("127.0.0.1", server.getPort(), "user", "pw");
		// A one-element array lets the anonymous thread hand any Throwable back to the test
		// thread.
		final Throwable[] failed = new Throwable[1];
		Thread queries = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 200; i++) {
						// The unknown point keeps answers short; what matters is that interleaved
						// requests on one connection raise nothing.
						shared.getPointHistorys(new String[] { "W3.UNIT.NONE" }, at(0), at(10), OPNetConst.HISTORY_DATA_SAMPLE, 1);
						shared.getPointStats(new String[] { "W3.UNIT.NONE" }, at(0), at(10), OPNetConst.STAT_DATA_MAX, 10, 0);
					}
				} catch (Throwable e) {
					failed[0] = e;
				}
			}
		};
		queries.start();
		// Meanwhile the test thread sends 400 server-time requests over the same connection.
		for (int i = 0; i < 400; i++)
			shared.getServerTime();
		queries.join();
		shared.close();
		// join makes the thread's write to failed visible here, so any exception it caught fails
		// the test.
		assertNull(failed[0]);
	}

	/** Alarm flags written, real-time and historical alarm records by database and node. */
	@Test
	public void alarms() throws Exception {
		int alarmNode = insertNode("ALARMS");
		int hot = insertPoint(alarmNode, "HOT", "AX").getID();
		int open = insertPoint(alarmNode, "OPEN", "DX").getID();
		// Two seconds in the past, so the alarms raised next fall after it.
		Date before = new Date(System.currentTimeMillis() - 2000);
		OPDynamicData on = value("AX", 99);
		// AS of 1 << 7 is written with the value, and HOT then reads back isAlarm.
		on.putValue("AS", 1 << 7);
		assertArrayEquals(new int[] { 0 }, conn.updatePointAlarm(new String[] { "W3.ALARMS.HOT" }, new OPDynamicData[] { on }));
		OPDynamicData dxOn = value("DX", 1);
		dxOn.putValue("AS", 1 << 7);
		conn.updatePointAlarm(new int[] { open }, new OPDynamicData[] { dxOn });
		assertTrue(conn.getPointDynamicData("W3.ALARMS.HOT").isAlarm());

		// Null times with true ask for the node's real-time records: HOT first, then OPEN with
		// type 1.
		List<AlarmData> real = conn.requestAlrmRecord("W3.ALARMS", null, null, true);
		assertEquals(2, real.size());
		assertEquals(hot, real.get(0).getID());
		assertEquals(99, real.get(0).getAV(), 0);
		assertEquals(1, real.get(1).getType());
		// the alarm of HOT goes off: no longer real-time, still in the history
		conn.updatePointAlarm(new int[] { hot }, new OPDynamicData[] { value("AX", 5) });
		assertEquals(1, conn.requestAlrmRecord(alarmNode, null, null, true).size());
		Date after = new Date(System.currentTimeMillis() + 2000);
		// false asks for history between before and after, where both alarms remain.
		List<AlarmData> his = conn.requestAlrmRecord(alarmNode, before, after, false);
		assertEquals(2, his.size());
		assertTrue(his.get(0).getTime() >= before.getTime());
		assertTrue(conn.requestAlrmRecord(before, after, false).size() >= 2);
		// A window that ends before the alarms yields an empty list rather than null.
		assertEquals(0, conn.requestAlrmRecord(alarmNode, new Date(0), before, false).size());
	}
}
