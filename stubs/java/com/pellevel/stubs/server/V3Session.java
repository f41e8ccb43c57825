// Stand-in for the plant real-time database server: one connection speaking the V3 frames (those of
// com.pellevel.net and of net.lightning), every answer computed from the Store.
package com.pellevel.stubs.server;

import com.pellevel.net.utils.OPObjectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;
import com.pellevel.stubs.server.HistoryQuery.Stat;
import com.pellevel.stubs.server.Store.AlarmEvent;
import com.pellevel.stubs.server.Store.Item;
import com.pellevel.stubs.server.Store.Refused;
import com.pellevel.stubs.server.Store.Sample;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Serves V3 frames on one connection. Request: MAGIC, cmd, code | keyFlag, option, count, items,
 * MAGIC. Response: MAGIC, flag (0; -1 then an error code), count, items, MAGIC.
 */
public class V3Session {

	public static final int MAGIC = 0x10203040;
	static final int SELECT = 110, UPDATE = 120, INSERT = 130, DELETE = 140, MODIFY = 150;
	static final int TIME = 0, SCHEME = 0x20000000, STATIC = 0x22000000, DYNAMIC = 0x23000000,
			CHILD_ID = 0x24000000, CHILD_STATIC = 0x25000000, CHILD_STATIC_ZIP = 0x27000000,
			HISTORY = 0x29000000, ALARM = 0x2A000000, CHILD_ALARM = 0x2B000000, ARCHIVE = 0x30000000,
			SERVERS = 0x40000000, DBS = 0x42000000;
	/** Comm protocol version 0.3.2.0: batch history, server list, error code after -1. */
	static final byte[] VERSION = { 0, 3, 2, 0 };
	/** The charset the server announces for its strings. */
	static final String CHARSET = "UTF-8";
	/** Value sizes and field type codes (OPObjectUtils) of the point types AX, DX, I2, I4, R8. */
	static final int[] SIZE = { 4, 1, 2, 4, 8 };
	static final int[] FIELD_TYPE = { OPObjectUtils.TYPE_FLOAT, OPObjectUtils.TYPE_BYTE, OPObjectUtils.TYPE_SHORT,
			OPObjectUtils.TYPE_INT, OPObjectUtils.TYPE_DOUBLE };

	private final Store store;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** The items of the response being built, and their count (-1: the response has no count). */
	private ByteArrayOutputStream body;
	private DataOutputStream r;

	public V3Session(Store store, DataInputStream in, DataOutputStream out) {
		this.store = store;
		this.in = in;
		this.out = out;
	}

	/** Serves frames until the client closes; first is the frame's first int, already read. */
	public void serve(int first) throws IOException {
		while (true) {
			if (first != MAGIC)
				throw new IOException("bad frame start " + Integer.toHexString(first));
			frame();
			out.flush();
			try {
				first = in.readInt();
			} catch (IOException e) {
				return; // the client closed the connection
			}
		}
	}

	private void frame() throws IOException {
		int cmd = in.readInt();
		int code = in.readInt();
		in.readInt(); // option: write-to-device 0x20, cache 0x04 (both mean nothing here), or sid << 16
		int count = in.readInt();
		boolean byName = (code & 1) != 0;
		body = new ByteArrayOutputStream();
		r = new DataOutputStream(body);
		int n;
		try {
			n = handle(cmd, code & ~1, byName, count);
			if (in.readInt() != MAGIC)
				throw new IOException("bad frame end");
		} catch (Refused e) {
			// skip the rest of the request up to its closing MAGIC
			int last = 0;
			while (last != MAGIC)
				last = last << 8 | in.readUnsignedByte();
			out.writeInt(MAGIC);
			out.writeInt(-1);
			out.writeInt(e.code);
			out.writeInt(MAGIC);
			return;
		}
		out.writeInt(MAGIC);
		out.writeInt(0);
		if (n >= 0)
			out.writeInt(n);
		body.writeTo(out);
		out.writeInt(MAGIC);
	}

