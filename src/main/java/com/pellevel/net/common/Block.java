/*
 * A record whose fixed-size fields live in one byte array laid out by an OPSchemeNodeTemplate, and
 * whose variable fields live in the vars vector at the index given by the field offset. getValue
 * and putValue look a field up by name in fieldTemp, which must be set first, then decode or
 * encode it through OPObjectUtils using charsetName; an unknown field is logged as a
 * NoFieldException, giving null or doing nothing.
 */
package com.pellevel.net.common;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPObjectUtils;
import com.pellevel.net.utils.OPProtocolUtils;

import java.util.Vector;

public abstract class Block implements IBlock {

	private static final long serialVersionUID = -2903254786760892127L;
	protected int templateID;
	protected byte[] bytes;
	protected Vector<Object> vars = new Vector<Object>();
	protected OPSchemeNodeTemplate fieldTemp;
	/**
	 * Default only; subclasses such as DynamicData replace it with the database encoding when
	 * reading.
	 */
	protected String charsetName = "GB2312";

	protected static final String PN = "PN";
	protected static final String ID = "ID";
	protected static final String ND = "ND";

	protected Object getFieldValue(String fieldname) {
		// Goes through getValue so that any subclass override of getValue is used.
		return this.getValue(fieldname);
	}

	public Object getValue(String fieldName) {
		OPSchemeField field = this.fieldTemp.get(fieldName);

		if (field == null) {
			// When PN itself is the missing field, an empty point name is used, because looking up
			// PN again would re-enter this branch without end.
			OPLogger.error(new NoFieldException(PN.equals(fieldName) ? "" : (String)getFieldValue(PN), fieldName));
			return  null;
		}
		Object value;
		if (field.isVar() == false) {
			value = OPObjectUtils.getValue(field, bytes, charsetName);
		} else {
			// For variable fields the offset is an index into vars, not a byte position.
			value = this.getVar(field.getOffset());
		}

		return value;
	}

	public Object getRangeValue(String fieldname) {
		OPSchemeField field = this.fieldTemp.get(fieldname);

		if (field == null) {
			OPLogger.error(new NoFieldException((String) getFieldValue(PN),
					fieldname));
			return null;
		}

		return OPObjectUtils.getRangeValue(field, this.bytes, this.charsetName);
	}

	public void putValue(String fieldName, Object value) {
		OPSchemeField field = fieldTemp.get(fieldName);
		if (field == null) {
			OPLogger.error(new NoFieldException((String)getFieldValue(PN), fieldName));
			return;
		}

		if (field.isVar() == false) {
			OPObjectUtils.putValue(field, this.bytes, value, this.charsetName);
		} else {
			this.setVar(field.getOffset(), value);
		}
	}

	public OPSchemeNodeTemplate getFieldTemp() {
		return this.fieldTemp;
	}

	public byte[] getBytes() {
		// The internal array itself is returned, so changes to it change the record.
		return this.bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public Object getVar(int i) {
		// An index past the template's var count or past the vector's current size gives null
		// instead of an exception.
		if (i >= this.fieldTemp.getVarCount() || i >= vars.size())
			return null;

		return this.vars.get(i);
	}

	public void setVar(int i, Object value) {
		if (i < this.fieldTemp.getVarCount()) {
			// Vector.set does not grow the vector, so vars must already hold at least i + 1
			// elements; an index at or past the var count is ignored.
			this.vars.set(i, value);
		}
	}

	public int getTemplateID() {
		return this.templateID;
	}

	public String getTypeString() {
		return OPProtocolUtils.getTypeNameFromTemplateID(templateID);
	}

	public String getCharsetName() {
		return this.charsetName;
	}

	public Vector<Object> getVars() {
		return this.vars;
	}
}
