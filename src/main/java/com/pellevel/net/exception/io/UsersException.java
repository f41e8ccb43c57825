package com.pellevel.net.exception.io;

/**
 * The server refused the login of a user.
 */
public class UsersException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsersException(String message) {
		super(message);
	}
}
