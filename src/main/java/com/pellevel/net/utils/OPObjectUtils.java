package com.pellevel.net.utils;

import com.pellevel.net.scheme.OPSchemeField;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Values of fixed fields in a record, big-endian at the field's offset. Type codes: 0 byte, 1
 * short, 2 int, 3 long, 4 float, 5 double, 6 string (length bytes, 0-padded), 7 bytes.
 */
public class OPObjectUtils {

	public static final byte TYPE_BYTE = 0;
	public static final byte TYPE_SHORT = 1;
	public static final byte TYPE_INT = 2;
	public static final byte TYPE_LONG = 3;
	public static final byte TYPE_FLOAT = 4;
	public static final byte TYPE_DOUBLE = 5;
	public static final byte TYPE_STRING = 6;
	public static final byte TYPE_BYTES = 7;

	/**
	 * @return Byte, Short, Integer, Long, Float, Double, String (up to the first 0 byte) or a copy
	 *         of the bytes, by the field's type
	 */
	public static Object getValue(OPSchemeField field, byte[] bytes, String charsetName) {
		ByteBuffer b = ByteBuffer.wrap(bytes, field.getOffset(), field.getLength());
		switch (field.getType()) {
		case TYPE_BYTE:
			return b.get();
		case TYPE_SHORT:
			return b.getShort();
		case TYPE_INT:
			return b.getInt();
		case TYPE_LONG:
			return b.getLong();
		case TYPE_FLOAT:
			return b.getFloat();
		case TYPE_DOUBLE:
			return b.getDouble();
		case TYPE_STRING:
			int end = field.getOffset();
			while (end < field.getOffset() + field.getLength() && bytes[end] != 0)
				end++;
			try {
				return new String(bytes, field.getOffset(), end - field.getOffset(), charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		default:
			return getRangeValue(field, bytes, charsetName);
		}
	}

	/**
	 * @return a copy of the field's bytes
	 */
	public static Object getRangeValue(OPSchemeField field, byte[] bytes, String charsetName) {
		return Arrays.copyOfRange(bytes, field.getOffset(), field.getOffset() + field.getLength());
	}

	/**
	 * Stores the value by the field's type: a number (or its text) is converted to the type, a
	 * string is cut to the field's length and 0-padded, bytes are copied.
	 */
	public static void putValue(OPSchemeField field, byte[] bytes, Object value, String charsetName) {
		ByteBuffer b = ByteBuffer.wrap(bytes, field.getOffset(), field.getLength());
		byte type = field.getType();
		if (type == TYPE_STRING || type == TYPE_BYTES) {
			byte[] src;
			if (value instanceof byte[]) {
				src = (byte[]) value;
			} else {
				try {
					src = value.toString().getBytes(charsetName);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(e);
				}
			}
			Arrays.fill(bytes, field.getOffset(), field.getOffset() + field.getLength(), (byte) 0);
			b.put(src, 0, Math.min(src.length, field.getLength()));
			return;
		}
		Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
		switch (type) {
		case TYPE_BYTE:
			b.put(n.byteValue());
			break;
		case TYPE_SHORT:
			b.putShort(n.shortValue());
			break;
		case TYPE_INT:
			b.putInt(n.intValue());
			break;
		case TYPE_LONG:
			b.putLong(n.longValue());
			break;
		case TYPE_FLOAT:
			b.putFloat(n.floatValue());
			break;
		case TYPE_DOUBLE:
			b.putDouble(n.doubleValue());
			break;
		default:
			break;
		}
	}
}
