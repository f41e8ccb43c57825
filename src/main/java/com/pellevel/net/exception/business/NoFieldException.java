package com.pellevel.net.exception.business;

/**
 * The template of an object has no field of the given name.
 */
public class NoFieldException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoFieldException(String name, String fieldName) {
		super("object " + name + " has no field " + fieldName);
	}
}
