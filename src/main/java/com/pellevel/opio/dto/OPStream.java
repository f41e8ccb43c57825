/*
 * Wraps a native stream handle and runs a request over it: it writes the request, optionally
 * writes a content table, flushes, and then reads the reply into an OPResponse. The flush comes
 * before getResponse so that everything written has been sent before the reply is read from the
 * same stream.
 */
package com.pellevel.opio.dto;

import com.pellevel.OPException;

public class OPStream {


	private long streamHandle;
	private OPService opService;

	public OPStream(OPService opService,long stream){
		this.opService=opService;
		this.streamHandle=stream;
	}

	/**
	 * 请求
	 * @param request
	 * @return
	 * @throws OPException
	 */
	public OPResponse execute(OPRequest request) throws OPException{
		opService.write_request(streamHandle, request.getRequest());
		opService.flush_content(streamHandle);
		return getResponse();
	}

	/**
	 *  请求
	 * @param request
	 * @param requestTable
	 * @return
	 * @throws OPException
	 */
	public OPResponse execute(OPRequest request,OPTable requestTable) throws OPException{
		opService.write_request(streamHandle, request.getRequest());
		opService.write_content(streamHandle, requestTable.getTableHandle());
		opService.flush_content(streamHandle);
		return getResponse();
	}

	public long getStreamHandle() {
		return streamHandle;
	}

	public OPResponse getResponse() throws OPException{
		return new OPResponse(opService,this);
	}
}
