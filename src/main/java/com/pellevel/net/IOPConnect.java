package com.pellevel.net;

import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.security.OPSecurityProtocol;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface defines all protocol methods for IO mode
 */
public interface IOPConnect {

	/**
	 * Returns the SocketIO this connection works over, for callers that need the channel itself
	 * rather than the typed methods below.
	 */
	public SocketIO getSocketIO();

	/**获取远程数据库的元数据信息*/
	public OPDataBaseMetaData getDataBaseMetaData();

	/**获取远程服务器时间*/
	public long getServerTime() throws IOException;

	/**
	 * 根据点名列表获取位号静态信息
	 * 
	 * @param pointNames
	 *            点名列表
	 * @return 以点名为键的位号静态信息
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(
			String[] pointNames) throws IOException;

	/**
	 * 根据给定的位号ID获取这些位号的静态信息
	 * @param pointIDs 位号ID
	 * @return 以位号ID为键的位号静态信息
	 */
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs) throws IOException;
	/**
	 * 获取位号静态信息
	 * 
	 * @param pointName
	 *            位号名称
	 * @return 位号静态信息
	 */
	public OPStaticInfo getPointStaticInfo(String pointName)
			throws IOException;

	/**
	 * 获取位号静态信息
	 * 
	 * @param pointID
	 *            位号ID
	 * @return 位号静态信息
	 */
	public OPStaticInfo getPointStaticInfo(int pointID) throws IOException;

	/**
	 * 更新位号静态信息
	 * 
	 * @return 更新后的位号静态信息
	 */
	public OPStaticInfo updatePointStaticInfo(
			OPStaticInfo staticInfo) throws IOException;

	/**
	 * 批量更新位号静态信息
	 * 
	 * @param staticInfos
	 *            位号集合
	 * @return 更新后的位号静态信息数组
	 */
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] staticInfos)
			throws IOException;

	/**
	 * 修改一个位号
	 * @param staticInfo
	 * @return
	 * @throws IOException
	 */
	public OPStaticInfo modifyPointStaticInfo(
			OPStaticInfo staticInfo) throws IOException;
	/**
	 * 批量修改位号
	 * @param staticInfos
	 * @return
	 * @throws IOException
	 */
	public OPStaticInfo[] modifyPointStaticInfos(
			OPStaticInfo[] staticInfos) throws IOException;
	/**
	 * 创建位号静态信息
	 * @param nodeId
	 * @param pointName
	 * @param pointTypeId
	 * @return
	 */
	public OPStaticInfo createStaticInfo(int nodeId,
			String pointName, int pointTypeId);
	/**
	 * 创建位号静态信息
	 * @param nodeId
	 * @param pointName
	 * @param pointTypeName
	 * @return
	 */
	public OPStaticInfo createStaticInfo(int nodeId,
			String pointName, String pointTypeName);
	/**
	 * 批量创建节点
	 * @param nodes
	 * @return
	 * @throws IOException
	 */
	public OPNode[] insertNodes(OPNode[] nodes) throws IOException;
	/**
	 * 创建一个节点
	 * @param dbId
	 * @param nodeName
	 * @return
	 */
	public OPNode createNode(int dbId, String nodeName);
	/**
	 * 新增一个节点
	 * @param node
	 * @return
	 * @throws IOException
	 */
	public OPNode insertNode(OPNode node) throws IOException;

	/**
	 * 插入位号静态信息
	 * 
	 * @param staticInfo
	 *            位号信息
	 * @return 插入后的位号静态信息
	 */
	public OPStaticInfo insertPointStaticInfo(
			OPStaticInfo staticInfo) throws IOException;

	/**
	 * 批量插入位号静态信息
	 * 
	 * @param staticInfos
	 *            位号集合
	 * @return 插入后的位号静态信息数组
	 */
	public OPStaticInfo[] insertPointStaticInfos(
			OPStaticInfo[] staticInfos) throws IOException;

	/**
	 * 批量删除点,以点名的形式删除位号信息
	 * 
	 * @param pointNames
	 *            点名
	 * @return 删除位号的个数
	 */
	public int[] deletePointStaticInfos(String[] pointNames)
			throws IOException;

	/**
	 * 删除一个位号
	 * 
	 * @param pointName
	 *            位号名称
	 * @return 删除位号的个数
	 */
	public int deletePointStaticInfo(String pointName) throws IOException;

	/**
	 * 创建一个OPDynamicData实例
	 * 
	 * @param typeName
	 *            动态模板名称
	 * @return OPDynamicData实例
	 */
	public OPDynamicData createDynamicData(String typeName);

	/**插入位号实时数据*/
	public int insertPointDynamicData(int pointID, OPDynamicData dynamicData)
			throws IOException;

	/**插入位号实时数据*/
	public int[] insertPointDynamicData(String[] pointNames,
			OPDynamicData[] dynamicDatas) throws IOException;

	/**插入位号实时数据*/
	public int[] insertPointDynamicData(int[] pointIDs,
			OPDynamicData[] dynamicDatas) throws IOException;

	/**插入位号实时数据*/
	public int insertPointDynamicData(int pointID,
			OPDynamicData dynamicData, boolean isWriteToDevice) throws IOException;

	/**更新位号实时数据*/
	public int updatePointDynamicData(int pointID, OPDynamicData dynamicData)
			throws IOException;

	/**更新位号实时数据*/
	public int updatePointDynamicData(int pointID,
			OPDynamicData dynamicData, boolean isWriteToDevice) throws IOException;

	/**获取位号实时数据*/
	public OPDynamicData getPointDynamicData(String pointName)
			throws IOException;

	/**获取位号实时数据*/
	public Map<String, OPDynamicData> getPointDynamicDatas(
			String[] pointNames) throws IOException;

	/**
	 * Id-based counterpart of getPointDynamicDatas. It returns an array rather than a name-keyed
	 * map, so the caller must relate entries back to the requested ids itself.
	 */
	public OPDynamicData[] getPointDynamicDatasByIds(int[] ids) throws IOException;
	/**
	 * 获取指定位号的单个快照数据的实时数据对象，根据OPDynamicData可以获取快照的时间信息
	 * @param pointNames
	 * @return 注意：快照点将自动忽略
	 * @throws IOException
	 */
	public OPDynamicData[] getPointDynamicDatas2(String[] pointNames) throws IOException;

	/**
	 * 创建新的历史数据对象
	 * @param pointName 点名
	 * @return 根据点名创建的新历史数据对象
	 */
	public OPHisData createHisData(String pointName);

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @return 历史数据的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(
			String[] pointNames, Date startTime, Date endTime, int hisType)
			throws IOException;

	/**获取位号指定时间的历史快照数据*/
	public Map<String, OPHisData> getPointHistorys(
			String[] pointNames, Date time) throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTimes
	 *            起始时间
	 * @param endTimes
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(
			String[] pointNames, Date[] startTimes, Date[] endTimes,
			int hisType, int interval) throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(
			String[] pointNames, Date startTime, Date endTime, int hisType,
			int interval) throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(
			String[] pointNames, Date startTime, Date endTime, int hisType,
			int interval) throws IOException;

	/**
	 * 获取单个位号的历史数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public OPHisData[] getPointHistory(String pointName, Date startTime,
			Date endTime, int hisType, int interval) throws IOException;

	/**
	 * 获取单个位号的历史数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @return 历史数据的采样集合
	 */
	public OPHisData[] getPointHistory(String pointName, Date startTime,
			Date endTime, int hisType) throws IOException;

	/**
	 * 获取单个位号的历史快照数据
	 * @param pointName 位号
	 * @param time 指定时间
	 * @return 最接近指定时间的历史快照数据
	 */
	public OPHisData getPointHistoryValue(String pointName, Date time)
			throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @return 历史数据的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(int[] pointIds,
			Date startTime, Date endTime, int hisType) throws IOException;

	/**获取位号指定时间的历史快照数据*/
	public Map<String, OPHisData> getPointHistorys(int[] pointIds,
			Date time) throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTimes
	 *            起始时间
	 * @param endTimes
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(int[] pointIds,
			Date[] startTimes, Date[] endTimes, int hisType, int interval)
			throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, OPHisData[]> getPointHistorys(int[] pointIds,
			Date startTime, Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * 获取位号的历史数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(
			int[] pointIds, Date startTime, Date endTime, int hisType,
			int interval) throws IOException;

	/**
	 * 获取单个位号的历史数据
	 * 
	 * @param pointID
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @param interval
	 *            历史采样间隔
	 * @return 历史数据的interval密度的采样集合
	 */
	public OPHisData[] getPointHistory(int pointID, Date startTime,
			Date endTime, int hisType, int interval) throws IOException;

	/**
	 * 获取单个位号的历史数据
	 * 
	 * @param pointID
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            历史数据类型
	 * @return 历史数据的采样集合
	 */
	public OPHisData[] getPointHistory(int pointID, Date startTime,
			Date endTime, int hisType) throws IOException;

	/**获取单个位号历史快照数据*/
	public OPHisData getPointHistoryValue(int pointID, Date time)
			throws IOException;

	/**
	 * 删除位号历史数据
	 * 
	 * @param delegate
	 *            历史数据删除代理
	 */
	public int deletePointHistorys(OPHisDeleteDelegate delegate)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(
			String[] pointNames, Date startTime, Date endTime, int hisType)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(String pointName, Date startTime,
			Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(String pointName, Date startTime,
			Date endTime, int hisType, int interval, int fillMode)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(String pointName, Date startTime,
			Date endTime, int hisType) throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(
			String[] pointNames, Date startTime, Date endTime, int hisType,
			int interval) throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointNames
	 *            位号名称
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @param fillMode
	 *            填充模式
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(
			String[] pointNames, Date startTime, Date endTime, int hisType,
			int interval, int fillMode) throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(int[] pointIds,
			Date startTime, Date endTime, int hisType) throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointID
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(int pointID, Date startTime,
			Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointID
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(int pointID, Date startTime,
			Date endTime, int hisType, int interval, int fillMode)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointID
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @return 统计数据
	 */
	public OPStatData[] getPointStat(int pointID, Date startTime,
			Date endTime, int hisType) throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(int[] pointIds,
			Date startTime, Date endTime, int hisType, int interval)
			throws IOException;

	/**
	 * 获取位号的统计数据
	 * 
	 * @param pointIds
	 *            位号Id
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            结束时间
	 * @param hisType
	 *            统计类型
	 * @param interval
	 *            统计间隔
	 * @param fillMode
	 *            填充模式
	 * @return 统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(int[] pointIds,
			Date startTime, Date endTime, int hisType, int interval, int fillMode)
			throws IOException;

	/**
	 * 更新位号历史数据
	 * 
	 * @param pointName
	 *            位号名称
	 * @param pointHisDatas
	 *            历史数据
	 * @return 返回更新成功的数据个数
	 */
	public int updatePointHistory(String pointName,
			OPHisData[] pointHisDatas) throws IOException;

	/**
	 * 批量更新位号历史数据
	 * 
	 * @param hisDatas
	 *            位号历史数据
	 * @return 返回更新成功的数据个数
	 */
	public int[] updatePointHistorys(Map<String, OPHisData[]> hisDatas)
			throws IOException;

	/**
	 * 批量插入位号历史数据
	 * 
	 * @param hisDatas
	 *            位号历史数据
	 * 
	 * @return 返回各个数据点插入成功的数据个数
	 * @see #updatePointHistorys(Map)
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> hisDatas)
			throws IOException;

	/**
	 * 批量插入位号历史数据
	 * 
	 * @param hisDatas
	 *            位号历史数据
	 * @param isdelete
	 *            是否先删除
	 * @return 返回各个数据点插入成功的数据个数
	 * @see #updatePointHistorys(Map)
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> hisDatas,
			boolean isdelete) throws IOException;

	/**
	 * 以位号ID批量插入位号历史数据
	 * 
	 * @param hisDatas
	 *            位号历史数据
	 * 
	 * @return 返回各个数据点插入成功的数据个数
	 * @see #insertPointHistorys(Map, boolean)
	 */
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> hisDatas)
			throws IOException;

	/**
	 * 以位号ID批量插入位号历史数据
	 * 
	 * @param hisDatas
	 *            位号历史数据
	 * @param isdelete
	 *            是否先删除
	 * @return 返回各个数据点插入成功的数据个数
	 * 
	 * @see #insertPointHistorys(Map, boolean)
	 * @see #insertPointHistorys(Map)
	 */
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> hisDatas,
			boolean isdelete) throws IOException;

	/**
	 * 批量删除位号历史数据
	 */
	public int[] deletePointHistorys(OPHisDeleteDelegate[] delegates)
			throws IOException;

	/**
	 * Returns the static info of every point in the named database as one list. Unlike the
	 * name-keyed lookups, the result carries no key, so callers search it by the fields of each
	 * OPStaticInfo.
	 */
	public List<OPStaticInfo> getAllPointStaticInfosByDBName(String DBName) throws IOException;

	/**
	 * Lists the databases known to the server. The names found here are the DBName values the
	 * database-scoped methods below expect.
	 */
	public OPDB[] getDBs() throws IOException;

	/**
	 * Returns the nodes of one database. Together with getNodeByNodeName and
	 * getAllPointStaticInfosByNodeName, this walks the hierarchy from database to node to point.
	 */
	public OPNode[] getAllNodesByDBName(String DBName) throws IOException;

	/**
	 * Looks up a single node by name. Its dbId links it back to a database, the same value
	 * createNode takes.
	 */
	public OPNode getNodeByNodeName(String nodeName) throws IOException;

	/**
	 * Returns the static info of every point under one node as an array. It is the node-scoped
	 * counterpart of getAllPointStaticInfosByDBName.
	 */
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName) throws IOException;

	/**
	 * Maps point id to point name for one database. getPointIdsMap gives the reverse direction, so
	 * callers that need both lookups fetch both maps.
	 */
	public Map<Integer, String> getPointNamesMap(String DBName) throws IOException;

	/**
	 * Maps point name to point id for one database. The result can turn names into the int ids
	 * taken by the id-based overloads.
	 */
	public Map<String, Integer> getPointIdsMap(String DBName) throws IOException;

	/**
	 * Returns alarm records for all points in the time window. The third overload filters by point
	 * name and the second by point id; the isRealAlarm flag is passed in the same way in all three.
	 */
	public List<AlarmData> requestAlrmRecord(Date startTime, Date endTime, boolean isRealAlarm) throws IOException;

	/**
	 * Same as the time-only alarm query but limited to the point with id pid.
	 */
	public List<AlarmData> requestAlrmRecord(int pid, Date startTime, Date endTime, boolean isRealAlarm) throws IOException;

	/**
	 * Same as the time-only alarm query but limited to the named point.
	 */
	public List<AlarmData> requestAlrmRecord(String pointName, Date startTime,
			Date endTime, boolean isRealAlarm) throws IOException;
	
	/**
	 * Takes parallel arrays: each point id is paired with the dynamic data at the same index, and
	 * one int comes back per pair. The alarm state is carried in the AS flags of OPDynamicData.
	 */
	public int[] updatePointAlarm(int[] pointIds, OPDynamicData[] opDynamicDatas) throws IOException;
	/**
	 * Name-based form of updatePointAlarm with the same pairing by index between pointNames and
	 * opDynamicDatas.
	 */
	public int[] updatePointAlarm(String[] pointNames, OPDynamicData[] opDynamicDatas) throws IOException;
	
	/**
	 * Returns the security protocol object held by this connection.
	 */
	public OPSecurityProtocol getOPSecurityProtocol();
	/**
	 * 清理连接
	 */
	void finalize();	
	
}
