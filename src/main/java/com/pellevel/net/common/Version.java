package com.pellevel.net.common;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A protocol or scheme version: four unsigned bytes on the wire, in the order of the constructor.
 */
public class Version {

	private int reserved;
	private int major;
	private int minor;
	private int revisor;

	public Version() {
	}

	public Version(int reserved, int major, int minor, int revisor) {
		this.reserved = reserved;
		this.major = major;
		this.minor = minor;
		this.revisor = revisor;
	}

	public void read(DataInputStream in) throws IOException {
		reserved = in.readUnsignedByte();
		major = in.readUnsignedByte();
		minor = in.readUnsignedByte();
		revisor = in.readUnsignedByte();
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRevisor() {
		return revisor;
	}

	/**
	 * For example 3.2.0 gives 0x30200.
	 */
	public int getValue() {
		return major << 16 | minor << 8 | revisor;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revisor;
	}
}
