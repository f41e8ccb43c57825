package com.pellevel.net.scheme;

import com.pellevel.net.utils.ReaderUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * One field of a template: its name, value type, place in the record and default value.
 */
public class OPSchemeField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/** type code of OPObjectUtils */
	private byte type;

	private boolean isStatic;

	/** byte offset in the record; for a var field its index in the vars */
	private int offset;

	private int length;

	private boolean isVar;

	/** "" when the field has none */
	private String defaultValue;

	/**
	 * Reads a descriptor: name, byte type, byte static(1)/dynamic(0), int offset, int length, byte
	 * var(1), default value.
	 */
	public void read(DataInputStream in, String charsetName) throws IOException {
		name = ReaderUtils.readUTF(in, charsetName);
		type = in.readByte();
		isStatic = in.readByte() == 1;
		offset = in.readInt();
		length = in.readInt();
		isVar = in.readByte() == 1;
		defaultValue = ReaderUtils.readUTF(in, charsetName);
	}

	public String getName() {
		return name;
	}

	public byte getType() {
		return type;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public boolean isVar() {
		return isVar;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return "OPSchemeField: " + name + ", type:" + type + ", static:" + isStatic + ", offset:"
				+ offset + ", length:" + length + ", var:" + isVar + ", default:" + defaultValue;
	}
}
