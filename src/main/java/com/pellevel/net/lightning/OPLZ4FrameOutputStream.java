package com.pellevel.net.lightning;

import net.jpountz.lz4.LZ4FrameOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZ4 frame output of a zip connection: the frames of lz4-java, written to the socket stream. The
 * frame header goes out when the stream is created; each flush sends the buffered block.
 */
public class OPLZ4FrameOutputStream extends LZ4FrameOutputStream {

	public OPLZ4FrameOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
