package com.pellevel.net;

import java.util.Date;

/**
 * The history of one point to delete: the point's full name and the time range.
 */
public class OPHisDeleteDelegate {

	private String pointName;

	private long from;

	private long to;

	public OPHisDeleteDelegate(String pointName, Date from, Date to) {
		this.pointName = pointName;
		this.from = from.getTime();
		this.to = to.getTime();
	}

	public String getPoingName() {
		return pointName;
	}

	/**
	 * @return the start of the range in milliseconds
	 */
	public long getFrom() {
		return from;
	}

	/**
	 * @return the end of the range in milliseconds
	 */
	public long getTo() {
		return to;
	}
}
