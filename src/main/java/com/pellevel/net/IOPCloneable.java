package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A record of a history or statistics answer: a blank copy of it is made per record and read
 * from the stream.
 */
public interface IOPCloneable {

	public void read(DataInputStream in, OPDataBaseMetaData meta, int templateID,
			boolean isSupportTMFieldMs) throws IOException;

	/**
	 * @return a copy of the record, of the same class (a blank record gives a blank copy)
	 */
	public IOPCloneable clone();

	/**
	 * @return the key of the record in a map answer: its time in milliseconds
	 */
	public long getKey();
}
