package com.pellevel.opio.dto;

/**
 * One filter of a request: a column, a value as text, an operator code and a value type code.
 */
public class OPFilter {

	private String column;
	private String value;
	private byte oper;
	private byte type;

	public OPFilter(String column, String value, byte oper, byte type) {
		super();
		this.column = column;
		this.value = value;
		this.oper = oper;
		this.type = type;
	}

	public String getColumn() {
		return column;
	}

	public String getValue() {
		return value;
	}

	public byte getOper() {
		return oper;
	}

	public byte getType() {
		return type;
	}
}
