// Stand-in for the plant real-time database server: its history queries (sample, span, plot) and
// statistics, computed from the samples in the Store.
package com.pellevel.stubs.server;

import com.pellevel.stubs.server.Store.Item;
import com.pellevel.stubs.server.Store.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * History answers of the stand-in server. Times are seconds; lists are oldest first. The history
 * is taken as a step curve: a sample holds until the next one.
 */
public class HistoryQuery {

	/** Kinds of history: 0 sample, 1 span, 2 plot; statistics 8 flow, 9 max, 10 min, 11 time-weighted
	 * average, 12 arithmetic average, 13 variance, 15 all of them. */
	public static final int SAMPLE = 0, SPAN = 1, PLOT = 2, FLOW = 8, MAX = 9, MIN = 10, TIME_AVG = 11,
			AVG = 12, VARIANCE = 13, ALL = 15;
	/** Status bit "bad" of AS, set where no value is known. */
	public static final short BAD = 1 << 9;

	/** A value at every interval step from from to to inclusive: the last sample at or before it. */
	public static List<Sample> span(Store store, Item p, int from, int to, int interval) {
		List<Sample> list = new ArrayList<Sample>();
		for (long t = from; t <= to; t += Math.max(interval, 1)) {
			Sample s = store.historyAt(p, (int) t);
			list.add(s == null ? new Sample((int) t, BAD, 0) : new Sample((int) t, s.as, s.av));
		}
		return list;
	}

	/** Per interval [t, t + interval) within [from, to]: its first, min, max and last samples. */
	public static List<Sample> plot(Store store, Item p, int from, int to, int interval) {
		List<Sample> list = new ArrayList<Sample>();
		for (long t = from; t <= to; t += Math.max(interval, 1)) {
			List<Sample> in = store.history(p, (int) t, (int) Math.min(t + Math.max(interval, 1) - 1, to));
			if (in.isEmpty())
				continue;
			Sample min = in.get(0), max = in.get(0);
			for (Sample s : in) {
				if (s.av < min.av)
					min = s;
				if (s.av > max.av)
					max = s;
			}
			for (Sample s : in)
				if (s == in.get(0) || s == min || s == max || s == in.get(in.size() - 1))
					list.add(s);
		}
		return list;
	}

	/** One statistics record of an interval (OPSumStatData's fields: avg time-weighted, cavg arithmetic). */
	public static class Stat {
		public int time;
		public short status;
		public double sum, max, min, avg, cavg, variance;
		public int maxTime, minTime;

		/** The value of a single kind 8..13. */
		public double value(int kind) {
			switch (kind) {
			case FLOW:
				return sum;
			case MAX:
				return max;
			case MIN:
				return min;
			case TIME_AVG:
				return avg;
			case AVG:
				return cavg;
			default:
				return variance;
			}
		}
	}

	/**
	 * Statistics per interval [t, min(t + interval, to)) for t from from while t &lt; to. With fill
	 * (fill mode nonzero) the value held at the start of each interval counts as a sample there.
	 * An interval without any value has status BAD.
	 */
	public static List<Stat> stats(Store store, Item p, int from, int to, int interval, boolean fill) {
		List<Stat> list = new ArrayList<Stat>();
		for (long t = from; t < to; t += Math.max(interval, 1)) {
			int a = (int) t, b = (int) Math.min(t + Math.max(interval, 1), to);
			List<Sample> in = store.history(p, a, b - 1);
			Sample held = store.historyAt(p, a);
			if (fill && held != null && (in.isEmpty() || in.get(0).tm != a))
				in.add(0, new Sample(a, held.as, held.av));
			Stat st = new Stat();
			st.time = a;
			st.maxTime = a;
			st.minTime = a;
			list.add(st);
			if (in.isEmpty()) {
				st.status = BAD;
				continue;
			}
			st.max = st.min = in.get(0).av;
			st.maxTime = st.minTime = in.get(0).tm;
			double total = 0;
			for (int i = 0; i < in.size(); i++) {
				Sample s = in.get(i);
				int end = i + 1 < in.size() ? in.get(i + 1).tm : b;
				st.sum += s.av * (end - s.tm);
				total += s.av;
				if (s.av > st.max) {
					st.max = s.av;
					st.maxTime = s.tm;
				}
				if (s.av < st.min) {
					st.min = s.av;
					st.minTime = s.tm;
				}
			}
			st.cavg = total / in.size();
			for (Sample s : in)
				st.variance += (s.av - st.cavg) * (s.av - st.cavg) / in.size();
			int span = b - in.get(0).tm;
			st.avg = span > 0 ? st.sum / span : st.cavg;
		}
		return list;
	}
}
