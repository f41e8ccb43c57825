/*
 * Declares the package-private protocol calls behind the connection API, in which points, nodes
 * and databases are addressed by OPPrimeKey values instead of the names or ids taken by
 * IOPConnect. Database metadata has its own load call and accessor, and two flags report whether
 * time fields use a millisecond format. The rest cover static point info, realtime and alarm
 * values, history reads and writes, statistics and node lookups.
 */
package com.pellevel.net;

import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/*
This interface defines all protocol methods used 
for IO mode 
*/
interface IOPProtocol {

	/**
	 * 数据库元数据加载
	 */
	public void loadDataBaseMetaData() throws IOException;
	
	/**
	 * 获取远程数据库的元数据信息
	 */
	public OPDataBaseMetaData getDataBaseMetaData();
	
	/**
	 * 判断秒数据在表的字段格式
	 */
	public boolean isSupportTMFieldMs();

	/**
	 * 时间字段是否为毫秒(double秒)格式
	 */
	public boolean isMillisecond();
	
	/**
	 * 获取远程服务器时间
	 */
	public long getServerTime() throws IOException;

	/**
	 * 根据点名列表获取位号静态信息
	 * 
	 * @param names
	 *            点名列表
	 * @return 以点名为键的位号静态信息
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] names)
			throws IOException;

	/**
	 * 根据给定的位号ID获取这些位号的静态信息
	 * @param ids 位号ID
	 * @return 以位号ID为键的位号静态信息
	 */
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] ids)
			throws IOException;

	/**
	 * 根据位号主键列表删除位号
	 * 
	 * @param primeKeys
	 *            位号主键列表
	 * @return 处理结果以int数组形式返回
	 */
	public int[] deletePointStaticInfos(OPPrimeKey[] primeKeys)
			throws IOException;

	/**
	 * 批量更新位号静态信息
	 * 
	 * @param infos
	 *            位号信息列表
	 * @return 返回更新后的结果信息
	 */
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos)
			throws IOException;

	/**
	 * 修改位号静态信息
	 * 
	 * @param infos
	 *            位号信息列表
	 * @return 返回修改后的结果信息
	 */
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos)
			throws IOException;

	/**
	 * 批量插入位号静态信息
	 * 
	 * @param infos
	 *            位号信息列表
	 * @return 返回插入后的结果信息
	 */
	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos)
			throws IOException;

	public int insertPointDynamicData(OPPrimeKey primeKey,
			OPDynamicData dynamicData, boolean isWriteToDevice) throws IOException;

	/**
	 * Batch form of the realtime write. It takes an OPPrimeKey array, an OPDynamicData array and
	 * the same isWriteToDevice flag as the single-point insert and update, and returns one int
	 * array.
	 */
	public int[] modifyPointDynamicData(OPPrimeKey[] primeKeys,
			OPDynamicData[] dynamicDatas, boolean isWriteToDevice) throws IOException;
	
	/**
	 * Alarm write keyed the same way; IOPConnect's updatePointAlarm overloads take matching arrays
	 * of ids or names together with dynamic data.
	 */
	public int[] modifyPointAlarm(OPPrimeKey[] primeKeys, OPDynamicData[] dynamicDatas)
			throws IOException;
	
	public int updatePointDynamicData(OPPrimeKey primeKey,
			OPDynamicData dynamicData, boolean isWriteToDevice) throws IOException;

	public Map<String, OPDynamicData> getPointDynamicDatas(OPPrimeKey[] primeKeys)
			throws IOException;
	/**
	 * 获取指定位号的单个快照数据的实时数据对象，根据OPDynamicData可以获取快照的时间信息
	 * @param primeKeys
	 * @return 注意：快照点将自动忽略
	 * @throws IOException
	 */
	public OPDynamicData[] getPointDynamicDatas2(OPPrimeKey[] primeKeys)
			throws IOException;

	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] primeKeys,
			Date startTime, Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * Same query as getPointHistorys, but each entry maps a Long key to one OPHisData rather than
	 * holding an array.
	 */
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(
			OPPrimeKey[] primeKeys, Date startTime, Date endTime, int hisType,
			int interval) throws IOException;

	/**
	 * Takes one array of start times and one of end times instead of a single window, under the
	 * same hisType and interval.
	 */
	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] primeKeys,
			Date[] startTimes, Date[] endTimes, int hisType, int interval)
			throws IOException;

	/**
	 * 删除位号历史数据
	 */
	public int[] deletePointHistorys(OPHisDeleteDelegate[] delegates)
			throws IOException;

	public int[] updatePointHistorys(Map<String, OPHisData[]> values)
			throws IOException;

	public int[] insertPointHistorys(Map<String, OPHisData[]> values)
			throws IOException;

	/**
	 * isDel corresponds to the public isdelete flag, documented as whether to delete first; the
	 * ID-keyed variant below is declared only with this flag.
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> values,
			boolean isDel) throws IOException;

	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> values,
			boolean isDel) throws IOException;

	public Map<String, OPStatData[]> getPointStats(OPPrimeKey[] primeKeys,
			Date startTime, Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * Adds fillMode to the statistics query above.
	 */
	public Map<String, OPStatData[]> getPointStats(OPPrimeKey[] primeKeys,
			Date startTime, Date endTime, int hisType, int interval, int fillMode)
			throws IOException;

	public OPDB[] getDBs() throws IOException;

	/**
	 * This and the following lookups take a single OPPrimeKey where IOPConnect's counterparts take
	 * a database or node name string.
	 */
	public OPNode[] getAllNodesByDBName(OPPrimeKey primeKey)
			throws IOException;

	public OPNode getNodeByNodeName(OPPrimeKey primeKey)
			throws IOException;

	public OPStaticInfo[] getAllPointStaticInfosByNodeName(
			OPPrimeKey primeKey) throws IOException;

	public Map<Integer, String> getPointNamesMap(OPPrimeKey primeKey)
			throws IOException;

	public List<AlarmData> requestAlrmRecord(OPPrimeKey primeKey,
			Date startTime, Date endTime, boolean isRealAlarm) throws IOException;

}
