/*
 * Connection class that exposes BaseOPConnect through the OPConnect interface, adding handle-based
 * status checks, a session reset and an async open. Its connection settings are read only by the
 * constructors, so the setters have no effect on a session that is already open.
 */
package com.pellevel.jdbc.net;

import com.pellevel.OPException;
import com.pellevel.opio.dto.OPCallback;
import com.pellevel.opio.dto.OPService;

public class OPConnectImpl extends BaseOPConnect implements OPConnect{

	@Override
	public void destroy() {
		active=false;
		closeConnect();
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Changing the address here does not reconnect, because initIOPService runs only from the
	 * constructors.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public OPConnectImpl(String ip, int port, String userName, String password) throws OPException {
		super(ip, port, userName, password);
	}
	public OPConnectImpl(String ip, int port, String userName, String password,boolean compress) throws OPException {
		super(ip, port, userName, password,compress);
	}
	
	public OPConnectImpl(OPConf conf) throws Exception {
		super(conf);
	}

	@Override
	public OPService getService() {
		return service;
	}

	@Override
	public boolean isValid() {
		// Checks only that the handle is open locally, without asking the server.
		return this.openPlantHandle>0;
	}
	@Override
	public boolean isActive() {
		// Goes further than isValid: it asks the service for the handle's status, and 0 counts as
		// active.
		return this.openPlantHandle>0?(service.get_status(this.openPlantHandle)==0):false;
	}

	@Override
	public boolean resetSession() {
		if(this.openPlantHandle > 0){
		// Returns true only when the service reports 0 for the reset; with no open handle it
		// returns false without calling the service.
		return service.reset_session(openPlantHandle)==0;
		}
		return false;
	}

	@Override
	public long openAsync(long request, OPCallback cb) {
		return service.open_async(this.openPlantHandle, request, cb);
	}

}
