// Stand-in for the plant real-time database server: its in-memory store (databases, nodes, points,
// real-time values, history, alarm events).
package com.pellevel.stubs.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the stand-in server knows, in memory. A database is named "W3", a node "W3.NODE", a
 * point "W3.NODE.POINT" (names are kept upper case). Database ids are 1, 2, ...; node and point ids
 * are database id &lt;&lt; 21 | sequence. All methods are thread safe.
 */
public class Store {

	/** Templates: 15 server/database, 16 node, 17 system, 32..36 the point types AX, DX, I2, I4, R8. */
	public static final int DB = 15, NODE = 16, SYSTEM = 17, AX = 32, DX = 33, I2 = 34, I4 = 35, R8 = 36;
	/** Length of the fixed static bytes: ID int@0, ND int@4, PN string(32)@8, RT(8)@40, EU(16)@48, SG(8)@64. */
	public static final int STATIC_LENGTH = 72;
	/** Number of var (string) static fields: ED (0), EX (1). */
	public static final int VAR_COUNT = 2;
	/** The alarm flag of AS. */
	public static final int ALARM_BIT = 1 << 7;
	/** Error codes (errorcode.xml). */
	public static final int NOT_EXIST = 1, EXIST = 2, BAD_ARGUMENT = 3, UNSUPPORTED = 4, TYPE_MISMATCH = 5;

	/** A database, node or point. */
	public static class Item {
		public final int id;
		public final int template;
		public final int parent;
		/** Last part of the name (PN), upper case. */
		public final String name;
		/** Full name, e.g. "W3.NODE.POINT", upper case. */
		public final String fullName;
		/** Fixed static bytes (STATIC_LENGTH); ID, ND and PN are kept in step by the store. */
		public byte[] fixed;
		/** Var static fields (ED, EX). */
		public String[] vars;
		/** Real-time value: time (s), status, value. */
		public int tm;
		public short as;
		public double av;
		/** Time (s) at which the alarm flag last went on. */
		public int alarmTm;
		final TreeMap<Integer, Sample> history = new TreeMap<Integer, Sample>();

		Item(int id, int template, int parent, String name, String fullName) {
			this.id = id;
			this.template = template;
			this.parent = parent;
			this.name = name;
			this.fullName = fullName;
		}

		public boolean isPoint() {
			return template >= AX && template <= R8;
		}

		/** Point type 0..4 (AX, DX, I2, I4, R8). */
		public int type() {
			return template - AX;
		}

		public boolean isAlarm() {
			return (as & ALARM_BIT) != 0;
		}
	}

	/** One history sample. */
	public static class Sample {
		public final int tm;
		public final short as;
		public final double av;

		public Sample(int tm, short as, double av) {
			this.tm = tm;
			this.as = as;
			this.av = av;
		}
	}

	/** The alarm flag of a point went on. */
	public static class AlarmEvent {
		public final int id;
		public final int tm;
		public final short as;
		public final int type;
		public final double av;

		AlarmEvent(int id, int tm, short as, int type, double av) {
			this.id = id;
			this.tm = tm;
			this.as = as;
			this.type = type;
			this.av = av;
		}
	}

	/** Refusal of a change, with its error code. */
	public static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		public final int code;

