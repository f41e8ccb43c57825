// Stand-in for the maker's native client library opapi4j: the Java side of stubs/native/opapi4j.c,
// whose JNI functions (OPServiceJNI's natives, OPCipher.initKey) forward here, one static method
// of the same name and signature each. It talks to the stand-in server (Request's protocol).
package com.pellevel.stubs.opapi;

import com.pellevel.OPException;
import com.pellevel.jdbc.security.AuthorizedInfo;
import com.pellevel.jdbc.security.OPLicense;
import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;
import com.pellevel.opio.dto.OPCallback;
import com.pellevel.opio.dto.OPFilter;
import com.pellevel.opio.dto.OPService;
import com.pellevel.opio.dto.OPValue;
import com.pellevel.stubs.server.StandInServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles (tables, requests, responses, connections, subscriptions) are keys of one map; 0 is no
 * handle. A connection is also its own stream.
 */
public class OPApi {

	/** Milliseconds a new connection waits for the login greeting of a server that asks for login. */
	static final int GREETING_WAIT = 300;

	private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong next = new AtomicLong();
	/** Whether the server at "host:port" greets first, as found by the first connection to it. */
	private static final Map<String, Boolean> greets = new ConcurrentHashMap<String, Boolean>();

	static class Response {
		int errno;
		String error = "";
		long table;
	}

	/** A TCP connection to the stand-in server; the response whose content is still unread is pending. */
	static class Conn {
		final String host, user, password;
		final int port, timeout;
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		long pending;
		Table pendingTable;

		Conn(String host, int port, int timeout, String user, String password) {
			this.host = host;
			this.port = port;
			this.timeout = timeout;
			this.user = user;
			this.password = password;
		}

