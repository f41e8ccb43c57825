// Stand-in for the plant real-time database server: the side that serves the stand-in native
// client library (stubs/native/opapi4j.c, com.pellevel.stubs.opapi): ExecSQL, the Update action
// and subscriptions, on the same Store as the V3 side.
package com.pellevel.stubs.server;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AndNode;
import com.foundationdb.sql.parser.BetweenOperatorNode;
import com.foundationdb.sql.parser.BinaryRelationalOperatorNode;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.ConstantNode;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.DMLModStatementNode;
import com.foundationdb.sql.parser.DeleteNode;
import com.foundationdb.sql.parser.InListOperatorNode;
import com.foundationdb.sql.parser.InsertNode;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.RowResultSetNode;
import com.foundationdb.sql.parser.RowsResultSetNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.StatementNode;
import com.foundationdb.sql.parser.UpdateNode;
import com.foundationdb.sql.parser.ValueNode;
import com.pellevel.opio.dto.OPService;
import com.pellevel.stubs.opapi.Request;
import com.pellevel.stubs.opapi.Table;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One connection of the native stand-in (protocol in com.pellevel.stubs.opapi.Request). Tables
 * Realtime (a row per point) and Archive (a row per history sample) have the columns ID, GN (full
 * name), TM (seconds), AV, DS (the point's status). SQL values of TM are seconds or
 * 'yyyy-MM-dd HH:mm:ss'. INSERT, UPDATE, DELETE and the Update action answer a row per item
 * with ID, GN and EC (0, or OPService.ERROR_NEXIST when the point does not exist).
 */
public class NativeSession implements Store.Listener {

	static final String[] COLUMNS = { "ID", "GN", "TM", "AV", "DS" };
	static final int[] TYPES = { 4, 9, 8, 7, 3 };
	static final int ID = 0, GN = 1, TM = 2, AV = 3, DS = 4;

	/** A refused request: its errno (OPService.ERROR_*) and message. */
	static class Failed extends Exception {
		private static final long serialVersionUID = 1L;
		final int errno;

		Failed(int errno, String message) {
			super(message);
			this.errno = errno;
		}
	}

	/** A row of Realtime (sample null) or Archive. */
	static class Row {
		final Store.Item point;
		final Store.Sample sample;
		final Object[] values;

		Row(Store.Item point, Store.Sample sample) {
			this.point = point;
			this.sample = sample;
			values = new Object[] { (long) point.id, point.fullName, (double) (sample == null ? point.tm : sample.tm),
					sample == null ? point.av : sample.av, (long) (sample == null ? point.as : sample.as) };
		}
	}

	private final Store store;
	private final DataInputStream in;
	private final DataOutputStream out;
	/** Columns of the subscription (indices into COLUMNS), null when there is none. */
	private List<Integer> subscribed;
	/** Subscribed point ids, null for all. */
	private Set<Integer> ids;

	public NativeSession(Store store, DataInputStream in, DataOutputStream out) {
		this.store = store;
		this.in = in;
		this.out = out;
	}

	public void serve() throws IOException {
		try {
			while (true) {
				int kind = in.readInt();
				if (kind == Request.REQUEST) {
					Request r = Request.read(in);
					Table content = r.table == null ? new Table(null) : r.table;
					content.readAllRows(in);
					answer(r, content);
				} else if (kind == Request.ECHO) {
					synchronized (out) {
						out.writeInt(0);
						out.flush();
					}
				} else if (kind == Request.SUBSCRIBE) {
					subscribe(Request.read(in));
				} else if (kind == Request.ADD || kind == Request.REMOVE) {
					change(kind == Request.ADD);
				} else {
					return;
				}
			}
		} finally {
			store.removeListener(this);
		}
	}

	private void answer(Request r, Table content) throws IOException {
		String action = r.option(OPService.KEY_ACTION);
		try {
			Table result;
			if (OPService.ACTION_EXECSQL.equalsIgnoreCase(action))
				result = execSQL(r.option(OPService.KEY_SQL));
			else if (OPService.ACTION_UPDATE.equalsIgnoreCase(action))
				result = command(content);
			else
				throw new Failed(OPService.ERROR_COMMAND, "unsupported action " + action);
			synchronized (out) {
				result.writeResponse(out);
				out.flush();
			}
		} catch (Failed e) {
			synchronized (out) {
				Table.writeError(out, e.errno, e.getMessage());
				out.flush();
			}
		}
	}

	// ----------------------------------------------------------- SQL

	private Table execSQL(String sql) throws Failed {
		StatementNode stmt;
		try {
			stmt = new SQLParser().parseStatement(sql);
		} catch (StandardException e) {
			throw new Failed(OPService.ERROR_PARAM, e.getMessage());
		} catch (RuntimeException e) {
			throw new Failed(OPService.ERROR_PARAM, String.valueOf(sql));
		}
		if (stmt instanceof CursorNode && ((CursorNode) stmt).getResultSetNode() instanceof SelectNode)
			return select((SelectNode) ((CursorNode) stmt).getResultSetNode());
		if (stmt instanceof InsertNode)
			return insert((InsertNode) stmt);
		if (stmt instanceof UpdateNode || stmt instanceof DeleteNode)
			return modify((DMLModStatementNode) stmt);
		throw new Failed(OPService.ERROR_COMMAND, "unsupported statement");
	}

	private Table select(SelectNode sn) throws Failed {
		List<Row> rows;
		try {
			rows = rows(sn.getFromList().get(0).getTableName().getTableName(), sn.getWhereClause());
		} catch (StandardException e) {
			throw new Failed(OPService.ERROR_PARAM, e.getMessage());
		}
		List<Integer> columns = new ArrayList<Integer>();
		for (ResultColumn rc : sn.getResultColumns()) {
			if (rc.getName() == null) {
				for (int i = 0; i < COLUMNS.length; i++)
					columns.add(i);
			} else {
				columns.add(column(rc.getExpression() instanceof ColumnReference
						? ((ColumnReference) rc.getExpression()).getColumnName() : rc.getName()));
			}
		}
		return table("Select", columns, rows);
	}

	/** A table of the given columns (indices into COLUMNS) of the rows. */
	private static Table table(String name, List<Integer> columns, List<Row> rows) {
		Table t = new Table(name);
		for (int c : columns)
			t.addColumn(COLUMNS[c], TYPES[c], 0);
		for (Row row : rows) {
			Object[] r = t.append();
			for (int i = 0; i < r.length; i++)
				r[i] = row.values[columns.get(i)];
		}
		return t;
	}

	private Table insert(InsertNode ins) throws Failed {
		boolean archive = archive(ins.getTargetTableName().getTableName());
		List<Integer> targets = new ArrayList<Integer>();
		if (ins.getTargetColumnList() == null) {
			for (int i = 0; i < COLUMNS.length; i++)
				targets.add(i);
		} else {
			for (ResultColumn rc : ins.getTargetColumnList())
				targets.add(column(rc.getName()));
		}
		ResultSetNode source = ins.getResultSetNode();
		List<RowResultSetNode> values = source instanceof RowsResultSetNode ? ((RowsResultSetNode) source).getRows()
				: source instanceof RowResultSetNode ? Collections.singletonList((RowResultSetNode) source) : null;
		if (values == null)
			throw new Failed(OPService.ERROR_PARAM, "INSERT takes VALUES");
		Table result = result();
		for (RowResultSetNode row : values) {
			ResultColumnList rcl = row.getResultColumns();
			Map<Integer, Object> set = new HashMap<Integer, Object>();
			for (int i = 0; i < rcl.size() && i < targets.size(); i++)
				set.put(targets.get(i), value(rcl.get(i).getExpression(), null));
			Store.Item p = set.containsKey(ID) ? store.get((int) number(set.get(ID))) : store.get(String.valueOf(set.get(GN)));
			if (p == null || !p.isPoint()) {
				item(result, set.get(ID), set.get(GN), OPService.ERROR_NEXIST);
				continue;
			}
			int tm = set.containsKey(TM) ? (int) seconds(set.get(TM)) : archive ? Store.now() : 0;
			short ds = set.containsKey(DS) ? (short) number(set.get(DS)) : archive ? 0 : p.as;
			double av = set.containsKey(AV) ? number(set.get(AV)) : archive ? 0 : p.av;
			if (archive)
				store.putHistory(p, tm, ds, av);
			else
				store.setValue(p, tm, ds, av);
			item(result, p.id, p.fullName, 0);
		}
		return result;
	}

	/** UPDATE (SET of TM, AV, DS) and DELETE (Archive only) of the rows the WHERE finds. */
	private Table modify(DMLModStatementNode stmt) throws Failed {
		String table = stmt.getTargetTableName().getTableName();
		SelectNode sn = (SelectNode) stmt.getResultSetNode();
		Map<Integer, Object> set = new HashMap<Integer, Object>();
		if (stmt instanceof UpdateNode) {
			for (ResultColumn rc : sn.getResultColumns()) {
				int c = column(rc.getName());
				if (c == ID || c == GN)
					throw new Failed(OPService.ERROR_PARAM, "can't set " + COLUMNS[c]);
				set.put(c, value(rc.getExpression(), null));
			}
		} else if (!archive(table)) {
			throw new Failed(OPService.ERROR_COMMAND, "DELETE is for Archive");
		}
		Table result = result();
		for (Row row : rows(table, sn.getWhereClause())) {
			Store.Item p = row.point;
			int tm = set.containsKey(TM) ? (int) seconds(set.get(TM)) : (int) number(row.values[TM]);
			short ds = set.containsKey(DS) ? (short) number(set.get(DS)) : (short) number(row.values[DS]);
			double av = set.containsKey(AV) ? number(set.get(AV)) : number(row.values[AV]);
			if (row.sample != null)
				store.deleteHistory(p, row.sample.tm, row.sample.tm);
			if (row.sample == null)
				store.setValue(p, set.containsKey(TM) ? tm : 0, ds, av);
			else if (stmt instanceof UpdateNode)
				store.putHistory(p, tm, ds, av);
			item(result, p.id, p.fullName, 0);
		}
		return result;
	}

	/** The rows of Realtime or Archive that the WHERE clause (null: all) keeps. */
	private List<Row> rows(String table, ValueNode where) throws Failed {
		List<Row> rows = new ArrayList<Row>();
		boolean archive = archive(table);
		for (Store.Item p : store.points()) {
			if (archive) {
				for (Store.Sample s : store.history(p, Integer.MIN_VALUE, Integer.MAX_VALUE))
					rows.add(new Row(p, s));
			} else {
				rows.add(new Row(p, null));
			}
		}
		List<Row> kept = new ArrayList<Row>();
		for (Row row : rows)
			if (where == null || Boolean.TRUE.equals(value(where, row.values)))
				kept.add(row);
		return kept;
	}

	/** Evaluates a WHERE node: AND, =, &lt;, &gt;, &lt;=, &gt;=, IN, BETWEEN, columns, constants. */
	private Object value(ValueNode node, Object[] row) throws Failed {
		if (node instanceof ConstantNode)
			return ((ConstantNode) node).getValue();
		if (node instanceof ColumnReference && row != null)
			return row[column(((ColumnReference) node).getColumnName())];
		if (node instanceof AndNode)
			return Boolean.TRUE.equals(value(((AndNode) node).getLeftOperand(), row))
					&& Boolean.TRUE.equals(value(((AndNode) node).getRightOperand(), row));
		if (node instanceof BinaryRelationalOperatorNode) {
			BinaryRelationalOperatorNode b = (BinaryRelationalOperatorNode) node;
			int c = compare(value(b.getLeftOperand(), row), value(b.getRightOperand(), row));
			switch (b.getOperatorType()) {
			case BinaryRelationalOperatorNode.EQUALS_RELOP:
				return c == 0;
			case BinaryRelationalOperatorNode.LESS_THAN_RELOP:
				return c < 0;
			case BinaryRelationalOperatorNode.GREATER_THAN_RELOP:
				return c > 0;
			case BinaryRelationalOperatorNode.LESS_EQUALS_RELOP:
				return c <= 0;
			case BinaryRelationalOperatorNode.GREATER_EQUALS_RELOP:
				return c >= 0;
			default:
				break;
			}
		}
		if (node instanceof InListOperatorNode) {
			InListOperatorNode il = (InListOperatorNode) node;
			Object v = value(il.getLeftOperand().getNodeList().get(0), row);
			for (ValueNode item : il.getRightOperandList().getNodeList())
				if (compare(v, value(item, row)) == 0)
					return true;
			return false;
		}
		if (node instanceof BetweenOperatorNode) {
			BetweenOperatorNode b = (BetweenOperatorNode) node;
			Object v = value(b.getLeftOperand(), row);
			return compare(v, value(b.getRightOperandList().get(0), row)) >= 0
					&& compare(v, value(b.getRightOperandList().get(1), row)) <= 0;
		}
		throw new Failed(OPService.ERROR_PARAM, "unsupported expression " + node);
	}

	/** Numbers (or text that reads as a number or a time) by value, other text ignoring case. */
	private static int compare(Object a, Object b) throws Failed {
		if (a instanceof Number || b instanceof Number)
			return Double.compare(seconds(a), seconds(b));
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}

	/** A number, or text holding a number or a time 'yyyy-MM-dd HH:mm:ss' (seconds). */
	private static double seconds(Object v) throws Failed {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v));
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(v)).getTime() / 1000;
			} catch (ParseException pe) {
				throw new Failed(OPService.ERROR_PARAM, "not a number: " + v);
			}
		}
	}

	private static double number(Object v) throws Failed {
		return v == null ? 0 : seconds(v);
	}

	private static int column(String name) throws Failed {
		for (int i = 0; i < COLUMNS.length; i++)
			if (COLUMNS[i].equalsIgnoreCase(name))
				return i;
		throw new Failed(OPService.ERROR_PARAM, "no column " + name);
	}

	private static boolean archive(String table) throws Failed {
		if ("Archive".equalsIgnoreCase(table))
			return true;
		if ("Realtime".equalsIgnoreCase(table))
			return false;
		throw new Failed(OPService.ERROR_NEXIST, "no table " + table);
	}

	private static Table result() {
		Table t = new Table("Result");
		t.addColumn("ID", 4, 0);
		t.addColumn("GN", 9, 0);
		t.addColumn("EC", 4, 0);
		return t;
	}

	private static void item(Table result, Object id, Object gn, int ec) {
		Object[] r = result.append();
		r[0] = id;
		r[1] = gn;
		r[2] = (long) ec;
	}

	// ----------------------------------------------------------- Update action

	/**
	 * OPCommand's Update: per row (by GN or ID) the DS bits under the DS column's mask (its length)
	 * become the row's, and AV the row's when the column is there.
	 */
	private Table command(Table content) throws Failed {
		int byName = content.column("GN"), byId = content.column("ID");
		int ds = content.column("DS"), av = content.column("AV");
		if (ds < 0 || byName < 0 && byId < 0)
			throw new Failed(OPService.ERROR_PARAM, "Update needs GN or ID, and DS");
		int mask = content.lengths.get(ds);
		Table result = result();
		for (Object[] row : content.rows) {
			Store.Item p = byName >= 0 ? store.get(String.valueOf(row[byName])) : store.get((int) number(row[byId]));
			if (p == null || !p.isPoint()) {
				item(result, byId >= 0 ? row[byId] : null, byName >= 0 ? row[byName] : null, OPService.ERROR_NEXIST);
				continue;
			}
			short status = (short) (p.as & ~mask | (int) number(row[ds]) & mask);
			store.setValue(p, av >= 0 ? 0 : p.tm, status, av >= 0 ? number(row[av]) : p.av);
			item(result, p.id, p.fullName, 0);
		}
		return result;
	}

	// ----------------------------------------------------------- subscriptions

	/** Subscribes to points of Realtime (ids, names or, with neither, all) and sends the snapshot. */
	private void subscribe(Request r) throws IOException {
		try {
			if (r.table == null || archive(r.table.name))
				throw new Failed(OPService.ERROR_COMMAND, "subscriptions are for Realtime");
			List<Integer> columns = new ArrayList<Integer>();
			for (String name : r.table.names) {
				if (name.equals("*")) {
					for (int i = 0; i < COLUMNS.length; i++)
						columns.add(i);
				} else {
					columns.add(column(name));
				}
			}
			Set<Integer> set = null;
			if (r.ids != null && r.ids.length > 0) {
				set = new HashSet<Integer>();
				for (long id : r.ids)
					set.add((int) id);
			} else if (r.names != null && r.names.length > 0) {
				set = new HashSet<Integer>();
				for (String name : r.names)
					if (store.get(name) != null)
						set.add(store.get(name).id);
			}
			synchronized (out) {
				subscribed = columns;
				ids = set;
			}
			store.addListener(this);
			if ("1".equals(r.option("Snapshot"))) {
				List<Store.Item> points = new ArrayList<Store.Item>();
				for (Store.Item p : store.points())
					if (set == null || set.contains(p.id))
						points.add(p);
				event(points);
			}
		} catch (Failed e) {
			synchronized (out) {
				out.writeInt(Request.EVENT);
				Table.writeError(out, e.errno, e.getMessage());
				out.flush();
			}
		}
		ack();
	}

	/** ACK 0: the subscription, or its change, is in place. */
	private void ack() throws IOException {
		synchronized (out) {
			out.writeInt(Request.ACK);
			out.writeInt(0);
			out.flush();
		}
	}

	/** ADD or REMOVE of ids (n -1: all), answered with ACK 0. */
	private void change(boolean add) throws IOException {
		int n = in.readInt();
		Set<Integer> given = new HashSet<Integer>();
		for (int i = 0; i < n; i++)
			given.add((int) in.readLong());
		synchronized (out) {
			if (!add && n < 0) {
				ids = new HashSet<Integer>();
			} else if (!add && ids == null) {
				ids = new HashSet<Integer>();
				for (Store.Item p : store.points())
					if (!given.contains(p.id))
						ids.add(p.id);
			} else if (ids != null) {
				if (add)
					ids.addAll(given);
				else
					ids.removeAll(given);
			}
			ack();
		}
	}

	@Override
	public void valueChanged(Store.Item point) {
		synchronized (out) {
			if (subscribed == null || ids != null && !ids.contains(point.id))
				return;
		}
		try {
			event(Collections.singletonList(point));
		} catch (IOException e) {
			store.removeListener(this);
		}
	}

	/** An EVENT with the subscribed columns of the points. */
	private void event(List<Store.Item> points) throws IOException {
		List<Row> rows = new ArrayList<Row>();
		for (Store.Item p : points)
			rows.add(new Row(p, null));
		synchronized (out) {
			out.writeInt(Request.EVENT);
			table("Realtime", subscribed, rows).writeResponse(out);
			out.flush();
		}
	}
}
