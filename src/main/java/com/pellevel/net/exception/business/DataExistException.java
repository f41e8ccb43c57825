package com.pellevel.net.exception.business;

/**
 * An object could not be written because one with its id or name already exists.
 */
public class DataExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataExistException(int id, String name) {
		super("object exists, ID:" + id + ", PN:" + name);
	}
}
