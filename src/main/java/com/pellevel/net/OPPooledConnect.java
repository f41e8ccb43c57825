/*
 * Implements one pooled client connection to the point database server over a SocketIO taken from
 * a pool. setSocket must be called first. It checks whether the server sends data first (ACL
 * mode), builds data streams over the socket and logs in when needed. It then creates a V3Protocol
 * and a security protocol over those streams, caching the ACL flag and database metadata on the
 * shared OPPooledConnects. Most public methods validate their arguments, logging a
 * NetIllegalArgumentException and returning null or -1 on bad input, then forward to the protocol
 * while synchronized on the SocketIO. Single-item and interval-less overloads wrap their input
 * into arrays, or compute an interval, and call the batch methods.
 */
package com.pellevel.net;

import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;
import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.exception.business.NetIllegalArgumentException;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.security.OPSecurityProtocol;
import com.pellevel.net.utils.UUtils;
import com.pellevel.net.utils.ValidateUtils;
import com.pellevel.jdbc.security.AuthorityProxy;
import com.pellevel.jdbc.security.AuthorizedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call that talks to the server locks socketIO, so only one request/response exchange runs
 * at a time on the underlying socket, even when several connect objects share it.
 */
class OPPooledConnect implements IOPConnect {
	/**
	 * Outgoing stream built by setStream; in ACL mode it is wrapped in OPOutputStream, otherwise
	 * it is only buffered.
	 */
	private DataOutputStream out;
	/**
	 * Incoming counterpart of out, wrapped the same way depending on the ACL flag.
	 */
	private DataInputStream in;
	/**
	 * Metadata taken from the server on the first login and then copied from connects.metaData, so
	 * connections sharing one OPPooledConnects normally hold the same instance.
	 */
	private OPDataBaseMetaData metaData;
	/**
	 * Set by setSocket; it stays null if the socket was not connected during the first login, and
	 * every server call goes through it.
	 */
	private IOPProtocol opProtocol;
	/**
	 * Doubles as the monitor for all server calls; after destroy it is null, and synchronized on
	 * null throws NullPointerException.
	 */
	private SocketIO socketIO;
	/**
	 * Built over the same in/out streams as opProtocol, so security exchanges share the socket and
	 * its lock.
	 */
	private OPSecurityProtocol opSecurityProtocol;

	public SocketIO getSocketIO() {
		return socketIO;
	}

