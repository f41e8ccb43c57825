package com.pellevel.opio.dto;

/**
 * One column of an OPTable: its name, type code, position and length as the native table reports
 * them.
 */
public class OPColumn {

	private String columnName;
	private int type;
	private int index;
	private int length;

	public OPColumn(String columnName, int type, int index, int length) {
		super();
		this.columnName = columnName;
		this.type = type;
		this.index = index;
		this.length = length;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public int getLength() {
		return length;
	}
}
