/*
 * Lets JDBC code read the table inside one OPResponse. Both constructors take the table out of the
 * response once, and next() and all the typed getters then work on that same table object. Getters
 * that take a number subtract one before asking the table, and getters that take a label first
 * turn it into that 1-based number with findColumn. close() destroys the response, and it gives
 * the connection back only when the four-argument constructor supplied a manager. Every update
 * method throws, and so does every positioning call other than next().
 */
package com.pellevel.jdbc;

import com.pellevel.OPException;
import com.pellevel.jdbc.exception.OPSQLException;
import com.pellevel.jdbc.exception.UnrealizedException;
import com.pellevel.jdbc.net.OPConnect;
import com.pellevel.jdbc.pool.OPConnectManage;
import com.pellevel.opio.dto.OPColumn;
import com.pellevel.opio.dto.OPResponse;
import com.pellevel.opio.dto.OPTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet over the table of one OPResponse, read forward only. Columns are numbered from 1, and
 * found by name ignoring case. Unsupported JDBC methods throw UnrealizedException.
 */
public class OPResultSet implements ResultSet {

	/**
	 * Set once by close() and never cleared, so the response is destroyed and the connection freed
	 * at most once for each set.
	 */
	private boolean closed = false;
	/**
	 * Query text from the four-argument constructor; it stays null when the set is built from a
	 * response alone.
	 */
	private String sql;
	/**
	 * Manager the connection goes back to on close. It is null after the one-argument constructor,
	 * and close() uses that null to tell the two kinds of set apart.
	 */
	private OPConnectManage opcm;
	/**
	 * Connection handed to opcm.freeConnect in close(); it is null whenever opcm is null.
	 */
	private OPConnect connect;
	/**
	 * Kept so close() can destroy it; the table that every getter reads was taken from it.
	 */
	private OPResponse response;
	/**
	 * Taken once at construction. next() and every getter read this one object, so the table's own
	 * position is the only cursor state this set has.
	 */
	private OPTable table;

	/**
	 * A set whose connection the caller gives back itself, as OPCommand and OPSubscribe do.
	 */
	public OPResultSet(OPResponse response) {
		// response must be non-null, because getTable() is called on it at once and a null would
		// throw NullPointerException here.
		this.response = response;
		this.table = response.getTable();
	}

	/**
	 * A set that holds the borrowed connection until it is closed, as OPStatement.executeQuery
	 * makes it.
	 */
	public OPResultSet(String sql, OPConnectManage opcm, OPConnect connect, OPResponse response) {
		// Chained first so that response and table are in place before the connection fields.
		// Afterwards this kind of set differs from the one-argument kind only by a non-null opcm
		// and connect.
		this(response);
		this.sql = sql;
		this.opcm = opcm;
		this.connect = connect;
	}

	@Override
	public boolean next() throws SQLException {
		try {
			// The cursor lives in the table. Its true or false is passed straight on, so false is
			// the only end-of-rows signal a caller gets.
			return table.next();
		} catch (OPException e) {
			// OPException is a checked Exception and not a SQLException. It is rethrown as
			// OPSQLException with the same message so that it fits the declared throws clause.
			throw new OPSQLException(e.getMessage());
		}
	}

