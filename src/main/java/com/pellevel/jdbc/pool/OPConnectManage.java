package com.pellevel.jdbc.pool;

import com.pellevel.jdbc.net.OPConf;
import com.pellevel.jdbc.net.OPConnect;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 连接池
 * Lends the connections that OPConnectFactory makes. Each borrow runs the factory's activate and
 * validate, so a dead connection is reset or dropped before it is handed out.
 */
public class OPConnectManage {

	private GenericObjectPool<OPConnect> pool;

	public OPConnectManage(OPConf conf) {
		GenericObjectPoolConfig<OPConnect> config = new GenericObjectPoolConfig<OPConnect>();
		config.setTestOnBorrow(true);
		pool = new GenericObjectPool<OPConnect>(new OPConnectFactory(conf), config);
	}

	/**
	 * Blocks while every connection is lent out. A connection that can't be made ends in
	 * IllegalStateException carrying the cause.
	 */
	public OPConnect getConnect() {
		try {
			return pool.borrowObject();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void freeConnect(OPConnect connect) {
		pool.returnObject(connect);
	}

	/**
	 * Destroys the idle connections; lent ones are destroyed when they come back.
	 */
	public void close() {
		pool.close();
	}
}
