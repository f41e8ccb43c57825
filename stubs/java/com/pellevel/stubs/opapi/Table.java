// Stand-in for the tables of the maker's native client library opapi4j (columns, rows, typed cells,
// row cursor), and their form on the wire between the stand-in library and the stand-in server.
package com.pellevel.stubs.opapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table: named columns with a type code and a length, rows of cells (Long, Double, String,
 * byte[] or null) and the current row. Column type codes are those of OPTable.bind: 1 bool,
 * 2..5 integers, 6 float, 7 double, 8 date-time (seconds as a double), 9 string, 10 binary.
 */
public class Table {

	/** Rows per content chunk of a response. */
	static final int CHUNK = 1000;

	public final String name;
	public final List<String> names = new ArrayList<String>();
	public final List<Integer> types = new ArrayList<Integer>();
	public final List<Integer> lengths = new ArrayList<Integer>();
	public final List<Object[]> rows = new ArrayList<Object[]>();
	int row;

	public Table(String name) {
		this.name = name == null ? "" : name;
	}

	public int addColumn(String name, int type, int length) {
		names.add(name);
		types.add(type);
		lengths.add(length);
		for (int i = 0; i < rows.size(); i++)
			rows.set(i, java.util.Arrays.copyOf(rows.get(i), names.size()));
		return names.size() - 1;
	}

	/** Index of a column, ignoring case, or -1. */
	public int column(String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** Appends an empty row and makes it the current one. */
	public Object[] append() {
		Object[] r = new Object[names.size()];
		rows.add(r);
		row = rows.size() - 1;
		return r;
	}

	Object cell(int ndx) {
		return row < rows.size() && ndx >= 0 && ndx < names.size() ? rows.get(row)[ndx] : null;
	}

	void set(int ndx, Object value) {
		if (row < rows.size() && ndx >= 0 && ndx < names.size())
			rows.get(row)[ndx] = value;
	}

	public void writeSchema(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++) {
			out.writeUTF(names.get(i));
			out.writeInt(types.get(i));
			out.writeInt(lengths.get(i));
		}
	}

	public static Table readSchema(DataInputStream in) throws IOException {
		Table t = new Table(in.readUTF());
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			t.addColumn(in.readUTF(), in.readInt(), in.readInt());
		return t;
	}

	/** Writes the rows as chunks: int count, then the cells of each row. Empty tables write nothing. */
	public void writeRows(DataOutputStream out) throws IOException {
		for (int from = 0; from < rows.size(); from += CHUNK) {
			int to = Math.min(rows.size(), from + CHUNK);
			out.writeInt(to - from);
			for (Object[] r : rows.subList(from, to))
				for (Object cell : r)
					writeCell(out, cell);
		}
	}

	/** Reads n rows of a chunk whose count has been read. */
	public void readRows(DataInputStream in, int n) throws IOException {
		for (int i = 0; i < n; i++) {
			Object[] r = new Object[names.size()];
			for (int c = 0; c < r.length; c++)
				r[c] = readCell(in);
			rows.add(r);
		}
	}

	/** Reads chunks up to the closing 0. */
	public void readAllRows(DataInputStream in) throws IOException {
		for (int n; (n = in.readInt()) != 0;)
			readRows(in, n);
	}

	/** A whole answer: errno 0, the schema, the row chunks and the closing 0. */
	public void writeResponse(DataOutputStream out) throws IOException {
		out.writeInt(0);
		out.writeUTF("");
		writeSchema(out);
		writeRows(out);
		out.writeInt(0);
	}

	/** A refusal: a negative errno (OPService.ERROR_*) and a message, nothing else. */
	public static void writeError(DataOutputStream out, int errno, String error) throws IOException {
		out.writeInt(errno);
		out.writeUTF(error == null ? "" : error);
	}

	private static void writeCell(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(0);
		} else if (v instanceof Float || v instanceof Double) {
			out.writeByte(2);
			out.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Number) {
			out.writeByte(1);
			out.writeLong(((Number) v).longValue());
		} else if (v instanceof byte[]) {
			out.writeByte(4);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else {
			out.writeByte(3);
			out.writeUTF(v.toString());
		}
	}

	private static Object readCell(DataInputStream in) throws IOException {
		switch (in.readByte()) {
		case 1:
			return in.readLong();
		case 2:
			return in.readDouble();
		case 3:
			return in.readUTF();
		case 4:
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		default:
			return null;
		}
	}
}
