package com.pellevel.opio.dto;

/**
 * One typed cell value passed to and from the native library.
 */
public class OPValue {

	private Object object;

	public OPValue(Object object) {
		super();
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
