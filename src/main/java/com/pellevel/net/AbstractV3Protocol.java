/*
 * Implements the client side of a binary request/response protocol for a point database, over one
 * DataInputStream/DataOutputStream pair. Each operation writes a request between
 * ConnectUtils.beginRequest and endRequest, then reads the whole reply between beginResponse and
 * endResponse, so calls on one instance must not overlap. loadDataBaseMetaData, or the
 * three-argument constructor, sets metaData, which later calls use for the string encoding, field
 * templates and protocol version; the isMs and isBatch flags come from it. History and statistics
 * queries use either a batch format on the archive URL or a chunked per-key format on the history
 * URL. Static info, dynamic values, alarms and child points use simpler per-entry replies.
 */
package com.pellevel.net;

import com.pellevel.net.common.LogArray;
import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.common.Version;
import com.pellevel.net.exception.business.DataExistException;
import com.pellevel.net.exception.io.NetIOProtocolException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.ConnectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;
import com.pellevel.net.utils.UUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the streams and server metadata shared by every request method below; each method consumes
 * exactly its own reply so the next request starts on a clean stream.
 */
abstract class AbstractV3Protocol implements IOPProtocol {
	/**
	 * Taken from the dynamic template with ID 32; when true, request times go out as fractional
	 * seconds in doubles and records are read with millisecond times.
	 */
	private boolean isMs = false;
	// 是否支持批量读写历史
	private boolean isBatch = false;
	// 最大添加历史记录大小
	private static  int maxModifyHistorySize = 99990;
	protected DataOutputStream out;
	protected DataInputStream in;
	/**
	 * Null after the two-argument constructor until loadDataBaseMetaData succeeds; every request
	 * method reads the encoding or version from it, so it must be set first.
	 */
	protected OPDataBaseMetaData metaData;

	@Override
	public boolean isSupportTMFieldMs() {
		return isMillisecond();
	}
	@Override
	public boolean isMillisecond() {
		return isMs;
	}

	@Override
	public OPDataBaseMetaData getDataBaseMetaData() {
		return metaData;
	}
	/**
	 * 批量读历史支持的版本
	 * @return
	 */
	private boolean checkBatch() {
		// Returns false only when major <= 3, minor < 2 and not (minor 0 with revisor >= 20); e.g.
		// 3.0.25 gives true, 3.0.10 and 3.1.x give false, 3.2.x and any major above 3 give true.
		Version version = metaData.getCommProtocolVersion();
		if (version.getMajor() <= 3
				&& (version.getMinor() != 0 || version.getRevisor() < 20)
				&& version.getMinor() < 2)
			return false;
		return true;
	}