	@Override
	public void finalize() {
		// Drops this object's references before the superclass finalizer runs; any Throwable from
		// that finalizer is only printed.
		this.destroy();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only clears references; it does not close the streams or the socket, which stay owned by the
	 * SocketIO and its pool.
	 */
	public void destroy() {
		this.socketIO = null;
		this.opProtocol = null;
		this.in = null;
		this.out = null;
		this.metaData = null;
		this.opSecurityProtocol = null;
	}

	/**
	 * Binds this connect to a pooled socket and builds streams and protocol; must be called before
	 * any server method, and it holds the socket lock so no other request can use the socket
	 * mid-handshake.
	 */
	public void setSocket(OPPooledConnects connects, SocketIO socketIO)
			throws IOException, UsersException {
		this.socketIO = socketIO;
		synchronized (socketIO) {
			// A socket that has not logged in yet gets the full handshake: ACL probe, login and
			// metadata load; a reused socket skips all of them.
			if (!socketIO.isLogined()) {
				// The ACL probe runs at most once per OPPooledConnects; the result is cached on
				// the shared object and reused for every later socket.
				if (connects.hasACL == null) {
					connects.hasACL = hasACL(socketIO.getChannel());
				}
				// The true flag makes setStream perform the login exchange when ACL mode is on.
				this.setStream(connects, socketIO, true);
				opProtocol = null;
				if (socketIO.isConnected()) {
					// The first connection loads metadata from the server and publishes it on
					// connects; later ones pass the cached copy to V3Protocol instead of asking
					// the server again.
					if (connects.metaData == null) {
						opProtocol = new V3Protocol(in, out);
						opProtocol.loadDataBaseMetaData();
						this.metaData = opProtocol.getDataBaseMetaData();
						connects.metaData = this.metaData;
					} else {
						opProtocol = new V3Protocol(in, out, connects.metaData);
						this.metaData = opProtocol.getDataBaseMetaData();
					}
				}
				// Marks the socket as logged in, so the next connect that receives this socket
				// takes the else branch and sends no second login.
				socketIO.login(true);
			} else {
				// setStream unboxes connects.hasACL, so on this path it must already be non-null;
				// no login is sent and the protocol reuses the cached metadata.
				this.setStream(connects, socketIO, false);
				opProtocol = new V3Protocol(in, out, connects.metaData);
				this.metaData = connects.metaData;
			}
			// Created after the branch so it wraps whichever streams setStream just built.
			this.opSecurityProtocol = new OPSecurityProtocol(in, out);
		}
	}

	/**
	 * Wraps the socket's raw streams in new buffered data streams, adding the OP stream layers in
	 * ACL mode. When needLogin is set it performs the user/password login before any protocol
	 * traffic.
	 */
	private void setStream(OPPooledConnects connects, SocketIO socketIO,boolean needLogin)
			throws IOException, UsersException {
		if (connects.hasACL) {
			out = new DataOutputStream(new OPOutputStream(new BufferedOutputStream(
					socketIO.getOutputStream())));
			in = new DataInputStream(new OPInputStream(new BufferedInputStream(
					socketIO.getInputStream())));
			if (needLogin) {
				AuthorizedInfo info = new AuthorizedInfo();
				info.setUser(connects.getUser());
				info.setPassword(connects.getPassword());
				// A negative return from the login exchange means the server refused the
				// credentials; both streams are closed and a UsersException naming the user is
				// thrown, so setSocket does not mark the socket as logged in.
				int rv = AuthorityProxy.login(in, out, info);
				if (rv < 0) {
					in.close();
					out.close();
					throw new UsersException("User:"
							+ connects.getUser() + " can't connect the host.");
				}
			}
		} else {
			out = new DataOutputStream(new BufferedOutputStream(socketIO
					.getOutputStream()));
			in = new DataInputStream(new BufferedInputStream(socketIO
					.getInputStream()));
		}
	}

	/**
	 * Waits briefly for the server to send data first; if it does, the
	 * connection requires ACL login.
	 */
	private Boolean hasACL(SocketChannel sc) throws IOException {
		// Detects ACL mode by whether the server writes before the client has sent anything.
		boolean hasACL;
		// A channel must be non-blocking before it can be registered with a Selector.
		sc.configureBlocking(false);
		Selector sel = Selector.open();
		try {
			sc.register(sel, SelectionKey.OP_READ);
			// Waits at most 100 ms; a positive count means the channel is readable, i.e. the
			// server spoke first, which is taken as ACL mode.
			int rv = sel.select(100);
			hasACL = rv > 0;
		} finally {
			// Closing the selector first deregisters the channel; configureBlocking(true) throws
			// IllegalBlockingModeException while the channel is still registered, so this order is
			// required.
			sel.close();
			sc.configureBlocking(true);
		}
		return new Boolean(hasACL);
	}

	public DataOutputStream getOutStream() {
		return out;
	}

	public DataInputStream getInStream() {
		return in;
	}

	/**
	 * Asks the server for its clock under the socket lock.
	 */
	public long getServerTime() throws IOException {
		synchronized (socketIO) {
			return opProtocol.getServerTime();
		}
	}

	public OPDataBaseMetaData getDataBaseMetaData() {
		return metaData;
	}

	/**
	 * Returns null without contacting the server when the array is null or empty, after logging
	 * the error.
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStaticInfos(pointNames);
		}
	}

	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs",
					"pointIDs is null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStaticInfos(pointIDs);
		}
	}

	public OPStaticInfo getPointStaticInfo(int id) throws IOException {
		// The id is wrapped into a one-element array, so this path never hits the empty-array
		// check; map.get autoboxes the int key to Integer.
		Map<Integer, OPStaticInfo> map = getPointStaticInfos(new int[] { id });
		if (map == null || map.size() == 0) {
			return null;
		}
		return map.get(id);
	}

	public OPStaticInfo getPointStaticInfo(String pointName) throws IOException {
		// Empty names are rejected here because the batch call would see a one-element array and
		// not catch them.
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName",
					"pointName is null."));
			return null;
		}
		Map<String, OPStaticInfo> map = getPointStaticInfos(new String[] { pointName });
		if (map == null || map.size() == 0) {
			return null;
		}
		return map.get(pointName);
	}

	/**
	 * Sends the whole array in one request and returns the protocol's result array, or null after
	 * logging when the input is null or empty.
	 */
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}

