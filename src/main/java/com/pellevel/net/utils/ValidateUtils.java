package com.pellevel.net.utils;

public class ValidateUtils {

	/**
	 * A node or point name (the last part of a full name, PN) is 1 to 32 letters, digits or
	 * underscores; the dot separates the parts of a full name and may not appear.
	 */
	public static boolean isPointNameLegal(String name) {
		return name.matches("[A-Za-z0-9_]{1,32}");
	}
}
