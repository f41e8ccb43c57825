package com.pellevel.net;

import java.nio.ByteBuffer;

/**
 * One alarm record. 24 bytes: int ID, int TM (seconds), short AS, short type, double AV, int 0;
 * with millisecond times 36 bytes: int ID, double TM (seconds), short AS, short type, double AV,
 * double 0, int 0.
 */
public class AlarmData {

	private int id;

	/** milliseconds */
	private long time;

	private short status;

	private short type;

	private double value;

	public AlarmData(byte[] buf) {
		ByteBuffer b = ByteBuffer.wrap(buf);
		id = b.getInt();
		if (buf.length == 36)
			time = (long) (b.getDouble() * 1000);
		else
			time = b.getInt() * 1000L;
		status = b.getShort();
		type = b.getShort();
		value = b.getDouble();
	}

	public int getID() {
		return id;
	}

	/**
	 * @return the time the alarm began, in milliseconds
	 */
	public long getTime() {
		return time;
	}

	public short getAS() {
		return status;
	}

	/**
	 * @return the point type number (0 AX, 1 DX, 2 I2, 3 I4, 4 R8)
	 */
	public short getType() {
		return type;
	}

	public double getAV() {
		return value;
	}

	@Override
	public String toString() {
		return "AlarmData: ID:" + id + ",time:" + OPNetConst.DATAFORMAT_MS.format(time) + ",AS:"
				+ status + ",type:" + type + ",AV:" + value;
	}
}
