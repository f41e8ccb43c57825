/*
 * A history sample whose bytes are laid out by a dynamic field template; one blank sample per
 * point type is cloned for each record read.
 */
package com.pellevel.net;

import com.pellevel.net.common.DynamicData;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.utils.OPProtocolUtils;

/**
 * One history sample (TM, AS, AV), laid out by the dynamic template of its point type.
 */
public class OPHisData extends DynamicData implements IOPCloneable {

	private static final long serialVersionUID = -3370437150232404476L;

	/**
	 * Leaves template and bytes unset; clone fills them.
	 */
	OPHisData() {
		super();
	}

	/** 根据元数据和动态模板类型名构造 */
	OPHisData(OPDataBaseMetaData meta, String typeName) {
		// The template ID found from the type name selects the metadata's dynamic template, whose
		// total length sizes the byte buffer.
		this.templateID = OPProtocolUtils.getTemplateIDFromTypeName(typeName);
		this.charsetName = meta.getEncoding();
		fieldTemp = meta.getDynamic(new Integer(this.templateID));
		bytes = new byte[fieldTemp.getTotalLength()];
	}

	@Override
	public OPHisData clone() {
		// The copy shares the template object but gets its own byte array, so filling one record
		// leaves the other unchanged.
		OPHisData copy = new OPHisData();
		copy.templateID = templateID;
		copy.charsetName = charsetName;
		copy.fieldTemp = fieldTemp;
		copy.bytes = bytes == null ? null : bytes.clone();
		return copy;
	}

	public long getKey() {
		return getTime();
	}

	@Override
	public String toString() {
		return "OPHisData: time:" + OPNetConst.DATAFORMAT_MS.format(getTime()) + ",AV:" + getAV()
				+ ",AS:" + getAS();
	}
}
