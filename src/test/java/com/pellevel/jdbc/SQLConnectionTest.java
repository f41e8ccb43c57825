/*
 * Runs INSERT, SELECT, UPDATE and DELETE on the Realtime and Archive tables through plain
 * statements, prepared statements and a batch. It also checks that refused statements raise
 * SQLException and still leave pooled connections for later statements.
 */
package com.pellevel.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** Statements, prepared statements and batches through SQLConnection. */
public class SQLConnectionTest extends JdbcTestBase {

	@Test
	public void statementsAndPreparedStatements() throws Exception {
		// The lower-case name still finds P1, and the trailing -- comment is accepted.
		Statement st = conn.createStatement();
		// one row per item: the missing point counts as failed
		assertEquals(2, st.executeUpdate("INSERT INTO Realtime (GN, AV, DS) VALUES ('w3.n.p1', 1.5, 0), "
				+ "('W3.N.P2', 2.5, 0), ('W3.N.NONE', 1, 0) -- a comment"));
		ResultSet rs = st.executeQuery("select ID, GN, AV from Realtime where GN = 'W3.N.P1'");
		assertTrue(rs.next());
		assertEquals(p1, rs.getInt("id"));
		// GN comes back as stored, in upper case.
		assertEquals("W3.N.P1", rs.getString(2));
		assertEquals(1.5, rs.getDouble("AV"), 0);
		assertFalse(rs.next());
		rs.close();

		// With AV 1.5, 2.5 and 0 for p1, p2 and p3, only p2 meets AV >= 2.
		PreparedStatement ps = conn.prepareStatement("select * from Realtime where ID in (?, ?, ?) and AV >= ?");
		ps.setInt(1, p1);
		ps.setInt(2, p2);
		ps.setInt(3, p3);
		ps.setDouble(4, 2);
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(p2, rs.getInt("ID"));
		assertEquals(0, rs.getShort("DS"));
		assertFalse(rs.next());
		rs.close();

		// BETWEEN with equal ends matches p1 alone.
		assertEquals(1, st.executeUpdate("UPDATE Realtime SET AV = 4 WHERE ID BETWEEN " + p1 + " AND " + p1));
		assertEquals(4, realtime("AV", p1), 0);
		// execute returns true for a SELECT, even one split over lines.
		assertTrue(st.execute("SELECT *\nFROM Realtime"));
		assertTrue(st.getResultSet().next());
		st.getResultSet().close();
		// an update leaves no result set behind
		st.execute("UPDATE Realtime SET AV = 5 WHERE ID = " + p1);
		assertNull(st.getResultSet());
		// bytes go in as their text
		ps = conn.prepareStatement("UPDATE Realtime SET AV = 6 WHERE GN = ?");
		ps.setBytes(1, "W3.N.P2".getBytes());
		assertEquals(1, ps.executeUpdate());
	}

	@Test
	public void archiveBatchAndDelete() throws Exception {
		// Three batched rows for p1 at TM 1000, 1001 and 1002 with AV 0, 1 and 2; each batch entry
		// reports one row.
		PreparedStatement ps = conn.prepareStatement("INSERT INTO Archive (ID, TM, AV) VALUES (?, ?, ?)");
		for (int i = 0; i < 3; i++) {
			ps.setInt(1, p1);
			ps.setInt(2, 1000 + i);
			ps.setDouble(3, i);
			ps.addBatch();
		}
		assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("select TM, AV from Archive where ID = " + p1 + " and TM > 1000 and TM <= 1002");
		assertTrue(rs.next());
		// TM goes in as seconds and comes back as milliseconds: 1001 gives 1001000.
		assertEquals(1001000, rs.getTimestamp("TM").getTime());
		assertEquals(new Date(1001000), rs.getObject("TM"));
		assertTrue(rs.next());
		// The second row is TM 1002, AV 2.
		assertEquals(2, rs.getDouble(2), 0);
		assertFalse(rs.next());
		rs.close();
		// Rows at TM 1000 and 1001 match, so 2 are deleted and TM 1002 remains.
		assertEquals(2, st.executeUpdate("DELETE FROM Archive WHERE ID = " + p1 + " AND TM < 1002"));
		// rewritten by executeQuery before it is sent
		rs = st.executeQuery("select * from Archive where 1 = 2");
		assertFalse(rs.next());
		rs.close();
	}

	/**
	 * The timeout ends the test if a statement never gets a pooled connection.
	 */
	@Test(timeout = 30000)
	public void badStatementsRaiseSQLException() throws Exception {
		Statement st = conn.createStatement();
		// The last one is a SELECT, which executeUpdate also refuses.
		for (String sql : new String[] { "INSERT INTO Nowhere (ID) VALUES (1)", "UPDATE Realtime SET", "select * from Realtime" }) {
			try {
				st.executeUpdate(sql);
				fail(sql);
			} catch (SQLException e) {
				// refused
			}
		}
		// more failures than the pool holds connections, each with the server's reason
		for (int i = 0; i < 18; i++) {
			try {
				st.execute(i % 2 == 0 ? "select * from Nowhere" : "UPDATE Nowhere SET AV = 1");
				fail();
			} catch (SQLException e) {
				// The server's message names the table in lower case.
				assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
			}
		}
		// the connections went back to the pool: more statements than it holds still run
		for (int i = 0; i < 10; i++)
			assertEquals(0, realtime("AV", p3), 0);
	}
}
