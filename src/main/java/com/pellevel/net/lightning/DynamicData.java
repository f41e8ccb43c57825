/*
 * Holds one tag sample: an integer ID or a string name, an optional timestamp, a status short and
 * a value stored as a Double. The stream constructor reads int seconds, then the status short,
 * then a value whose width the template byte selects. getAV and isNumber later reinterpret the
 * stored Double through that same byte. Objects built by the other constructors keep the template
 * at -1, so getAV returns the raw value and isNumber returns false, while getTemplateID reports
 * AX.
 */
package com.pellevel.net.lightning;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * lightning 存档信息
 * 
 * @see lightning Tag的存档数据对应
 */
public class DynamicData {

	/**
	 * 时间格式化对象 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Prints at most six fraction digits and drops trailing zeros, so 3.1400000 prints as 3.14.
	 */
	public static DecimalFormat df = new DecimalFormat("##.######");

	protected int ID = 0;
	protected String GN = "";

	protected Date TM = null;

	/**
	 * 状态位(掩码，搁置，标志)[status]
	 */
	protected short DS = 0;

	/**
	 * 值 [lightning 默认POINT 为FLOAT]
	 */
	protected Double AV = null;

	public byte templateID = -1; // 32 AX;33 DX;35 I2;36 I4;37 R8

	public static final byte AX = 32;// 4-byte(Float)
	public static final byte DX = 33;// 1-byte（Bool）
	public static final byte I2 = 35;// 2-byte(short int)
	public static final byte I4 = 36;// 4-byte (long int)
	public static final byte R8 = 37;// 8-byte(Double)

	public DynamicData(int ID, double AV) {
		super();
		this.ID = ID;
		this.AV = AV;
	}

	public DynamicData(int ID, short DS, double AV) {
		super();
		this.ID = ID;
		this.DS = DS;
		this.AV = AV;
	}

	public DynamicData(int ID, Date TM, short DS, double AV) {
		super();
		this.ID = ID;
		this.TM = TM;
		this.DS = DS;
		this.AV = AV;
	}

	public DynamicData(int ID, Date TM, double AV) {
		super();
		this.ID = ID;
		this.TM = TM;
		this.AV = AV;
	}

	/********************************************/
	public DynamicData(String GN, double AV) {
		super();
		this.GN = GN;
		this.AV = AV;
	}

	public DynamicData(String GN, short DS, double AV) {
		super();
		this.GN = GN;
		this.DS = DS;
		this.AV = AV;
	}

	public DynamicData(String GN, Date TM, short DS, double AV) {
		super();
		this.GN = GN;
		this.TM = TM;
		this.DS = DS;
		this.AV = AV;
	}

	public DynamicData(String GN, Date TM, double AV) {
		super();
		this.GN = GN;
		this.TM = TM;
		this.AV = AV;
	}

	public DynamicData(DataInputStream dis, Integer tagID, byte templateID) throws IOException {
		this.ID = tagID;
		// 解析数据
		int time_stamp = dis.readInt();
		// Widening to long before multiplying keeps the product from overflowing int; 1700000000
		// seconds times 1000 is far beyond the int range.
		TM = new Date(time_stamp * 1000L);
		DS = dis.readShort();
		this.templateID = templateID;
		// An unknown template reads no value bytes and leaves AV null, so the stream is left just
		// after the status short.
		switch (templateID) {
		case DynamicData.AX:
			AV = (1.0) * dis.readFloat();
			break;
		case DynamicData.R8:
			AV = dis.readDouble(); // readDouble
			break;
		case DynamicData.I4:
			AV = (1.0) * dis.readInt();

			break;
		case DynamicData.I2:
			AV = (1.0) * dis.readShort();
			break;
		case DynamicData.DX:
			// DX reads one signed byte; getAV later maps any positive byte to 1 and zero or
			// negative to 0.
			AV = (1.0) * dis.readByte();
			break;
		}

	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getGN() {
		return GN;
	}

	public void setGN(String gN) {
		GN = gN;
	}

	public byte getTemplateID() {
		// An unset template is reported as AX, yet getAV and isNumber still act on -1.
		if (templateID == -1)
			return DynamicData.AX;
		else
			return templateID;
	}

	/**
	 * Narrows the Double to the template's type, so an AX value of 1.1 returns 1.100000023841858
	 * and an I2 value of 70000.0 wraps to 4464.
	 */
	public double getAV() {
		switch (templateID) {
		case DynamicData.AX:
			return AV.floatValue();
		case DynamicData.R8:
			return AV;
		case DynamicData.I4:
			return AV.intValue();
		case DynamicData.I2:
			return AV.shortValue();
		case DynamicData.DX:
			return (AV > 0 ? 1 : 0);
		default:
			return AV;
		}
	}

	public void setAV(double aV) {
		AV = aV;
	}

	public short getDS() {
		return DS;
	}

	public void setDS(short dS) {
		DS = dS;
	}

	public Date getTM() {
		return TM;
	}

	public void setTM(Date tM) {
		TM = tM;
	}

	public String toString() {
		// Separates the ID, time, status and value with tabs and also ends the line with one,
		// using the shared static formatters.
		return ID + "\t" + sdf.format(TM) + "\t" + DS + "\t" + df.format(AV) + "\t";
	}

	/**
	 * Only the four numeric codes return true; DX, an unset template and any unknown code all
	 * return false.
	 */
	public boolean isNumber() {
		switch (templateID) {
		case DynamicData.R8:
		case DynamicData.I4:
		case DynamicData.I2:
		case DynamicData.AX:
			return true;
		case DynamicData.DX:
			return false;
		}
		return false;
	}
}
