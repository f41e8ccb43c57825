package com.pellevel.net.exception.io;

import java.io.IOException;

/**
 * The data read from the server break a rule of the protocol (for example an unknown template).
 */
public class NetIORuleException extends IOException {

	private static final long serialVersionUID = 1L;

	public NetIORuleException(String message) {
		super(message);
	}
}