		synchronized (socketIO) {
			return opProtocol.updatePointStaticInfos(infos);
		}
	}

	/**
	 * Same validation as updatePointStaticInfos but forwards to the protocol's modify operation.
	 */
	@Override
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.modifyPointStaticInfos(infos);
		}
	}

	@Override
	public OPStaticInfo modifyPointStaticInfo(OPStaticInfo info)
			throws IOException {
		if (info == null) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		OPStaticInfo[] rets;
		synchronized (socketIO) {
			// Wraps the single info into a one-element batch and returns its first result, or null
			// when the server returns nothing.
			rets = opProtocol
					.modifyPointStaticInfos(new OPStaticInfo[] { info });
			if (rets == null || rets.length == 0) {
				return null;
			}
			return rets[0];
		}
	}

	public OPStaticInfo updatePointStaticInfo(OPStaticInfo info)
			throws IOException {
		if (info == null) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		OPStaticInfo[] rets;
		synchronized (socketIO) {
			// Single-info form of updatePointStaticInfos, returning the first element of the
			// protocol's result or null.
			rets = opProtocol
					.updatePointStaticInfos(new OPStaticInfo[] { info });
			if (rets == null || rets.length == 0) {
				return null;
			}
			return rets[0];
		}
	}

	/**
	 * Same as updatePointDynamicData(id, data).
	 */
	public int insertPointDynamicData(int id, OPDynamicData data)
			throws IOException {
		return updatePointDynamicData(id, data);
	}

	/**
	 * Same as updatePointDynamicData(id, data, isWriteToDevice).
	 */
	public int insertPointDynamicData(int id, OPDynamicData data, boolean isWriteToDevice)
			throws IOException {
		return updatePointDynamicData(id, data, isWriteToDevice);
	}

	public int updatePointDynamicData(int id, OPDynamicData data)
			throws IOException {
		// The two-argument form never writes to the device.
		return updatePointDynamicData(id, data, false);
	}

	/**
	 * Updates the dynamic data of the point with the given id.
	 * @param isWriteToDevice
	 *            : also write the new value into the collect device.
	 * @return : -1 if data is null, otherwise the protocol's result.
	 */
	public int updatePointDynamicData(int id, OPDynamicData data, boolean isWriteToDevice)
			throws IOException {
		// Null data returns -1 without touching the socket; otherwise the protocol's int result is
		// returned unchanged.
		if (data == null) {
			OPLogger.error(new NetIllegalArgumentException("OPDynamicData",
					"data is null."));
			return -1;
		}

		int ret = 0;
		synchronized (socketIO) {
			// The int id is wrapped in an OPPrimeKey so the protocol can address the point by id.
			ret = opProtocol.updatePointDynamicData(
					new OPPrimeKey(id), data, isWriteToDevice);
		}
		return ret;
	}

	/**
	 * Converts nodes to static infos, inserts them through the normal static-info path and
	 * converts the server's reply back to nodes.
	 */
	public OPNode[] insertNodes(OPNode[] nodes) throws IOException {
		OPStaticInfo[] infos = OPNode.translate(nodes);
		infos = insertPointStaticInfos(infos);
		return OPNode.translate(infos);
	}

	public OPNode insertNode(OPNode node) throws IOException {
		OPNode[] nodes = insertNodes(new OPNode[] { node });
		// Returns the first element of the batch result.
		return nodes[0];
	}

	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.insertPointStaticInfos(infos);
		}
	}

	/**
	 * A null info still forms a one-element array, so it passes the empty check in
	 * insertPointStaticInfos and reaches the protocol.
	 */
	public OPStaticInfo insertPointStaticInfo(OPStaticInfo info)
			throws IOException {
		OPStaticInfo[] infos = insertPointStaticInfos(new OPStaticInfo[] { info });
		return infos[0];
	}

	/**
	 * Creates a local static info object; it is not inserted into the server.
	 * @return : null if the name is empty or not a legal point name.
	 */
	public OPStaticInfo createStaticInfo(int parentId, String name, int type) {
		// Local factory: it builds the object from the cached metadata and does not lock or use
		// the socket.
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name",
					"name is null."));
			return null;
		}
		// Besides being non-empty, the name must pass ValidateUtils.isPointNameLegal; otherwise
		// null is returned after logging.
		if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name,
					"name is legal."));
			return null;
		}
		return new OPStaticInfo(metaData, parentId, name, type);
	}

	/**
	 * Same name checks as createStaticInfo, then builds a node against the cached metadata without
	 * contacting the server.
	 */
	public OPNode createNode(int parentId, String name) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name",
					"name is null."));
			return null;
		}
		if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name,
					"name is legal."));
			return null;
		}
		return new OPNode(metaData, parentId, name);
	}

	/**
	 * Local factory; only the type string is checked for emptiness.
	 */
	public OPDynamicData createDynamicData(String type) {
		if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type",
					"type is null."));
			return null;
		}
		return new OPDynamicData(metaData, type);
	}

	/**
	 * String-type variant: checks name and type for emptiness only and does not run
	 * isPointNameLegal.
	 */
	public OPStaticInfo createStaticInfo(int parentId, String name, String type) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name",
					"name is null."));
			return null;
		}
		if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type",
					"type is null."));
			return null;
		}
		return new OPStaticInfo(metaData, parentId, name, type);
	}

	/**
	 * Local factory for a history record of the given type, built from the cached metadata.
	 */
	public OPHisData createHisData(String type) {
		if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type",
					"type is null."));
			return null;
		}
		return new OPHisData(metaData, type);
	}

	/**
	 * Point names are turned into OPPrimeKeys and deleted in one request; the result array comes
	 * straight from the protocol.
	 */
	public int[] deletePointStaticInfos(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.deletePointStaticInfos(OPPrimeKey
					.createOPPrimeKeys(pointNames));
		}
	}

	/**
	 * An empty name returns -1; otherwise the first element of the one-item delete result is
	 * returned.
	 */
	public int deletePointStaticInfo(String pointName) throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return -1;
		}
		int result = -1;
		synchronized (socketIO) {
			result = opProtocol
					.deletePointStaticInfos(new OPPrimeKey[] { new OPPrimeKey(
							pointName) })[0];
		}
		return result;
	}

	public OPDynamicData getPointDynamicData(String pointName)
			throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName",
					"pointName is null."));
			return null;
		}
		// Holds the lock across the nested call; Java monitors are reentrant, so the inner
		// synchronized block on the same socketIO does not deadlock.
		synchronized (socketIO) {
			Map<String, OPDynamicData> map = getPointDynamicDatas(new String[] { pointName });
			return map.get(pointName);
		}
	}

	/**
	 * Returns the protocol's map of dynamic data keyed by point name, or null after logging for
	 * null or empty input.
	 */
	public Map<String, OPDynamicData> getPointDynamicDatas(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointDynamicDatas(OPPrimeKey
					.createOPPrimeKeys(pointNames));
		}
	}

	@Override
	public OPDynamicData[] getPointDynamicDatas2(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey
					.createOPPrimeKeys(pointNames));
		}
	}

	@Override
	public OPDynamicData[] getPointDynamicDatasByIds(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs", "pointIDs is null"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey.createOPPrimeKeys(pointIDs));
		}
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys(
					OPPrimeKey.createOPPrimeKeys(pointNames), from, to,
					hisTypes, interval);
		}
	}

	@Override
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys2(
					OPPrimeKey.createOPPrimeKeys(pointNames), from, to,
					hisTypes, interval);
		}
	}

	/**
	 * Per-point time ranges: only null arrays are rejected here; the order of from/to and the
	 * array lengths are left to the protocol.
	 */
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date[] from, Date[] to, int hisTypes, int interval)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys(
					OPPrimeKey.createOPPrimeKeys(pointNames), from, to,
					hisTypes, interval);
		}
	}

	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date from, Date to, int hisType) throws IOException {
		// Interval is derived by UUtils.getInterval from the range and from whether the server
		// supports millisecond time fields.
		return getPointHistorys(pointNames, from, to, hisType, UUtils
				.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}

	/**
	 * Reads the value of each named point at one instant by querying a short window around it.
	 */
	public Map<String, OPHisData> getPointHistorys(String[] pointNames,
			Date time) throws IOException {
		// The time is cut to whole seconds and widened by one second each side: getTime() 12345678
		// ms gives 12345 s, so the window is 12344000 to 12346000 ms.
		Map<String, OPHisData[]> hiss = getPointHistorys(pointNames, new Date(
				1000 * (time.getTime() / 1000 - 1)), new Date(1000 * (time
				.getTime() / 1000 + 1)), OPNetConst.HISTORY_DATA_SPAN, 1);
		Map<String, OPHisData> his = new HashMap<String, OPHisData>();
		// Returns an empty map, never null, when the server returns nothing.
		if (hiss == null || hiss.isEmpty()) {
			return his;
		}
		for (String pointName : pointNames) {
			OPHisData[] datas = hiss.get(pointName);
			// Only a reply of exactly three records is used; its middle record is taken as the
			// value, and points with any other count are left out of the result.
			if (datas == null || datas.length != 3) {
				continue;
			}
			his.put(pointName, datas[1]);
		}
		return his;
	}

	public OPHisData[] getPointHistory(String pointName, Date from, Date to,
			int hisType, int interval) throws IOException {
		// Single-name wrapper around the batch query; returns that point's array, or null when the
		// map is null or empty.
		Map<String, OPHisData[]> hiss = getPointHistorys(
				new String[] { pointName }, from, to, hisType, interval);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(pointName);
	}

	public OPHisData[] getPointHistory(String pointName, Date from, Date to,
			int hisType) throws IOException {
		// Same as the five-argument form, with the interval computed by UUtils.getInterval.
		Map<String, OPHisData[]> hiss = getPointHistorys(
				new String[] { pointName }, from, to, hisType, UUtils
						.getInterval(from, to, opProtocol
								.isSupportTMFieldMs()));
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(pointName);
	}

	/**
	 * Get Point History Data by Time
	 * @param pointName
	 *            :Point's Global Name.
	 * @param time
	 *            :the exact time of the wanted value
	 * @return :the history value whose time equals the given time, or null.
	 */
	public OPHisData getPointHistoryValue(String pointName, Date time)
			throws IOException {
		// Queries the same one-second-each-side window as the batch time lookup.
		OPHisData[] datas = getPointHistory(pointName, new Date(1000 * (time
				.getTime() / 1000 - 1)), new Date(1000 * (time.getTime() / 1000 + 1)),
				OPNetConst.HISTORY_DATA_SPAN, 1);
		if (datas == null || datas.length <= 0) {
			return null;
		} else {
			// Unlike the id-based variant, this scans all returned records and matches getTime()
			// exactly, so the millisecond part of time must equal the record's time.
			for (OPHisData data : datas) {
				if (data.getTime() == time.getTime()) {
					return data;
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(int[] ids, Date from,
			Date to, int hisTypes, int interval) throws IOException {
		// Id-based raw-history query with the same argument checks as the name-based one.
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids", "ids is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys(
					OPPrimeKey.createOPPrimeKeys(ids), from, to, hisTypes,
					interval);
		}
	}

	@Override
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(int[] ids, Date from,
			Date to, int hisTypes, int interval) throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids", "ids is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys2(
					OPPrimeKey.createOPPrimeKeys(ids), from, to, hisTypes,
					interval);
		}
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(int[] ids, Date[] from,
			Date[] to, int hisTypes, int interval) throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids", "ids is null"));
			return null;
		}
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointHistorys(
					OPPrimeKey.createOPPrimeKeys(ids), from, to, hisTypes,
					interval);
		}
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(int[] ids, Date from,
			Date to, int hisType) throws IOException {
		// Interval comes from UUtils.getInterval, as in the name-based form.
		return getPointHistorys(ids, from, to, hisType, UUtils.getInterval(
				from, to, opProtocol.isSupportTMFieldMs()));
	}

	@Override
	public Map<String, OPHisData> getPointHistorys(int[] ids, Date time)
			throws IOException {
		// Same three-record window as the name-based lookup; results are keyed by the id's decimal
		// string.
		Map<String, OPHisData[]> hiss = getPointHistorys(ids, new Date(
				1000 * (time.getTime() / 1000 - 1)), new Date(1000 * (time
				.getTime() / 1000 + 1)), OPNetConst.HISTORY_DATA_SPAN, 1);
		Map<String, OPHisData> his = new HashMap<String, OPHisData>();
		if (hiss == null || hiss.isEmpty()) {
			return his;
		}
		// Each id is boxed to Integer and then turned into a string key, e.g. 42 becomes "42", to
		// match the protocol's String-keyed map.
		for (Integer id : ids) {
			OPHisData[] datas = hiss.get(id + "");
			if (datas == null || datas.length != 3) {
				continue;
			}
			his.put(id + "", datas[1]);
		}
		return his;
	}

	@Override
	public OPHisData[] getPointHistory(int id, Date from, Date to, int hisType,
			int interval) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new int[] { id }, from, to,
				hisType, interval);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		// The protocol keys id-based results by the id as a string, so the lookup uses id + "".
		return hiss.get(id + "");
	}

	@Override
	public OPHisData[] getPointHistory(int id, Date from, Date to, int hisType)
			throws IOException {
		// Interval-less single-id history, reading the result under the id's string key.
		Map<String, OPHisData[]> hiss = getPointHistorys(new int[] { id }, from, to,
				hisType, UUtils.getInterval(from, to, opProtocol
						.isSupportTMFieldMs()));
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(id + "");
	}

	@Override
	public OPHisData getPointHistoryValue(int id, Date time) throws IOException {
		// Uses the two-second window around the time truncated to seconds.
		OPHisData[] datas = getPointHistory(id, new Date(1000 * (time.getTime() / 1000 - 1)),
				new Date(1000 * (time.getTime() / 1000 + 1)),
				OPNetConst.HISTORY_DATA_SPAN, 1);
		// Takes the middle record of an exactly-three-record reply, without comparing times,
		// unlike the name-based version.
		if (datas == null || datas.length != 3) {
			return null;
		} else {
			return datas[1];
		}

	}

	@Override
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStats(
					OPPrimeKey.createOPPrimeKeys(pointNames), from, to,
					hisTypes, interval);
		}
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes) throws IOException {
		// The computed interval still has to pass the interval > 1 check inside the five-argument
		// form, or null is returned.
		return getPointStats(pointNames, from, to, hisTypes, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}

	@Override
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes, int interval) throws IOException {
		// Single-name wrapper; returns that name's array or null.
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName },
				from, to, hisTypes, interval);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(pointName);
	}

	@Override
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName },
				from, to, hisTypes, UUtils
						.getInterval(from, to, opProtocol
								.isSupportTMFieldMs()));
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(pointName);
	}

	@Override
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisType, int interval, int model) throws IOException {
		// Single-name wrapper that also passes the model argument through.
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName },
				from, to, hisType, interval, model);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(pointName);
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes, int interval, int model)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStats(
					OPPrimeKey.createOPPrimeKeys(pointNames), from, to,
					hisTypes, interval, model);
		}
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(int[] ids, Date from,
			Date to, int hisTypes, int interval) throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids",
					"ids is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStats(
					OPPrimeKey.createOPPrimeKeys(ids), from, to,
					hisTypes, interval);
		}
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(int[] ids, Date from, Date to,
			int hisTypes) throws IOException {
		// Interval-less id form; the derived interval must be greater than 1.
		return getPointStats(ids, from, to, hisTypes, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}

	@Override
	public OPStatData[] getPointStat(int id, Date from, Date to, int hisTypes,
			int interval) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id },
				from, to, hisTypes, interval);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		// Id results are looked up under the id's decimal string.
		return hiss.get(id + "");
	}

	@Override
	public OPStatData[] getPointStat(int id, Date from, Date to,
			int hisTypes) throws IOException {
		// Single-id wrapper with computed interval, reading the string-keyed result.
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id },
				from, to, hisTypes, UUtils
						.getInterval(from, to, opProtocol
								.isSupportTMFieldMs()));
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(id + "");
	}

	@Override
	public OPStatData[] getPointStat(int id, Date from, Date to,
			int hisType, int interval, int model) throws IOException {
		// Single-id wrapper that forwards model.
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id },
				from, to, hisType, interval, model);
		if (hiss == null || hiss.isEmpty()) {
			return null;
		}
		return hiss.get(id + "");
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(int[] ids, Date from,
			Date to, int hisTypes, int interval, int model)
			throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids",
					"ids is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from
					+ ",to:" + to, "from " + from + "and to " + to
					+ " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.getPointStats(
					OPPrimeKey.createOPPrimeKeys(ids), from, to,
					hisTypes, interval, model);
		}
	}

	/**
	 * Inserts history data, keyed by point name.
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys)
			throws IOException {
		synchronized (socketIO) {
			return opProtocol.insertPointHistorys(pointHistorys);
		}
	}

	@Override
	public int[] updatePointHistorys(Map<String, OPHisData[]> map)
			throws IOException {
		// A null or empty map is logged and returns null without contacting the server.
		if (map == null || map.size() == 0) {
			OPLogger
					.error(new NetIllegalArgumentException("map", "map can't be null."));
			return null;
		}
		synchronized (socketIO) {
			return opProtocol.updatePointHistorys(map);
		}
	}

	@Override
	public int updatePointHistory(String name, OPHisData[] datas)
			throws IOException {
		int result = -1;
		synchronized (socketIO) {
			// Builds a one-entry map for the name and returns the first element of the protocol's
			// result array.
			Map<String, OPHisData[]> map = new HashMap<String, OPHisData[]>();
			map.put(name, datas);
			result = opProtocol.updatePointHistorys(map)[0];
		}
		return result;
	}

	/**
	 * Sends all delete requests in one call, with no argument check.
	 */
	public int[] deletePointHistorys(OPHisDeleteDelegate[] hiss)
			throws IOException {
		synchronized (socketIO) {
			return opProtocol.deletePointHistorys(hiss);
		}
	}

	@Override
	public int deletePointHistorys(OPHisDeleteDelegate his) throws IOException {
		// Wraps the single request into a one-element array and returns its first result.
		OPHisDeleteDelegate[] hiss = new OPHisDeleteDelegate[1];
		hiss[0] = his;
		int[] results = deletePointHistorys(hiss);
		return results[0];
	}

	/**
	 * Lists the server's databases under the socket lock.
	 */
	public OPDB[] getDBs() throws IOException {
		synchronized (socketIO) {
			return opProtocol.getDBs();
		}
	}

	@Override
	public OPNode[] getAllNodesByDBName(String dbName)throws IOException {
		synchronized (socketIO) {
			// The database name is sent as an OPPrimeKey.
			return opProtocol.getAllNodesByDBName(new OPPrimeKey(dbName));
		}
	}

	@Override
	public OPNode getNodeByNodeName(String nodeName)throws IOException {
		synchronized (socketIO) {
			return opProtocol.getNodeByNodeName(new OPPrimeKey(nodeName));
		}
	}

	@Override
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName)throws IOException {
		synchronized (socketIO) {
			return opProtocol.getAllPointStaticInfosByNodeName(new OPPrimeKey(nodeName));
		}
	}

	@Override
	public Map<Integer,String> getPointNamesMap(String nodeName) throws IOException {
		synchronized (socketIO) {
			return opProtocol.getPointNamesMap(new OPPrimeKey(nodeName));
		}
	}

	@Override
	public Map<String, Integer> getPointIdsMap(String nodeName) throws IOException {
		// Inverts the id-to-name map; empty names are skipped, and if two ids share a name,
		// whichever HashMap iteration reaches last wins.
		Map<Integer, String> namesById = getPointNamesMap(nodeName);
		Map<String, Integer> idsByName = new HashMap<String, Integer>();
		for(Integer id : namesById.keySet()){
			String pn = namesById.get(id);
			if(UUtils.isEmpty(pn))continue;
			idsByName.put(pn, id);
		}
		return idsByName;
	}

	@Override
	public List<OPStaticInfo> getAllPointStaticInfosByDBName(String dbName)
			throws IOException {
		// The lock is held across the node listing and every per-node query, so no other request
		// on this socket interleaves between them.
		synchronized (socketIO) {
			List<OPStaticInfo> list = new ArrayList<OPStaticInfo>();
			OPNode[] dbNodes = getAllNodesByDBName(dbName);
			for(int i=0;i<dbNodes.length;i++){
				// Node names are qualified with the database name: db "db1" and a PN value of
				// "node1" give "db1.node1".
				String nodeName = dbName+"."+dbNodes[i].getValue("PN");
				OPStaticInfo[] infos = getAllPointStaticInfosByNodeName(nodeName);
				list.addAll(Arrays.asList(infos));
			}
			return list;
		}
	}

	@Override
	public List<AlarmData> requestAlrmRecord(Date beginTime,Date endTime,boolean real) throws IOException{
		synchronized (socketIO) {
			// Delegates with node id 0 as the key, under the reentrant socket lock.
			return requestAlrmRecord(0, beginTime, endTime, real);
		}
	}

	@Override
	public List<AlarmData> requestAlrmRecord(int nodeID,Date beginTime,Date endTime,boolean real) throws IOException{
		synchronized (socketIO) {
			// Node given by id, wrapped in an OPPrimeKey; the real flag is passed through
			// unchanged.
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeID),beginTime, endTime, real);
		}
	}

	@Override
	public List<AlarmData> requestAlrmRecord(String nodeName,Date beginTime,Date endTime,boolean real) throws IOException{
		// Node given by name; otherwise the same as the id form.
		synchronized (socketIO) {
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeName),
					beginTime, endTime, real);
		}
	}

	@Override
	public OPSecurityProtocol getOPSecurityProtocol() {
		return this.opSecurityProtocol;
	}

	@Override
	public int[] insertPointDynamicData(String[] globalNames,
			OPDynamicData[] data) throws IOException {
		// Keys are built before taking the lock since they are local objects; the write goes
		// through modifyPointDynamicData with the final flag always false.
		OPPrimeKey[] keys=OPPrimeKey.createOPPrimeKeys(globalNames);
		synchronized (this.socketIO) {
			return opProtocol.modifyPointDynamicData(keys, data,false);

		}
	}

	@Override
	public int[] insertPointDynamicData(int[] ids, OPDynamicData[] data)
			throws IOException {
		// Id-based batch write with the same false flag.
		OPPrimeKey[] keys=OPPrimeKey.createOPPrimeKeys(ids);
		synchronized (this.socketIO) {
			return opProtocol.modifyPointDynamicData(keys, data,false);

		}
	}

	@Override
	public int[] updatePointAlarm(String[] globalNames, OPDynamicData[] data)
			throws IOException {
		// Alarm updates by name go through the protocol's modifyPointAlarm with one key per data
		// entry.
		OPPrimeKey[] keys=OPPrimeKey.createOPPrimeKeys(globalNames);
		synchronized (this.socketIO) {
			return opProtocol.modifyPointAlarm(keys, data);
		}
	}

	@Override
	public int[] updatePointAlarm(int[] ids, OPDynamicData[] data)
			throws IOException {
		// Id-based alarm update.
		OPPrimeKey[] keys=OPPrimeKey.createOPPrimeKeys(ids);
		synchronized (this.socketIO) {
			return opProtocol.modifyPointAlarm(keys, data);
		}
	}

	@Override
	public int[] insertPointHistorys(Map<String, OPHisData[]> map,
			boolean cache) throws IOException {
		// Passes the cache flag through; the one-argument insertPointHistorys leaves the choice to
		// the protocol's own overload.
		synchronized (this.socketIO) {
			return opProtocol.insertPointHistorys(map, cache);
		}
	}

	public OPDataBaseMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Replaces only this connect's metadata; connects.metaData and the protocol's copy are left as
	 * they are.
	 */
	public void setMetaData(OPDataBaseMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys)
			throws IOException {
		synchronized (socketIO) {
			// The cache flag defaults to false for the one-argument id form.
			return opProtocol.insertPointHistorysByID(pointHistorys, false);
		}
	}

	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys, boolean cache) throws IOException {
		synchronized (socketIO) {
			// Id-keyed history insert with the caller's cache flag.
			return opProtocol.insertPointHistorysByID(pointHistorys, cache);
		}

	}

}
