package com.pellevel.net.pool;

import com.pellevel.net.log.OPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * 连接池中的一个Socket。close()只把它标记为空闲，交还连接池；真正关闭由连接池完成。
 */
public class SocketIO {
	private SocketChannel channel;

	private boolean logined = false;

	private boolean newCreate = true;

	/**
	 * Set by close() and read by the pool under its own lock.
	 */
	volatile boolean free = true;

	SocketIO(String ip, int port) throws IOException {
		this.channel = SocketChannel.open(new InetSocketAddress(ip, port));
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public InputStream getInputStream() throws IOException {
		return channel.socket().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return channel.socket().getOutputStream();
	}

	/**
	 * True once a connection has logged in and loaded metadata over this socket.
	 */
	public boolean isLogined() {
		return logined;
	}

	public void login(boolean logined) {
		this.logined = logined;
	}

	/**
	 * True until the socket is given back to the pool for the first time.
	 */
	public boolean isNewCreate() {
		return newCreate;
	}

	/**
	 * Marks the socket free for the pool's next getSocketIO; the socket stays open.
	 */
	public void close() {
		this.newCreate = false;
		this.free = true;
	}

	/**
	 * Really closes the socket; only the pool calls this.
	 */
	void destroy() {
		try {
			channel.close();
		} catch (IOException e) {
			OPLogger.error(e);
		}
	}
}
