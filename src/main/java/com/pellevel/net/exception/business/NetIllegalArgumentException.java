package com.pellevel.net.exception.business;

/**
 * A method of the client was called with a wrong argument.
 */
public class NetIllegalArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param argument
	 *            the argument (or its value)
	 * @param message
	 *            what is wrong with it
	 */
	public NetIllegalArgumentException(String argument, String message) {
		super("illegal argument " + argument + ": " + message);
	}
}
