package com.pellevel.net.lightning;

import net.jpountz.lz4.LZ4FrameInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * LZ4 frame input of a zip connection: the frames of lz4-java, read from the socket stream.
 */
public class OPLZ4FrameInputStream extends LZ4FrameInputStream {

	public OPLZ4FrameInputStream(InputStream in) throws IOException {
		super(in);
	}
}
