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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OPConnect implements IOPConnect {

	private static final Map<String, OPDataBaseMetaData> urlMetaDataMap = new HashMap<String, OPDataBaseMetaData>();

	/**
	 * Shared by every connection: maps the host-plus-port key to whether that server uses ACL
	 * login.
	 */
	private static final Map<String, Boolean> urlACLMap = new ConcurrentHashMap<String, Boolean>();

	private String host;

	private int port;

	private int timeout;

	private String user;

	private String password;

	private  boolean hasACL = false;

	private String key;

	private Socket socket;

	private DataOutputStream out;

	private DataInputStream in;

	private OPDataBaseMetaData metaData;

	private Object lock = new Object(); // 用于线程同步的锁

	/**
	 * True while a request holds the lock. It starts true so the connection reads as busy until
	 * the constructor finishes.
	 */
	protected boolean isBusy = true;

	private IOPProtocol opProtocol;
	
	private OPSecurityProtocol opSecurityProtocol;
	
	private String clientAddress;
	
	/**
	 * Milliseconds the ACL probe waits for the server to send first.
	 */
	private static int LOGIN_TIMEOUT = 400;
	
	public OPConnect(String host, int port, String user, String password)
			throws IOException, UsersException {
		// Default read timeout is 60 * 1000 = 60000 ms.
		this(host, port, 60 * 1000, user, password);
	}
	
    /**
     * 设置客户端地址
     * @param clientAddress 客户端地址
     */
	public void setClientAddress(String clientAddress){
		this.clientAddress = clientAddress;
	}
	
	public String getClientAddress(){
		return clientAddress;
	}

	public OPConnect(String host, int port, int timeout, String user,
			String password) throws IOException, UsersException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.user = user;
		this.password = password;
		// Host and port joined with a colon, used as the ACL cache key.
		this.key = host + ":" + port;
		// Construction holds the same lock as the request methods, and isBusy reads true until
		// connect and metadata loading have finished.
		synchronized (lock) {
			isBusy = true;
			this.connect();
			// Only a live socket records the ACL flag and loads metadata. After a rejected login
			// nothing is cached for this key, so the next connection probes again.
			if (!socket.isClosed()) {
				urlACLMap.put(key, hasACL);
				// The protocol takes the streams chosen in connect(). With ACL these are the
				// OP-wrapped streams, so the connection has to exist before this line.
				opProtocol = new V3Protocol(in, out);
				// Metadata is loaded once here and kept for the life of the connection. The
				// create* factory methods and getDataBaseMetaData() return this copy without
				// asking the server again.
				opProtocol.loadDataBaseMetaData(); // 初始化opProtocol；
				metaData = opProtocol.getDataBaseMetaData();
			}
			isBusy = false;
		}
	}

	public IOPProtocol getOpProtocol() {
		return opProtocol;
	}

	/**
	 * 连接数据库；启用ACL时如果登录校验失败，则关闭连接
	 * 
	 * @exception IOException 连接异常；
	 */
	private void connect() throws IOException, UsersException {
		SocketChannel sc = null;
		try {
			sc = SocketChannel.open(new InetSocketAddress(host, port));
			// The ACL probe has to run before any stream is created or anything is written.
			// Otherwise the client's own traffic could hide whether the server sent data first.
			this.initACL(sc);
			socket = sc.socket();
			// Read timeout in milliseconds for blocking reads on the socket streams. The
			// four-argument constructor sets 60000.
			socket.setSoTimeout(timeout);
			// With linger on and a zero timeout, close() resets the connection at once and
			// discards unsent data instead of waiting for it to drain.
			socket.setSoLinger(true, 0);
	        if (hasACL) {
	        	out = new DataOutputStream(new OPOutputStream(new BufferedOutputStream(socket.getOutputStream())));
				in = new DataInputStream(new OPInputStream(new BufferedInputStream(socket.getInputStream())));
	            AuthorizedInfo info = new AuthorizedInfo();
	            info.setUser(this.user);
	            info.setPassword(this.password);
	            // With ACL on, login has to complete over the wrapped streams before any protocol
	            // traffic. A negative result means the login was rejected.
	            int rv = AuthorityProxy.login(in, out, info);
	            // A rejected login closes everything and throws UsersException, so the constructor
	            // gives no connection.
	            if (rv < 0) {
	            	in.close();
	            	out.close();
	            	socket.close();
	            	sc.close();
	            	throw new UsersException("User:" + user + " can't connect the host.");
	            }
	        }
	        else {
	            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	        }
		} catch (IOException e) {
			OPLogger.error(e);
			try {
            	if (in != null) in.close();
            	if (out != null) out.close();
				if (socket != null) socket.close();
				if (sc != null) sc.close();
			} catch (IOException ex) {
				OPLogger.error(e);
			}
			throw e;
		}
	}

	/**
	 * 返回用户
	 * 
	 * @return String
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * 结束数据库服务
	 * 
	 * @exception IOException 关闭异常；
	 */
	public void close() throws IOException {
		// Closing the socket also closes its streams and the underlying channel. The other
		// references stay set until destroy() runs.
		synchronized (lock) {
			isBusy = true;
			socket.close();
			isBusy = false;
		}
	}
	
	/**
	 * 初始化连接ACL状态
	 * @param sc
	 * @throws IOException 
	 */
    private void initACL(SocketChannel sc) throws IOException {
        this.initACL(sc, LOGIN_TIMEOUT);
    }
    
    /**
     * 初始化ACL状态；服务端在超时内主动发送数据即视为启用ACL
     * @param sc
     * @throws IOException
     */
	private void initACL(SocketChannel sc, int loginTimeout) throws IOException {
		// ACL detection runs only once per key (host, a colon and port, e.g. "dbhost" and 8200 give
		// "dbhost:8200"). The first connection probes the server; later connections to the same key
		// reuse the cached flag and skip the wait.
		Boolean value = urlACLMap.get(key);
		if (value == null) {
			// The probe counts the server as ACL-enabled if it sends data on its own within
			// loginTimeout milliseconds (400 by default) of the connect. Otherwise ACL is treated
			// as off. The channel must be non-blocking to register with a selector.
			sc.configureBlocking(false);
			Selector sel = Selector.open();
			sc.register(sel, SelectionKey.OP_READ);
			int rv = sel.select(loginTimeout);
			// select returns the number of ready keys. Any positive count means the server spoke
			// first, so ACL is on; zero means the timeout ran out with nothing to read.
			hasACL = rv > 0;
			// Closing the selector deregisters the channel. This must happen before
			// configureBlocking(true), which throws IllegalBlockingModeException while the channel
			// is still registered.
			sel.close();
			// The channel is returned to blocking mode because the socket's stream adapters, used
			// by connect(), throw IllegalBlockingModeException on a non-blocking channel.
			sc.configureBlocking(true);
		}
		else {
			hasACL = value;
		}
	}

	/**
	 * 返回数据库地址或hash号
	 * 
	 * @return String 地址或hash号
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * 返回数据库使用端口号
	 * 
	 * @return int 端口号
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * 返回当前连接的超时时间
	 * 
	 * @return int
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * 返回输出流
	 * 
	 * @return DataOutputStream
	 */
	public DataOutputStream getOutStream() {
		return out;
	}

	/**
	 * 返回输入流
	 * 
	 * @return DataInputStream
	 */
	public DataInputStream getInStream() {
		return in;
	}

	/**
	 * 获取当前链接是否处于忙状态
	 * 
	 * @return boolean
	 */
	public boolean isBusy() {
		return isBusy;
	}

	/**
	 * 获取服务器时间
	 * 
	 * @return long 服务器时间
	 * @exception IOException
	 */
	public long getServerTime() throws IOException {
		synchronized (lock) {
			isBusy = true;
			long time = opProtocol.getServerTime();
			isBusy = false;
			return time;
		}
	}

	/**
	 * 获取元数据
	 * 
	 * @return DataBaseMetaData
	 */
	public OPDataBaseMetaData getDataBaseMetaData() {
		return metaData;
	}
	
	/**
	 * 根据点名找点属性信息
	 * @param pointNames String[] 点名
	 * @return Map<String,OPStaticInfo>
	 * @exception IOException
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames)
			throws IOException {
		// Null or empty input is logged and answered with null rather than an exception; the other
		// batch methods follow the same convention.
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			Map<String, OPStaticInfo> map = opProtocol
					.getPointStaticInfos(pointNames);
			isBusy = false;
			return map;
		}
	}

	/**
	 * 通过点网络号获取点静态数据
	 * @param pointIDs int[] 点网络号
	 * @return Map<Integer,OPStaticInfo>
	 * @exception IOException
	 */
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs", "pointIDs is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			Map<Integer, OPStaticInfo> map = opProtocol.getPointStaticInfos(pointIDs);
			isBusy = false;
			return map;
		}
	}
	
	/**
	 * 通过点网络号获取点静态数据
	 * @param id int 点网络号
	 * @return OPStaticInfo
	 * @exception IOException
	 */
	public OPStaticInfo getPointStaticInfo(int id) throws IOException {
		// The single-ID lookup returns null when the server returns nothing for that ID.
		Map<Integer, OPStaticInfo> map = getPointStaticInfos(new int[]{id});
		if(map == null || map.size() == 0){
			return null;
		}else{
			return map.get(id);
		}
	}

	/**
	 * 通过点名获取点静态数据
	 * @param pointName String 点名
	 * @return OPStaticInfo
	 * @exception IOException
	 */
	public OPStaticInfo getPointStaticInfo(String pointName) throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName", "pointName is null."));
			return null;
		}
		// The single-name lookup returns null for an empty name or when the server returns nothing
		// for it.
		Map<String, OPStaticInfo> map = getPointStaticInfos(new String[]{pointName});
		if(map == null || map.size() == 0){
			return null;
		}else{
			return map.get(pointName);
		}
	}

	/**
	 * 更新点的所有属性信息
	 * @param infos OPStaticInfo[] 点静态数据
	 * @return OPStaticInfo[]
	 * @exception IOException
	 */
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.updatePointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}
	/**
	 * 修改点的静态信息
	 * @param infos OPStaticInfo[] 点静态数据
	 * @return OPStaticInfo[] 被修改的点静态数据
	 * @exception IOException
	 */
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.modifyPointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}
	/**
	 * 修改点的静态信息
	 * @param info OPStaticInfo 点静态数据
	 * @return OPStaticInfo 被修改的点静态数据
	 * @exception IOException
	 */
	public OPStaticInfo modifyPointStaticInfo(OPStaticInfo info)
			throws IOException {
		if (info == null) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.modifyPointStaticInfos(new OPStaticInfo[]{info});
			isBusy = false;
			// The single-item form returns the first result, or null when the server returns none.
			if(rets == null || rets.length == 0){
				return null;
			}else{
				return rets[0];
			}
		}
	}

    public OPStaticInfo updatePointStaticInfo(OPStaticInfo info) throws IOException{
        if (info == null) {
            OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
                    "OPPointStaticInfo is null."));
            return null;
        }
        synchronized (lock) {
            isBusy = true;
            OPStaticInfo[] rets = opProtocol.updatePointStaticInfos(new OPStaticInfo[] { info });
            isBusy = false;
            if (rets == null || rets.length == 0) {
                return null;
            }
            else {
                return rets[0];
            }
        }
    }
    
	/**
	 * 插入动态数据
	 * @param globalNames String[] 网络名
	 * @param data OPDynamicData[] 数据内容
	 * @exception IOException
	 * @return 结果数组
	 */
	public int[] insertPointDynamicData(String[] globalNames, OPDynamicData[] data)
			throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(globalNames);
			// Array inserts go through the modify request with its flag false, one key per name in
			// the given order.
			int[] ret = opProtocol.modifyPointDynamicData(keys, data, false);
			isBusy = false;
			return ret;
		}
	}

	/**
	 * 插入动态数据
	 * @param ids int[] 网络号
	 * @param data OPDynamicData[] 数据内容
	 * @exception IOException
	 * @return 结果数组
	 */
	public int[] insertPointDynamicData(int[] ids, OPDynamicData[] data)
			throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(ids);
			int[] ret = opProtocol.modifyPointDynamicData(keys, data, false);
			isBusy = false;
			return ret;
		}
	}

	/**
	 * 插入动态数据
	 * @param id int 点网络号
	 * @param data OPDynamicData 点动态数据
	 * @return int 是否成功
	 * @exception IOException
	 */
	public int insertPointDynamicData(int id, OPDynamicData data) throws IOException {
		// A single-point insert sends the same request as an update, with isWriteToDevice false.
		return updatePointDynamicData(id,data);
	}
	
	/**
	 * 插入动态数据
	 * @param id int 点网络号
	 * @param data OPDynamicData 点动态数据
	 * @param isWriteToDevice boolean 是否写入设备
	 * @return int 是否成功
	 * @exception IOException
	 */
	public int insertPointDynamicData(int id,OPDynamicData data,boolean isWriteToDevice) throws IOException {
		return updatePointDynamicData(id,data,isWriteToDevice);
	}

	/**
	 * 修改动态数据
	 * @param id int 点网络号
	 * @param data OPDynamicData 点动态数据
	 * @return int 是否成功
	 * @exception IOException
	 */
	public int updatePointDynamicData(int id, OPDynamicData data)
			throws IOException {
	    // The two-argument update never writes to the device.
	    return updatePointDynamicData(id,data,false);
	}
	
	/**
	 * 修改动态数据
	 * @param id int 点网络号
	 * @param data OPDynamicData 点动态数据
	 * @param isWriteToDevice boolean 是否写入设备
	 * @return int 是否成功
	 * @exception IOException
	 */
	public int updatePointDynamicData(int id, OPDynamicData data,boolean isWriteToDevice)
			throws IOException {
		// A null data value is logged and answered with -1 without contacting the server.
		if (data == null) {
			OPLogger.error(new NetIllegalArgumentException("OPDynamicData",
					"data is null."));
			return -1;
		}
		synchronized (lock) {
			isBusy = true;
			int ret = opProtocol.updatePointDynamicData(
					new OPPrimeKey(id), data,isWriteToDevice);
			isBusy = false;
			return ret;
		}
	}

	/**
	 * 批量新增实时库点节点
	 * @param nodes OPNode[] 点节点
	 * @return OPNode[] 添加成功的点节点
	 * @exception IOException
	 */
	public OPNode[] insertNodes(OPNode[] nodes) throws IOException {
		// Nodes are sent as static infos and converted back. Argument checking happens in
		// insertPointStaticInfos.
		OPStaticInfo[] infos = OPNode.translate(nodes); // 点节点转换为点静态信息
		infos = insertPointStaticInfos(infos); // 这里面会校验参数；
		return OPNode.translate(infos); // 点静态信息转换回点节点
	}

	/**
	 * 新增实时库点节点
	 * @param node OPNode 点节点
	 * @return OPNode 添加成功的点节点
	 * @exception IOException
	 */
	public OPNode insertNode(OPNode node) throws IOException {
		// Returns the first element of the batch result for the one node sent.
		return insertNodes(new OPNode[] { node })[0];
	}

	/**
	 * 插入点参数
	 * @param infos OPStaticInfo[] 点参数
	 * @return OPStaticInfo[] 结果
	 * @exception IOException
	 */
	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo",
					"OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.insertPointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}

	/**
	 * 插入一个点参数
	 * @param info OPStaticInfo 点参数
	 * @return OPStaticInfo 结果
	 * @exception IOException
	 */
	public OPStaticInfo insertPointStaticInfo(OPStaticInfo info) throws IOException {
		return insertPointStaticInfos(new OPStaticInfo[] { info })[0];

	}

	/**
	 * 创建点静态信息
	 * @param parentID int 节点ID
	 * @param name String 点名
	 * @param type int 点类型
	 * @return OPStaticInfo 点静态信息
	 */
	public OPStaticInfo createStaticInfo(int parentID, String name, int type) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name", "name is null."));
			return null;
		}
		// The int-type factory also checks name syntax with isPointNameLegal. The String-type
		// overload below only checks that name and type are not empty.
		if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name, "name is legal."));
			return null;
		}
		// Built from the metadata loaded at connect time, so it reflects the server schema as it
		// was then.
		return new OPStaticInfo(metaData, parentID, name, type);
	}

	/**
	 * 创建节点
	 * @param parentID int 节点ID
	 * @param name String
	 * @return OPNode
	 */
	public OPNode createNode(int parentID, String name) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name", "name is null."));
			return null;
		}
		if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name, "name is legal."));
			return null;
		}
		return new OPNode(metaData, parentID, name);
	}

	/**
	 * 创建动态数据
	 * @param type String 表名
	 * @return OPDynamicData 动态数据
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
	 * 创建点静态信息
	 * @param parentID int 父节点ID
	 * @param name String 点名
	 * @param type String 点类型
	 * @return OPStaticInfo 点静态信息
	 */
	public OPStaticInfo createStaticInfo(int parentID, String name, String type) {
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
		return new OPStaticInfo(metaData, parentID, name, type);
	}

	/**
	 * 创建历史数据
	 * @param type String 表名
	 * @return OPHisData 历史数据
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
	 * 删除点静态数据
	 * @param pointNames String[] 点名
	 * @return int[] 删除是否成功
	 * @exception IOException
	 */
	public int[] deletePointStaticInfos(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		synchronized (lock) {
			return opProtocol
					.deletePointStaticInfos(OPPrimeKey
							.createOPPrimeKeys(pointNames));
		}
	}

	/**
	 * 删除点静态数据
	 * @param name String 点名
	 * @return  int 删除是否成功
	 * @exception IOException
	 */
	public int deletePointStaticInfo(String name) throws IOException {
		// An empty name is logged and answered with -1 without contacting the server.
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return -1;
		}
		synchronized (lock) {
			// Deletes one key and returns its single result.
			return opProtocol
					.deletePointStaticInfos(new OPPrimeKey[] { new OPPrimeKey(name) })[0];
		}
	}

	/**
	 * 获取点最新历史
	 * @param pointName String 点名
	 * @return OPDynamicData 点动态数据
	 * @exception IOException
	 */
	public OPDynamicData getPointDynamicData(String pointName)
			throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName",
					"pointName is null."));
			return null;
		}
		// The lock is taken again inside getPointDynamicDatas; this works because Java monitors
		// are reentrant.
		synchronized (lock) {
			Map<String, OPDynamicData> dynamicDatas = getPointDynamicDatas(new String[] { pointName });
			if (dynamicDatas == null) {
				return null;
			}
			return dynamicDatas.get(pointName);
		}
	}

	/**
	 * 获取点最新历史
	 * @param pointNames String[] 点名
	 * @return Map<String, OPDynamicData> 点动态数据
	 * @exception IOException
	 */
	public Map<String, OPDynamicData> getPointDynamicDatas(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas(OPPrimeKey
					.createOPPrimeKeys(pointNames));
		}
	}
	
	/**
	 * 获取点最新历史
	 * @param pointNames String[] 点名
	 * @return OPDynamicData[] 点动态数据
	 * @exception IOException
	 */
	public OPDynamicData[] getPointDynamicDatas2(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey
					.createOPPrimeKeys(pointNames));
		}
	}
	
	/**
	 * 获取点最新历史
	 * @param pointIDs int[] 点Id
	 * @return OPDynamicData[] 点动态数据
	 * @exception IOException
	 */
	public OPDynamicData[] getPointDynamicDatasByIds(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs",
					"pointIDs is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey
					.createOPPrimeKeys(pointIDs));
		}
	}

	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
	public Map<String, OPHisData[]> getPointHistorys(
			String[] pointNames, Date from, Date to, int hisTypes, int interval)
			throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null"));
			return null;
		}
		// History queries need interval at least 1 and hisTypes at most 2. From may equal to, but
		// must not be after it.
		if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"interval must >= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys(OPPrimeKey
				.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}
	
	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, Map<Long,OPHisData>>
	 * @exception IOException
	 */
	public Map<String, Map<Long,OPHisData>> getPointHistorys2(
			String[] pointNames, Date from, Date to, int hisTypes, int interval)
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
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys2(OPPrimeKey
				.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date[] 起始时间
	 * @param to Date[] 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
	public Map<String, OPHisData[]> getPointHistorys(
			String[] pointNames, Date[] from, Date[] to, int hisTypes,
			int interval) throws IOException {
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
		// The Date[] form checks only that both arrays are present. Their lengths and the order of
		// each pair are passed to the protocol unchecked.
		if (from == null || to == null) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys(OPPrimeKey
				.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date from, Date to, int hisType) throws IOException {
		// The interval is derived from the time range and from whether the server supports
		// isSupportTMFieldMs. The derived value then goes through the same checks as an explicit
		// one.
		return getPointHistorys(pointNames, from, to, hisType, UUtils
				.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}
	
	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param time Date 历史时间（秒）
	 * @return Map<String, OPHisData>
	 * @exception IOException
	 */
	public Map<String, OPHisData> getPointHistorys(String[] pointNames,Date time) throws IOException{
	    // A single-instant lookup truncates time to whole seconds and asks for the range from one
	    // second before to one second after, with interval 1 and type 1. For example, 10:00:05.750
	    // gives the range 10:00:04.000 to 10:00:06.000.
	    Map<String, OPHisData[]> hiss = getPointHistorys(pointNames,new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), OPNetConst.HISTORY_DATA_SPAN, 1);
	    Map<String, OPHisData> his = new HashMap<String, OPHisData>();
	    if (hiss != null && !hiss.isEmpty()) {
	        for (String pointName : pointNames) {
	            OPHisData[] datas = hiss.get(pointName);
	            // Only an answer with exactly three samples (before, at, after) is used. The
	            // middle one is the value at the requested second, and any other length leaves
	            // that point out of the result.
	            if (datas != null && datas.length == 3) {
	                his.put(pointName, datas[1]);
	            }
	        }
	    }
	    // Never null. Points that failed or returned an unexpected count are simply absent, and
	    // time must not be null.
	    return his;
	}

	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @param interval int 时间间隔
	 * @return OPHisData[]
	 * @exception IOException
	 */
	public OPHisData[] getPointHistory(String pointName, Date from, Date to,
			int hisType, int interval) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new String[] { pointName },
				from, to, hisType, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @return OPHisData[]
	 * @exception IOException
	 */
	public OPHisData[] getPointHistory(String pointName, Date from, Date to,
			int hisType) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new String[] { pointName },
				from, to, hisType, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}
	
	/**
	 * 查询历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param time Date 历史时间（秒）
	 * @return OPHisData
	 * @exception IOException
	 */
	public OPHisData getPointHistoryValue(String pointName, Date time) throws IOException{
	    // Same one-second-each-side window as the multi-point version. Null is returned unless
	    // exactly three samples come back, in which case the middle one is the answer.
	    OPHisData[] datas = getPointHistory(pointName,new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), OPNetConst.HISTORY_DATA_SPAN, 1);
	    if (datas != null && datas.length == 3) {
	        return datas[1]; 
	    }
	    return null;
	}
	
	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
	public Map<String, OPHisData[]> getPointHistorys(int[] ids, Date from, Date to,
			int hisTypes, int interval) throws IOException {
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
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys(OPPrimeKey
				.createOPPrimeKeys(ids), from, to, hisTypes, interval);
		}
	}
	
	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, Map<Long,OPHisData>>
	 * @exception IOException
	 */
	public Map<String, Map<Long,OPHisData>> getPointHistorys2(int[] ids, Date from, Date to,
			int hisTypes, int interval) throws IOException {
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
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys2(OPPrimeKey
				.createOPPrimeKeys(ids), from, to, hisTypes, interval);
		}
	}

	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param from Date[] 起始时间
	 * @param to Date[] 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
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
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes > OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must <= 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointHistorys(OPPrimeKey
				.createOPPrimeKeys(ids), from, to, hisTypes, interval);
		}
	}

	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @return Map<String, OPHisData[]>
	 * @exception IOException
	 */
	public Map<String, OPHisData[]> getPointHistorys(int[] ids, Date from, 
			Date to, int hisType) throws IOException {
		return getPointHistorys(ids, from, to, hisType, UUtils
				.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}
	
	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param time Date 时间
	 * @return Map<String, OPHisData>
	 * @exception IOException
	 */
	public Map<String, OPHisData> getPointHistorys(int[] ids,Date time) throws IOException{
	    Map<String, OPHisData[]> hiss = getPointHistorys(ids,new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), OPNetConst.HISTORY_DATA_SPAN, 1);
        Map<String, OPHisData> his = new HashMap<String, OPHisData>();
        if (hiss != null && !hiss.isEmpty()) {
            for (int id : ids) {
                // Results looked up by network ID are keyed by the decimal string of the ID; for
                // example, id 1024 is read under "1024".
                OPHisData[] datas = hiss.get(id+"");
                if (datas != null && datas.length == 3) {
                    his.put(id+"", datas[1]);
                }
            }
        }
        return his;
	}

	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @param interval int 时间间隔
	 * @return OPHisData[]
	 * @exception IOException
	 */
	public OPHisData[] getPointHistory(int id, Date from, Date to, int hisType,
			int interval) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new int[] { id }, from, to, hisType, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(id+"");
		}
		return null;
	}

	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @return OPHisData[]
	 * @exception IOException
	 */
	public OPHisData[] getPointHistory(int id, Date from, Date to, int hisType)
			throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new int[] { id }, from, to, hisType,
				UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(id+"");
		}
		return null;
	}
	
	/**
	 * 通过点网络号查询历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param time Date 时间
	 * @return OPHisData
	 * @exception IOException
	 */
	public OPHisData getPointHistoryValue(int id,Date time) throws IOException{
	    // Same three-sample rule as the name-based version, looked up by network ID.
	    OPHisData[] datas = getPointHistory(id,new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), OPNetConst.HISTORY_DATA_SPAN, 1);
        if (datas != null && datas.length == 3) {
            return datas[1]; 
        }
        return null;
	}

	/**
	 * 通过点名查询统计历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String, OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames",
					"pointNames is null."));
			return null;
		}
		// Statistics queries use different bounds from history queries. Interval must be at least
		// 2 and hisTypes greater than 2, so history type values are rejected here.
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointStats(OPPrimeKey
				.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * 通过点名查询统计历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @return Map<String, OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from,
			Date to, int hisTypes) throws IOException {
		return getPointStats(pointNames, from, to, hisTypes, UUtils.getInterval(
				from, to, opProtocol.isSupportTMFieldMs()));
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return OPStatData []
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes, int interval) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName }, from,
				to, hisTypes, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @return OPStatData []
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName }, from,
				to, hisTypes,UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}
	
	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param pointName String 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @param interval int 时间间隔
	 * @param model int 统计模式(对于突变点的处理)
	 * @return OPStatData[]
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisType, int interval, int model) throws IOException{
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName }, from,
				to, hisType, interval, model);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param pointNames String[] 点名
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @param interval int 时间间隔
	 * @param model int 统计模式(对于突变点的处理)
	 * @return Map<String,OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from,
			Date to, int hisType, int interval, int model) throws IOException{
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
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisType <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointStats(OPPrimeKey
				.createOPPrimeKeys(pointNames), from, to, hisType, interval, model);
		}
	}
	
	/**
	 * 通过网络号查询统计历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return Map<String,OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(int[] ids,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids", "ids is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointStats(OPPrimeKey
				.createOPPrimeKeys(ids), from, to, hisTypes, interval);
		}
	}

	/**
	 * 通过网络号查询统计历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @return Map<String, OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(int[] ids, Date from, Date to,
			int hisTypes) throws IOException {
		return getPointStats(ids, from, to, hisTypes, UUtils.getInterval(from,
				to, opProtocol.isSupportTMFieldMs()));
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @return OPStatData[]
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(int id, Date from, Date to, int hisTypes,
			int interval) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id }, from,
				to, hisTypes, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(id+"");
		}
		return null;
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @return OPStatData[]
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(int id, Date from, Date to, int hisTypes)
			throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id }, from,
				to, hisTypes, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(id+"");
		}
		return null;
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param id int 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisType int 是否查近实时
	 * @param interval int 时间间隔
	 * @param model int 统计模式(对于突变点的处理)
	 * @return OPStatData[]
	 * @exception IOException
	 */
	public OPStatData[] getPointStat(int id, Date from, Date to, int hisType,
			int interval, int model) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new int[] { id }, from, to,
				hisType, interval, model);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(id+"");
		}
		return null;
	}

	/**
	 * 查询统计历史数据(Error:如果报错返回null)
	 * @param ids int[] 点网络号
	 * @param from Date 起始时间
	 * @param to Date 结束时间
	 * @param hisTypes int 是否查近实时
	 * @param interval int 时间间隔
	 * @param model int 统计模式(对于突变点的处理)
	 * @return Map<String,OPStatData[]>
	 * @exception IOException
	 */
	public Map<String, OPStatData[]> getPointStats(int[] ids, Date from, Date to,
			int hisTypes, int interval, int model) throws IOException {
		if (ids == null || ids.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("ids", "ids is null."));
			return null;
		}
		if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval",
					"Interval can't <= 1"));
			return null;
		}
		if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException(
					"from:" + from + ",to:" + to, "from " + from + "and to "
							+ to + " is wrong."));
			return null;
		}
		if (hisTypes <= OPNetConst.HISTORY_DATA_PLOT) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes",
					"hisTypes value must > 2"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointStats(OPPrimeKey
				.createOPPrimeKeys(ids), from, to, hisTypes, interval, model);
		}
	}

	/**
	 * 更新或添加历史数据
	 * @param pointHistorys Map<String,OPHisData[]> 历史数据
	 * @return int[] 是否修改成功
	 * @exception IOException
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys)
			throws IOException {
		synchronized (lock) {
			// Insert-or-update of history keyed by point name, without the cache flag.
			return opProtocol.insertPointHistorys(pointHistorys);
		}
	}
	
	/**
	 * 更新或添加历史数据；
	 * @param pointHistorys Map<String,OPHisData[]> 历史数据
	 * @param cache boolean 是否缓存
	 * @return int[] 是否修改成功
	 * @exception IOException
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys, boolean cache) throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorys(pointHistorys, cache);
		}
	}

	/**
	 * 根据网络号更新或添加历史数据
	 * @param pointHistorys Map<Integer,OPHisData[]> 历史数据
	 * @return int[] 是否修改成功
	 * @exception IOException
	 */
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys)
			throws IOException {
		synchronized (lock) {
			// The ID-keyed form defaults cache to false.
			return opProtocol.insertPointHistorysByID(pointHistorys,false);
		}
	}
	
	/**
	 * 根据网络号更新或添加历史数据
	 * @param pointHistorys Map<Integer,OPHisData[]> 历史数据
	 * @param cache boolean 是否缓存
	 * @return int[] 是否修改成功
	 * @exception IOException
	 */
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys,boolean cache)
			throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorysByID(pointHistorys,cache);
		}
	}

	/**
	 * 更新历史数据
	 * @param map Map<String,OPHisData[]> 历史数据
	 * @return int[] 是否修改成功
	 * @exception IOException
	 */
	public int[] updatePointHistorys(Map<String, OPHisData[]> map)
			throws IOException {
		// A null or empty map is logged and answered with null.
		if (map == null || map.size() == 0) {
			OPLogger.error(new NetIllegalArgumentException("map",
					"map can't be null."));
			return null;
		}
		synchronized (lock) {
			return opProtocol.updatePointHistorys(map);
		}
	}

	/**
	 * 更新一组历史数据
	 * @param name String 点名
	 * @param datas OPHisData[] 历史数据
	 * @return int 是否修改成功
	 * @exception IOException
	 */
	public int updatePointHistory(String name, OPHisData[] datas)
			throws IOException {
		synchronized (lock) {
			Map<String, OPHisData[]> map = new HashMap<String, OPHisData[]>();
			map.put(name, datas);
			// A one-entry map is built and its single result is returned.
			return opProtocol.updatePointHistorys(map)[0];
		}
	}
	
	/**
	 * 删除历史数据
	 * @param delegates  OPHisDeleteDelegate[] 历史删除委托
	 * @return int[]
	 * @exception IOException
	 */
	public int[] deletePointHistorys(OPHisDeleteDelegate[] delegates) throws IOException {
		synchronized (lock) {
			return opProtocol.deletePointHistorys(delegates);
		}
	}

	/**
	 * 删除历史数据
	 * @param delegate  OPHisDeleteDelegate 历史删除委托
	 * @return int
	 * @exception IOException
	 */
	public int deletePointHistorys(OPHisDeleteDelegate delegate) throws IOException {
		// Wraps one delegate and returns its single result.
		return deletePointHistorys(new OPHisDeleteDelegate[] { delegate })[0];
	}

	/**
	 * 获取data_base表中所有的数据
	 * @return OPDB[]
	 * @exception IOException
	 */
	public OPDB[] getDBs() throws IOException {
		synchronized (lock) {
			return opProtocol.getDBs();
		}
	}

	/**
	 * 通过数据库名字找该数据库下所有的节点
	 * @param dbName String 数据库库名
	 * @return OPNode[]
	 * @exception IOException
	 */
	public OPNode[] getAllNodesByDBName(String dbName) throws IOException {
		synchronized (lock) {
			return opProtocol.getAllNodesByDBName(new OPPrimeKey(dbName));
		}
	}

	/**
	 * 返回点的节点数据
	 * @param nodeName String 节点名称
	 * @return OPNode
	 * @exception IOException
	 */
	public OPNode getNodeByNodeName(String nodeName) throws IOException {
		synchronized (lock) {
			return opProtocol.getNodeByNodeName(new OPPrimeKey(nodeName));
		}
	}

	/**
	 * 获取所有的点静态信息(通过节点名字)
	 * @param nodeName String 节点名
	 * @return OPStaticInfo[]
	 * @exception IOException
	 */
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName)
			throws IOException {
		synchronized (lock) {
			return opProtocol
					.getAllPointStaticInfosByNodeName(new OPPrimeKey(nodeName));
		}
	}

	/**
	 * 获取所有的域名对
	 * @param nodeName String 节点名
	 * @return Map<Integer, String>
	 * @exception IOException
	 */
	public Map<Integer, String> getPointNamesMap(String nodeName) throws IOException {
		synchronized (lock) {
			return opProtocol.getPointNamesMap(new OPPrimeKey(nodeName));
		}
	}
	
	/**
	 * 获取所有的域名对
	 * @param nodeName String 节点名
	 * @return Map<String, Integer>
	 * @exception IOException
	 */
	public Map<String, Integer> getPointIdsMap(String nodeName) throws IOException {
        // Inverts the ID-to-name map. Empty or null names are skipped. If two IDs share a name,
        // only one is kept, depending on HashMap iteration order.
        Map<Integer, String> namesById = getPointNamesMap(nodeName);
        Map<String,Integer> idsByName = new HashMap<String, Integer>();
        for(Integer id : namesById.keySet()){
            String pn = namesById.get(id);
            if(!UUtils.isEmpty(pn)){
                idsByName.put(pn, id);
            }
        }
        return idsByName;
	}

	/**
	 * 获取所有的点静态信息(通过数据库名)
	 * @param dbName String 数据库名
	 * @return List<OPStaticInfo>
	 * @exception IOException
	 */
	public List<OPStaticInfo> getAllPointStaticInfosByDBName(String dbName)
			throws IOException {
		// 获取数据库下的所有节点，然后遍历获取
		synchronized (lock) {
			// The lock is reentrant, so the nested calls below that take it again do not block. It
			// is held for the whole walk, so one request is made per node and nothing else runs on
			// this connection meanwhile.
			List<OPStaticInfo> list = new ArrayList<OPStaticInfo>();
			// 这样循环请求，效率低；应该减少网络访问次数；
			OPNode[] dbNodes = getAllNodesByDBName(dbName); // 获取所有节点的node对象
			// Assumes the node lookup returned an array; each node's infos are appended in node
			// order.
			for (int i = 0; i < dbNodes.length; i++) {
				// The node key is the database name, a dot, and the node's PN value; for example,
				// "db" and "node" give "db.node".
				OPStaticInfo[] infos = getAllPointStaticInfosByNodeName(dbName + "."
						+ dbNodes[i].getValue("PN"));
				list.addAll(Arrays.asList(infos));
			}
			return list;
		}
	}

	/**
	 * 
	 * 历史告警记录请求
	 */
	public synchronized List<AlarmData> requestAlrmRecord(Date beginTime, Date endTime,
			boolean isRealAlarm) throws IOException {
		// Queries every database returned by getDBs, using each one's ID as the node ID. The lists
		// are merged in database order. The result is empty, never null, when there are no
		// databases or no records.
		OPDB[] dbs = this.getDBs();
		List<AlarmData> dbAlarmDataList = new ArrayList<AlarmData>();
		if (dbs != null && dbs.length > 0) {
			for (OPDB opdb : dbs) {
				// getId() of each database is used as the node ID for its alarm request.
				List<AlarmData> listTemp = requestAlrmRecord(opdb.getId(),
						beginTime, endTime, isRealAlarm);
				if (listTemp != null && listTemp.size() > 0) {
					dbAlarmDataList.addAll(listTemp);
				}
			}
		}
		return dbAlarmDataList;
	}

	/**
	 * 通过数据库节点id来请求告警信息
	 * 
	 * @param nodeID
	 * @param beginTime
	 * @param endTime
	 * @param isRealAlarm
	 * @return
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord(int nodeID, Date beginTime, Date endTime,
			boolean isRealAlarm) throws IOException {
		synchronized (lock) {
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeID), beginTime,
				endTime, isRealAlarm);
		}
	}

	/**
	 * 通过数据库节点名来请求告警信息
	 * 
	 * @param nodeName
	 * @param beginTime
	 * @param endTime
	 * @param isRealAlarm
	 * @return
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord(String nodeName, Date beginTime,
			Date endTime, boolean isRealAlarm) throws IOException {
		synchronized (lock) {
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeName), beginTime,
				endTime, isRealAlarm);
		}
	}

	/**
	 * 更新报警信息
	 * @param globalNames String[] 网络名
	 * @param data OPDynamicData[] 数据内容
	 * @exception IOException
	 * @return 结果数组
	 */
	public int[] updatePointAlarm(String[] globalNames, OPDynamicData[] data)
			throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(globalNames);
			// Alarm updates use one key per name, in the same order as data.
			int[] ret = opProtocol.modifyPointAlarm(keys, data);
			isBusy = false;
			return ret;
		}
	}
	
	/**
	 * 更新报警信息
	 * @param ids int[] 网络号
	 * @param data OPDynamicData[] 数据内容
	 * @exception IOException
	 * @return 结果数组
	 */
	public int[] updatePointAlarm(int[] ids, OPDynamicData[] data)
			throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(ids);
			int[] ret = opProtocol.modifyPointAlarm(keys, data);
			isBusy = false;
			return ret;
		}
	}
	
	/**
	 * 获取云服务器时间毫秒（此连接固定返回0）
	 * @return long
	 * @exception IOException
	 */
	public long getCloudTime() throws IOException {
		// This connection type has no cloud clock and always reports 0.
		return 0L;
	}

	/**
	 * serverId is ignored, and the metadata loaded at connect time is returned.
	 */
	public OPDataBaseMetaData getDataBaseMetaData(int serverId) throws IOException {
		return this.metaData;
	}
	

	public SocketIO getSocketIO() {
		// This connection does not use a pooled SocketIO and always returns null.
		return null;
	}

	/**
	 * 获取opSecurityProtocol
	 * @return OPSecurityProtocol
	 */
	public OPSecurityProtocol getOPSecurityProtocol() {
		return opSecurityProtocol;
	}
	
	@Override
	public void finalize() {
		// References are cleared before the superclass finalizer runs. A failure there is printed
		// and not rethrown.
		this.destroy();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only clears references so the streams, protocol and metadata can be collected. It does not
	 * close the socket; close() does that.
	 */
	public void destroy() {
		this.socket = null;
		this.opProtocol = null;
		this.in = null;
		this.out = null;
		this.metaData = null;
		this.opSecurityProtocol = null;
	}
}
