package com.pellevel.jdbc.exception;

import java.sql.SQLException;

/**
 * SQLException raised by the JDBC layer, carrying the message of the failure below it.
 */
public class OPSQLException extends SQLException {

	private static final long serialVersionUID = 1L;

	public OPSQLException(String reason) {
		super(reason);
	}
}
