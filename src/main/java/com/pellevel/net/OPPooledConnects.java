/*
 * Hands out connections over sockets from one OPSocketPool and takes them back. getConnect checks
 * the pool size, takes a socket, wraps it through createConnect and probes it with a server-time
 * call, retrying once with a second socket. freeConnect and closeConnect decide whether the socket
 * stays in the pool. Subclasses supply their own connection type by passing it to the protected
 * createConnect.
 */
package com.pellevel.net;

import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.OPSocketPool;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;

/**
 * 非Session模式的连接池
 */
public class OPPooledConnects implements IOPPooledConnects {
	private String ip;

	private int port;

	private String user;

	private String password;

	/**
	 * Starts as null and is set back to null in createConnect's failure path while metaData is
	 * still null.
	 */
	transient Boolean hasACL = null;
	transient OPDataBaseMetaData metaData;

	// Socket 不可序列化，所以此字段为 transient
	protected transient OPSocketPool socketPool;

	public OPPooledConnects(String ip, int port, String user, String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		// initialize is called only here; every other method assumes socketPool is set.
		this.socketPool = new OPSocketPool(ip, port);
		this.socketPool.initialize();
	}

	public IOPConnect getConnect() {

		int socketsSize = socketPool.getSocketsSize();
		// Returns null once the pool holds more sockets than its maximum; a count equal to the
		// maximum still goes ahead.
		if (socketsSize > socketPool.getMaxConn()) {
			System.err.println("连接池最大设置为" + socketPool.getMaxConn()
					+ ",当前连接池数量" + socketsSize + ",请重新设置大小");
			return null;
		}

		SocketIO socket = socketPool.getSocketIO();
		if (socket == null)
			return null;

		// A null from createConnect throws on the probe and takes the same retry path; if the
		// second attempt also fails, the method returns null.
		OPPooledConnect conn = (OPPooledConnect) this.createConnect(socket);
		try {
			conn.getServerTime();
			return conn;
		} catch (Exception e) {
			closeConnect(conn);
			socket = this.socketPool.getSocketIO();
			if (socket == null) {
				return null;
			}

			conn = (OPPooledConnect) this.createConnect(socket);
			try {
				conn.getServerTime();
			} catch (Exception e1) {
				closeConnect(conn);
				return null;
			}
			return conn;
		}
	}

	public IOPConnect createConnect(SocketIO socket) {
		OPPooledConnect connect = new OPPooledConnect();
		return createConnect(connect, socket);
	}

	protected IOPConnect createConnect(OPPooledConnect connect, SocketIO socket) {
		try {
			connect.setSocket(this, socket);
			// A freshly created socket is returned without the server-time probe; a reused socket
			// must report a time above zero.
			if (socket.isNewCreate())
				return connect;

			try {
				long dateTime = connect.getServerTime();
				if (dateTime <= 0)
					throw new IOException(" connect openplant error ");
				return connect;
			} catch (Exception e) {

				System.out.println(" ThreadName: "
						+ Thread.currentThread().getName() + "\t"
						+ e.getMessage());
				OPLogger.error(e);
				if (connect != null)
					closeConnect(connect);
				// After a failed probe the connection is dropped and a whole new getConnect runs,
				// which may call back into this method.
				return getConnect();
			}

		} catch (Exception e) {
			OPLogger.error(e);
			// Until a setup has loaded the metadata the ACL probe is not kept: a socket that the
			// server has already closed reads like a login greeting.
			if (metaData == null)
				hasACL = null;
			closeConnect(connect);
			return null;
		}
	}

	public void freeConnect(IOPConnect connect) {

		if (connect == null) {
			return;
		}
		int socketsSize = socketPool.getSocketsSize();
		int activeSize = socketPool.getSocketsActiveSize();

		// The socket is removed when the pool is over its maximum or more than the minimum are
		// active: with a minimum of 2 and 3 active, the freed connection is closed and its socket
		// leaves the pool.
		if (socketsSize > socketPool.getMaxConn()
				|| activeSize > socketPool.getMinConn()) {
			closeConnect(connect);
			return;
		}
		// Otherwise only the SocketIO handle is closed and the wrapper finalized; the socket is
		// not removed from the pool here.
		connect.getSocketIO().close();
		connect.finalize();
		connect = null;

	}

	public void closeConnect(IOPConnect connect) {
		if (connect != null && connect.getSocketIO() != null) {
			this.socketPool.removeSocketInPool(connect.getSocketIO());
			connect.finalize();
		}
		connect = null;
	}

	public void closeAll() {
		this.socketPool.clearFromPool();
	}

	/**
	 * 获取连接池的当前使用状态
	 */
	public String getUsage() {
		return socketPool.getUsage();
	}

	/**
	 * 获取数据库元数据
	 */
	public OPDataBaseMetaData getOPMetaData() {
		return metaData;
	}

	/**
	 * 获取最小连接数
	 */
	public int getMinConn() {
		return this.socketPool.getMinConn();
	}

	/**
	 * 设置最小连接数
	 */
	public void setMinConn(int minConn) {
		this.socketPool.setMinConn(minConn);
	}

	/**
	 * 获取最大连接数
	 */
	public int getMaxConn() {
		return this.socketPool.getMaxConn();
	}

	/**
	 * 设置最大连接数
	 */
	public void setMaxConn(int maxConn) {
		this.socketPool.setMaxConn(maxConn);
	}

	public String getHost() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public String toString() {
		return this.getClass() + "----\ninfos host:" + this.ip + ",port:"
				+ this.port + ",user:" + this.user + ",password:"
				+ this.password;
	}
}
