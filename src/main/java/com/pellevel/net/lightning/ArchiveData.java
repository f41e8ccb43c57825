/*
 * Adds a fixed-layout binary writer to a parsed tag record: whole epoch seconds, the status short,
 * then the value as a float, whatever template the value was read with.
 */
package com.pellevel.net.lightning;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ArchiveData extends DynamicData {

	public ArchiveData(DataInputStream dis, Integer tagID, byte templateID) throws IOException {
		super(dis, tagID, templateID);
	}

	public ArchiveData(int tagID, Date timeStamp, short tagStatus, double value) {
		super(tagID, timeStamp, tagStatus, value);
	}

	public void write(DataOutputStream dos) throws IOException {

		// Dividing milliseconds by 1000.0 and truncating drops the sub-second part, so 1500 ms is
		// written as 1.
		int seconds = new Double(TM.getTime() / 1000.0).intValue();
		dos.writeInt(seconds);
		dos.writeShort(DS);
		dos.writeFloat(AV.floatValue());
	}

}
