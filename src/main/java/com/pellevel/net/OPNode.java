/*
 * Wraps the static record of a node, template 16, on top of Block's field access, and converts
 * between nodes and OPStaticInfo records. A node is built either fresh from the metadata template,
 * with a zeroed byte buffer that then gets the parent ID and name, or from an existing
 * OPStaticInfo whose charset, template, bytes and vars it takes over. The translate methods
 * convert in both directions, for one item or for an array.
 */
package com.pellevel.net;

import com.pellevel.net.common.Block;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.util.Iterator;
import java.util.Set;

public class OPNode extends Block {

	private static final long serialVersionUID = -4516530666267764137L;

	/**
	 * 节点的模板ID
	 */
	public static final int NODE_TEMPLATE_ID = 16;

	OPNode(OPDataBaseMetaData metaData, int parentID, String name) {
		// Looks up the template for ID 16 and sizes the buffer to its total length, so every field
		// starts as zero bytes until ND and PN are written.
		OPSchemeNodeTemplate fieldTemp = metaData
				.getStatic(new Integer(NODE_TEMPLATE_ID));
		init(metaData.getEncoding(), fieldTemp, new byte[fieldTemp
				.getTotalLength()]);
		putValue("ND", parentID);
		// Names are stored upper-cased: "pump1" is saved as "PUMP1".
		putValue("PN", name.toUpperCase());

	}

	/**
	 * 构造函数
	 * 
	 * @param opStaticInfo
	 *            对象静态信息
	 */
	OPNode(OPStaticInfo opStaticInfo) {
		init(opStaticInfo);
	}

	private void init(OPStaticInfo opStaticInfo) {
		// Sets template 16 no matter which template the info was read with.
		this.templateID = NODE_TEMPLATE_ID;
		this.charsetName = opStaticInfo.getCharsetName();
		this.fieldTemp = opStaticInfo.getFieldTemp();
		this.bytes = opStaticInfo.getBytes();
		this.vars = opStaticInfo.getVars();
	}

	private void init(String charset, OPSchemeNodeTemplate temp, byte[] bytes) {
		this.templateID = NODE_TEMPLATE_ID;
		this.charsetName = charset;
		this.fieldTemp = temp;
		this.bytes = bytes;
	}

	/**
	 * 返回对象ID
	 * 
	 * @return 对象ID
	 */
	public int getID() {
		return (Integer) getFieldValue("ID");
	}

	/**
	 * 返回对象名称
	 * 
	 * @return 对象名称
	 */
	public String getName() {
		return (String) getFieldValue("PN");
	}

	@Override
	public String toString() {

		Set<String> set = this.getFieldTemp().getFieldMap().keySet();
		StringBuffer buffer = new StringBuffer("OPDBNode:");
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			String key = it.next();
			// Each key is also printed to standard output, once alone and once with its value,
			// while the string is built.
			System.out.println(key);
			Object value = getValue(key);
			System.out.println(key + ":" + value + ", ");
			buffer.append(key + ":" + value + ", ");
		}

		return buffer.toString();
	}

	public static final OPNode translate(OPStaticInfo info) {
		return new OPNode(info);
	}

	public static final OPNode[] translate(OPStaticInfo[] infos) {
		OPNode[] rets = new OPNode[infos.length];

		for (int i = 0; i < infos.length; i++) {
			rets[i] = new OPNode(infos[i]);
		}
		return rets;
	}

	public static final OPStaticInfo translate(OPNode node) {

		// Only ND, PN, the template, the charset and the static bytes are passed on; the
		// OPStaticInfo constructor then writes ND and PN again through putValue.
		int nd = (Integer) node.getValue("ND");
		String name = (String) node.getValue("PN");
		return new OPStaticInfo(NODE_TEMPLATE_ID, nd, name, node
				.getFieldTemp(), node.getCharsetName(), node.getBytes());
	}

	public static final OPStaticInfo[] translate(OPNode[] nodes) {
		OPStaticInfo rets[] = new OPStaticInfo[nodes.length];

		for (int i = 0; i < nodes.length; i++) {

			OPNode node = nodes[i];
			int nd = (Integer) node.getValue("ND");
			String name = (String) node.getValue("PN");
			rets[i] = new OPStaticInfo(NODE_TEMPLATE_ID, nd, name, node
					.getFieldTemp(), node.getCharsetName(), node.getBytes());
		}

		return rets;
	}

}