	/** Reads the items of a request and writes the answer's items to r; returns their count. */
	private int handle(int cmd, int obj, boolean byName, int count) throws IOException, Refused {
		switch (cmd << 8 | obj >>> 24) {
		case SELECT << 8 | TIME >>> 24:
			r.writeInt(Store.now());
			r.writeInt(0);
			return -1;
		case SELECT << 8 | SCHEME >>> 24:
			writeScheme();
			return -1;
		case SELECT << 8 | SERVERS >>> 24:
			for (int i = 0; i < count; i++)
				in.readInt();
			r.writeByte(Store.DB);
			byte[] fixed = new byte[Store.STATIC_LENGTH];
			fixed[3] = 1;
			System.arraycopy("SERVER".getBytes(StandardCharsets.UTF_8), 0, fixed, 8, 6);
			r.write(fixed);
			for (int i = 0; i < Store.VAR_COUNT; i++)
				r.writeByte(0);
			return 1;
		case SELECT << 8 | DBS >>> 24:
			int sid = 0;
			for (int i = 0; i < count; i++)
				sid = in.readInt();
			List<Item> dbs = store.databases();
			if (sid != 1)
				dbs.clear();
			for (Item db : dbs)
				writeStatic(db);
			return dbs.size();
		case SELECT << 8 | STATIC >>> 24:
			for (int i = 0; i < count; i++) {
				Item item = key(byName);
				if (item == null)
					error(Store.NOT_EXIST);
				else
					writeStatic(item);
			}
			return count;
		case INSERT << 8 | STATIC >>> 24:
		case UPDATE << 8 | STATIC >>> 24:
		case MODIFY << 8 | STATIC >>> 24:
			for (int i = 0; i < count; i++)
				changeStatic(cmd, byName);
			return count;
		case DELETE << 8 | STATIC >>> 24:
			for (int i = 0; i < count; i++) {
				Item item = key(byName);
				if (item == null)
					error(Store.NOT_EXIST);
				else {
					store.delete(item);
					r.writeByte(0);
				}
			}
			return count;
		case SELECT << 8 | CHILD_ID >>> 24:
		case SELECT << 8 | CHILD_STATIC >>> 24:
		case SELECT << 8 | CHILD_STATIC_ZIP >>> 24:
			return children(obj, byName, count);
		case SELECT << 8 | DYNAMIC >>> 24:
			for (int i = 0; i < count; i++) {
				Item p = key(byName);
				if (p == null || !p.isPoint())
					error(p == null ? Store.NOT_EXIST : Store.TYPE_MISMATCH);
				else {
					Sample v = store.getValue(p);
					r.writeByte(p.template);
					writeValue(r, p.type(), v.tm, v.as, v.av);
				}
			}
			return count;
		case MODIFY << 8 | DYNAMIC >>> 24:
		case UPDATE << 8 | ALARM >>> 24:
			int head = in.readByte();
			for (int i = 0; i < count; i++) {
				Item p = key(byName);
				int type = head == 15 ? in.readByte() : head - Store.AX;
				int tm = in.readInt();
				short as = in.readShort();
				double av = readValue(type);
				r.writeInt(p == null ? Store.NOT_EXIST : !p.isPoint() ? Store.TYPE_MISMATCH : 0);
				if (p != null && p.isPoint())
					store.setValue(p, tm, as, av);
			}
			return count;
		case MODIFY << 8 | HISTORY >>> 24:
			for (int i = 0; i < count; i++) {
				Item p = key(byName);
				int type = in.readByte();
				int rows = in.readInt();
				boolean ok = p != null && p.isPoint();
				for (int j = 0; j < rows; j++) {
					int tm = in.readInt();
					short as = in.readShort();
					double av = readValue(type);
					if (ok)
						store.putHistory(p, tm, as, av);
				}
				r.writeInt(p == null ? Store.NOT_EXIST : ok ? 0 : Store.TYPE_MISMATCH);
			}
			return count;
		case DELETE << 8 | HISTORY >>> 24:
			for (int i = 0; i < count; i++) {
				Item p = key(byName);
				int from = in.readInt();
				int to = in.readInt();
				r.writeInt(p == null ? Store.NOT_EXIST : !p.isPoint() ? Store.TYPE_MISMATCH : 0);
				if (p != null && p.isPoint())
					store.deleteHistory(p, from, to);
			}
			return count;
		case SELECT << 8 | ARCHIVE >>> 24:
			for (int i = 0; i < count; i++)
				archive(i, byName);
			r.writeByte(0);
			return count;
		case SELECT << 8 | ALARM >>> 24:
		case SELECT << 8 | CHILD_ALARM >>> 24:
			return alarms(byName);
		default:
			throw new Refused(Store.UNSUPPORTED);
		}
	}

