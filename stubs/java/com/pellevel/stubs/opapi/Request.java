// Stand-in for the requests of the maker's native client library opapi4j (options, table, indices,
// filters), and the frames the stand-in library and the stand-in server exchange.
package com.pellevel.stubs.opapi;

import com.pellevel.opio.dto.OPFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request and the protocol of the stand-in library (all ints big-endian, strings writeUTF).
 * The client's first int is NATIVE_MAGIC (after the login greeting, inside the OP block streams,
 * when the server asks for login). Then, client to server:
 * <ul>
 * <li>REQUEST, the request header (below), content chunks (int n &gt; 0, n rows), int 0; the
 * server answers errno (0 or negative), error text and, for 0, the table schema, row chunks and
 * int 0 (Table.writeResponse);</li>
 * <li>ECHO; the server answers int 0;</li>
 * <li>SUBSCRIBE, the request header; the connection then carries EVENT + an answer (all rows in
 * it) for the snapshot and each change, ACK + int code once the subscription is in place, and
 * after each ADD / REMOVE + int n (-1: all) + n ids.</li>
 * </ul>
 * Request header: int n + n (key, value) options; boolean + table schema; index source ("" for
 * none), int n (-1: none) + n long ids, int n (-1: none) + n names; int n + n filters (column,
 * value, byte operator, byte type).
 */
public class Request {

	public static final int NATIVE_MAGIC = 0x4F504A31;
	public static final int REQUEST = 1, ECHO = 2, SUBSCRIBE = 3, ADD = 4, REMOVE = 5;
	public static final int EVENT = 1, ACK = 2;

	public final Map<String, String> options = new LinkedHashMap<String, String>();
	public Table table;
	long tableHandle;
	public String source = "";
	public long[] ids;
	public String[] names;
	public final List<OPFilter> filters = new ArrayList<OPFilter>();

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(options.size());
		for (Map.Entry<String, String> e : options.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue() == null ? "" : e.getValue());
		}
		out.writeBoolean(table != null);
		if (table != null)
			table.writeSchema(out);
		out.writeUTF(source == null ? "" : source);
		out.writeInt(ids == null ? -1 : ids.length);
		for (int i = 0; ids != null && i < ids.length; i++)
			out.writeLong(ids[i]);
		out.writeInt(names == null ? -1 : names.length);
		for (int i = 0; names != null && i < names.length; i++)
			out.writeUTF(names[i]);
		out.writeInt(filters.size());
		for (OPFilter f : filters) {
			out.writeUTF(f.getColumn());
			out.writeUTF(f.getValue());
			out.writeByte(f.getOper());
			out.writeByte(f.getType());
		}
	}

	public static Request read(DataInputStream in) throws IOException {
		Request r = new Request();
		for (int n = in.readInt(); n > 0; n--)
			r.options.put(in.readUTF(), in.readUTF());
		if (in.readBoolean())
			r.table = Table.readSchema(in);
		r.source = in.readUTF();
		int n = in.readInt();
		if (n >= 0) {
			r.ids = new long[n];
			for (int i = 0; i < n; i++)
				r.ids[i] = in.readLong();
		}
		n = in.readInt();
		if (n >= 0) {
			r.names = new String[n];
			for (int i = 0; i < n; i++)
				r.names[i] = in.readUTF();
		}
		for (n = in.readInt(); n > 0; n--)
			r.filters.add(new OPFilter(in.readUTF(), in.readUTF(), in.readByte(), in.readByte()));
		return r;
	}

	/** The option, matched ignoring case, or null. */
	public String option(String key) {
		for (Map.Entry<String, String> e : options.entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.getValue();
		return null;
	}
}
