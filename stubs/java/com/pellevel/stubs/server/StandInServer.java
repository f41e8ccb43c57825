// Stand-in for the plant real-time database server: listens on a port, logs clients in when started
// with a user and password, and hands each connection to V3Session (or to NativeSession).
package com.pellevel.stubs.server;

import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;
import com.pellevel.stubs.opapi.Request;

import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in database server: an in-memory Store served over TCP, a thread per connection.
 * Usage: {@code StandInServer port [user password]}; with a user every connection must log in.
 */
public class StandInServer {

	/** LZ4 frame magic as an int read big-endian (04 22 4D 18 on the wire). */
	static final int LZ4_MAGIC = 0x04224D18;

	private final Store store = new Store();
	private final ServerSocket serverSocket;
	private final String user;
	private final String password;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	/** The greeting's seed source, made and seeded at start: its first draw can be slow. */
	private final SecureRandom random = new SecureRandom();
	private Thread acceptor;

	private StandInServer(int port, String user, String password) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.user = user;
		this.password = password == null ? "" : password;
		random.nextInt();
	}

	/** Starts a server on port (0: a free port); user null: no login. */
	public static StandInServer start(int port, String user, String password) throws IOException {
		final StandInServer server = new StandInServer(port, user, password);
		Thread t = new Thread(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "stand-in server " + server.getPort());
		t.setDaemon(true);
		t.start();
		server.acceptor = t;
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		StandInServer server = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("stand-in server listening on port " + server.getPort()
				+ (server.user != null ? " (login required)" : ""));
		Thread.sleep(Long.MAX_VALUE);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public Store getStore() {
		return store;
	}

	/**
	 * Stops listening and closes every connection. It waits for the accepting thread to leave
	 * accept(): until then the listening socket still takes connections.
	 */
	public void close() throws IOException {
		serverSocket.close();
		try {
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket s : sockets)
			s.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				sockets.add(socket);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "stand-in connection " + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream rawIn = new BufferedInputStream(socket.getInputStream());
			OutputStream rawOut = socket.getOutputStream();
			DataInputStream in = new DataInputStream(rawIn);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(rawOut));
			if (user != null) {
				in = new DataInputStream(new OPInputStream(rawIn));
				out = new DataOutputStream(new OPOutputStream(new BufferedOutputStream(rawOut)));
				if (!login(socket, in, out))
					return;
				// a zip client sends an LZ4 frame header first; then LZ4 frames both ways
				PushbackInputStream peek = new PushbackInputStream(rawIn, 4);
				byte[] head = new byte[4];
				new DataInputStream(peek).readFully(head);
				peek.unread(head);
				int magic = (head[0] & 0xFF) << 24 | (head[1] & 0xFF) << 16 | (head[2] & 0xFF) << 8 | head[3] & 0xFF;
				if (magic == LZ4_MAGIC) {
					in = new DataInputStream(new LZ4FrameInputStream(peek));
					out = new DataOutputStream(new LZ4FrameOutputStream(rawOut));
				} else
					in = new DataInputStream(new OPInputStream(peek));
			}
			int first;
			try {
				first = in.readInt();
			} catch (IOException e) {
				return; // the client closed the connection
			}
			if (first == Request.NATIVE_MAGIC) {
				new NativeSession(store, in, out).serve();
				return;
			}
			new V3Session(store, in, out).serve(first);
		} catch (EOFException e) {
			// the client closed the connection
		} catch (SocketException e) {
			// the connection was reset or the server closed
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			sockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/**
	 * Greeting (100 bytes, 20-byte seed at 64), the client's answer (100 bytes: user at 44, password
	 * length at 60, scrambled password from 62), the reply (16 bytes: client IPv4 at 4, status at 8).
	 */
	private boolean login(Socket socket, DataInputStream in, DataOutputStream out) throws IOException {
		byte[] greeting = new byte[100];
		for (int i = 0; i < 20; i++)
			greeting[64 + i] = (byte) ('a' + random.nextInt(26));
		out.write(greeting);
		out.flush();
		byte[] answer = new byte[100];
		in.readFully(answer);
		int len = 0;
		while (len < 16 && answer[44 + len] != 0)
			len++;
		String name = new String(answer, 44, len, StandardCharsets.UTF_8);
		int pwLen = (answer[60] & 0xFF) << 8 | answer[61] & 0xFF;
		byte[] scrambled = Arrays.copyOfRange(answer, 62, 62 + Math.min(pwLen, 38));
		byte[] expected = password.isEmpty() ? new byte[0]
				: scramble(password, Arrays.copyOfRange(greeting, 64, 84));
		boolean ok = name.equals(user) && Arrays.equals(scrambled, expected);
		byte[] reply = new byte[16];
		byte[] ip = socket.getInetAddress().getAddress();
		if (ip.length == 4)
			System.arraycopy(ip, 0, reply, 4, 4);
		reply[11] = (byte) (ok ? 0 : 1);
		out.write(reply);
		out.flush();
		return ok;
	}

	/** SHA1(seed + SHA1(SHA1(pwd))) XOR SHA1(pwd); the stand-in native library's login uses it too. */
	public static byte[] scramble(String password, byte[] seed) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// the platform charset, as the client scrambles with it
			byte[] stage1 = md.digest(password.getBytes());
			byte[] stage2 = md.digest(stage1);
			md.update(seed);
			md.update(stage2);
			byte[] result = md.digest();
			for (int i = 0; i < result.length; i++)
				result[i] ^= stage1[i];
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
