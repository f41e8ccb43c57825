/*
 * A real-time point value decoded from a fixed-length byte block whose layout is the dynamic
 * template for its template id in OPDataBaseMetaData. read must run before any accessor, since it
 * sets the template, charset and bytes that getValue decodes. AV, AS and TM are read through
 * getValue, which here decodes only from the byte block. putValue converts times given in
 * milliseconds into the TM format the template uses, so setting 1500L and then calling getTime
 * gives back 1500.
 */
package com.pellevel.net.common;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.exception.io.NetIORuleException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.utils.OPObjectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DynamicData extends Block {

	private static final long serialVersionUID = 2522581649134930688L;

	protected static final String AV = "AV";
	public static final String TM = "TM";
	protected static final String AS = "AS";
	
	/**
	 * Keeps the low 16 bits of AS once it has been widened to int.
	 */
	private static final int unsignedAsMask = 0x0000FFFF;

	// GetFieldValue属性
	@Override
	public Object getValue(String fieldName) {
		OPSchemeField field = this.fieldTemp.get(fieldName);
		if (field == null) {
			// Logs with an empty point name instead of looking up PN.
			OPLogger.error(new NoFieldException("", fieldName));
			return null;
		}

		return OPObjectUtils.getValue(field, bytes, charsetName);
	}

	// Read,Write方法
	public void read(DataInputStream dis, OPDataBaseMetaData dataBaseMetaData,
			int templateID, boolean isReadTemplateId) throws IOException {

		this.templateID = templateID;
		this.charsetName = dataBaseMetaData.getEncoding();
		// The template comes from the metadata's dynamic templates; an unknown id throws before
		// any byte is read, so nothing is consumed from the stream.
		fieldTemp = dataBaseMetaData.getDynamic(new Integer(templateID));
		if (fieldTemp == null) {
			throw new NetIORuleException("templateID:" + templateID
					+ ", is wrong.");
		}
		int len = fieldTemp.getTotalLength();
		bytes = new byte[len];
		// Exactly the template's total length is read, and readFully throws EOFException if the
		// stream ends sooner.
		dis.readFully(bytes, 0, len);
	}

	public void write(DataOutputStream dos) throws IOException {
		// Writes the raw block only, with no template id.
		dos.write(this.bytes);
	}

	public double getAV() {
		// The template must have an AV field, or unboxing the null result throws.
		return ((Number) this.getValue(AV)).doubleValue();
	}
	public Number getValue(){
		return (Number)getValue(AV);
	}

	public Object getValueObject() {
		return getValue(AV);
	}

	public boolean isOn(int bit) {
		// Shifts AS right by bit and tests the lowest bit, so bit 0 is the least significant.
		short as = ((Number) this.getValue("AS")).shortValue();
		
		// The given bit of AS, counted from the low bit. Bit 15 is the high bit that isTimeOut checks.
		return (as >> bit & 0x01) == 1;
	}

	// 此点是否超时
	public boolean isTimeOut() {
		return this.isOn(15);
	}

	public short getAS() {
		return ((Number) this.getValue("AS")).shortValue();
	}
	
	public int getUnsignedAS(){
		short as = ((Number) this.getValue("AS")).shortValue();
		/**
		 * 231定义了动态信息中的falg字段的某些位,AS即是flag. 在Java中short占用两个字节,相当于2字节的ushort
		 * c++中flag是unsigned short.第十五位的时间溢出标志用此方法取出后,位如果是 "1"则会 变成负值.
		 * getUnsignedAS防止了这种情况
		 */
		
		
		return as&unsignedAsMask;
	}

	/**
	 * Without millisecond support, TM holds whole seconds and is scaled to milliseconds, so 12
	 * becomes 12000. With it, TM holds seconds with a fraction, so 1.5 becomes 1500.
	 */
	public long getTime() {
		if(fieldTemp.isSupportTMFieldMs())
			return Math.round(((Number) getValue(TM)).doubleValue() * 1000);
		return ((Number) getValue(TM)).longValue() * 1000L;
	}

	@Override
	public void putValue(String fieldName, Object value) {
		/*
		 * 动态数据的TM要自动转换成系统可识别的时间 存储时该值也要确保与字节码里的值相同
		 */
		if (TM.endsWith(fieldName)) {
			if (this.fieldTemp.isSupportTMFieldMs()) {

				if (value instanceof Double) {
					// A Double is stored as seconds unchanged, a Long is taken as milliseconds and
					// divided, so 1500L becomes 1.5, and any other type is parsed from its string
					// as seconds.
					super.putValue(fieldName, Double.valueOf(value
							.toString()));
				} else if (value instanceof Long) {
					super.putValue(fieldName, Double.valueOf(value
							.toString()) / 1000.0);
				}else 
					super.putValue(fieldName, Double.valueOf(value
							.toString()));

			} else {
				// Without millisecond support the value is taken as milliseconds and cut to whole
				// seconds, so 1999 becomes 1.
				double seconds = (Double
						.valueOf(value.toString()) / 1000.0);
				super.putValue(fieldName, new Long(Double.valueOf(seconds).longValue()));
			}
		} else {
			super.putValue(fieldName, value);
		}
	}

	@Override
	public String toString() {
		// Calls getTime, getAV and getAS, so it throws if AV or AS is missing from the template.
		return "DynamicData: time:" + getTime() + ",AV:" + getAV() + ",AS:"
				+ getAS();
	}
}
