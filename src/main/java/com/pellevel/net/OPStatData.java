/*
 * Holds one timestamped statistic record with a millisecond time, a status code and a double
 * value. read fills it from a binary stream, and clone copies it field by field. getKey returns
 * the time, so records are keyed by their timestamp.
 */
package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class OPStatData implements Serializable ,IOPCloneable{
	

	private static final long serialVersionUID = 7266775582399022884L;
	protected long time;
	protected short status;
	private double value;

	public OPStatData() {
		
	}
	
	public void read(DataInputStream in , OPDataBaseMetaData meta ,int templateID, boolean isSupportTMFieldMs) throws IOException{
		if (isSupportTMFieldMs) {
			
			// The time arrives as seconds in a double with a fractional part; 1.5 becomes 1500 ms,
			// and longValue truncates any remainder.
			time = new Double(in.readDouble() * 1000).longValue();
		} else {
			// Whole seconds arrive as an int, which is widened to long before multiplying so large
			// values cannot overflow; 3 becomes 3000 ms.
			time = ((long)in.readInt()) * 1000;
		}
		status = in.readShort();
		value = in.readDouble();
	}
	
	public long getTime() {
		return time;
	}

	public short getStatus() {
		return status;
	}

	public double getValue() {
		return value;
	}
	@Override
	public OPStatData clone() {
		OPStatData copy = new OPStatData();
		copy.time = time;
		copy.status = status;
		copy.value = value;
		return copy;
	}

	public long getKey() {
		return getTime();
	}

	@Override
	public String toString() {
		return "OPStatData: time:" + new Date(time) + ",status:" + status + ",value:" + value;
	}


}
