package com.pellevel.net.scheme;

import com.pellevel.net.common.Version;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of a database server: its versions, encoding and the static and dynamic field
 * templates by template ID.
 */
public class OPDataBaseMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Version commProtocolVersion;

	private Version schemeVersion;

	private String encoding;

	private Date lastMofityDate;

	private Map<Integer, OPSchemeNodeTemplate> statics = new HashMap<Integer, OPSchemeNodeTemplate>();

	private Map<Integer, OPSchemeNodeTemplate> dynamics = new HashMap<Integer, OPSchemeNodeTemplate>();

	public Version getCommProtocolVersion() {
		return commProtocolVersion;
	}

	public void setCommProtocolVersion(Version commProtocolVersion) {
		this.commProtocolVersion = commProtocolVersion;
	}

	public Version getSchemeVersion() {
		return schemeVersion;
	}

	public void setSchemeVersion(Version schemeVersion) {
		this.schemeVersion = schemeVersion;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Date getLastMofityDate() {
		return lastMofityDate;
	}

	public void setLastMofityDate(Date lastMofityDate) {
		this.lastMofityDate = lastMofityDate;
	}

	public void putFieldTemplate(int templateID, OPSchemeNodeTemplate staticTemplate,
			OPSchemeNodeTemplate dynamicTemplate) {
		statics.put(templateID, staticTemplate);
		dynamics.put(templateID, dynamicTemplate);
	}

	/**
	 * @return the static fields of the template, null for an unknown ID
	 */
	public OPSchemeNodeTemplate getStatic(Integer templateID) {
		return statics.get(templateID);
	}

	/**
	 * @return the dynamic fields of the template, null for an unknown ID
	 */
	public OPSchemeNodeTemplate getDynamic(Integer templateID) {
		return dynamics.get(templateID);
	}
}
