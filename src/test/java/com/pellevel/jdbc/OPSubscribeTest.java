/*
 * Subscribes to Realtime rows by ID list and by SELECT, and checks the events that the listener
 * queues as id=av strings. Values are changed through UPDATE statements on the same SQLConnection.
 */
package com.pellevel.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Subscriptions get the snapshot, then each change made by another connection. */
public class OPSubscribeTest extends JdbcTestBase {

	/** "id=av" per row of each event. */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final SubscribeResultSet listener = new SubscribeResultSet() {
		public void onResponse(ResultSet rs) throws SQLException {
			while (rs.next())
				events.add(rs.getInt("ID") + "=" + rs.getDouble("AV"));
		}
	};

	/**
	 * Waits up to 5 seconds; a missing event gives null, so the assertion fails instead of
	 * hanging.
	 */
	private String event() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	private void set(int id, double av) throws SQLException {
		conn.createStatement().executeUpdate("UPDATE Realtime SET AV = " + av + " WHERE ID = " + id);
	}

	@Test
	public void subscribeToTableAndIds() throws Exception {
		OPSubscribe sub = new OPSubscribe(conn, "Realtime", new ArrayList<Integer>(Arrays.asList(p1)), listener);
		// The subscription first sends a snapshot, and p1's AV is still 0.
		assertEquals(p1 + "=0.0", event());
		set(p1, 5);
		assertEquals(p1 + "=5.0", event());

		// Adding p2 queues no snapshot row: the next event is already its change to 6.
		assertTrue(sub.subscription(new ArrayList<Integer>(Arrays.asList(p2))));
		set(p2, 6);
		assertEquals(p2 + "=6.0", event());
		assertTrue(sub.unsubscribe(new ArrayList<Integer>(Arrays.asList(p1))));
		set(p1, 7);
		set(p2, 8);
		// events keep their order: nothing came for p1
		assertEquals(p2 + "=8.0", event());

		sub.close();
		set(p2, 9);
		// After close, a 300 ms wait must find no event for p2's change.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void subscribeToSelect() throws Exception {
		Statement st = conn.createStatement();
		// The SELECT covers only p3, so p1's change yields no event and the first one queued is
		// p3's.
		OPSubscribe sub = ((OPStatement) st).subscribe("select ID, AV from Realtime where id in (" + p3 + ")", listener);
		set(p1, 1);
		set(p3, 1);
		// no snapshot: the first event is the change
		assertEquals(p3 + "=1.0", event());
		sub.close();
	}

	/** SQL subscriptions, working or refused, give their pooled connection back. */
	@Test(timeout = 30000)
	public void selectSubscriptionsFreeTheirConnection() throws Exception {
		// Nine subscribe calls alternate a query by ID with a condition on AV. The condition on AV
		// may be refused with SQLException, and only the odd calls are allowed to fail. Each
		// working subscription is closed at once. The final SELECT still needs a pooled
		// connection, and the timeout ends the test if none is freed.
		OPStatement st = (OPStatement) conn.createStatement();
		for (int i = 0; i < 9; i++) {
			try {
				st.subscribe(i % 2 == 0 ? "select ID, AV from Realtime where id = " + p1
						: "select * from Realtime where AV > 1", listener).close();
			} catch (SQLException refused) {
				assertTrue(i % 2 == 1);
			}
		}
		assertEquals(0, realtime("AV", p2), 0);
	}
}
