package com.pellevel.net.scheme;

import com.pellevel.net.utils.OPObjectUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The static or the dynamic fields of one template, by name, in the order the server sent them.
 */
public class OPSchemeNodeTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	private Map<String, OPSchemeField> fieldMap = new LinkedHashMap<String, OPSchemeField>();

	private Map<String, String> defaultValueMap = new LinkedHashMap<String, String>();

	/** length of the fixed part of the record */
	private int totalLength;

	private int varCount;

	public OPSchemeNodeTemplate(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void put(String fieldName, OPSchemeField field) {
		fieldMap.put(fieldName, field);
		if (field.isVar())
			varCount++;
	}

	public OPSchemeField get(String fieldName) {
		return fieldMap.get(fieldName);
	}

	public Map<String, OPSchemeField> getFieldMap() {
		return fieldMap;
	}

	public void putDefaultValue(String fieldName, String value) {
		defaultValueMap.put(fieldName, value);
	}

	public Map<String, String> getDefaultValueMap() {
		return defaultValueMap;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public int getVarCount() {
		return varCount;
	}

	/**
	 * A TM field of type double holds seconds with a fraction (millisecond times); an int TM
	 * holds whole seconds.
	 */
	public boolean isSupportTMFieldMs() {
		OPSchemeField tm = fieldMap.get("TM");
		return tm != null && tm.getType() == OPObjectUtils.TYPE_DOUBLE;
	}
}