	/**
	 * Sends one config select, then reads in fixed order: protocol version, scheme version,
	 * charset name, modify time and the field templates; changing the order breaks the parse.
	 */
	@Override
	public void loadDataBaseMetaData() throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_DB_CONFIG, 1, 0);
		ConnectUtils.endRequest(out);
		ConnectUtils.beginResponseWithoutCount(in);
		OPDataBaseMetaData metaData = new OPDataBaseMetaData();
		Version commProtocolVersion = new Version();
		commProtocolVersion.read(in);
		metaData.setCommProtocolVersion(commProtocolVersion);
		Version schemeVersion = new Version();
		schemeVersion.read(in);
		metaData.setSchemeVersion(schemeVersion);
		String charsetName = "GB2312";
		// If reading the charset name throws, the exception is printed and GB2312 is kept as the
		// encoding for every later string.
		try {
			charsetName = in.readUTF();
		} catch (Exception ex) {
			System.err.println(ex);
		}
		metaData.setEncoding(charsetName);
		int time = in.readInt();
		// The server sends seconds; multiplying by the long 1000L avoids int overflow, e.g.
		// 3,000,000 s gives 3,000,000,000 ms, which exceeds the int range.
		metaData.setLastMofityDate(new Date(time * 1000L));
		int templateCount = in.readInt();
		for (int i = 0; i < templateCount; i++) {
			int fieldTemplateID = in.readInt();
			String fieldTemplateName = ReaderUtils.readUTF(in, charsetName);
			OPLogger.config(fieldTemplateID + ":" + fieldTemplateName);
			OPSchemeNodeTemplate staticFieldTemp = new OPSchemeNodeTemplate(fieldTemplateID, fieldTemplateName);
			OPSchemeNodeTemplate dynamicTemp = new OPSchemeNodeTemplate(fieldTemplateID, fieldTemplateName);
			// Each template is split into a static and a dynamic part with the same ID and name; a
			// field goes to one of them by isStatic.
			int totalStaticLength = 0;
			int totalDynLength = 0;
			int fieldSize = in.readInt();
			for (int j = 0; j < fieldSize; j++) {
				OPSchemeField field = new OPSchemeField();
				field.read(in, charsetName);
				OPLogger.config("    " + field);
				String fieldName = field.getName();
				if (field.isStatic()) {
					staticFieldTemp.put(fieldName, field);
					if (!field.isVar())
						totalStaticLength = field.getLength() + field.getOffset();
					String defaultValue = field.getDefaultValue();
					// Only static fields keep default values, and only non-empty ones.
					if (!UUtils.isEmpty(defaultValue))
						staticFieldTemp.putDefaultValue(fieldName, defaultValue);
				} else {
					dynamicTemp.put(fieldName, field);
					if (!field.isVar())
						totalDynLength = field.getLength() + field.getOffset();
				}
			}
			staticFieldTemp.setTotalLength(totalStaticLength);
			dynamicTemp.setTotalLength(totalDynLength);
			metaData.putFieldTemplate(fieldTemplateID, staticFieldTemp, dynamicTemp);
		}
		ConnectUtils.endResponse(in);
		// The field is assigned only after the whole reply parsed, so a read failure leaves the
		// earlier metadata in place.
		this.metaData = metaData;
		isMs = metaData.getDynamic(32).isSupportTMFieldMs();
		isBatch = checkBatch();
	}

	/**
	 * Leaves metaData null; loadDataBaseMetaData must run before any other request.
	 */
	public AbstractV3Protocol(DataInputStream in, DataOutputStream out) {
		super();
		this.in = in;
		this.out = out;
	}

	public AbstractV3Protocol(DataInputStream in, DataOutputStream out, OPDataBaseMetaData metaData) {
		super();
		this.in = in;
		this.out = out;
		this.metaData = metaData;
		// the flags of the server whose metadata is given, as loadDataBaseMetaData sets them
		isMs = metaData.getDynamic(32).isSupportTMFieldMs();
		isBatch = checkBatch();
	}

	/**
	 *
	 * @param pointNames:(n.b)
	 * @return name map static(n.m) 
	 * @throws IOException
	 */
	protected Map<String,OPStaticInfo> selectStaticInfo(String[] pointNames) throws IOException{
		// Reply entries are matched to pointNames by position, so entry i belongs to the i-th
		// requested name. A name the server rejects maps to null and is collected for one warning.
		// Duplicate names share one key, and the last entry wins.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_STATIC_INFO, OPNetConst.REQUEST_FLAG_NAME, pointNames.length);
		for (int i = 0; i < pointNames.length; i++) {
			OPProtocolUtils.writeCString(out, pointNames[i], metaData.getEncoding());
		}
		ConnectUtils.endRequest(out);
		// begin response
		LogArray logArray = new LogArray();
		// checkCount rejects a reply count above the request size, so pointNames[i] stays in
		// range.
		int count = checkCount(ConnectUtils.beginResponse(in), pointNames.length);
		Map<String,OPStaticInfo> map = new HashMap<String, OPStaticInfo>();
		for (int i = 0; i < count; i++) {
			// The first byte is either a template ID used to decode the info or the error flag,
			// which is followed by an int error code.
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				String error = NetIOProtocolException.getError(errorCode);
				logArray.add(pointNames[i] + ",error:" + error);
				map.put(pointNames[i], null);
			} else {
				OPStaticInfo info = new OPStaticInfo();
				info.read(in, metaData, templateID);
				map.put(pointNames[i], info);
			}
		}
		ConnectUtils.endResponse(in);
		logArray.warning("查询点不存在");
		return map;

	}
	/**
	 * 
	 * @param pointIDs
	 * @return id map static(i:id,n:name, m:static)
	 * @throws IOException
	 */
	protected Map<Integer,OPStaticInfo> selectStaticInfo(int[] pointIDs) throws IOException{
		// Same exchange as the name version, with each ID written as an int and the result map
		// keyed by ID.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_STATIC_INFO, OPNetConst.REQUEST_FLAG_ID, pointIDs.length);
		for (int i = 0; i < pointIDs.length; i++) {
			out.writeInt(pointIDs[i]);
		}
		ConnectUtils.endRequest(out);
		// begin response
		LogArray logArray = new LogArray();
		int count = checkCount(ConnectUtils.beginResponse(in), pointIDs.length);
		Map<Integer,OPStaticInfo> map = new HashMap<Integer, OPStaticInfo>();
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				String error = NetIOProtocolException.getError(errorCode);
				logArray.add(pointIDs[i] + ",error:" + error);
				map.put(new Integer(pointIDs[i]), null);
			} else {
				OPStaticInfo info = new OPStaticInfo();
				info.read(in, metaData, templateID);
				map.put(new Integer(pointIDs[i]), info);
			}
		}
		ConnectUtils.endResponse(in);
		logArray.warning("点不存在:");
		return map;
	}

	/**
	 *
	 * @param infos
	 * @return result infos static(i)
	 * @throws IOException
	 */
	protected OPStaticInfo[] insertStaticInfo(OPStaticInfo[] infos) throws IOException {
		// Sends the infos with the insert command; see the private modifyStaticInfo for the reply.
		return modifyStaticInfo(OPNetConst.REQUEST_CMD_INSERT, infos);
	}
	/**
	 *
	 * @param infos
	 * @return result infos static(i)
	 * @throws IOException
	 */

	protected OPStaticInfo[] updateStaticInfo(OPStaticInfo[] infos) throws IOException {
		return modifyStaticInfo(OPNetConst.REQUEST_CMD_UPDATE, infos);
	}
	/**
	 * 
	 * @param infos
	 * @return result infos static(i)
	 * @throws IOException
	 */

	protected OPStaticInfo[] modifyStaticInfo(OPStaticInfo[] infos) throws IOException {
		return modifyStaticInfo(OPNetConst.REQUEST_CMD_MODIFY, infos);
	}

	/**
	 * Shared by insert, update and modify, which differ only in the command code. Result slot i
	 * matches infos[i]. A rejected entry is null and is logged both as a protocol error and as a
	 * DataExistException carrying that info's ID and PN.
	 */
	private OPStaticInfo[] modifyStaticInfo(int cmd, OPStaticInfo[] infos) throws IOException {
		ConnectUtils.beginRequest(out, cmd, OPNetConst.URL_OBJECT_STATIC_INFO, OPNetConst.REQUEST_FLAG_NAME, infos.length);
		for (int i = 0; i < infos.length; i++) {
			infos[i].wirte(out, metaData);
		}
		ConnectUtils.endRequest(out);
		// begin response
		int count = checkCount(ConnectUtils.beginResponse(in), infos.length);
		OPStaticInfo[] rets = new OPStaticInfo[count];
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				OPLogger.error(new NetIOProtocolException(errorCode));
				rets[i] = null;
				OPLogger.error(new DataExistException(infos[i].getID(),infos[i].getPN()));
			} else {
				OPStaticInfo info = new OPStaticInfo();
				info.read(in, metaData, templateID);
				rets[i] = info;
			}
		}
		ConnectUtils.endResponse(in);
		return rets;
	}

	/**
	 * The key flag comes from keys[0], so all keys must be of one kind, and an empty array fails
	 * on keys[0]. Each result is a byte; the value -1 means a full int code follows, otherwise the
	 * byte is the result.
	 */
	protected int[] deleteStaticInfo(OPPrimeKey[] keys) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_DELETE, OPNetConst.URL_OBJECT_STATIC_INFO, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		OPProtocolUtils.writePrimeKeyFlag(out, keys, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		int[] rets = new int[count];
		for (int i = 0; i < count; i++) {
			int error = in.readByte();
			if (error == -1)
				error = in.readInt();
			rets[i] = error;
		}
		ConnectUtils.endResponse(in);
		return rets;
	}

	/**
	 * A missing point maps to null under its key's name field; a duplicate key keeps the last
	 * reply.
	 */
	protected Map<String,OPDynamicData> selectDynamic(OPPrimeKey[] keys) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_DYNAMIC, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		OPProtocolUtils.writePrimeKeyFlag(out, keys, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		LogArray logArray = new LogArray();
		int count = checkCount(ConnectUtils.beginResponse(in), keys.length);
		Map<String,OPDynamicData> map = new HashMap<String, OPDynamicData>();
		// Only servers whose version value is above this threshold send an error code after the
		// error flag; for older ones the flag alone is read, which keeps the stream aligned.
		boolean checkError = metaData.getCommProtocolVersion().getValue() > 196864;
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				if (checkError) {
					in.readInt();
				}
				map.put(keys[i].name, null);
			} else {
				OPDynamicData data = new OPDynamicData();
				data.read(in, metaData, templateID, isMs);
				map.put(keys[i].name, data);
			}
		}
		ConnectUtils.endResponse(in);
		logArray.warning("点不存在:");
		return map;

	}

	/**
	 * Same exchange as selectDynamic, but it returns an array in reply order, so duplicate keys
	 * keep separate entries and a missing point is a null slot.
	 */
	protected OPDynamicData[] selectDynamic2(OPPrimeKey[] keys) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_DYNAMIC, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		OPProtocolUtils.writePrimeKeyFlag(out, keys, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		LogArray logArray = new LogArray();
		int count = checkCount(ConnectUtils.beginResponse(in), keys.length);
		boolean checkError = metaData.getCommProtocolVersion().getValue() > 196864;
		OPDynamicData[] datas = new OPDynamicData[count];
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				if (checkError) {
					in.readInt();
				}
				datas[i] = null;
			} else {
				OPDynamicData data = new OPDynamicData();
				data.read(in, metaData, templateID, isMs);
				datas[i] = data;
			}
		}
		ConnectUtils.endResponse(in);
		logArray.warning("点不存在:");
		return datas;

	}

	/**
	 * 修改单个点的动态数据
	 * @param key
	 * @param data
	 * @param isWritetoDevice
	 * @return 服务器返回码
	 * @throws IOException
	 */
	protected int modifyDynamic(OPPrimeKey key, OPDynamicData data, boolean isWritetoDevice) throws IOException {
		// The key kind sets the flag, and writing to the device ORs in 0x20. When data has no time
		// (getTime() == 0), TM is set on the caller's object to the value from getServerTime
		// before sending. Returns the single int code from the reply.
		int flag = OPProtocolUtils.getPrimeKeyFlag(key);
		if (isWritetoDevice)
			flag |= 0x20;
		Version version = metaData.getCommProtocolVersion();
		Version versionSupportTM = new Version(0, 3, 0, 5);
		Date time = new Date(getServerTime());
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_DYNAMIC, flag, 1);
		out.writeByte(data.getTemplateID());
		OPProtocolUtils.writePrimeKeyFlag(out, key, metaData.getEncoding());
		if (data.getTime() == 0)
			data.putValue("TM", time.getTime());
		out.write(data.getBytes());
		ConnectUtils.endRequest(out);
		// begin response
		ConnectUtils.beginResponse(in);
		int ret = in.readInt();
		ConnectUtils.endResponse(in);
		return ret;
	}

	/**
	 * Writes the template ID byte once, then for each key its key, a one-byte type code and the
	 * value bytes; dyns[i] must pair with keys[i]. For a template ID outside the five listed, no
	 * type byte is written.
	 */
	public int[] modifyPointDynamicData(OPPrimeKey[] keys, OPDynamicData[] dyns, boolean isWriteToDevice)
			throws IOException {
		int flag = OPProtocolUtils.getPrimeKeyFlag(keys[0]);
		if (isWriteToDevice)
			flag |= 0x20;
		Version version = metaData.getCommProtocolVersion();
		Version versionSupportTM = new Version(0, 3, 0, 5);
		Date time = new Date(getServerTime());
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_DYNAMIC, flag, keys.length);
		out.writeByte(15);
		for (int i = 0; i < keys.length; i++) {
			OPPrimeKey key = keys[i];
			OPDynamicData dyn = dyns[i];
			OPProtocolUtils.writePrimeKeyFlag(out, key, metaData.getEncoding());
			// 模板ID映射为类型编号
			byte type = (byte) dyn.getTemplateID();
			switch (type) {
				case OPNetConst.RT_AX_TYPE_ID:
					out.writeByte(OPNetConst.RT_AX_TYPE);
					break;
				case OPNetConst.RT_DX_TYPE_ID:
					out.writeByte(OPNetConst.RT_DX_TYPE);
					break;
				case OPNetConst.RT_I2_TYPE_ID:
					out.writeByte(OPNetConst.RT_I2_TYPE);
					break;
				case OPNetConst.RT_I4_TYPE_ID:
					out.writeByte(OPNetConst.RT_I4_TYPE);
					break;
				case OPNetConst.RT_R8_TYPE_ID:
					out.writeByte(OPNetConst.RT_R8_TYPE);
					break;
				default:
					break;
			}

			// TM is filled in only for servers whose version value is at most that of
			// Version(0,3,0,5), and only for values without a time.
			if (dyn.getTime() == 0 && version.getValue() <= versionSupportTM.getValue())
				dyn.putValue("TM", time.getTime());
			out.write(dyn.getBytes());
		}
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = in.readInt();
		}
		ConnectUtils.endResponse(in);
		return result;
	}

	/**
	 * Same framing as modifyPointDynamicData, but it uses the update command on the alarm URL,
	 * sets no device flag and fills in no time.
	 */
	public int[] modifyPointAlarm(OPPrimeKey[] keys, OPDynamicData[] dyns) throws IOException {
		int flag = OPProtocolUtils.getPrimeKeyFlag(keys[0]);
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_UPDATE, OPNetConst.URL_OBJECT_ALARM, flag, keys.length);
		out.writeByte(15);
		// deal with key,dyn
		for (int i = 0; i < keys.length; i++) {
			OPPrimeKey key = keys[i];
			OPDynamicData dyn = dyns[i];
			OPProtocolUtils.writePrimeKeyFlag(out, key, metaData.getEncoding());
			// 模板ID映射为类型编号
			byte type = (byte) dyn.getTemplateID();
			switch (type) {
				case OPNetConst.RT_AX_TYPE_ID:
					out.writeByte(OPNetConst.RT_AX_TYPE);
					break;
				case OPNetConst.RT_DX_TYPE_ID:
					out.writeByte(OPNetConst.RT_DX_TYPE);
					break;
				case OPNetConst.RT_I2_TYPE_ID:
					out.writeByte(OPNetConst.RT_I2_TYPE);
					break;
				case OPNetConst.RT_I4_TYPE_ID:
					out.writeByte(OPNetConst.RT_I4_TYPE);
					break;
				case OPNetConst.RT_R8_TYPE_ID:
					out.writeByte(OPNetConst.RT_R8_TYPE);
					break;
				default:
					break;
			}
			out.write(dyn.getBytes());
		}
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = in.readInt();
		}

		ConnectUtils.endResponse(in);
		return result;
	}

	/**
	 * 查询历史
	 * @param keys
	 *            ：opPrimeKey
	 * @param from
	 *            ：Date
	 * @param to
	 *            ：Date
	 * @throws IOException
	 */
	protected Map<String, OPHisData[]> selectHistory(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to,
			int interval) throws IOException {
		// isBatch, from checkBatch, picks the archive format, where records are tagged with a
		// point index, or the older history format with one block per key in request order.
		if (isBatch)
			return loadHisDataBatch(keys, statModel, hisType, from, to, interval);
		return loadHisData(keys, statModel, hisType, from, to, interval);
	}

	/**
	 * Every key starts with an empty list, so a point with no records yields an empty array, not a
	 * missing key. Keys are names or ID strings, depending on keys[0].
	 */
	private Map<String, OPHisData[]> loadHisDataBatch(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to,
			int interval) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendHisRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);

		Map<String,List<OPHisData>> res = new HashMap<String, List<OPHisData>>();
		boolean isName = keys[0].isName();
		// begin response
		ConnectUtils.beginResponse(in);
		OPHisData prototype = new OPHisData();
		for(OPPrimeKey opPrimeKey : keys) {
			if(isName)
				res.put(opPrimeKey.name, new ArrayList<OPHisData>());
			else
				res.put(opPrimeKey.id+"", new ArrayList<OPHisData>());
		}

		// Each record begins with the byte 1; any other byte ends the stream. One point may appear
		// in several records, and its items are appended.
		while(in.readByte()==1){
			int pointIndex = in.readInt();
			// The point index comes from the server, so it is range-checked before it indexes
			// keys.
			checkIndex(pointIndex, keys.length);
			byte templateID = in.readByte();
			String key = keys[pointIndex].name;
			if(isName)
				key = keys[pointIndex].name;
			else
				key = keys[pointIndex].id+"";
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				if (isName) {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[pointIndex].name);
					res.put(keys[pointIndex].name, null);
				} else {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[pointIndex].id);
					res.put(keys[pointIndex].id + "", null);
				}
				continue;
			}
			List<OPHisData> datas = res.get(key);
			readOPHisDataBatch(datas, prototype, templateID, isMs);
		}
		ConnectUtils.endResponse(in);
		Map<String, OPHisData[]> response = new HashMap<String, OPHisData[]>();
		for(Map.Entry<String,List<OPHisData>> entry:res.entrySet()){
			List<OPHisData> datas = entry.getValue();
			if(datas!=null){
				OPHisData[] rets = datas.toArray(new OPHisData[datas.size()]);
				// Each list is reversed before it is returned, so the arrays are in the reverse of
				// arrival order.
				UUtils.reverseArray(rets);
				response.put(entry.getKey(), rets);
			}else{
				response.put(entry.getKey(), null);
			}
		}
		return response;
	}

	/**
	 * For each key this writes the key, hisType and statModel, then the range in seconds. With
	 * isMs, 1500 ms is sent as 1.5; otherwise the value is truncated to an int, so 1999 ms becomes
	 * 1. The sample type in ms mode sends 0.001 instead of interval.
	 */
	private void sendHisRequest(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to, int interval)
			throws IOException {
		for (int i = 0; i < keys.length; i++) {
			OPProtocolUtils.writePrimeKeyFlag(out, keys[i], metaData.getEncoding());
			out.writeInt(hisType);
			out.writeInt(statModel);
			if (isMs) {
				out.writeDouble(from[i].getTime() / 1000.0);
				out.writeDouble(to[i].getTime() / 1000.0);
				if (OPNetConst.HISTORY_DATA_SAMPLE == hisType) {
					out.writeDouble(0.001);
				} else {
					out.writeDouble(interval);
				}
			} else {
				int fromInt = (int) (from[i].getTime() / 1000);
				int toInt = (int) (to[i].getTime() / 1000);
				out.writeInt(fromInt);
				out.writeInt(toInt);
				out.writeInt(interval);
			}
		}
	}

	/**
	 * Reply entry i belongs to keys[i]. Each block is read as counted chunks until a count of zero
	 * or less, then reversed like the batch result.
	 */
	private Map<String, OPHisData[]> loadHisData(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to, int interval)
			throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendHisRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);
		boolean isName = keys[0].isName();
		Map<String, OPHisData[]> res = new HashMap<String, OPHisData[]>();
		// begin response
		int count = checkCount(ConnectUtils.beginResponse(in), keys.length);
		OPHisData prototype = new OPHisData();
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				if (isName) {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[i].name);
					res.put(keys[i].name, null);
				} else {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[i].id);
					res.put(keys[i].id + "", null);
				}
			} else {
				List<OPHisData> datas = new ArrayList<OPHisData>();
				readOPHisData(datas, prototype, templateID, isMs);
				OPHisData[] rets = datas.toArray(new OPHisData[datas.size()]);
				UUtils.reverseArray(rets);
				if (isName) {
					res.put(keys[i].name, rets);
				} else {
					res.put(keys[i].id + "", rets);
				}
			}
		}
		ConnectUtils.endResponse(in);
		return res;
	}

	/**
	 * @return map:key:OPHisData.key
	 * @throws IOException
	 */
	protected Map<String, Map<Long, OPHisData>> selectHistory2(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to,
			int interval) throws IOException {
		// Returns, per key name, a map keyed by each record's getKey(), so records with equal keys
		// collapse to the last one read.
		if (isBatch)
			return loadHisData2MapBatch(keys, statModel, hisType, from, to, interval);
		return loadHisData2Map(keys, statModel, hisType, from, to, interval);
	}

	/**
	 * The outer map is filled by key name only, even for ID keys, and the point index from each
	 * record selects which inner map gets its items.
	 */
	private Map<String, Map<Long, OPHisData>> loadHisData2MapBatch(OPPrimeKey[] keys, int statModel, int hisType, Date[] from,
			Date[] to, int interval) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendHisRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);
		Map<String, Map<Long, OPHisData>> res = new HashMap<String, Map<Long, OPHisData>>();
		OPHisData prototype = new OPHisData();
		for(OPPrimeKey primeKey : keys) {
			res.put(primeKey.name, new HashMap<Long, OPHisData>());
		}
		// begin response
		ConnectUtils.beginResponse(in);
		while(in.readByte()==1){
			int pointIndex = in.readInt();
			checkIndex(pointIndex, keys.length);
			byte templateID = in.readByte();
			String key = keys[pointIndex].name;
			if(templateID == OPNetConst.RESPONSE_FLAG_ERROR){
				int errorCode = in.readInt();
				OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[pointIndex].name);
				res.put(keys[pointIndex].name, null);
				continue;
			}
			Map<Long, OPHisData> datas = res.get(key);
			readOPHisDataBatch(datas, prototype, templateID, isMs);
		}
		ConnectUtils.endResponse(in);
		return res;
	}

	/**
	 * The older per-key format: entry i is read into a fresh map under keys[i].name, or set to
	 * null with a log line on error.
	 */
	private Map<String, Map<Long, OPHisData>> loadHisData2Map(OPPrimeKey[] keys, int statModel, int hisType, Date[] from, Date[] to,
			int interval) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendHisRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);
		Map<String, Map<Long, OPHisData>> res = new HashMap<String, Map<Long, OPHisData>>();
		OPHisData prototype = new OPHisData();
		// begin response
		int count = checkCount(ConnectUtils.beginResponse(in), keys.length);
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[i].name);
				res.put(keys[i].name, null);
			} else {
				Map<Long, OPHisData> datas = new HashMap<Long, OPHisData>();
				readOPHisData(datas, prototype, templateID, isMs);
				res.put(keys[i].name, datas);
			}
		}
		ConnectUtils.endResponse(in);
		return res;
	}

	/**
	 * 统计查询
	 * @param keys
	 * @param hisType
	 * @param from
	 * @param to
	 * @param interval
	 * @throws IOException
	 */

	protected Map<String,OPStatData[]> selectStat(OPPrimeKey[] keys, int statModel, int hisType, Date from, Date to, int interval)
			throws IOException {
		// Unlike selectHistory, one from/to range is shared by all keys.
		if (isBatch)
			return loadStatBatch(keys, statModel, hisType, from, to, interval);
		return loadStat(keys, statModel, hisType, from, to, interval);
	}

	/**
	 * hisType selects the record prototype, OPSumStatData for the sum-stat type and OPStatData
	 * otherwise; every key gets an empty list first.
	 */
	private Map<String, OPStatData[]> loadStatBatch(OPPrimeKey[] keys, int statModel, int hisType, Date from, Date to, int interval)
			throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendStatRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);
		HashMap<String, List<OPStatData>> res = new HashMap<String, List<OPStatData>>();
		boolean isName = keys[0].isName();
		OPStatData prototype = null;
		for(OPPrimeKey primeKey : keys) {
			List datas = null;
			if (hisType == OPNetConst.STAT_DATA_SUMSTAT) {
				datas = new ArrayList<OPSumStatData>();
				prototype = new OPSumStatData();
			} else {
				datas = new ArrayList<OPStatData>();
				prototype = new OPStatData();
			}
			if(isName)
				res.put(primeKey.name, datas);
			else
				res.put(primeKey.id + "", datas);
		}
		// begin response
		ConnectUtils.beginResponse(in);
		while(in.readByte()==1){
			int pointIndex = in.readInt();
			checkIndex(pointIndex, keys.length);
			byte templateID = in.readByte();
			// Matches the key style chosen from keys[0]: a name, or the ID as a decimal string.
			String key = isName?keys[pointIndex].name : (keys[pointIndex].id + "");
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				if (isName) {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[pointIndex].name);
					res.put(keys[pointIndex].name, null);
				} else {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[pointIndex].id);
					res.put(keys[pointIndex].id + "", null);
				}
				continue;
			}
			readOPHisDataBatch(res.get(key), prototype, templateID, isMs);
		}
		ConnectUtils.endResponse(in);
		Map<String,OPStatData[]> response = new HashMap<String, OPStatData[]>();
		for(Map.Entry<String,List<OPStatData>> entry: res.entrySet()){
			List<OPStatData> datas = entry.getValue();
			if(datas!=null){
				OPStatData[] rets = datas.toArray(new OPStatData[datas.size()]);
				UUtils.reverseArray(rets);
				response.put(entry.getKey(), rets);
			}else{
				response.put(entry.getKey(), null);
			}
		}
		return response;
	}

	/**
	 * Same layout as sendHisRequest with one shared range, and interval is always sent as given,
	 * including in ms mode.
	 */
	private void sendStatRequest(OPPrimeKey[] keys, int statModel, int hisType, Date from, Date to, int interval) throws IOException {
		long fromLong = from.getTime();
		long toLong = to.getTime();
		for (int i = 0; i < keys.length; i++) {
			OPProtocolUtils.writePrimeKeyFlag(out, keys[i], metaData.getEncoding());
			out.writeInt(hisType);
			out.writeInt(statModel);
			if (isMs) {
				out.writeDouble(fromLong / 1000.0);
				out.writeDouble(toLong / 1000.0);
				out.writeDouble(interval);
			} else {
				int fromInt = (int) (fromLong / 1000);
				int toInt = (int) (toLong / 1000);
				out.writeInt(fromInt);
				out.writeInt(toInt);
				out.writeInt(interval);
			}
		}
	}

	/**
	 * The older stat format: blocks are read in request order and each is reversed before it is
	 * stored.
	 */
	private Map<String, OPStatData[]> loadStat(OPPrimeKey[] keys, int statModel, int hisType, Date from, Date to, int interval)
			throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
		sendStatRequest(keys, statModel, hisType, from, to, interval);
		ConnectUtils.endRequest(out);
		boolean isName = keys[0].isName();
		Map<String, OPStatData[]> res = new HashMap<String, OPStatData[]>();
		OPStatData prototype = null;
		// begin response
		int count = checkCount(ConnectUtils.beginResponse(in), keys.length);
		for (int i = 0; i < count; i++) {
			byte templateID = in.readByte();
			if (templateID == OPNetConst.RESPONSE_FLAG_ERROR) {
				int errorCode = in.readInt();
				if (isName) {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[i].name);
					res.put(keys[i].name, null);
				} else {
					OPLogger.info("ErrorCode is "+errorCode+",info:对象不存在:" + keys[i].id);
					res.put(keys[i].id + "", null);
				}
			} else {
				List datas = null;
				if (hisType == OPNetConst.STAT_DATA_SUMSTAT) {
					datas = new ArrayList<OPSumStatData>();
					prototype = new OPSumStatData();
				} else {
					prototype = new OPStatData();
					datas = new ArrayList<OPStatData>();
				}
				readOPHisData(datas, prototype, templateID, isMs);
				OPStatData[] rets = new OPStatData[datas.size()];
				datas.toArray(rets);
				UUtils.reverseArray(rets);
				if (isName) {
					res.put(keys[i].name, rets);
				} else {
					res.put(keys[i].id + "", rets);
				}
			}
		}
		ConnectUtils.endResponse(in);
		return res;
	}
	/**
	 * 修改历史, map中的key可以是点名(String)或ID(Integer),由第一个key决定;
	 * cache为true时设置缓存标志. 超过maxModifyHistorySize的数据分页发送.
	 *
	 * @param map
	 *            遍历<name,opHisData[]>
	 * @return 每一页的返回码
	 * @throws IOException
	 */
	protected int[] modifyHistory(Map map, boolean cache) throws IOException {
		// Null or empty maps return null without any I/O. The first pass fixes the key kind from
		// the first entry and sums the pages, because beginRequest needs the total count before
		// any page is written.
		int pageCount = 0;
		if (map != null && map.size() > 0) {
			int flag = -1;
			Boolean idFlag = false;
			Set<Map.Entry<Object, OPHisData[]>> entrySet = map.entrySet();

			/**
			 * 计算分页总数
			 */
			for(Map.Entry<Object, OPHisData[]> entry:entrySet){
				OPHisData[] datas = entry.getValue();
				if(flag == -1){
					if(entry.getKey() instanceof String){
						flag = OPNetConst.REQUEST_FLAG_NAME;
					}else if(entry.getKey() instanceof Integer){
						idFlag = true;
						flag = OPNetConst.REQUEST_FLAG_ID;
					}
				}
				pageCount+= calcPageCount(datas.length);
			}

			// With cache set, bit 0x04 is added to the key flag.
			if (cache)
				flag |= 0x04;

			ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_HISTORY, flag, pageCount);

			for(Map.Entry<Object, OPHisData[]> entry:entrySet){
				OPHisData[] datas = entry.getValue();
				// Paging example with a page size of 99,990 and 200,000 records: 3 pages. Page 0
				// sends records 0 to 99,989. Page 1 sends 99,991 records, starting with record
				// 99,989. Page 2 starts at offset 199,980 and sends 21 records, record 199,979
				// followed by the last 20.
				Double runCount = calcPageCount(datas.length);
				for(int i = 0;i < runCount;i++){
					int length = 0;
					int offset = i*maxModifyHistorySize;
					// Only the last page takes the remainder; earlier pages take a full page.
					if((runCount-i)==1){
						length = datas.length-offset;
					}else{
						length = maxModifyHistorySize;
					}
					if (idFlag) {
						out.writeInt(Integer.valueOf(entry.getKey().toString()));
					} else {
						OPProtocolUtils.writeCString(out, entry.getKey().toString(), metaData.getEncoding());
					}
					// The type byte comes from the template of the first record, so all records of
					// an entry are sent as one type.
					out.writeByte(OPProtocolUtils.getTypeFromTemplateID(datas[0].getTemplateID()));
					// 后续页额外带上前一页的最后一条记录
					if(i!=0){
						out.writeInt(length+1);
					}else{
						out.writeInt(length);
					}

					for(int j=0;j<length;j++){
						if (i!=0&&j==0)
							datas[j+offset-1].write(out);
						datas[j+offset].write(out);
					}
				}
			}
			ConnectUtils.endRequest(out);
			// begin response
			int count = ConnectUtils.beginResponse(in);
			int[] rets = new int[count];
			// One int is read per reply entry, in reply order.
			for (int j = 0; j < count; j++) {
				rets[j] = in.readInt();
			}
			ConnectUtils.endResponse(in);
			return rets;
		}
		return null;
	}
	/**
	 * Returns 1 for sizes from 1 up to the page size, and the ceiling of size divided by page size
	 * above it; e.g. 99,991 records give 2.
	 */
	private Double calcPageCount(int rowSize) {
		// an empty array has no page: nothing of it is sent
		Double runCount = rowSize > 0 ? 1.0 : 0.0;
		if(rowSize>maxModifyHistorySize){
			runCount = Math.ceil(Double.valueOf(rowSize)/Double.valueOf(maxModifyHistorySize));
		}
		return runCount;
	}
	/**
	 * Turns an out-of-range point index from the server into an IOException instead of an array
	 * error.
	 */
	private static void checkIndex(int index, int length) throws IOException {
		if (index < 0 || index >= length)
			throw new IOException("index " + index + " out of range [0," + length + ")");
	}
	/**
	 * Keeps reply counts between 0 and the number requested, so per-key arrays and lookups stay in
	 * range; a count of 0 passes.
	 */
	private static int checkCount(int count, int max) throws IOException {
		if (count < 0 || count > max)
			throw new IOException("count " + count + " out of range [0," + max + "]");
		return count;
	}
	/**
	 * 删除某个起止时间段的历史数据
	 *
	 * @param hiss
	 * @return result int[]
	 * @throws IOException
	 */
	protected int[] deleteHistory(OPHisDeleteDelegate[] hiss) throws IOException {
		// Points are always named. Each from/to in milliseconds is truncated to int seconds, e.g.
		// 2500 ms becomes 2, and one int result is read per reply entry.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_DELETE, OPNetConst.URL_OBJECT_HISTORY, OPNetConst.REQUEST_FLAG_NAME, hiss.length);
		for (OPHisDeleteDelegate his : hiss) {
			OPProtocolUtils.writeCString(out, his.getPoingName(), metaData.getEncoding());
			out.writeInt((int) (his.getFrom() / 1000));
			out.writeInt((int) (his.getTo() / 1000));
		}
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		int[] rets = new int[count];
		for (int j = 0; j < count; j++) {
			rets[j] = in.readInt();
		}
		ConnectUtils.endResponse(in);
		return rets;
	}

	/**
	 * Requests the children of one key; each reply entry is a template byte followed by a static
	 * info decoded with that template.
	 */
	protected OPStaticInfo[] selectChildStaticInfo(OPPrimeKey key) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILDPOINT_STATIC_INFO,
				OPProtocolUtils.getPrimeKeyFlag(key), 1);
		OPProtocolUtils.writePrimeKeyFlag(out, key, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		OPStaticInfo[] infos = new OPStaticInfo[count];
		for (int j = 0; j < count; j++) {
			byte templateID = in.readByte();
			infos[j] = new OPStaticInfo();
			infos[j].read(in, metaData, templateID);
		}
		ConnectUtils.endResponse(in);
		return infos;
	}
	/**
	 * The same reply shape as selectChildStaticInfo, requested by parent name on the _S child URL.
	 */
	protected OPStaticInfo[] selectChildStaticInfoByZip(String parentName) throws IOException {
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILDPOINT_STATIC_INFO_S,
				OPNetConst.REQUEST_FLAG_NAME, 1);
		OPProtocolUtils.writeCString(out, parentName, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		OPStaticInfo[] infos = new OPStaticInfo[count];
		for (int j = 0; j < count; j++) {
			byte templateID = in.readByte();
			infos[j] = new OPStaticInfo();
			infos[j].read(in, metaData, templateID);
		}
		ConnectUtils.endResponse(in);
		return infos;
	}
	/**
	 * 查询childid->name mapping, count=1
	 *
	 * @param key
	 *            : OPPrimeKey long/short/id
	 * @return id->name map
	 * @throws IOException
	 */
	protected Map<Integer, String> selectChildIDName(OPPrimeKey key) throws IOException {
		// Reads pairs of an int ID and a name string in the database encoding; a repeated ID keeps
		// the last name.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILD_ID,
				OPProtocolUtils.getPrimeKeyFlag(key), 1);
		OPProtocolUtils.writePrimeKeyFlag(out, key, metaData.getEncoding());
		ConnectUtils.endRequest(out);
		// begin response
		int count = ConnectUtils.beginResponse(in);
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < count; i++) {
			int id = in.readInt();
			String name = ReaderUtils.readUTF(in, metaData.getEncoding());
			map.put(id, name);
		}
		ConnectUtils.endResponse(in);
		return map;
	}
	/**
	 * 分块读取历史数据,直到读到的块数量不大于0为止
	 *
	 * @param datas
	 *             List或Map
	 * @throws IOException
	 */
	private void readOPHisData(Object datas, IOPCloneable prototype, int templateID, boolean isMs)
			throws IOException {
		// Reads count-prefixed chunks until a count of 0 or less; e.g. counts 3, 2 and then 0 give
		// 5 items. Each item is a clone of prototype, so List results keep order and Map results
		// keep the last item per getKey().
		if (datas instanceof List) {
			List list = (List) datas;
			int num = 0;
			while ((num = in.readInt()) > 0) {
				for (int j = 0; j < num; j++) {
					IOPCloneable item = prototype.clone();
					item.read(in, metaData, templateID, isMs);
					list.add(item);
				}
			}
		} else if (datas instanceof Map) {
			Map map = (Map) datas;
			int num = 0;
			while ((num = in.readInt()) > 0) {
				for (int j = 0; j < num; j++) {
					IOPCloneable item = prototype.clone();
					item.read(in, metaData, templateID, isMs);
					map.put(item.getKey(), item);
				}
			}
		}
	}
	/**
	 * Reads exactly one count and that many items with no terminator, because the batch stream
	 * marks each record with its own leading byte.
	 */
	private void readOPHisDataBatch(Object datas, IOPCloneable prototype, int templateID, boolean isMs)
			throws IOException {
		int num = in.readInt();
		if (datas instanceof List) {
			List list = (List) datas;
			for (int j = 0; j < num; j++) {
				IOPCloneable item = prototype.clone();
				item.read(in, metaData, templateID, isMs);
				list.add(item);
			}
		} else if (datas instanceof Map) {
			Map map = (Map) datas;
			for (int j = 0; j < num; j++) {
				IOPCloneable item = prototype.clone();
				item.read(in, metaData, templateID, isMs);
				map.put(item.getKey(), item);
			}
		}
	}
}
