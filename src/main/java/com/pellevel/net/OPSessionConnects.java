/*
 * Extends the pooled connections with a daemon thread that polls dynamic values for a set of point
 * names about once a second and caches them. Names sit in requestPointNames with a round count in
 * requestPointNamesLifeCyc. Each round decrements the counts, drops the names that reach zero,
 * fetches the rest through one connection and refills responsePointDynamicDatas. The thread also
 * advances serverTime by the elapsed time and runs until closeAll interrupts it.
 */
package com.pellevel.net;

import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.utils.UUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OPSessionConnects extends OPPooledConnects {

	private int MaxPointDynamicAge = 5; // 请求点的默认生存周期（请求轮数）

	/**
	 * Boxed copy of the default age of 5 rounds.
	 */
	final Integer MaxPointDynamicAgeInteger = new Integer(MaxPointDynamicAge); // 点动态的生存周期

	final HashSet<String> requestPointNames = new HashSet<String>();

	// 用来存储 LifeCyc信息 ,key是点名称，value是生命周期
	final ConcurrentMap<String, Integer> requestPointNamesLifeCyc = new ConcurrentHashMap<String, Integer>();

	ConcurrentMap<String, OPDynamicData> responsePointDynamicDatas = new ConcurrentHashMap();

	long serverTime = 0;

	public OPSessionConnects(String ip, int port, String user, String password) {
		super(ip, port, user, password);
		// The thread field is initialized after super has built the pool and before this body
		// runs, so it exists when it is started here.
		this.requestPointDynamicThread.setDaemon(true);
		this.requestPointDynamicThread.start();
	}

	public IOPConnect createConnect(SocketIO socket) {
		OPSessionConnect connect = new OPSessionConnect();
		return super.createConnect(connect, socket);
	}

	private Thread requestPointDynamicThread = new Thread(new Runnable() {
		private IOPConnect connect = null;
		private int count = 0;

		private void initConnect() {
			this.connect = OPSessionConnects.this.getConnect();
		}

		public void run() {

			this.initConnect();
			while (!Thread.currentThread().isInterrupted()) {
				long start = System.currentTimeMillis();
				HashSet<String> points = requestPointNames;
				if (points.size() <= 0) {
					threadRefreshServerTime(start, points);
					continue;
				}

				String requestNames[] = null;

				synchronized (points) {

					HashSet<String> deadPointNames = new HashSet<String>();

					// Locks are taken in this order, the names set first and then the counts;
					// other code that holds both should keep the same order to avoid deadlock.
					synchronized (requestPointNamesLifeCyc) {

						for (String pn : points) {
							// 检查该点生命周期是否消亡。
							int value = requestPointNamesLifeCyc.get(pn)
									.intValue();
							// A count of 5 that is never renewed becomes 4, 3, 2 and 1 over four
							// rounds, in which the name is fetched, and reaches 0 in the fifth
							// round, where it is dropped before the fetch.
							if (--value <= 0) {
								requestPointNamesLifeCyc.remove(pn);
								deadPointNames.add(pn);

							} else {
								requestPointNamesLifeCyc.put(pn, value);
							}
						}

					}

					if (!deadPointNames.isEmpty())
						points.removeAll(deadPointNames);

					if (points.size() <= 0) {
						continue;
					}

					requestNames = points.toArray(new String[points
							.size()]);
				}
				if (this.connect != null) {
					try {

						// Because the map is cleared and refilled under its own lock, a reader
						// that locks the same map sees either the previous full set or the new
						// one.
						synchronized (responsePointDynamicDatas) {
							responsePointDynamicDatas.clear();
							Map<String, OPDynamicData> map = connect
									.getPointDynamicDatas(requestNames);
							UUtils.putAll(responsePointDynamicDatas, map);
							map = null;
						}

					} catch (IOException e) {

						OPLogger.error(e);
						closeConnect(connect);
						this.connect = getConnect();
						System.gc();
					}
				} else if (this.count++ > 60) {
					initConnect();
					this.count = 0;
				}

				threadRefreshServerTime(start, points);
			}

		}
	});

	private void threadRefreshServerTime(long start, HashSet<String> points) {
		try {
			long cost = System.currentTimeMillis() - start;
			// A round that took 300 ms sleeps 700 ms and adds 1000; a round that took 995 ms
			// leaves 5 ms, skips the sleep and adds 995.
			long sleepTime = 1000 - cost;
			if (sleepTime > 10) {
				Thread.sleep(sleepTime);
				refreshServerTime(1000);
			} else {
				refreshServerTime(cost);
			}

		} catch (InterruptedException e) {
			// closeAll interrupts the thread; the flag ends its loop.
			Thread.currentThread().interrupt();
		}
	}

	private void refreshServerTime(long delta) {
		// A serverTime of zero has not been set yet, so it stays at zero instead of being advanced
		// from zero.
		if (serverTime != 0)
			serverTime = serverTime + delta;
	}

	/**
	 * Also stops the polling thread and empties its cache, so that connections taken after this
	 * read from the server.
	 */
	public void closeAll() {
		this.requestPointDynamicThread.interrupt();
		super.closeAll();
		synchronized (responsePointDynamicDatas) {
			responsePointDynamicDatas.clear();
		}
	}

}
