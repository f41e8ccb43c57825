package com.pellevel.net.pool;

import com.pellevel.net.log.OPLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket连接池：空闲的Socket被重复使用，数量不超过最大连接数
 */
public class OPSocketPool {
	private String ip;

	private int port;

	private int minConn = 2; // 最小连接数

	private int maxConn = 10; // 最大连接数

	private final List<SocketIO> sockets = new ArrayList<SocketIO>();

	public OPSocketPool(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Opens minConn sockets up front. A socket that cannot be opened is logged and the rest are
	 * left to getSocketIO.
	 */
	public synchronized void initialize() {
		while (sockets.size() < minConn) {
			SocketIO socket = createSocketIO();
			if (socket == null)
				return;
			sockets.add(socket);
		}
	}

	/**
	 * Hands out a free socket, or opens a new one while the pool holds fewer than maxConn.
	 * Returns null when the pool is full or the server cannot be reached.
	 */
	public synchronized SocketIO getSocketIO() {
		for (SocketIO socket : sockets) {
			if (socket.free) {
				socket.free = false;
				return socket;
			}
		}
		if (sockets.size() >= maxConn)
			return null;
		SocketIO socket = createSocketIO();
		if (socket != null) {
			socket.free = false;
			sockets.add(socket);
		}
		return socket;
	}

	private SocketIO createSocketIO() {
		try {
			return new SocketIO(ip, port);
		} catch (IOException e) {
			OPLogger.error(e);
			return null;
		}
	}

	/**
	 * Closes the socket and takes it out of the pool.
	 */
	public synchronized void removeSocketInPool(SocketIO socket) {
		sockets.remove(socket);
		socket.destroy();
	}

	/**
	 * Closes every socket of the pool, free or in use.
	 */
	public synchronized void clearFromPool() {
		for (SocketIO socket : sockets)
			socket.destroy();
		sockets.clear();
	}

	/**
	 * 连接池中Socket总数
	 */
	public synchronized int getSocketsSize() {
		return sockets.size();
	}

	/**
	 * 正在使用（未空闲）的Socket数
	 */
	public synchronized int getSocketsActiveSize() {
		int active = 0;
		for (SocketIO socket : sockets) {
			if (!socket.free)
				active++;
		}
		return active;
	}

	public synchronized String getUsage() {
		return "sockets:" + sockets.size() + ",active:" + getSocketsActiveSize()
				+ ",min:" + minConn + ",max:" + maxConn;
	}

	public int getMinConn() {
		return minConn;
	}

	public void setMinConn(int minConn) {
		this.minConn = minConn;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}
}