		/** Connects, logs in when the server greets first, and sends NATIVE_MAGIC; 0 or an error code. */
		int open() {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 5000);
				InputStream raw = new BufferedInputStream(socket.getInputStream());
				OutputStream rawOut = new BufferedOutputStream(socket.getOutputStream());
				String key = host + ":" + port;
				if (!greets.containsKey(key)) {
					socket.setSoTimeout(GREETING_WAIT);
					raw.mark(1);
					try {
						raw.read();
						raw.reset();
						greets.put(key, true);
					} catch (SocketTimeoutException e) {
						greets.put(key, false);
					}
				}
				socket.setSoTimeout(timeout * 1000);
				if (greets.get(key)) {
					in = new DataInputStream(new OPInputStream(raw));
					out = new DataOutputStream(new OPOutputStream(rawOut));
					int rv = login(in, out, user, password);
					if (rv < 0) {
						close();
						return rv;
					}
				} else {
					in = new DataInputStream(raw);
					out = new DataOutputStream(rawOut);
				}
				out.writeInt(Request.NATIVE_MAGIC);
				out.flush();
				pending = 0;
				return OPService.ERROR_OK;
			} catch (IOException e) {
				close();
				return OPService.ERROR_NET_CONNECT;
			}
		}

		void close() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}

		/** Reads and drops what is left of the pending response. */
		void drain() throws IOException {
			for (int n; pending != 0 && (n = in.readInt()) != 0;) {
				pendingTable.rows.clear();
				pendingTable.readRows(in, n);
			}
			pending = 0;
		}
	}

	/** A subscription: its own connection and the thread that reads its events. */
	static class Async implements Runnable {
		final Conn conn;
		final OPCallback callback;
		final BlockingQueue<Integer> acks = new LinkedBlockingQueue<Integer>();

		Async(Conn conn, OPCallback callback) {
			this.conn = conn;
			this.callback = callback;
		}

		public void run() {
			try {
				while (true) {
					int kind = conn.in.readInt();
					if (kind == Request.ACK) {
						acks.add(conn.in.readInt());
						continue;
					}
					Response r = new Response();
					r.errno = conn.in.readInt();
					r.error = conn.in.readUTF();
					if (r.errno == 0) {
						Table t = Table.readSchema(conn.in);
						t.readAllRows(conn.in);
						r.table = put(t);
					}
					callback.onEvent(put(r));
				}
			} catch (IOException e) {
				acks.add(OPService.ERROR_NET_CLOSED);
			}
		}
	}

	static long put(Object o) {
		long h = next.incrementAndGet();
		handles.put(h, o);
		return h;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(long handle, Class<T> type) {
		Object o = handles.get(handle);
		return type.isInstance(o) ? (T) o : null;
	}

	private static Table table(long handle) {
		Table t = get(handle, Table.class);
		return t == null ? new Table(null) : t;
	}

	private static Request request(long handle) {
		Request r = get(handle, Request.class);
		return r == null ? new Request() : r;
	}

	private static Number number(Object cell) {
		if (cell instanceof Number)
			return (Number) cell;
		try {
			return cell == null ? 0 : Double.valueOf(cell.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ----------------------------------------------------------- connections and streams

	/** timeout is in seconds; a connection that fails gives handle 0. */
	public static long init(int protocol, String host, int port, int timeout, String name, String pin,
			String deviceName, int keyType) {
		Conn c = new Conn(host, port, timeout, name, pin);
		return c.open() == OPService.ERROR_OK ? put(c) : 0;
	}

	public static void close(long handle) {
		Conn c = get(handle, Conn.class);
		if (c != null)
			c.close();
		handles.remove(handle);
	}

	public static long get_stream(long connection) {
		return connection;
	}

	/** The stand-in sends everything uncompressed. */
	public static void set_compress(long stream, int level) {
	}

	/** 0 when the server answers an echo, else ERROR_NET_CLOSED. */
	public static int get_status(long handle) {
		Conn c = get(handle, Conn.class);
		try {
			c.drain();
			c.out.writeInt(Request.ECHO);
			c.out.flush();
			c.in.readInt();
			return OPService.ERROR_OK;
		} catch (Exception e) {
			return OPService.ERROR_NET_CLOSED;
		}
	}

	/** Connects the handle anew. */
	public static int reset_session(long handle) {
		Conn c = get(handle, Conn.class);
		if (c == null)
			return OPService.ERROR_PARAM;
		c.close();
		return c.open();
	}

	public static void write_request(long stream, long request) throws OPException {
		try {
			Conn c = get(stream, Conn.class);
			c.drain();
			c.out.writeInt(Request.REQUEST);
			request(request).write(c.out);
		} catch (Exception e) {
			throw new OPException("write_request: " + e);
		}
	}

	public static void write_content(long stream, long table) throws OPException {
		try {
			table(table).writeRows(get(stream, Conn.class).out);
		} catch (Exception e) {
			throw new OPException("write_content: " + e);
		}
	}

	public static void flush_content(long stream) throws OPException {
		try {
			Conn c = get(stream, Conn.class);
			c.out.writeInt(0);
			c.out.flush();
		} catch (Exception e) {
			throw new OPException("flush_content: " + e);
		}
	}

	/** Reads the head of the answer (its table without rows); an answer with an error is thrown. */
	public static long get_response(long stream) throws OPException {
		try {
			Conn c = get(stream, Conn.class);
			int errno = c.in.readInt();
			String error = c.in.readUTF();
			if (errno != 0)
				throw new OPException(error + " (" + errno + ")");
			Response r = new Response();
			c.pendingTable = Table.readSchema(c.in);
			r.table = put(c.pendingTable);
			c.pending = r.table;
			return put(r);
		} catch (IOException e) {
			throw new OPException("get_response: " + e);
		}
	}

	/** Reads the next chunk of rows of the pending answer into its table; ERROR_EOF at the end. */
	public static int next_content(long stream, long table, boolean clear) throws OPException {
		Conn c = get(stream, Conn.class);
		if (c == null || c.pending == 0 || c.pending != table)
			return OPService.ERROR_EOF;
		try {
			int n = c.in.readInt();
			if (n == 0) {
				c.pending = 0;
				return OPService.ERROR_EOF;
			}
			if (clear)
				c.pendingTable.rows.clear();
			c.pendingTable.readRows(c.in, n);
			return OPService.ERROR_OK;
		} catch (IOException e) {
			throw new OPException("next_content: " + e);
		}
	}

	// ----------------------------------------------------------- subscriptions

	/** Opens a connection of its own for the request (which it takes over) and reads its events. */
	public static long open_async(long connection, long request, OPCallback callback) {
		Conn base = get(connection, Conn.class);
		if (base == null)
			return 0;
		Conn c = new Conn(base.host, base.port, base.timeout, base.user, base.password);
		if (c.open() != OPService.ERROR_OK)
			return 0;
		try {
			c.socket.setSoTimeout(0);
			c.out.writeInt(Request.SUBSCRIBE);
			request(request).write(c.out);
			c.out.flush();
		} catch (IOException e) {
			c.close();
			return 0;
		}
		free_request(request);
		Async a = new Async(c, callback);
		Thread t = new Thread(a, "opapi4j-async");
		t.setDaemon(true);
		t.start();
		try {
			// the server acknowledges once the subscription is in place
			a.acks.poll(c.timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return put(a);
	}

	/** Adds or removes ids (null removes all) and waits for the server's answer. */
	public static int async_subscribe(long asyncStream, long[] indices, boolean add) {
		Async a = get(asyncStream, Async.class);
		if (a == null)
			return OPService.ERROR_PARAM;
		try {
			synchronized (a) {
				a.conn.out.writeInt(add ? Request.ADD : Request.REMOVE);
				a.conn.out.writeInt(indices == null ? -1 : indices.length);
				for (int i = 0; indices != null && i < indices.length; i++)
					a.conn.out.writeLong(indices[i]);
				a.conn.out.flush();
				Integer rv = a.acks.poll(a.conn.timeout, TimeUnit.SECONDS);
				return rv == null ? OPService.ERROR_TIMEOUT : rv;
			}
		} catch (Exception e) {
			return OPService.ERROR_NET_IO;
		}
	}

	public static void close_async(long asyncStream) {
		Async a = get(asyncStream, Async.class);
		if (a != null)
			a.conn.close();
		handles.remove(asyncStream);
	}

	// ----------------------------------------------------------- tables

	public static long new_table(String name) {
		return put(new Table(name));
	}

	public static void clear_table(long handle) {
		Table t = table(handle);
		t.rows.clear();
		t.row = 0;
	}

	public static int add_column(long handle, String name, int type, int encode, int length) {
		return table(handle).addColumn(name, type, length);
	}

	public static int column_count(long handle) {
		return table(handle).names.size();
	}

	public static int column_type(long handle, int ndx) {
		return table(handle).types.get(ndx);
	}

	public static int column_length(long handle, int ndx) {
		return table(handle).lengths.get(ndx);
	}

	public static String column_name(long handle, int ndx) {
		return table(handle).names.get(ndx);
	}

	public static int row_count(long handle) {
		return table(handle).rows.size();
	}

	public static int append_row(long handle) {
		table(handle).append();
		return OPService.ERROR_OK;
	}

	public static int set_rowid(long handle, int rowid) {
		Table t = table(handle);
		if (rowid < 0 || rowid >= t.rows.size())
			return OPService.ERROR_PARAM;
		t.row = rowid;
		return OPService.ERROR_OK;
	}

	public static long column_int(long handle, int ndx) {
		return number(table(handle).cell(ndx)).longValue();
	}

	public static double column_double(long handle, int ndx) {
		return number(table(handle).cell(ndx)).doubleValue();
	}

	public static String column_string(long handle, int ndx) {
		Object cell = table(handle).cell(ndx);
		return cell == null ? null : cell instanceof byte[] ? new String((byte[]) cell, StandardCharsets.UTF_8)
				: cell.toString();
	}

	public static byte[] column_binary(long handle, int ndx) {
		Object cell = table(handle).cell(ndx);
		return cell == null ? null : cell instanceof byte[] ? (byte[]) cell
				: cell.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static OPValue column_value(long handle, int ndx) {
		return new OPValue(table(handle).cell(ndx));
	}

	public static void bind_bool(long handle, int ndx, int value) {
		table(handle).set(ndx, (long) value);
	}

	/** rid carries OPTable.bind's mask; the mask the server applies is the column's length. */
	public static void bind_int8(long handle, int ndx, int value, long rid) {
		table(handle).set(ndx, (long) value);
	}

	public static void bind_int16(long handle, int ndx, int value, long rid) {
		table(handle).set(ndx, (long) value);
	}

	public static void bind_int32(long handle, int ndx, int value, long rid) {
		table(handle).set(ndx, (long) value);
	}

	public static void bind_int(long handle, int ndx, long value, long rid) {
		table(handle).set(ndx, value);
	}

	public static void bind_float(long handle, int ndx, float value) {
		table(handle).set(ndx, (double) value);
	}

	public static void bind_double(long handle, int ndx, double value) {
		table(handle).set(ndx, value);
	}

	public static void bind_string(long handle, int ndx, String value) {
		table(handle).set(ndx, value);
	}

	public static void bind_binary(long handle, int ndx, byte[] value) {
		table(handle).set(ndx, value);
	}

	public static void bind_value(long handle, int ndx, OPValue value) {
		table(handle).set(ndx, value == null ? null : value.getObject());
	}

	// ----------------------------------------------------------- requests and responses

	public static long new_request() {
		return put(new Request());
	}

	/** Frees the request with the table set on it. */
	public static void free_request(long handle) {
		Request r = get(handle, Request.class);
		if (r != null)
			handles.remove(r.tableHandle);
		handles.remove(handle);
	}

	public static void set_table(long handle, long table) {
		Request r = request(handle);
		r.table = get(table, Table.class);
		r.tableHandle = table;
	}

	public static long get_table(long handle) {
		Object o = handles.get(handle);
		return o instanceof Response ? ((Response) o).table : o instanceof Request ? ((Request) o).tableHandle : 0;
	}

	public static void set_option(long handle, String name, String option) {
		request(handle).options.put(name, option);
	}

	public static void set_option_int(long handle, String name, int value) {
		request(handle).options.put(name, String.valueOf(value));
	}

	public static void set_indices(long handle, String source, long[] items) {
		Request r = request(handle);
		r.source = source;
		r.ids = items;
	}

	public static void set_indices_string(long handle, String source, String[] items) {
		Request r = request(handle);
		r.source = source;
		r.names = items;
	}

	public static void add_filter_t(long handle, OPFilter filter) {
		request(handle).filters.add(filter);
	}

	public static int get_errno(long handle) {
		Response r = get(handle, Response.class);
		return r == null ? 0 : r.errno;
	}

	/** Frees the response with its table. */
	public static void free_response(long handle) {
		Response r = get(handle, Response.class);
		if (r != null)
			handles.remove(r.table);
		handles.remove(handle);
	}

	// ----------------------------------------------------------- login and licences

	public static int login(DataInputStream in, DataOutputStream out, AuthorizedInfo info) {
		return login(in, out, info.getUser(), info.getPassword());
	}

	/**
	 * The client side of the login greeting: reads 100 bytes (seed at 64, 20 bytes), answers 100
	 * bytes (user at 44, password length at 60, scrambled password from 62), reads 16 bytes
	 * (status at 8). 0 when accepted, ERROR_ACCESS when refused, ERROR_NET_IO on a broken stream.
	 */
	static int login(DataInputStream in, DataOutputStream out, String user, String password) {
		try {
			byte[] greeting = new byte[100];
			in.readFully(greeting);
			byte[] answer = new byte[100];
			byte[] u = (user == null ? "guest" : user).getBytes(StandardCharsets.UTF_8);
			System.arraycopy(u, 0, answer, 44, Math.min(16, u.length));
			if (password != null && password.length() > 0) {
				byte[] scrambled = StandInServer.scramble(password, Arrays.copyOfRange(greeting, 64, 84));
				answer[60] = (byte) (scrambled.length >> 8);
				answer[61] = (byte) scrambled.length;
				System.arraycopy(scrambled, 0, answer, 62, scrambled.length);
			}
			out.write(answer);
			out.flush();
			byte[] reply = new byte[16];
			in.readFully(reply);
			int status = (reply[8] & 0xff) << 24 | (reply[9] & 0xff) << 16 | (reply[10] & 0xff) << 8 | reply[11] & 0xff;
			return status == 0 ? OPService.ERROR_OK : OPService.ERROR_ACCESS;
		} catch (IOException e) {
			return OPService.ERROR_NET_IO;
		}
	}

	/** The licence check stays in force: the stand-in refuses every licence. */
	public static int check(String license, AuthorizedInfo info) {
		return OPService.ERROR_ACCESS;
	}

	/** The stand-in finds no licence. */
	public static OPLicense[] get_licenses(String target) {
		return new OPLicense[0];
	}

	/** OPCipher.initKey: refused, as every licence is. */
	public static void initKey(byte[] license, byte[] certificate) throws OPException {
		throw new OPException("licence refused");
	}

	/** SHA-1 (hex) of this machine's host name and the hardware addresses of its interfaces. */
	public static String get_unique_id(int type) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null)
					md.update(mac);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
