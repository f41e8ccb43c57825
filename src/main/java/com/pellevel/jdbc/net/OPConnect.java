/*
 * Contract for one session with the OP service: lifecycle (destroy, validity and status checks,
 * session reset), SQL and command execution that return OPResponse, and access to the underlying
 * service, stream and async open.
 */
package com.pellevel.jdbc.net;

import com.pellevel.OPException;
import com.pellevel.opio.dto.OPCallback;
import com.pellevel.opio.dto.OPResponse;
import com.pellevel.opio.dto.OPService;
import com.pellevel.opio.dto.OPStream;

public interface OPConnect{

	void destroy();

	OPResponse executeCommand(int cmdType, int[] ids, Double value) throws OPException;

	OPResponse executeCommand(int cmdType, String[] names, Double value) throws OPException;

	OPResponse executeRTDB(String sql) throws OPException;

	OPService getService();

	boolean isValid();
	
	boolean isActive();

	OPStream getOPStream();

	boolean resetSession();

	long openAsync(long request, OPCallback cb);

}