	/** Metadata: versions, charset, modify time, templates with their fields. */
	private void writeScheme() throws IOException {
		r.write(VERSION);
		r.write(new byte[] { 0, 1, 0, 0 });
		r.writeUTF(CHARSET);
		r.writeInt(store.getCreated());
		int[] templates = { Store.DB, Store.NODE, Store.SYSTEM, Store.AX, Store.DX, Store.I2, Store.I4, Store.R8 };
		String[] names = { "DB", "NODE", "SYSTEM", "AX", "DX", "I2", "I4", "R8" };
		r.writeInt(templates.length);
		for (int t = 0; t < templates.length; t++) {
			boolean point = templates[t] >= Store.AX;
			r.writeInt(templates[t]);
			OPProtocolUtils.writeCString(r, names[t], CHARSET);
			r.writeInt(point ? 11 : 8);
			field("ID", OPObjectUtils.TYPE_INT, true, 0, 4, false);
			field("ND", OPObjectUtils.TYPE_INT, true, 4, 4, false);
			field("PN", OPObjectUtils.TYPE_STRING, true, 8, 32, false);
			field("RT", OPObjectUtils.TYPE_STRING, true, 40, 8, false);
			field("EU", OPObjectUtils.TYPE_STRING, true, 48, 16, false);
			field("SG", OPObjectUtils.TYPE_BYTES, true, 64, 8, false);
			field("ED", OPObjectUtils.TYPE_STRING, true, 0, 0, true);
			field("EX", OPObjectUtils.TYPE_STRING, true, 1, 0, true);
			if (point) {
				int type = templates[t] - Store.AX;
				field("TM", OPObjectUtils.TYPE_INT, false, 0, 4, false);
				field("AS", OPObjectUtils.TYPE_SHORT, false, 4, 2, false);
				field("AV", FIELD_TYPE[type], false, 6, SIZE[type], false);
			}
		}
	}

	private void field(String name, int type, boolean isStatic, int offset, int length, boolean isVar)
			throws IOException {
		OPProtocolUtils.writeCString(r, name, CHARSET);
		r.writeByte(type);
		r.writeByte(isStatic ? 1 : 0);
		r.writeInt(offset);
		r.writeInt(length);
		r.writeByte(isVar ? 1 : 0);
		OPProtocolUtils.writeCString(r, "", CHARSET);
	}

	/** Insert (130), update (120) or modify (150) of one static record. */
	private void changeStatic(int cmd, boolean byName) throws IOException {
		int template = in.readByte();
		byte[] fixed = new byte[Store.STATIC_LENGTH];
		in.readFully(fixed);
		String[] vars = new String[Store.VAR_COUNT];
		for (int i = 0; i < vars.length; i++)
			vars[i] = ReaderUtils.readUTF(in, CHARSET);
		int id = ByteBuffer.wrap(fixed).getInt(0);
		int nd = ByteBuffer.wrap(fixed).getInt(4);
		int len = 0;
		while (len < 32 && fixed[8 + len] != 0)
			len++;
		String pn = new String(fixed, 8, len, StandardCharsets.UTF_8);
		Item item;
		if (byName) {
			Item parent = store.get(nd);
			item = nd == 0 ? store.get(pn) : parent == null ? null : store.get(parent.fullName + "." + pn);
		} else
			item = store.get(id);
		try {
			if (item != null && cmd == INSERT)
				throw new Refused(Store.EXIST);
			if (item == null && cmd == UPDATE)
				throw new Refused(Store.NOT_EXIST);
			if (item != null && item.template != template)
				throw new Refused(Store.TYPE_MISMATCH);
			if (item == null)
				item = store.insert(template, nd, pn, fixed, vars);
			else
				store.update(item, fixed, vars);
			writeStatic(item);
		} catch (Refused e) {
			error(e.code);
		}
	}

	/** Children of a database or node: ids and names (0x24) or static records (0x25, 0x27). */
	private int children(int obj, boolean byName, int count) throws IOException, Refused {
		Item parent = null;
		for (int i = 0; i < count; i++)
			parent = key(byName);
		if (parent == null)
			throw new Refused(Store.NOT_EXIST);
		List<Item> children = store.children(parent.id);
		for (Item child : children) {
			if (obj == CHILD_ID) {
				r.writeInt(child.id);
				OPProtocolUtils.writeCString(r, child.name, CHARSET);
			} else
				writeStatic(child);
		}
		return children.size();
	}

