/*
 * Reads one response from an OPStream and exposes its result table, whose next() pulls further
 * content batches from that same stream. The three-argument constructor instead wraps a response
 * handle the caller already has, and its table walks only the rows it already holds.
 */
package com.pellevel.opio.dto;

import com.pellevel.OPException;

public class OPResponse {


	private OPService service;
	private OPStream stream;
	private long responseHandle;
	private OPTable opTable;

	public OPResponse(OPService service, OPStream stream) throws OPException {
		super();
		this.service=service;
		this.stream = stream;
		init();
	}
	
	public OPResponse(OPService service, OPStream stream, long response) {
		super();
		this.service=service;
		this.stream = stream;
		
		this.responseHandle = response;
		
		// Passing false makes next() step through the rows already in the table instead of reading
		// more content.
		opTable = new OPTable(service,false);
		opTable.setTableHandle(service.get_table(this.responseHandle));

		opTable.setStream(this.stream);
	}

	public int getError() {
		return service.get_errno(this.responseHandle);
	}

	/**
	 * A failed read is thrown on to the caller.
	 */
	public void init() throws OPException {
		this.responseHandle=service.get_response(stream.getStreamHandle());
		opTable = new OPTable(service);
		opTable.setTableHandle(service.get_table(this.responseHandle));
		opTable.setStream(stream);
	}

	public long getResponseHandle() {
		return responseHandle;
	}

	public OPTable getTable() {
		return opTable;
	}

	public void destroy() {
		service.free_response(responseHandle);
		responseHandle=0;
	}
}
