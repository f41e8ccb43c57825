/*
 * Holds one summary-statistics record for a period: sum, maximum and minimum with their times,
 * average, weighted average and variance, plus the time and status fields it inherits. read fills
 * every field from a stream in a fixed order, with times coming either as seconds in doubles or as
 * whole seconds in ints. clone and toString work from the same fields.
 */
package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;

public class OPSumStatData extends OPStatData {

	private static final long serialVersionUID = -1068255733569743489L;

	/** 累计值 */
	private double sum;

	/** 最大值 */
	private double max;

	/** 最小值 */
	private double min;

	/** 最大值发生时间 */
	private long maxTime;

	/** 最小值发生时间 */
	private long minTime;

	/** 算期间平均值 */
	private double avg;

	/** 算期间加权 */
	private double cavg;

	/** 历史值方差 */
	private double variance;

	public OPSumStatData() {
	}

	public OPSumStatData(long time, short status, double sum,

	double max, long maxTime, double min,

	long minTime, double avg,

	double cavg) {
		this.time = time;
		this.status = status;
		this.sum = sum;
		this.max = max;
		this.min = min;
		this.avg = avg;
		this.maxTime = maxTime;
		this.minTime = minTime;
		this.cavg = cavg;
	}

	/**
	 * read
	 * 
	 * @param in
	 * @param metaData
	 * @param templateID
	 * @param isMs
	 * @throws IOException
	 */
	public void read(DataInputStream in, OPDataBaseMetaData metaData,
			int templateID, boolean isMs) throws IOException {
		// Millisecond mode reads seconds as a double, so 1.5 becomes 1500 ms. Otherwise an int of
		// whole seconds is multiplied by 1000L, so 100 becomes 100000; the long factor keeps large
		// second counts from overflowing int.
		if (isMs) {
			time = new Double(in.readDouble() * 1000).longValue();
		} else {
			time = in.readInt() * 1000L;
		}
		// A record takes 74 bytes in millisecond mode (8 + 2 + 24 + 16 + 24) and 62 bytes
		// otherwise (4 + 2 + 24 + 8 + 24). The sender must use this same order: time, status, sum,
		// max, min, maxTime, minTime, avg, cavg, variance.
		status = in.readShort();
		sum = in.readDouble();
		max = in.readDouble();
		min = in.readDouble();
		if (isMs) {
			maxTime = Double.valueOf(in.readDouble() * 1000).longValue();
			minTime = Double.valueOf(in.readDouble() * 1000).longValue();
		} else {
			maxTime = in.readInt() * 1000l;
			minTime = in.readInt() * 1000l;
		}
		avg = in.readDouble();
		cavg = in.readDouble();
		variance = in.readDouble();
	}

	/**
	 * 获取时间
	 * 
	 * @return long
	 */
	public long getTime() {
		return time;
	}

	/**
	 * 获取状态
	 * 
	 * @return short
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * 获取累计值
	 * 
	 * @return double
	 */
	public double getSum() {
		return sum;
	}

	/**
	 * 获取最大值
	 * 
	 * @return double
	 */
	public double getMax() {
		return max;
	}

	/**
	 * 获取最小值
	 * 
	 * @return double
	 */
	public double getMin() {
		return min;
	}

	/**
	 * 获取最大值发生时间
	 * 
	 * @return long
	 */
	public long getMaxTime() {
		return maxTime;
	}

	/**
	 * 获取最小值发生时间
	 * 
	 * @return long
	 */
	public long getMinTime() {
		return minTime;
	}

	/**
	 * 获取算期间平均值
	 * 
	 * @return double
	 */
	public double getAvg() {
		return avg;
	}

	/**
	 * 获取算期间加权
	 * 
	 * @return double
	 */
	public double getCavg() {
		return cavg;
	}

	/**
	 * 获取历史值方差
	 * 
	 * @return double 历史值方差
	 */
	public double getVariance() {
		return variance;
	}

	/**
	 * 拷贝对象
	 */
	public OPSumStatData clone() {
		OPSumStatData copy = new OPSumStatData(time, status, sum, max, maxTime, min, minTime, avg, cavg);
		// The constructor takes no variance, so it is copied separately.
		copy.variance = variance;
		return copy;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// All three times are formatted by the one shared formatter in OPNetConst.
		return "OPSumStatData time:"
				+ OPNetConst.DATAFORMAT_MS.format(this.getTime()) + ",status:"
				+ status + "[sum=" + sum + ", max=" + max + ", min=" + min
				+ ", maxTime="
				+ OPNetConst.DATAFORMAT_MS.format(this.maxTime) + ", minTime="
				+ OPNetConst.DATAFORMAT_MS.format(this.minTime) + ", avg="
				+ avg + ", cavg=" + cavg + ", variance=" + variance + "]";
	}

}
