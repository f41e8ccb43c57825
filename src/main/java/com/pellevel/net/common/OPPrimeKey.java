package com.pellevel.net.common;

/**
 * Key of an object in a request: its full name (for example "W3.NODE.POINT") or its id.
 */
public class OPPrimeKey {

	/**
	 * The full name; for a key by id, the id in decimal, under which the answers are keyed.
	 */
	public final String name;

	public final int id;

	private final boolean isName;

	public OPPrimeKey(String name) {
		this.name = name;
		this.id = 0;
		this.isName = true;
	}

	public OPPrimeKey(int id) {
		this.name = String.valueOf(id);
		this.id = id;
		this.isName = false;
	}

	/**
	 * @return true for a key by name, false for a key by id
	 */
	public boolean isName() {
		return isName;
	}

	public static OPPrimeKey[] createOPPrimeKeys(String[] names) {
		OPPrimeKey[] keys = new OPPrimeKey[names.length];
		for (int i = 0; i < names.length; i++) {
			keys[i] = new OPPrimeKey(names[i]);
		}
		return keys;
	}

	public static OPPrimeKey[] createOPPrimeKeys(int[] ids) {
		OPPrimeKey[] keys = new OPPrimeKey[ids.length];
		for (int i = 0; i < ids.length; i++) {
			keys[i] = new OPPrimeKey(ids[i]);
		}
		return keys;
	}
}
