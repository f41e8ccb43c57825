/*
 * Supplies OPConnect objects to an Apache Commons Pool. makeObject opens a new OPConnectImpl from
 * the shared OPConf, validateObject asks the connection itself whether it is valid, and
 * destroyObject tears it down. activateObject runs when a connection is borrowed and either
 * revives or rejects an inactive one.
 */
package com.pellevel.jdbc.pool;

import com.pellevel.OPException;
import com.pellevel.jdbc.net.OPConf;
import com.pellevel.jdbc.net.OPConnect;
import com.pellevel.jdbc.net.OPConnectImpl;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 连接工厂
 * 保障连接有效性
 *
 */
public class OPConnectFactory implements PooledObjectFactory<OPConnect>{

	private OPConf conf = null;

	public OPConnectFactory(OPConf conf) {
		this.conf = conf;
	}

	public OPConnect create() throws Exception {
		try {
			return new OPConnectImpl(conf);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void activateObject(PooledObject<OPConnect> pooledObject)
			throws Exception {
		OPConnect conn = pooledObject.getObject();
		// An inactive connection is destroyed if invalid, otherwise its session is reset; throwing
		// reports the failed borrow to the pool.
		if (!conn.isActive()) {
			if (!conn.isValid()) {
				destroyObject(pooledObject);
				throw new OPException("无效链接已回收...");
			} else {
				boolean isConnected = conn.resetSession();
				System.err.println("自动重连状态:"+isConnected);
				if (!isConnected) {
					throw new OPException("重连失败...");
				}
			}
		}
	}

	@Override
	public void passivateObject(PooledObject<OPConnect> pooledObject)
			throws Exception {
	}

	@Override
	public void destroyObject(PooledObject<OPConnect> pooledObject)
			throws Exception {
		pooledObject.getObject().destroy();
	}

	@Override
	public PooledObject<OPConnect> makeObject() throws Exception {
		// Constructor exceptions propagate here, so the pool sees a failed creation.
		return new DefaultPooledObject<OPConnect>(new OPConnectImpl(conf));
	}

	@Override
	public boolean validateObject(PooledObject<OPConnect> pooledObject) {
		return pooledObject.getObject().isValid();
	}

}
