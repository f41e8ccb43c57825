package com.pellevel.net.utils;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.common.OPPrimeKey;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Point types, their numbers (0 AX, 1 DX, 2 I2, 3 I4, 4 R8) and template IDs (the number plus
 * 32), and the writing of strings and keys.
 */
public class OPProtocolUtils {

	private static final String[] TYPE_NAMES = { "AX", "DX", "I2", "I4", "R8" };

	private static final int TYPE_TEMPLATE_ID = 32;

	/**
	 * @return the template ID of a type name (case ignored), -1 for an unknown name
	 */
	public static int getTemplateIDFromTypeName(String typeName) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(typeName))
				return i + TYPE_TEMPLATE_ID;
		}
		return -1;
	}

	public static int getTemplateIDFromType(int type) {
		return type + TYPE_TEMPLATE_ID;
	}

	public static int getTypeFromTemplateID(int templateID) {
		return templateID - TYPE_TEMPLATE_ID;
	}

	/**
	 * @return the type name of a template ID, null for a template that is no point type
	 */
	public static String getTypeNameFromTemplateID(int templateID) {
		int type = getTypeFromTemplateID(templateID);
		if (type < 0 || type >= TYPE_NAMES.length)
			return null;
		return TYPE_NAMES[type];
	}

	/**
	 * Name of the type that an RT value gives: a type number ("0" gives "AX"); a value that is no
	 * number is the name itself.
	 */
	public static String getTypeNameFromID(String id) {
		try {
			return getTypeNameFromTemplateID(getTemplateIDFromType(Integer.parseInt(id.trim())));
		} catch (NumberFormatException e) {
			return id;
		}
	}

	/**
	 * @return 1 for a key by name, 0 for a key by id
	 */
	public static int getPrimeKeyFlag(OPPrimeKey key) {
		return key.isName() ? OPNetConst.REQUEST_FLAG_NAME : OPNetConst.REQUEST_FLAG_ID;
	}

	/**
	 * Writes the key: by name a C string, by id an int.
	 */
	public static void writePrimeKeyFlag(DataOutputStream out, OPPrimeKey key, String charsetName)
			throws IOException {
		if (key.isName())
			writeCString(out, key.name, charsetName);
		else
			out.writeInt(key.id);
	}

	public static void writePrimeKeyFlag(DataOutputStream out, OPPrimeKey[] keys, String charsetName)
			throws IOException {
		for (int i = 0; i < keys.length; i++) {
			writePrimeKeyFlag(out, keys[i], charsetName);
		}
	}

	/**
	 * Writes the bytes of the string in the charset and a 0 byte.
	 */
	public static void writeCString(DataOutputStream out, String s, String charsetName)
			throws IOException {
		out.write(s.getBytes(charsetName));
		out.writeByte(0);
	}
}
