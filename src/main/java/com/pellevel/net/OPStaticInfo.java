/*
 * Holds one point's static record as a fixed-length byte block laid out by a template, plus a list
 * of string variables, with field access inherited from Block. A record is built from template
 * defaults for a new point, from parts handed over by OPNode, or by reading a stream. read takes
 * the template ID from the caller, while wirte writes that ID as a leading byte, then the bytes,
 * then the variables. The getters read named fields, and getSecurityGroup tests one bit of the SG
 * field.
 */
package com.pellevel.net;

import com.pellevel.net.common.Block;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OPStaticInfo extends Block {

	private static final long serialVersionUID = -4036196350627948643L;

	private static final String RT = "RT";

	private static final String SG = "SG";

	private static final String ED = "ED";

	private static final String EU = "EU";

	public static final String EX = "EX";

	OPStaticInfo() {
	}

	/**
	 * 创建对象
	 * 
	 * @param metaData
	 *            元数据
	 * @param parentID
	 *            父节点的ID值(可以为节点(group)或unit)
	 * @param name
	 *            新创建对象名称
	 * @param type
	 *            新对象的点类型
	 */
	OPStaticInfo(OPDataBaseMetaData metaData, int parentID, String name,
			String type) {
		// The type name picks the template, which initDefault then loads from metaData.
		templateID = OPProtocolUtils.getTemplateIDFromTypeName(type);
		initDefault(metaData, parentID, name, type);
	}

	/**
	 * 创建对象
	 * 
	 * @param metaData
	 *            元数据
	 * @param parentID
	 *            父节点的ID值(可以为节点(group)或unit)
	 * @param name
	 *            新创建对象名称
	 * @param type
	 *            新对象的点类型
	 */
	OPStaticInfo(OPDataBaseMetaData metaData, int parentID, String name,
			int type) {
		templateID = OPProtocolUtils.getTemplateIDFromType(type);
		initDefault(metaData, parentID, name, type);
	}

	OPStaticInfo(int templateID, int parentID, String name,
			OPSchemeNodeTemplate temp, String charset, byte b[]) {
		// Takes the given template, charset and bytes as they are, sizes the variable list to the
		// template's count, and then writes ND and the upper-cased name on top.
		this.templateID = templateID;
		charsetName = charset;
		fieldTemp = temp;
		bytes = b;
		vars.setSize(fieldTemp.getVarCount());
		putValue("ND", parentID);
		putValue("PN", name.toUpperCase());
	}

	private void initDefault(OPDataBaseMetaData metaData, int parentID,
			String name, Object type) {
		charsetName = metaData.getEncoding();
		fieldTemp = metaData.getStatic(new Integer(templateID));
		bytes = new byte[fieldTemp.getTotalLength()];

		vars.setSize(fieldTemp.getVarCount());

		// Template defaults are written first, so the ND, PN and RT written after them override
		// any default for those keys.
		Map<String, String> defaultValueMap = fieldTemp.getDefaultValueMap();
		for (String key : defaultValueMap.keySet()) {
			putValue(key, defaultValueMap.get(key));
		}

		putValue("ND", parentID);
		putValue("PN", name.toUpperCase());
		putValue("RT", type);
	}

	public String getPN() {
		return (String) getFieldValue("PN");
	}

	public String getRT() {
		// The stored RT value is turned into text and mapped back to a type name.
		return OPProtocolUtils.getTypeNameFromID((getFieldValue("RT") + ""));
	}

	public int getID() {
		return ((Integer) getFieldValue("ID")).intValue();
	}

	public String getED() {
		return (String) getFieldValue("ED");
	}

	public String getEU() {
		return (String) getFieldValue("EU");
	}

	public int getND() {
		return ((Integer) getFieldValue("ND")).intValue();
	}

	/**
	 * 测试组ID是否在安全组中
	 * 
	 * @param group
	 * @return TRUE 表示在 FALSE 表示不在.
	 */
	public boolean getSecurityGroup(int group) {
		if (group < 0)
			return false;

		Object sg = getFieldValue("SG");
		if (sg != null) {
			byte[] b = (byte[]) sg;
			// Group 10 gives byte 1, bit 2 and mask 4. The shift binds before the &, so bit 7
			// still tests true: the mask keeps only that bit of the sign-extended byte. A group
			// past the end of the SG bytes throws on the index.
			int off = group / 8;
			int bit = group % 8;

			int onoff = b[off] & 1 << bit;
			return onoff > 0;

		} else {
			return false;
		}
	}

	/**
	 * 按指定模板读取对象信息
	 * 
	 * @param in
	 * @param metaData
	 * @param templateId
	 * @throws IOException
	 */
	public void read(DataInputStream in, OPDataBaseMetaData metaData,
			int templateId) throws IOException {

		// 获取模板ID
		templateID = templateId;
		// The stream must already be past the template ID, since this method reads none; readFully
		// throws if fewer bytes remain than the template's length.
		charsetName = metaData.getEncoding();
		fieldTemp = metaData.getStatic(new Integer(templateID));
		int staticLength = fieldTemp.getTotalLength();
		bytes = new byte[staticLength];

		// 读取静态变量
		in.readFully(bytes, 0, staticLength);

		// 读取成员变量
		int varCount = fieldTemp.getVarCount();
		vars.setSize(varCount);
		for (int i = 0; i < varCount; i++) {
			String var = ReaderUtils.readUTF(in, charsetName);
			setVar(i, var);
		}
	}

	/**
	 * 写对象
	 */
	public void wirte(DataOutputStream out, OPDataBaseMetaData metaData)
			throws IOException {
		// writeByte keeps only the low 8 bits of templateID. A null variable is written as an
		// empty C string, so the number of strings always matches the template.
		out.writeByte(templateID);// 模板ID
		out.write(bytes); // 静态变量

		// 写入成员变量
		int varCount = fieldTemp.getVarCount();
		for (int i = 0; i < varCount; i++) {
			String var = (String) getVar(i);
			if (var == null) {
				var = "";
			}
			OPProtocolUtils.writeCString(out, var, charsetName);
		}
	}

	/**
	 * 获取表达式
	 * 
	 * @return 返回表达式
	 */
	public String getCalcExpression() {
		return (String) getValue(EX);
	}

	/**
	 * 设置表达式
	 * 
	 * @param calcExpression
	 *            表达式
	 */
	public void setCalcExpression(String calcExpression) {
		putValue(EX, calcExpression);
	}

	/**
	 * 获取字节
	 * 
	 * @return byte[] 字节
	 */
	public byte[] getPntInfo() {
		return this.bytes;
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		
		 Set<String>  keys =  this.fieldTemp.getFieldMap().keySet();
		 StringBuffer buffer = new StringBuffer("OPStaticInfo:");
		 for(Iterator<String> it = keys.iterator(); it.hasNext(); ){
			 String key = it.next();
			 Object value = this.getValue(key);
			 buffer.append(key + ":" + value + ", " );
		 }
		 
		return buffer.toString();
		
	}


}
