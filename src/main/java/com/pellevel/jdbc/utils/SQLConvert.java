package com.pellevel.jdbc.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLConvert {

	/**
	 * A quoted literal (kept), a "--" comment up to the line end, or a block comment.
	 */
	private static final Pattern COMMENT = Pattern.compile("('(?:[^']|'')*')|--[^\\r\\n]*|/\\*.*?\\*/", Pattern.DOTALL);

	/**
	 * Drops the comments of sql and leaves the rest, quoted literals included, as it is. For
	 * example, "select * from t -- all" gives "select * from t ".
	 */
	public static String removeComment(String sql) {
		Matcher m = COMMENT.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group(1) == null ? "" : Matcher.quoteReplacement(m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
