/*
 * Presents a pool of native connections as a JDBC Connection that offers little beyond making
 * statements and closing. The constructor builds one OPConnectManage from the configuration and
 * keeps it for the life of the object. Statements made by createStatement and by the one-argument
 * prepareStatement receive this connection and can reach the pool through getOPConnectManage.
 * close() marks the object closed and closes the pool. Transaction, metadata and client-info
 * calls, and the other statement factories, throw.
 */
package com.pellevel.jdbc;

import com.pellevel.jdbc.exception.UnrealizedException;
import com.pellevel.jdbc.net.OPConf;
import com.pellevel.jdbc.pool.OPConnectManage;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection to the real-time database through the native client library. It holds a pool
 * of native connections (OPConnectManage) that its statements borrow. Unsupported JDBC methods throw
 * UnrealizedException.
 */
public class SQLConnection implements Connection {

	/**
	 * Set only by close() and never reset; createStatement and prepareStatement do not check it.
	 */
	private boolean closed = false;
	/**
	 * Created in the constructor and never replaced, so every statement from this connection
	 * shares one pool.
	 */
	private OPConnectManage opConnectManage;

	public SQLConnection(OPConf conf) {
		// The pool is built at once, inside the constructor; what it does with conf at that point
		// is up to OPConnectManage.
		opConnectManage = new OPConnectManage(conf);
	}

	public OPConnectManage getOPConnectManage() {
		// Returns the shared pool itself, so closing it through this reference affects every
		// statement of the connection.
		return opConnectManage;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// The statement receives this connection rather than the pool; getOPConnectManage is how
		// the pool can be reached from it.
		return new OPStatement(this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The same OPStatement class as createStatement, also given the SQL text up front; the
		// other prepareStatement overloads throw.
		return new OPStatement(this, sql);
	}

	/**
	 * Closes the pool: idle connections at once, lent ones when they come back.
	 */
	@Override
	public void close() throws SQLException {
		// The flag is set before the pool is closed, so isClosed returns true even if the pool's
		// close throws.
		closed = true;
		// There is no guard here, so a second close() calls the pool's close again.
		opConnectManage.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new UnrealizedException("SQLConnection.abort");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new UnrealizedException("SQLConnection.clearWarnings");
	}

	@Override
	public void commit() throws SQLException {
		// commit, rollback and setAutoCommit all throw, so no transaction can be driven through
		// this connection. Frameworks that switch auto-commit fail on their first call.
		throw new UnrealizedException("SQLConnection.commit");
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new UnrealizedException("SQLConnection.createArrayOf");
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new UnrealizedException("SQLConnection.createBlob");
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new UnrealizedException("SQLConnection.createClob");
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new UnrealizedException("SQLConnection.createNClob");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new UnrealizedException("SQLConnection.createSQLXML");
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Only the createStatement without arguments works; asking for a result set type,
		// concurrency or holdability throws.
		throw new UnrealizedException("SQLConnection.createStatement");
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new UnrealizedException("SQLConnection.createStatement");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new UnrealizedException("SQLConnection.createStruct");
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		throw new UnrealizedException("SQLConnection.getAutoCommit");
	}

	@Override
	public String getCatalog() throws SQLException {
		throw new UnrealizedException("SQLConnection.getCatalog");
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new UnrealizedException("SQLConnection.getClientInfo");
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new UnrealizedException("SQLConnection.getClientInfo");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new UnrealizedException("SQLConnection.getHoldability");
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// There is no DatabaseMetaData, so tools that inspect the database through the connection
		// fail here.
		throw new UnrealizedException("SQLConnection.getMetaData");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new UnrealizedException("SQLConnection.getNetworkTimeout");
	}

	@Override
	public String getSchema() throws SQLException {
		throw new UnrealizedException("SQLConnection.getSchema");
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw new UnrealizedException("SQLConnection.getTransactionIsolation");
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new UnrealizedException("SQLConnection.getTypeMap");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new UnrealizedException("SQLConnection.getWarnings");
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw new UnrealizedException("SQLConnection.isReadOnly");
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Throws rather than answering, so pools that test connections with isValid get
		// UnrealizedException.
		throw new UnrealizedException("SQLConnection.isValid");
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		throw new UnrealizedException("SQLConnection.isWrapperFor");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		throw new UnrealizedException("SQLConnection.nativeSQL");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareCall");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareCall");
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// Stored procedures are not reachable; every prepareCall overload throws.
		throw new UnrealizedException("SQLConnection.prepareCall");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareStatement");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareStatement");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareStatement");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareStatement");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnrealizedException("SQLConnection.prepareStatement");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new UnrealizedException("SQLConnection.releaseSavepoint");
	}

	@Override
	public void rollback() throws SQLException {
		throw new UnrealizedException("SQLConnection.rollback");
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new UnrealizedException("SQLConnection.rollback");
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		throw new UnrealizedException("SQLConnection.setAutoCommit");
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		throw new UnrealizedException("SQLConnection.setCatalog");
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Connection.setClientInfo declares only SQLClientInfoException, so that type is thrown
		// here instead of UnrealizedException. The map of failed properties is null.
		throw new SQLClientInfoException("方法未实现", null);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException("方法未实现", null);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw new UnrealizedException("SQLConnection.setHoldability");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new UnrealizedException("SQLConnection.setNetworkTimeout");
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw new UnrealizedException("SQLConnection.setReadOnly");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new UnrealizedException("SQLConnection.setSavepoint");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new UnrealizedException("SQLConnection.setSavepoint");
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new UnrealizedException("SQLConnection.setSchema");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		// The isolation level can be neither set nor read; both calls throw.
		throw new UnrealizedException("SQLConnection.setTransactionIsolation");
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw new UnrealizedException("SQLConnection.setTypeMap");
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// unwrap and isWrapperFor throw, so the pool cannot be reached through JDBC unwrapping;
		// getOPConnectManage is the way to it.
		throw new UnrealizedException("SQLConnection.unwrap");
	}
}
