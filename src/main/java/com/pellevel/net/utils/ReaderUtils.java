package com.pellevel.net.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ReaderUtils {

	/**
	 * Reads a C string: the bytes up to a 0 byte, decoded in the charset.
	 */
	public static String readUTF(DataInputStream in, String charsetName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte b;
		while ((b = in.readByte()) != 0) {
			bytes.write(b);
		}
		return bytes.toString(charsetName);
	}
}
