/*
 * Adds quality and alarm flags on top of DynamicData, each stored as one bit of the "AS" status
 * value. Every getter tests a fixed bit number through isOn, and every setter sets or clears that
 * same bit through setOn or setOff, so a getter and its setter must keep using matching numbers.
 */
package com.pellevel.net;

import com.pellevel.net.common.DynamicData;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.utils.OPProtocolUtils;

/**
 * OPDynamicData 在DynamicData基础上提供质量戳及报警状态位的读写
 */
public class OPDynamicData extends DynamicData {

	private static final long serialVersionUID = 8195115033568216980L;

	final static String FIELD_DXV = "DXV";
	final static String FIELDV_QUALITY = "QUAL_";

	final static String QUALITY_DESC_TIMEOUT = "Timeout";
	final static String QUALITY_DESC_GOOD = "Good";
	final static String QUALITY_DESC_FORCE = "Force";
	final static String QUALITY_DESC_BAD = "Bad";

	/**
	 * Both constructors are package-private, so code outside com.pellevel.net cannot construct
	 * instances directly.
	 */
	OPDynamicData() {
		super();
	}

	/** 根据元数据和动态模板类型名构造 */
	OPDynamicData(OPDataBaseMetaData meta,String typeName) {
		// The template id from the type name selects the dynamic field template in the metadata,
		// and the byte buffer is sized to that template's total length.
		this.templateID  = OPProtocolUtils.getTemplateIDFromTypeName(typeName);
		this.charsetName = meta.getEncoding();
		fieldTemp = meta.getDynamic(new Integer(this.templateID));
		bytes = new byte[fieldTemp.getTotalLength()];
	}

	public String getQuality() {
		// Bits are tested in the order 15, 8, 9, so the first one set wins: with bits 15 and 9
		// both on, the result is Timeout.
		if (isOn(15)) {
			return QUALITY_DESC_TIMEOUT;
		} else if (isOn(8)) {
			return QUALITY_DESC_FORCE;
		} else if (isOn(9)) {
			return QUALITY_DESC_BAD;
		} else if (!isOn(9)) {
			return QUALITY_DESC_GOOD;
		} else {
			return "n/a";
		}
	}

	public Boolean isAlarmAck() {
		return isOn(13);
	}

	public Boolean isAlarmCheck() {
		return isOn(5);
	}

	public Boolean isAlarmLow() {
		return isOn(2);
	}

	public Boolean isTimeout() {
		return isOn(15);
	}

	public Boolean isAlarm() {
		return this.isOn(7);
	}

	public Boolean isAlarm2() {
		return isOn(4);
	}

	public Boolean isAlarmHigh() {
		return isOn(3);
	}

	public void setAlarmAck(boolean alarmAck) {
		if (alarmAck) {
			setOn(13);
		} else {
			setOff(13);
		}
	}

	public void setAlarmCheck(boolean alarmCheck) {
		if (alarmCheck) {
			setOn(5);
		} else {
			setOff(5);
		}
	}

	public void setAlarmHigh(boolean alarmHigh) {
		if (alarmHigh) {
			setOn(3);
		} else {
			setOff(3);
		}
	}

	public void setAlarmLow(boolean alarmLow) {
		if (alarmLow) {
			setOn(2);
		} else {
			setOff(2);
		}
	}

	/**
	 * Matching ignores case; an unknown string changes nothing and null throws
	 * NullPointerException. Good clears only bit 9, so a value with bit 15 or 8 set still reads
	 * Timeout or Force.
	 */
	public void setQuality(String quality) {
		if (quality.equalsIgnoreCase(QUALITY_DESC_TIMEOUT)) {
			setOn(15);
		} else if (quality.equalsIgnoreCase(QUALITY_DESC_BAD)) {
			setOn(9);
		} else if (quality.equalsIgnoreCase(QUALITY_DESC_FORCE)) {
			setOn(8);
		} else if (quality.equalsIgnoreCase(QUALITY_DESC_GOOD)) {
			setOff(9);
		}
	}

	public void setTimeout(boolean timeout) {
		if (timeout) {
			setOn(15);
		} else {
			setOff(15);
		}
	}

	public void setAlarm2(boolean alarm2) {
		if (alarm2) {
			setOn(4);
		} else {
			setOff(4);
		}
	}
    
	@Override
	public String toString(){
		return "OPDynamicData: time:"+ OPNetConst.DATAFORMAT_MS.format(getTime())+",AV:"+getAV()+",AS:"+getAS()+" , UnsignedAS:"+getUnsignedAS();
	}

	protected void setOn(int bit) {
		// ORs in the bit and stores the result back as a short: AS 0x0004 with bit 3 becomes
		// 0x000C.
		short as = (short) ((1 << bit) | getAS());
		this.putValue("AS", as);
	}
	protected void setOff(int bit) {
		// Masks the bit out: AS 0x000C with bit 2 cleared becomes 0x0008.
		int as = getAS() & (~(1 << bit));
		this.putValue("AS", as);
	}

	public Boolean isScan() {
		return isOn(11);
	}

	public void setScan(boolean scan) {
		if (scan) {
			setOn(11);
		} else {
			setOff(11);
		}
	}
}