	/** One item of a batch history select: sample, span, plot or statistics, newest first. */
	private void archive(int index, boolean byName) throws IOException {
		Item p = key(byName);
		int kind = in.readInt();
		int model = in.readInt();
		int from = in.readInt();
		int to = in.readInt();
		int interval = in.readInt();
		r.writeByte(1);
		r.writeInt(index);
		boolean known = kind <= HistoryQuery.PLOT || kind >= HistoryQuery.FLOW && kind <= HistoryQuery.VARIANCE
				|| kind == HistoryQuery.ALL;
		if (p == null || !p.isPoint() || !known || kind < 0) {
			error(p == null ? Store.NOT_EXIST : !p.isPoint() ? Store.TYPE_MISMATCH : Store.BAD_ARGUMENT);
			return;
		}
		r.writeByte(p.template);
		if (kind >= HistoryQuery.FLOW) {
			List<Stat> stats = HistoryQuery.stats(store, p, from, to, interval, model != 0);
			r.writeInt(stats.size());
			for (int i = stats.size() - 1; i >= 0; i--) {
				Stat s = stats.get(i);
				r.writeInt(s.time);
				r.writeShort(s.status);
				if (kind != HistoryQuery.ALL) {
					r.writeDouble(s.value(kind));
					continue;
				}
				r.writeDouble(s.sum);
				r.writeDouble(s.max);
				r.writeDouble(s.min);
				r.writeInt(s.maxTime);
				r.writeInt(s.minTime);
				r.writeDouble(s.avg);
				r.writeDouble(s.cavg);
				r.writeDouble(s.variance);
			}
			return;
		}
		List<Sample> rows = kind == HistoryQuery.SAMPLE ? store.history(p, from, to)
				: kind == HistoryQuery.SPAN ? HistoryQuery.span(store, p, from, to, interval)
				: HistoryQuery.plot(store, p, from, to, interval);
		r.writeInt(rows.size());
		for (int i = rows.size() - 1; i >= 0; i--)
			writeValue(r, p.type(), rows.get(i).tm, rows.get(i).as, rows.get(i).av);
	}

	/** Alarm records of a point, database or node: real-time (flag on) or historical (events). */
	private int alarms(boolean byName) throws IOException, Refused {
		boolean real = in.readInt() == 0;
		int from = real ? 0 : in.readInt();
		int to = real ? 0 : in.readInt();
		Item item = key(byName);
		if (item == null)
			throw new Refused(Store.NOT_EXIST);
		List<Item> points = store.pointsUnder(item);
		int n = 0;
		if (real) {
			for (Item p : points) {
				Sample v = store.getValue(p);
				if ((v.as & Store.ALARM_BIT) != 0) {
					alarm(p.id, p.alarmTm, v.as, p.type(), v.av);
					n++;
				}
			}
			return n;
		}
		List<AlarmEvent> events = store.alarms(points, from, to);
		for (AlarmEvent e : events)
			alarm(e.id, e.tm, e.as, e.type, e.av);
		return events.size();
	}

	private void alarm(int id, int tm, short as, int type, double av) throws IOException {
		r.writeInt(id);
		r.writeInt(tm);
		r.writeShort(as);
		r.writeShort(type);
		r.writeDouble(av);
		r.writeInt(0);
	}

	/** Reads a prime key (by name a C string, by id an int) and finds its item, or null. */
	private Item key(boolean byName) throws IOException {
		return byName ? store.get(ReaderUtils.readUTF(in, CHARSET)) : store.get(in.readInt());
	}

	private void error(int code) throws IOException {
		r.writeByte(-1);
		r.writeInt(code);
	}

	private void writeStatic(Item item) throws IOException {
		r.writeByte(item.template);
		r.write(item.fixed);
		for (String var : item.vars)
			OPProtocolUtils.writeCString(r, var, CHARSET);
	}

	/** A dynamic or history record: TM int, AS short, AV sized by the point type. */
	static void writeValue(DataOutputStream o, int type, int tm, short as, double av) throws IOException {
		o.writeInt(tm);
		o.writeShort(as);
		switch (type) {
		case 0:
			o.writeFloat((float) av);
			break;
		case 1:
			o.writeByte((int) av);
			break;
		case 2:
			o.writeShort((int) av);
			break;
		case 3:
			o.writeInt((int) av);
			break;
		default:
			o.writeDouble(av);
		}
	}

	private double readValue(int type) throws IOException, Refused {
		switch (type) {
		case 0:
			return in.readFloat();
		case 1:
			return in.readByte();
		case 2:
			return in.readShort();
		case 3:
			return in.readInt();
		case 4:
			return in.readDouble();
		default:
			throw new Refused(Store.BAD_ARGUMENT);
		}
	}
}