		public Refused(int code) {
			super("error " + code);
			this.code = code;
		}
	}

	/** Told of every change of a point's real-time value (after the change). */
	public interface Listener {
		void valueChanged(Item point);
	}

	private final Map<Integer, Item> byId = new HashMap<Integer, Item>();
	private final Map<String, Item> byName = new HashMap<String, Item>();
	private final Map<Integer, Integer> sequences = new HashMap<Integer, Integer>();
	private final List<AlarmEvent> alarms = new ArrayList<AlarmEvent>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final int created = now();

	/** A store holding the database "W3" (id 1). */
	public Store() {
		try {
			insert(DB, 0, "W3", null, null);
		} catch (Refused e) {
			throw new IllegalStateException(e);
		}
	}

	/** Now in seconds. */
	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Time (s) the schema was made. */
	public int getCreated() {
		return created;
	}

	public synchronized Item get(int id) {
		return byId.get(id);
	}

	public synchronized Item get(String fullName) {
		return fullName == null ? null : byName.get(fullName.toUpperCase());
	}

	public synchronized List<Item> databases() {
		return children(0);
	}

	/** Direct children of a database or node (0: the databases), by id. */
	public synchronized List<Item> children(int parentId) {
		TreeMap<Integer, Item> sorted = new TreeMap<Integer, Item>();
		for (Item item : byId.values())
			if (item.parent == parentId)
				sorted.put(item.id, item);
		return new ArrayList<Item>(sorted.values());
	}

	/** The item itself if it is a point, else all points below it, by id. */
	public synchronized List<Item> pointsUnder(Item item) {
		List<Item> list = new ArrayList<Item>();
		if (item.isPoint())
			list.add(item);
		else
			for (Item child : children(item.id))
				list.addAll(pointsUnder(child));
		return list;
	}

	/** All points, by id. */
	public synchronized List<Item> points() {
		List<Item> list = new ArrayList<Item>();
		for (Item db : databases())
			list.addAll(pointsUnder(db));
		return list;
	}

	/**
	 * Inserts a database (template 15, parent 0), a node (16/17, under a database) or a point
	 * (32..36, under a node) and assigns its id. fixed and vars may be null.
	 */
	public synchronized Item insert(int template, int parentId, String name, byte[] fixed, String[] vars)
			throws Refused {
		Item parent = byId.get(parentId);
		if (template != DB && parent == null)
			throw new Refused(NOT_EXIST);
		boolean fits = template == DB ? parentId == 0
				: template == NODE || template == SYSTEM ? parent.template == DB
				: template >= AX && template <= R8 && parent.template == NODE;
		if (name == null || name.isEmpty() || name.indexOf('.') >= 0 || !fits)
			throw new Refused(BAD_ARGUMENT);
		name = name.toUpperCase();
		String fullName = parent == null ? name : parent.fullName + "." + name;
		if (byName.containsKey(fullName))
			throw new Refused(EXIST);
		int id;
		if (template == DB) {
			id = 1;
			while (byId.containsKey(id))
				id++;
		} else {
			int db = parentId >> 21 == 0 ? parentId : parentId >> 21;
			int seq = sequences.containsKey(db) ? sequences.get(db) + 1 : 1;
			sequences.put(db, seq);
			id = db << 21 | seq;
		}
		Item item = new Item(id, template, parentId, name, fullName);
		setStatic(item, fixed, vars);
		byId.put(id, item);
		byName.put(fullName, item);
		return item;
	}

	/** Replaces the static fields of an item; its ID, ND and PN stay. */
	public synchronized void update(Item item, byte[] fixed, String[] vars) {
		setStatic(item, fixed, vars);
	}

	/** Deletes an item with everything below it. */
	public synchronized void delete(Item item) {
		for (Item child : children(item.id))
			delete(child);
		byId.remove(item.id);
		byName.remove(item.fullName);
	}

	private static void setStatic(Item item, byte[] fixed, String[] vars) {
		byte[] b = new byte[STATIC_LENGTH];
		if (fixed != null)
			System.arraycopy(fixed, 0, b, 0, Math.min(fixed.length, STATIC_LENGTH));
		ByteBuffer.wrap(b).putInt(0, item.id).putInt(4, item.parent);
		byte[] pn = item.name.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 32; i++)
			b[8 + i] = i < pn.length ? pn[i] : 0;
		item.fixed = b;
		item.vars = new String[VAR_COUNT];
		for (int i = 0; i < VAR_COUNT; i++)
			item.vars[i] = vars != null && i < vars.length && vars[i] != null ? vars[i] : "";
	}

	/**
	 * Sets the real-time value of a point (tm 0: now), records an alarm event when the alarm flag
	 * goes on, then tells the listeners.
	 */
	public void setValue(Item point, int tm, short as, double av) {
		synchronized (this) {
			if (tm == 0)
				tm = now();
			boolean wasAlarm = point.isAlarm();
			point.tm = tm;
			point.as = as;
			point.av = av;
			if (!wasAlarm && point.isAlarm()) {
				point.alarmTm = tm;
				alarms.add(new AlarmEvent(point.id, tm, as, point.type(), av));
			}
		}
		for (Listener l : listeners)
			l.valueChanged(point);
	}

	/** The real-time value of a point (time, status, value) as one consistent sample. */
	public synchronized Sample getValue(Item point) {
		return new Sample(point.tm, point.as, point.av);
	}

	/** Stores (or replaces) the history sample of a point at tm. */
	public synchronized void putHistory(Item point, int tm, short as, double av) {
		point.history.put(tm, new Sample(tm, as, av));
	}

	/** History samples of a point with from &lt;= tm &lt;= to, oldest first. */
	public synchronized List<Sample> history(Item point, int from, int to) {
		if (from > to)
			return new ArrayList<Sample>();
		return new ArrayList<Sample>(point.history.subMap(from, true, to, true).values());
	}

	/** The last history sample of a point at or before tm, or null. */
	public synchronized Sample historyAt(Item point, int tm) {
		Map.Entry<Integer, Sample> e = point.history.floorEntry(tm);
		return e == null ? null : e.getValue();
	}

	/** Deletes the history samples of a point with from &lt;= tm &lt;= to; returns how many. */
	public synchronized int deleteHistory(Item point, int from, int to) {
		if (from > to)
			return 0;
		Map<Integer, Sample> range = point.history.subMap(from, true, to, true);
		int n = range.size();
		range.clear();
		return n;
	}

	/** Alarm events of the given points with from &lt;= tm &lt;= to, oldest first. */
	public synchronized List<AlarmEvent> alarms(List<Item> points, int from, int to) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Item p : points)
			ids.add(p.id);
		List<AlarmEvent> list = new ArrayList<AlarmEvent>();
		for (AlarmEvent e : alarms)
			if (e.tm >= from && e.tm <= to && ids.contains(e.id))
				list.add(e);
		return list;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}
}
