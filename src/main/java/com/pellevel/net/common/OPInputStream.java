package com.pellevel.net.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads blocks, each preceded by a 4-byte big-endian header.
 */
public class OPInputStream extends InputStream {

	protected InputStream in;
	protected int size;
	protected int eof;

	protected byte[] buffer;
	protected int pos;
	protected int count;

	public OPInputStream(InputStream in) {
		this(in, 16384);
	}

	public OPInputStream(InputStream in, int size) {
		this.in = in;
		this.eof = 0;
		this.pos = 0;
		this.size = 0;
		this.count = 0;
		this.buffer = new byte[size];
	}

	@Override
	public int available() throws IOException {
		return count - pos + size;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public void mark(int readlimit) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	private final int readInt() throws IOException {
		byte b[] = new byte[4];
		int rc;
		int len = 4;
		int off = 0;
		// read may return fewer than 4 bytes, so this loops. Running out throws EOFException;
		// fill takes it as the end of the stream only after a block with the end flag.
		while (len > 0) {
			rc = in.read(b, off, len);
			if (rc < 0) {
				throw new EOFException();
			}
			len -= rc;
			off += rc;
		}

		int ch1 = b[0] & 0xFF;
		int ch2 = b[1] & 0xFF;
		int ch3 = b[2] & 0xFF;
		int ch4 = b[3] & 0xFF;

		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	private final int fill() throws IOException {
		// block header: high byte is the eof flag, low 24 bits the block size; an empty block
		// carries no data, so the next header is read
		while (size == 0) {
			int header;
			try {
				header = readInt();
			} catch (EOFException e) {
				if (eof != 0)
					return -1;
				throw e;
			}
			// For example, 0x01000010 gives eof 1 and a 16-byte block. A block is at most 16777215
			// bytes.
			eof = (header >>> 24) & 0xFF;
			size = (header & 0x00FFFFFF);
			if (size > buffer.length) {
				buffer = new byte[size];
			}
		}

		// A block may arrive over several reads. size holds the bytes still owed, and a new header
		// is read only when it reaches 0.
		int len = in.read(buffer, 0, size);

		if (len < 0) {
			return -1;
		}
		size -= len;
		count = len;
		pos = 0;
		return 0;
	}

	@Override
	public int read() throws IOException {
		if (pos >= count) {
			if (fill() < 0) {
				return -1;
			}
		}
		return buffer[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int avail = count - pos;
		if (avail <= 0) {
			if (fill() < 0) {
				return -1;
			}
			avail = count - pos;
		}
		// Returns at most one fill's bytes, so callers must loop for more.
		if (len > avail) {
			len = avail;
		}
		System.arraycopy(buffer, pos, b, off, len);
		pos += len;
		return len;
	}

	@Override
	public void reset() throws IOException {
		this.eof = 0;
		this.pos = 0;
		this.size = 0;
		this.count = 0;
	}

	@Override
	public long skip(long n) throws IOException {
		int avail = count - pos;
		if (avail <= 0) {
			if (fill() < 0) {
				throw new EOFException();
			}
			avail = count - pos;
		}
		if (n > avail) {
			n = avail;
		}
		pos += n;
		return n;
	}

}
