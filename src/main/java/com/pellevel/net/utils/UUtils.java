package com.pellevel.net.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class UUtils {

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return an array of count copies of the same date
	 */
	public static Date[] getCopyArray(Date date, int count) {
		Date[] dates = new Date[count];
		Arrays.fill(dates, date);
		return dates;
	}

	/**
	 * Reverses the array in place (the server sends history newest first).
	 */
	public static void reverseArray(Object[] array) {
		Collections.reverse(Arrays.asList(array));
	}

	/**
	 * The interval, in seconds, that covers the whole range from to to. Without millisecond times
	 * the server sees both ends as whole seconds, so the range is taken between them; with
	 * millisecond times a part of a second counts as a whole one. Null ends give 0.
	 */
	public static int getInterval(Date from, Date to, boolean isMs) {
		if (from == null || to == null)
			return 0;
		if (isMs)
			return (int) Math.ceil((to.getTime() - from.getTime()) / 1000.0);
		return (int) (to.getTime() / 1000 - from.getTime() / 1000);
	}

	/**
	 * Puts the entries of from into to, leaving out null keys and values (a ConcurrentMap takes
	 * none); a null from adds nothing.
	 */
	public static <K, V> void putAll(Map<K, V> to, Map<K, V> from) {
		if (from == null)
			return;
		for (Map.Entry<K, V> entry : from.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null)
				to.put(entry.getKey(), entry.getValue());
		}
	}
}
