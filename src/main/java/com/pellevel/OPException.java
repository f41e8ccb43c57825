package com.pellevel;

/**
 * Error raised by the client library and the native client calls it wraps.
 */
public class OPException extends Exception {

	private static final long serialVersionUID = 1L;

	public OPException(String message) {
		super(message);
	}
}
