/*
 * Callback contract that receives a JDBC ResultSet and may pass on any SQLException from reading
 * it.
 */
package com.pellevel.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface SubscribeResultSet {
	void onResponse(ResultSet rs) throws SQLException ;
}
