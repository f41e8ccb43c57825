/*
 * Runs each OPCommand on p1, by ID and by full name, and reads the DS status column and AV back
 * with SELECT after the steps.
 */
package com.pellevel.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** Every OPCommand changes the point's status bits (and value) as a SELECT shows. */
public class OPCommandTest extends JdbcTestBase {

	/**
	 * Each command gives a result set whose first row carries EC, 0 on success.
	 */
	private void ok(ResultSet rs) throws Exception {
		assertTrue(rs.next());
		assertEquals(0, rs.getInt("EC"));
		rs.close();
	}

	private int ds(int id) throws Exception {
		return (int) realtime("DS", id);
	}

	@Test
	public void commandsByIdAndByName() throws Exception {
		OPCommand cmd = new OPCommand(conn);
		// Starts p1 with an unacknowledged alarm so the acknowledgement has a bit to clear.
		conn.createStatement().executeUpdate("INSERT INTO Realtime (ID, AV, DS) VALUES (" + p1 + ", 1, " + OPCommand.ALARM_UNACK + ")");

		ok(cmd.opAlarmACK(p1));
		assertEquals(0, ds(p1));
		ok(cmd.opAlarmInhibit("W3.N.P1", false));
		assertEquals(OPCommand.ALARM_OFF, ds(p1));
		ok(cmd.opAlarmInhibit(p1, true));
		ok(cmd.opPadlock(new int[] { p1 }, true));
		// DS is compared whole, so only the padlock bit may be set here.
		assertEquals(OPCommand.PADLOCK, ds(p1));
		ok(cmd.opPadlock("W3.N.P1", false));
		ok(cmd.opForceOn("W3.N.P1", 7.5));
		assertEquals(OPCommand.FORCE, ds(p1));
		assertEquals(7.5, realtime("AV", p1), 0);
		// Forcing off brings DS back to 0.
		ok(cmd.opForceOff(p1));
		assertEquals(0, ds(p1));
		ok(cmd.opControl(p1, 3));
		ok(cmd.opControl("W3.N.P1", 3.5));
		assertEquals(0, ds(p1));
		assertEquals(3.5, realtime("AV", p1), 0);
		ok(cmd.opAlarmACK(new String[] { "W3.N.P1" }));
		ok(cmd.opForceOff("W3.N.P1"));
	}

	@Test
	public void missingPointAndOtherConnection() throws Exception {
		// A name with no point still yields exactly one row, with a negative EC.
		ResultSet rs = new OPCommand(conn).opForceOn(new String[] { "W3.N.NONE" }, 1);
		assertTrue(rs.next());
		assertTrue(rs.getInt("EC") < 0);
		assertFalse(rs.next());
		rs.close();
		// only an SQLConnection carries the pool
		assertNull(new OPCommand((Connection) null).opAlarmACK(p1));
	}
}
