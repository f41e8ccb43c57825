/*
 * Connections are lent over sockets of a pool, and each one ends in either freeConnect, which
 * keeps its socket for reuse, or closeConnect, which drops it; host, port, user and password give
 * where and as whom connections log in.
 */
package com.pellevel.net;

import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;

/**
 * 连接池接口：从池中的Socket获取连接，用完后释放或关闭
 */
public interface IOPPooledConnects {

	/**获取一个连接，无可用连接时返回null*/
	public IOPConnect getConnect();

	/**在给定的Socket上创建连接*/
	public IOPConnect createConnect(SocketIO socket);

	/**释放连接，其Socket交还连接池*/
	public void freeConnect(IOPConnect connect);

	/**关闭连接，其Socket从连接池中移除*/
	public void closeConnect(IOPConnect connect);

	/**关闭连接池中所有Socket*/
	public void closeAll();

	/**获取连接池的当前使用状态*/
	public String getUsage();

	/**获取数据库元数据*/
	public OPDataBaseMetaData getOPMetaData();

	/**
	 * Bounds on the number of pooled sockets.
	 */
	public int getMinConn();

	public void setMinConn(int minConn);

	public int getMaxConn();

	public void setMaxConn(int maxConn);

	public String getHost();

	public int getPort();

	public String getUser();

	public String getPassword();
}
