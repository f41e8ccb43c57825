package com.pellevel.jdbc.utils;

import java.util.List;

/**
 * What SQLPraseUtils reads from a SELECT: the statement type, the selected fields ("*" for all),
 * the table names and the ids of its id condition (empty when there is none).
 */
public class SQLPraseResult {

	private String type;
	private List<String> fieldList;
	private List<String> tableNameList;
	private List<Long> idList;

	public SQLPraseResult(String type, List<String> fieldList,
			List<String> tableNameList, List<Long> idList) {
		super();
		this.type = type;
		this.fieldList = fieldList;
		this.tableNameList = tableNameList;
		this.idList = idList;
	}

	public String getType() {
		return type;
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public List<String> getTableNameList() {
		return tableNameList;
	}

	public List<Long> getIdList() {
		return idList;
	}
}
