/*
 * An OPSQLException subclass for operations that have no implementation, built with either a fixed
 * default message or a caller-given reason.
 */
package com.pellevel.jdbc.exception;

public class UnrealizedException extends OPSQLException{

	private static final long serialVersionUID = 1L;
	
	private static final String msg="方法未实现";
	
	public UnrealizedException(){
		super(msg);
	}
	public UnrealizedException(String reason){
		super(reason);
	}
	
}
