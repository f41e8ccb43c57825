/*
 * Turns a SQL string into a SQLPraseResult for a single-table SELECT. sqlPrase parses it with the
 * FoundationDB SQLParser and hands SELECT cursor statements to praseSelectSql. That method
 * collects the selected column names, the first FROM table and any ids given by a WHERE of the
 * form id = constant or id IN (...). The result column list is kept in a field that each parse
 * overwrites. Any other statement shape yields null, while an unsupported WHERE or missing columns
 * or table raises OPException.
 */
package com.pellevel.jdbc.utils;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.BinaryRelationalOperatorNode;
import com.foundationdb.sql.parser.CharConstantNode;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.InListOperatorNode;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.NumericConstantNode;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.RowConstructorNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.StatementNode;
import com.foundationdb.sql.parser.ValueNode;
import com.foundationdb.sql.parser.ValueNodeList;
import com.pellevel.OPException;

import java.util.List;
import java.util.Vector;

public class SQLPraseUtils {

	private ResultColumnList resultColumnList;

	public SQLPraseResult sqlPrase(String sql) throws StandardException,
			OPException {
		SQLParser parser = new SQLParser();
		StatementNode stmt = parser.parseStatement(sql);
		// Only a query statement whose result set is a plain SELECT node is handled; anything
		// else, such as a UNION, falls through to return null instead of throwing.
		if (stmt.getNodeType() == NodeTypes.CURSOR_NODE) {
			ResultSetNode rsn = ((CursorNode) stmt).getResultSetNode();
			if (rsn.getNodeType() == NodeTypes.SELECT_NODE) {
				return praseSelectSql((SelectNode) rsn);
			}
		}
		return null;
	}

	private SQLPraseResult praseSelectSql(SelectNode sn)
			throws StandardException, OPException {
		resultColumnList = sn.getResultColumns();
		if (resultColumnList == null || resultColumnList.size() == 0) {
			throw new OPException("sql语法有误!");
		}
		List<String> fieldList = new Vector<String>();
		// When the first result column has no name, as with SELECT *, the list is reported as the
		// single entry "*" and the other columns are not read.
		if (resultColumnList.get(0).getName() == null) {
			fieldList.add("*");
		} else {
			for (ResultColumn resultColumn : resultColumnList) {
				fieldList.add(resultColumn.getName());
			}
		}
		// Only the first FROM entry is read, and it must name a table; any further entries are
		// ignored.
		String tableName = sn.getFromList().size() == 0
				|| sn.getFromList().get(0).getTableName() == null ? null
				: sn.getFromList().get(0).getTableName().toString();
		if (tableName == null) {
			throw new OPException("sql语法有误!");
		}
		List<String> tableNameList = new Vector<String>();
		tableNameList.add(tableName);
		List<Long> idList = new Vector<Long>();
		// With no WHERE clause idList stays empty. Constant ids go through Long.parseLong, so a
		// constant such as 1.5 or 'a' throws NumberFormatException rather than OPException.
		if (sn.getWhereClause() != null) {
			if (sn.getWhereClause() instanceof InListOperatorNode) {
				InListOperatorNode where = (InListOperatorNode) sn
						.getWhereClause();
				// The left side must be a row whose first column is named id in any letter case.
				// For example, ID IN (1, '2', 3) yields the ids 1, 2 and 3.
				if (where.getLeftOperand() instanceof RowConstructorNode
						&& ((RowConstructorNode) where.getLeftOperand())
								.getNodeList().get(0).getColumnName()
								.toLowerCase().equals("id")
						&& where.getRightOperandList() instanceof RowConstructorNode) {
					ValueNodeList rightList = ((RowConstructorNode) where
							.getRightOperandList()).getNodeList();
					if (rightList != null && rightList.size() > 0) {
						for (ValueNode node : rightList) {
							if (node instanceof NumericConstantNode) {
								idList.add(Long
										.parseLong(((NumericConstantNode) (node))
												.getValue().toString()));
							} else if (node instanceof CharConstantNode) {
								idList.add(Long
										.parseLong(((CharConstantNode) (node))
												.getValue().toString()));
							} else {
								// The first value that is not a numeric or string constant ends
								// the scan; ids read before it are kept and later ones are
								// dropped.
								break;
							}
						}
					}
				} else {
					throw new OPException("暂不支持的语法");
				}
			} else if (sn.getWhereClause() instanceof BinaryRelationalOperatorNode) {
				BinaryRelationalOperatorNode where = (BinaryRelationalOperatorNode) sn
						.getWhereClause();
				// Only "id = constant" is accepted; any other operator, such as id > 5, is rejected.
				if (where.getOperatorType() == BinaryRelationalOperatorNode.EQUALS_RELOP
						&& (where.getLeftOperand() instanceof ColumnReference)
						&& ((ColumnReference) where.getLeftOperand())
								.getColumnName().toLowerCase().equals("id")
						&& (where.getRightOperand() instanceof NumericConstantNode || where
								.getRightOperand() instanceof CharConstantNode)) {
					idList.add(Long
							.parseLong(where.getRightOperand() instanceof NumericConstantNode ? ((NumericConstantNode) where
									.getRightOperand()).getValue().toString()
									: ((CharConstantNode) where
											.getRightOperand()).getValue()
											.toString()));
				} else {
					throw new OPException("暂不支持的语法");
				}
			} else {
				throw new OPException("暂不支持的语法");
			}
		}
		return new SQLPraseResult("select", fieldList,
				tableNameList, idList);
	}

}
