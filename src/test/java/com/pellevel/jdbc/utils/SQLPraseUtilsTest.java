/*
 * Exercises SQLPraseUtils.sqlPrase and SQLConvert.removeComment. A SELECT yields lower-cased field
 * and table names, plus ids from an equality or IN condition on id. A DELETE yields null, and any
 * other WHERE shape throws OPException.
 */
package com.pellevel.jdbc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pellevel.OPException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** A SELECT gives its fields, table and ids; other statements null or an error. */
public class SQLPraseUtilsTest {

	private final SQLPraseUtils utils = new SQLPraseUtils();

	@Test
	public void selectGivesFieldsTableAndIds() throws Exception {
		// Names come back lower-cased, and the quoted '2' is read like the bare 1, so both ids
		// arrive as Long values.
		SQLPraseResult r = utils.sqlPrase("select ID, AV from Realtime where id in (1, '2')");
		assertEquals(Arrays.asList("id", "av"), r.getFieldList());
		assertEquals(Arrays.asList("realtime"), r.getTableNameList());
		assertEquals(Arrays.asList(1L, 2L), r.getIdList());
		assertEquals(Arrays.asList(5L), utils.sqlPrase("select * from Realtime where ID = 5").getIdList());
		r = utils.sqlPrase("select * from Archive");
		assertEquals(Arrays.asList("*"), r.getFieldList());
		// With no WHERE the id list is empty rather than null.
		assertEquals(Collections.emptyList(), r.getIdList());
	}

	@Test
	public void otherStatementsAndShapes() throws Exception {
		assertNull(utils.sqlPrase("delete from Realtime where id = 1"));
		// Four refused shapes: a condition on a field other than id, a range on id, two conditions
		// joined by and, and an IN on another field.
		for (String where : new String[] { "AV > 1", "id > 1", "id = 1 and id = 2", "gn in ('a')" }) {
			try {
				utils.sqlPrase("select * from Realtime where " + where);
				fail(where);
			} catch (OPException e) {
				// not supported
			}
		}
	}

	@Test
	public void removeCommentKeepsLiterals() {
		// The -- inside quotes survives, while the line comment up to its newline and the block
		// comment are dropped, leaving the spaces around them.
		assertEquals("select '--x' from t \n where 1", SQLConvert.removeComment("select '--x' from t -- c\n/* d */ where 1"));
	}
}
