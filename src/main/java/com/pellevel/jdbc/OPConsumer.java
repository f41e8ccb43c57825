package com.pellevel.jdbc;

import java.sql.ResultSet;

/**
 * Callback that receives each result set along with the subscription that produced it.
 */
public interface OPConsumer {
	/**
	 * 消费数据方法
	 * @param subscribe
	 * @param resultSet
	 */
	public void notify(OPSubscribe subscribe,ResultSet resultSet);
	
}