	/**
	 * Frees the response and gives the connection back to its manager. A second call does
	 * nothing.
	 */
	@Override
	public void close() throws SQLException {
		// The flag is tested and set before anything is released, so a later close(), from
		// try-with-resources or from explicit code, frees nothing a second time.
		if (!closed) {
			closed = true;
			// The response is destroyed even when opcm is null. A set made from a bare response
			// releases its response here, while its caller keeps and returns the connection.
			response.destroy();
			// Only sets built with a manager hand a connection back; after the one-argument
			// constructor, opcm and connect are both null.
			if (opcm != null)
				opcm.freeConnect(connect);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports only the flag that close() sets; none of the getters or next() check it.
		return closed;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Linear scan in the table's column order. If two column names differ only by case, the
		// earlier column always wins.
		for (OPColumn column : table.getColumns()) {
			// equalsIgnoreCase returns false for a null label, so findColumn(null) ends in the
			// OPSQLException below rather than in a NullPointerException.
			if (column.getColumnName().equalsIgnoreCase(columnLabel))
				return column.getIndex() + 1;
		}
		// Reached when no name matches, which includes a table with no columns; the message ends
		// with the label that was asked for.
		throw new OPSQLException("列不存在:" + columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// JDBC column 1 is table column 0, so getString(3) reads table index 2. A columnIndex of 0
		// becomes -1 and is passed to the table without a check here.
		return table.getString(columnIndex - 1);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		// Round trip: a label whose column has table index 2 gives 3 from findColumn, and
		// getString(3) then reads index 2 again. Each label call rescans the columns, so over many
		// rows it is cheaper to call findColumn once and read by number.
		return getString(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		// Same shift as getString; the conversion to boolean is left entirely to the table.
		return table.getBoolean(columnIndex - 1);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return table.getByte(columnIndex - 1);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return table.getShort(columnIndex - 1);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		// Same shift by one; any narrowing or parse from the stored value happens inside the
		// table, not here.
		return table.getInt(columnIndex - 1);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return table.getLong(columnIndex - 1);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return table.getDouble(columnIndex - 1);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		// The whole byte column comes back through this call; the stream readers further down
		// throw instead.
		return table.getBytes(columnIndex - 1);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		// Returns the table's java.sql.Date as it is; the Calendar overloads further down throw
		// instead of adjusting it.
		return table.getDate(columnIndex - 1);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// Plain getObject is answered by the table; the overloads that take a Class or a type map
		// throw.
		return table.getObject(columnIndex - 1);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		// The table has no float reader, so the double is narrowed with a cast. For example, 2.5
		// stays exact, 0.1 becomes the nearest float, and magnitudes beyond Float.MAX_VALUE become
		// infinity.
		return (float) table.getDouble(columnIndex - 1);
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	/**
	 * Read like getDate, from the seconds the column holds, so fractions of a second stay.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		// Builds a new Timestamp from the millisecond count of the table's Date, so its nanos come
		// only from those milliseconds. A null Date from the table would throw
		// NullPointerException here.
		return new Timestamp(table.getDate(columnIndex - 1).getTime());
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		// Resolves the label once, then takes the same Date-to-Timestamp path as the number
		// overload.
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		// Only next() moves the cursor. This call and the other positioning calls (first, last,
		// previous, relative, beforeFirst, afterLast) throw and leave the position unchanged.
		throw new UnrealizedException("OPResultSet.absolute");
	}

	@Override
	public void afterLast() throws SQLException {
		throw new UnrealizedException("OPResultSet.afterLast");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw new UnrealizedException("OPResultSet.beforeFirst");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		// No pending row changes exist to cancel, because every update method in this class
		// throws.
		throw new UnrealizedException("OPResultSet.cancelRowUpdates");
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Warnings are neither collected nor cleared, so a caller that clears warnings after each
		// use gets UnrealizedException instead of nothing happening.
		throw new UnrealizedException("OPResultSet.clearWarnings");
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new UnrealizedException("OPResultSet.deleteRow");
	}

	@Override
	public boolean first() throws SQLException {
		throw new UnrealizedException("OPResultSet.first");
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getArray");
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getArray");
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getAsciiStream");
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getAsciiStream");
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		// All four BigDecimal reads throw; getDouble is the numeric read that works, with only
		// double precision.
		throw new UnrealizedException("OPResultSet.getBigDecimal");
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBigDecimal");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBigDecimal");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBigDecimal");
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		// Binary streams are not offered; read the whole value as an array with getBytes.
		throw new UnrealizedException("OPResultSet.getBinaryStream");
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBinaryStream");
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBlob");
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getBlob");
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getCharacterStream");
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getCharacterStream");
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getClob");
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getClob");
	}

	@Override
	public int getConcurrency() throws SQLException {
		// getConcurrency and getType both throw, so callers cannot ask the set itself whether it
		// is read-only or forward-only.
		throw new UnrealizedException("OPResultSet.getConcurrency");
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new UnrealizedException("OPResultSet.getCursorName");
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		// The Calendar overloads throw even though getDate with a number or a label works without
		// a Calendar.
		throw new UnrealizedException("OPResultSet.getDate");
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new UnrealizedException("OPResultSet.getDate");
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new UnrealizedException("OPResultSet.getFetchDirection");
	}

	@Override
	public int getFetchSize() throws SQLException {
		// Fetch size and direction can be neither read nor set; rows come only as the table yields
		// them through next().
		throw new UnrealizedException("OPResultSet.getFetchSize");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new UnrealizedException("OPResultSet.getHoldability");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// No metadata object exists. Column names are reachable only through findColumn, so tools
		// that list columns through getMetaData fail here.
		throw new UnrealizedException("OPResultSet.getMetaData");
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNCharacterStream");
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNCharacterStream");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNClob");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNClob");
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNString");
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getNString");
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new UnrealizedException("OPResultSet.getObject");
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw new UnrealizedException("OPResultSet.getObject");
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new UnrealizedException("OPResultSet.getObject");
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw new UnrealizedException("OPResultSet.getObject");
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getRef");
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getRef");
	}

	@Override
	public int getRow() throws SQLException {
		// No row counter is kept; a caller that needs the row number must count its own calls to
		// next().
		throw new UnrealizedException("OPResultSet.getRow");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getRowId");
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getRowId");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getSQLXML");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getSQLXML");
	}

	@Override
	public Statement getStatement() throws SQLException {
		// Throws even for sets that a statement created, because no statement reference is stored
		// in this class.
		throw new UnrealizedException("OPResultSet.getStatement");
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw new UnrealizedException("OPResultSet.getTime");
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getTime");
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnrealizedException("OPResultSet.getTime");
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		// Unlike getDate, every getTime overload throws, with a number, a label or a Calendar.
		throw new UnrealizedException("OPResultSet.getTime");
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw new UnrealizedException("OPResultSet.getTimestamp");
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		// Only the overloads of getTimestamp without a Calendar work; this one throws.
		throw new UnrealizedException("OPResultSet.getTimestamp");
	}

	@Override
	public int getType() throws SQLException {
		throw new UnrealizedException("OPResultSet.getType");
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getURL");
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getURL");
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.getUnicodeStream");
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.getUnicodeStream");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Nothing is recorded, so there are no warnings to return.
		throw new UnrealizedException("OPResultSet.getWarnings");
	}

	@Override
	public void insertRow() throws SQLException {
		throw new UnrealizedException("OPResultSet.insertRow");
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// The position tests throw; the only end test is next() returning false.
		throw new UnrealizedException("OPResultSet.isAfterLast");
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw new UnrealizedException("OPResultSet.isBeforeFirst");
	}

	@Override
	public boolean isFirst() throws SQLException {
		throw new UnrealizedException("OPResultSet.isFirst");
	}

	@Override
	public boolean isLast() throws SQLException {
		throw new UnrealizedException("OPResultSet.isLast");
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		// isWrapperFor and unwrap both throw, so the set cannot be unwrapped to this class through
		// JDBC.
		throw new UnrealizedException("OPResultSet.isWrapperFor");
	}

	@Override
	public boolean last() throws SQLException {
		throw new UnrealizedException("OPResultSet.last");
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new UnrealizedException("OPResultSet.moveToCurrentRow");
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new UnrealizedException("OPResultSet.moveToInsertRow");
	}

	@Override
	public boolean previous() throws SQLException {
		throw new UnrealizedException("OPResultSet.previous");
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new UnrealizedException("OPResultSet.refreshRow");
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw new UnrealizedException("OPResultSet.relative");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new UnrealizedException("OPResultSet.rowDeleted");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new UnrealizedException("OPResultSet.rowInserted");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new UnrealizedException("OPResultSet.rowUpdated");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new UnrealizedException("OPResultSet.setFetchDirection");
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new UnrealizedException("OPResultSet.setFetchSize");
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		throw new UnrealizedException("OPResultSet.unwrap");
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		// Every update method from here to updateTimestamp throws, so the set is read-only
		// whatever the caller asks for.
		throw new UnrealizedException("OPResultSet.updateArray");
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateArray");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateAsciiStream");
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBigDecimal");
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBigDecimal");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBinaryStream");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBlob");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBoolean");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBoolean");
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateByte");
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateByte");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBytes");
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateBytes");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateCharacterStream");
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateClob");
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateDate");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateDate");
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateDouble");
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateDouble");
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateFloat");
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateFloat");
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateInt");
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateInt");
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateLong");
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateLong");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNCharacterStream");
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNClob");
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNString");
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNString");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNull");
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateNull");
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateObject");
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateObject");
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateObject");
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateObject");
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateRef");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateRef");
	}

	@Override
	public void updateRow() throws SQLException {
		// There is no row buffer to write back, so committing or inserting a changed row throws
		// like the update methods.
		throw new UnrealizedException("OPResultSet.updateRow");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateRowId");
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateRowId");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateSQLXML");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateSQLXML");
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateShort");
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateShort");
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateString");
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateString");
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateTime");
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateTime");
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateTimestamp");
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new UnrealizedException("OPResultSet.updateTimestamp");
	}

	@Override
	public boolean wasNull() throws SQLException {
		// wasNull throws. After getInt, getDouble or another primitive getter, a caller cannot ask
		// through this method whether the column was null.
		throw new UnrealizedException("OPResultSet.wasNull");
	}
}
