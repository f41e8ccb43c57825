package com.pellevel.net.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes blocks, each preceded by a 4-byte big-endian header: the end flag in the high byte, the
 * block size in the low 24 bits. A full buffer goes out as a block with flag 0, and flush sends
 * what is buffered as a block with flag 1. This is the other side of OPInputStream.
 */
public class OPOutputStream extends OutputStream {

	protected OutputStream out;

	protected byte[] buffer;
	protected int count;

	public OPOutputStream(OutputStream out) {
		this(out, 16384);
	}

	public OPOutputStream(OutputStream out, int size) {
		this.out = out;
		this.count = 0;
		this.buffer = new byte[size];
	}

	private void writeBlock(int eof) throws IOException {
		int header = (eof << 24) | count;
		out.write(header >>> 24);
		out.write(header >>> 16);
		out.write(header >>> 8);
		out.write(header);
		out.write(buffer, 0, count);
		count = 0;
	}

	@Override
	public void write(int b) throws IOException {
		if (count >= buffer.length) {
			writeBlock(0);
		}
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count >= buffer.length) {
				writeBlock(0);
			}
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * An empty buffer sends no block, since a block of size 0 would end nothing on the reading
	 * side.
	 */
	@Override
	public void flush() throws IOException {
		if (count > 0) {
			writeBlock(1);
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}
}
