/*
 * Client side of a request/response protocol over one pair of data streams: most public methods
 * pass their arguments straight to select, modify, insert and delete helpers inherited from
 * AbstractV3Protocol, while server time, server and database listing, and alarm records are
 * encoded here. Each direct exchange follows one order: beginRequest, payload writes, endRequest,
 * then beginResponse, reads of exactly the records announced, endResponse. Because in, out and
 * metaData are shared by every call, a response must be fully consumed before the next request
 * starts. The protocol version and time-format flags from metaData decide which bytes are written
 * and read.
 */
package com.pellevel.net;

import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.utils.ConnectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.UUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * V3.0 MDAP协议
 */
public class V3Protocol extends AbstractV3Protocol {
	public V3Protocol(DataInputStream in, DataOutputStream out) {
		super(in, out);
	}

	public V3Protocol(DataInputStream in, DataOutputStream out, OPDataBaseMetaData metaData) {
		super(in, out, metaData);
	}

	/**
	 * 取得服务器时间
	 */
	public long getServerTime() throws IOException {
		// A select with no request body; the reply carries no record count, so it is opened with
		// beginResponseWithoutCount.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, 0, 1, 0);
		ConnectUtils.endRequest(out);
		ConnectUtils.beginResponseWithoutCount(in);
		// The first int is seconds and is widened with 1000L before scaling, so 5,000,000 seconds
		// becomes 5,000,000,000 ms without overflowing int arithmetic.
		long svrtime = in.readInt() * 1000L;
		// The second int is read and dropped only to leave the stream positioned where endResponse
		// expects it.
		in.readInt();
		ConnectUtils.endResponse(in);
		return svrtime;
	}

