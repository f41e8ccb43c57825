package com.pellevel.jdbc.net;

/**
 * Where and how a connection reaches the database: host, port, user, password, compression and
 * the timeout in seconds handed to the native library.
 */
public class OPConf {

	private String ip;
	private int port;
	private String userName;
	private String password;
	private boolean compress = false;
	private int timeOut = 600;

	public OPConf(String ip, int port, String userName, String password) {
		super();
		this.ip = ip;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
