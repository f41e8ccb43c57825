/*
 * Wraps a native request handle obtained from OPService and writes options, a table, index lists
 * and filters onto it through that service. The two-argument constructor also sets the service
 * option, a request id and the table, so the request is ready for OPStream.execute. The
 * one-argument constructor sets none of these. Each setter forwards straight to the native handle,
 * so calls made after destroy act on handle 0.
 */
package com.pellevel.opio.dto;

public class OPRequest {


	private static final String TM ="TM";
	private static final String INTERVAL = "interval";
	private static final String MODE = "mode";
	private static final String OPEN_PLANT="openPlant";

	private OPService opService;

	private long requestHandle;

	public OPRequest(OPService opService) {
		this.requestHandle=opService.new_request();
		this.opService=opService;
	}

	public OPRequest(OPService opService, OPTable requestTable) {
		super();
		this.requestHandle=opService.new_request();
		this.opService=opService;
		this.opService.set_option(requestHandle,OPService.KEY_SERVICE, OPRequest.OPEN_PLANT);
		// The request id is the current time in whole seconds, cast to int; for example, 1234567
		// ms becomes 1234.
		this.opService.set_option_int(requestHandle,OPService.KEY_REQID, new Double(System.currentTimeMillis()/1000).intValue());
		this.setTable(requestTable);
	}

	/**
	 * 设置动作
	 * @param action
	 */
	public void setAction(String action){
		this.opService.set_option(requestHandle,OPService.KEY_ACTION, action);
	}

	public void setInterval(String interval){
		this.opService.set_option(requestHandle,INTERVAL, interval);
	}

	public void setMode(String mode){
		this.opService.set_option(requestHandle,MODE, mode);
	}

	/**
	 * 设置option请求参数
	 * @param key
	 * @param value
	 */
	public void setOption(String key,String value){
		this.opService.set_option(requestHandle, key, value);
	}

	public OPService getOpService() {
		return opService;
	}

	/**
	 * Returns the native handle that OPStream.execute writes to the stream.
	 */
	public long getRequest() {
		return requestHandle;
	}

	/**
	 * 设置请求table
	 * @param requestTable
	 */
	public void setTable(OPTable requestTable) {
		this.opService.set_table(requestHandle, requestTable.getTableHandle());
	}

	/**
	 * 设置索引列表id
	 * @param pointIds
	 */
	public void setIDList(long[] pointIds){
		// Numeric ids go under the source "ID", and setNameList puts names under "GN".
		this.opService.set_indices(requestHandle, "ID", pointIds);
	}

	/**
	 *  设置索引列表name
	 * @param pointNames
	 */
	public void setNameList(String [] pointNames){
		this.opService.set_indices_string(requestHandle, "GN", pointNames);
	}

	public void destroy() {
		this.opService.free_request(this.requestHandle);
		// Zeroing the handle after freeing it keeps getRequest from handing out a released handle.
		this.requestHandle=0;
	}

	public void addFilter(OPFilter filter){
		opService.add_filter_t(requestHandle,filter);
	}

	/**
	 * Adds two filters on the "TM" column, one holding start and one holding end, which differ
	 * only in their operator byte.
	 */
	public void addTimeFilter(String start,String end){
		OPFilter startFilter = new OPFilter(TM,start,(byte) 4,(byte) 0);
		OPFilter endFilter = new OPFilter(TM,end,(byte) 5,(byte) 0);
		opService.add_filter_t(requestHandle,startFilter);
		opService.add_filter_t(requestHandle,endFilter);
	}

}