	/**
	 * 按名取静态信息
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames) throws IOException {
		return selectStaticInfo(pointNames);
	}

	/**
	 * 按ID取静态信息
	 */
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs) throws IOException {
		return selectStaticInfo(pointIDs);
	}

	/**
	 * 更新静态信息
	 */
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] staticInfos) throws IOException {
		return updateStaticInfo(staticInfos);
	}

	/**
	 * 修改或插入静态信息
	 */
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] staticInfos) throws IOException {
		return modifyStaticInfo(staticInfos);
	}

	/**
	 * 插入静态信息
	 */
	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] staticInfos) throws IOException {
		return insertStaticInfo(staticInfos);
	}

	/**
	 * 删除静态信息
	 */
	public int[] deletePointStaticInfos(OPPrimeKey[] primekeys) throws IOException {
		return deleteStaticInfo(primekeys);
	}

	/**
	 * 更新动态数据
	 */
	public int updatePointDynamicData(OPPrimeKey primekey, OPDynamicData value,
			boolean isWriteToDevice) throws IOException {
		// updatePointDynamicData and insertPointDynamicData send exactly the same modifyDynamic
		// call.
		return modifyDynamic(primekey, value, isWriteToDevice);
	}

	/**
	 * 取得动态数据
	 */
	public Map<String, OPDynamicData> getPointDynamicDatas(OPPrimeKey[] primekeys)
			throws IOException {
		return selectDynamic(primekeys);
	}

	public OPDynamicData[] getPointDynamicDatas2(OPPrimeKey[] primekeys) throws IOException {
		return selectDynamic2(primekeys);
	}
	/**
	 * 插入动态数据
	 */
	public int insertPointDynamicData(OPPrimeKey primekey, OPDynamicData value,
			boolean isWriteToDevice) throws IOException {
		return modifyDynamic(primekey, value, isWriteToDevice);
	}

	/***
	 * 取点历史，所有点共用一个时间段，返回结果为不同的点
	 * 
	 * @param beginDate
	 *            : 历史起始时间
	 * @param endDate
	 *            : 历史结束时间
	 * @param hisTypes
	 *            : 历史数据类型
	 * @param sampleSec
	 *            : 历史采样间隔
	 */
	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] primekeys, Date beginDate,
			Date endDate, int hisTypes, int sampleSec) throws IOException {
		// The single range is passed as arrays of length primekeys.length, matching the per-key
		// overload below, so primekeys must not be null.
		return selectHistory(primekeys, 0, hisTypes, UUtils.getCopyArray(beginDate,
				primekeys.length), UUtils.getCopyArray(endDate, primekeys.length), sampleSec);
	}

	/***
	 * 取点历史，所有点时间段不同
	 * 
	 * @param beginDates
	 *            : 各点对应的历史起始时间
	 * @param endDates
	 *            : 各点对应的历史结束时间
	 * @param hisTypes
	 *            : 历史数据类型
	 * @param sampleSec
	 *            : 历史采样间隔
	 */
	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] primeKeys, Date[] beginDates,
			Date[] endDates, int hisTypes, int sampleSec) throws IOException {
		return selectHistory(primeKeys, 0, hisTypes, beginDates, endDates, sampleSec);
	}
	public Map<String,Map<Long,OPHisData>> getPointHistorys2(OPPrimeKey[] primeKeys, Date beginDate,
            Date endDate, int hisTypes, int sampleSec) throws IOException{
	    // Same expansion of one range into per-key arrays as getPointHistorys, but results come
	    // back keyed by a Long for each record.
	    return selectHistory2(primeKeys, 0, hisTypes, UUtils.getCopyArray(beginDate,
                primeKeys.length), UUtils.getCopyArray(endDate, primeKeys.length), sampleSec);
	}
	/**
	 * 取统计数据
	 */
	public Map<String, OPStatData[]> getPointStats(OPPrimeKey[] primeKeys, Date beginDate,
			Date endDate, int hisTypes, int sampleSec) throws IOException {
		// Passes 0 where the seven-argument overload passes statModel, so this equals calling that
		// overload with statModel 0.
		return selectStat(primeKeys, 0, hisTypes, beginDate, endDate, sampleSec);
	}

	/***
	 * 更新历史数据，按名称更新，数据由 OPHisData[]
	 */
	public int[] updatePointHistorys(Map<String, OPHisData[]> data) throws IOException {
		// Same call as insertPointHistorys(data) and insertPointHistorys(data, false).
		return modifyHistory(data, false);
	}

	/***
	 * 插入历史数据，按名称插入
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> data) throws IOException {
		return modifyHistory(data, false);
	}

	/**
	 * 修改或插入历史数据
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> data, boolean isCache)
			throws IOException {
		return modifyHistory(data, isCache);
	}

	/***
	 * 删除历史数据，按时间段删除某些点
	 */
	public int[] deletePointHistorys(OPHisDeleteDelegate[] deleteHis) throws IOException {
		return deleteHistory(deleteHis);
	}
	/**
	 * 取服务节点
	 * 
	 * @throws IOException
	 */
	private int[] getServers() throws IOException {
		int serverVersion = metaData.getCommProtocolVersion().getValue();
		// Servers below the cloud protocol version get a single server id 0 without any network
		// round trip.
		if (serverVersion < OPNetConst.OP_CLOUD_VERSION) {
			return new int[] { 0 };
		}
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CLOUD_NODE_LIST, OPNetConst.REQUEST_FLAG_ID, 1);
		// -1 is written as the only request key.
		out.writeInt(-1);
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			// The per-record leading byte is skipped, and each record is parsed with template 15
			// rather than a template read from the stream.
			in.readByte();
			byte templateID = 15;
			OPStaticInfo sinfo = new OPStaticInfo();
			sinfo.read(in, metaData, templateID);
			ids[i] = sinfo.getID();
		}
		ConnectUtils.endResponse(in);

		return ids;
	}
	/**
	 * 取 OPDB[]
	 */
	private ArrayList<OPDB> getDBs(int sid) throws IOException {
		int code = 0;
		int flag = OPNetConst.REQUEST_FLAG_ID;
		int serverVersion = metaData.getCommProtocolVersion().getValue();
		// Older servers take the 0x22000000 code with flag left at 0. Newer ones also need the
		// server id in the upper 16 bits of flag, for example sid 3 gives flag 0x30000.
		if (serverVersion < OPNetConst.OP_CLOUD_VERSION) {
			code = OPNetConst.URL_OBJECT_STATIC_INFO;
		} else {
			code = OPNetConst.URL_CLOUD_DB_LIST;
			flag |= sid << 16;
		}

		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, code, flag, 1);
		// The server id is the request body in both branches.
		out.writeInt(sid);
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		ArrayList<OPDB> dbs = new ArrayList<OPDB>(count);
		for (int i = 0; i < count; i++) {
			// Unlike getServers, here the leading byte of each record is the template id used to
			// parse it.
			byte templateID = in.readByte();
			OPStaticInfo sinfo = new OPStaticInfo();
			sinfo.read(in, metaData, templateID);
			int id = sinfo.getID();
			String pn = sinfo.getPN();
			String ed = sinfo.getED();

			// A database whose PN is "." is listed under the name "W3".
			if (pn.equals(".")) {
				pn = "W3";
			}

			OPDB db = new OPDB(id, pn, ed);
			// Each database remembers which server listed it.
			db.setServerID(sid);
			dbs.add(db);
		}
		ConnectUtils.endResponse(in);

		return dbs;
	}
	/**
	 * 取 OPDB[]
	 */
	@Override
	public OPDB[] getDBs() throws IOException {
		// Asks for server ids first, then one database list per id; the result keeps server order,
		// and within each server the order the server returned.
		int[] sids = getServers();
		// getServers yields at least {0} on older servers, so null here comes only from a newer
		// server reporting no nodes.
		if (sids.length == 0)
			return null;
		ArrayList<OPDB> dbList = new ArrayList<OPDB>();
		for (int sid : sids) {
			ArrayList<OPDB> dbs = this.getDBs(sid);
			if (dbs != null)
				dbList.addAll(dbs);
		}
		OPDB[] dbs = new OPDB[dbList.size()];
		int i = 0;
		for (OPDB db : dbList)
			dbs[i++] = db;
		return dbs;
	}
	/**
	 * 取某个下列的所有OPNode
	 */
	public OPNode[] getAllNodesByDBName(OPPrimeKey pk) throws IOException {
		OPStaticInfo[] infos = selectChildStaticInfo(pk);
		List<OPNode> nodeList = new ArrayList<OPNode>();
		// No children gives null rather than an empty array, but children that are all filtered
		// out give an empty array.
		if(infos.length<=0)
			return null;
		for(int i=0;i<infos.length;i++){
			// Entries whose template is SYSTEM_TYPE_ID are left out; all others become OPNode
			// wrappers in server order.
			if(infos[i].getTemplateID()!=OPNetConst.SYSTEM_TYPE_ID){
				nodeList.add(new OPNode(infos[i]));
			}
		}
		
		return nodeList.toArray(new OPNode[nodeList.size()]);
	}
	public OPNode getNodeByNodeName(OPPrimeKey pk) throws IOException {
		// Only pk.name is used for the lookup; an unknown name gives null.
		Map<String, OPStaticInfo> staticInfo = this
				.getPointStaticInfos(new String[] { pk.name });
		if (staticInfo == null || staticInfo.get(pk.name) == null)
			return null;
		return new OPNode(staticInfo.get(pk.name));
	}
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(OPPrimeKey pk) throws IOException {
		return selectChildStaticInfo(pk);
	}
	public Map<Integer, String> getPointNamesMap(OPPrimeKey pk) throws IOException {
		return selectChildIDName(pk);
	}
	/**
	 * @param primeKey : 当前页告警点所指向的实时数据点
	 * @param beginTime
	 * @param endTime
	 * @param isRealAlarm : 是否实时点
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord4Obj(OPPrimeKey primeKey,Date beginTime, Date endTime, boolean isRealAlarm)
			throws IOException {
		// Identical to requestAlrmRecord apart from the URL code (URL_OBJECT_ALARM here,
		// URL_CHILD_ALARM there).
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ALARM, OPProtocolUtils
				.getPrimeKeyFlag(primeKey), 1);
		// 0 asks for real-time alarms, 1 for a time range; beginTime and endTime are read only in
		// the range case, and must be non-null there.
		out.writeInt(isRealAlarm ? 0 : 1);

		if (!isRealAlarm) {
			if(this.isSupportTMFieldMs()){
				// With millisecond TM support the range is sent as fractional seconds, so 1500 ms
				// becomes 1.5; otherwise it is cut to whole int seconds, giving 1.
				out.writeDouble(beginTime.getTime()/1000.0);
				out.writeDouble(endTime.getTime()/1000.0);
			}else{				
				out.writeInt((int) (beginTime.getTime() / 1000));
				out.writeInt((int) (endTime.getTime() / 1000));
			}

		}

		// The prime key follows the optional time range, and the server reads the body in that
		// order.
		OPProtocolUtils.writePrimeKeyFlag(out, primeKey,
				metaData.getEncoding());
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		List<AlarmData> result = new ArrayList<AlarmData>(count);		
		
		// Each alarm record is a fixed block of 36 bytes when isMillisecond is true and 24
		// otherwise; this check is separate from isSupportTMFieldMs used for the request.
		int alarm_length = this.isMillisecond()?36:24;
		for (int i = 0; i < count; i++) {
			byte[] buf = new byte[alarm_length];
			in.readFully(buf, 0, alarm_length);
			result.add(new AlarmData(buf));
		}
		ConnectUtils.endResponse(in);

		return result;

	}
	public List<AlarmData> requestAlrmRecord(OPPrimeKey primeKey,Date beginTime, Date endTime, boolean isRealAlarm)
			throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILD_ALARM, OPProtocolUtils
				.getPrimeKeyFlag(primeKey), 1);
		out.writeInt(isRealAlarm ? 0 : 1);

		if (!isRealAlarm) {
			if(this.isSupportTMFieldMs()){
				out.writeDouble(beginTime.getTime()/1000.0);
				out.writeDouble(endTime.getTime()/1000.0);
			}else{				
				out.writeInt((int) (beginTime.getTime() / 1000));
				out.writeInt((int) (endTime.getTime() / 1000));
			}

		}

		OPProtocolUtils.writePrimeKeyFlag(out, primeKey,
				metaData.getEncoding());
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		List<AlarmData> result = new ArrayList<AlarmData>(count);		
		
		int alarm_length = this.isMillisecond()?36:24;
		for (int i = 0; i < count; i++) {
			byte[] buf = new byte[alarm_length];
			in.readFully(buf, 0, alarm_length);
			result.add(new AlarmData(buf));
		}
		ConnectUtils.endResponse(in);

		return result;

	}
	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> data, boolean isCache)
			throws IOException {		
		// Same as insertPointHistorys(Map, boolean) but keyed by point id instead of name.
		return modifyHistory(data, isCache);
	}
	@Override
	public Map<String, OPStatData[]> getPointStats(OPPrimeKey[] primeKeys,
			Date beginDate, Date endDate, int hisTypes, int sampleSec,int statModel)
			throws IOException {
		// statModel goes in the same position where getPointStats without it passes 0.
		return selectStat(primeKeys,  statModel,hisTypes, beginDate, endDate, sampleSec);
	}
}
