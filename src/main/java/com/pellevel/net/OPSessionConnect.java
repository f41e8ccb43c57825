package com.pellevel.net;

import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.pool.SocketIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Session模式的连接：按点名读取的实时值来自所属OPSessionConnects的轮询缓存
 */
class OPSessionConnect extends OPPooledConnect {
	private OPSessionConnects connects;

	public void setSocket(OPPooledConnects connects, SocketIO socketIO)
			throws IOException, UsersException {
		this.connects = (OPSessionConnects) connects;
		super.setSocket(connects, socketIO);
	}

	/**
	 * Each name joins the polled names with a renewed lifetime. A name that was already polled is
	 * answered from the cache once the polling thread has filled it; the others are read from the
	 * server (the cache may still hold a value from before a name dropped out). The polling
	 * thread's own reads, made while it holds the cache to refill it, go to the server without
	 * renewing any lifetime.
	 */
	public Map<String, OPDynamicData> getPointDynamicDatas(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0
				|| Thread.holdsLock(connects.responsePointDynamicDatas))
			return super.getPointDynamicDatas(pointNames);
		Set<String> newNames = new HashSet<String>();
		// Same lock order as the polling thread: the names, then their lifetimes.
		synchronized (connects.requestPointNames) {
			synchronized (connects.requestPointNamesLifeCyc) {
				for (String pn : pointNames) {
					connects.requestPointNamesLifeCyc.put(pn,
							connects.MaxPointDynamicAgeInteger);
					if (connects.requestPointNames.add(pn))
						newNames.add(pn);
				}
			}
		}
		Map<String, OPDynamicData> result = new HashMap<String, OPDynamicData>();
		List<String> missing = new ArrayList<String>();
		synchronized (connects.responsePointDynamicDatas) {
			for (String pn : pointNames) {
				OPDynamicData data = newNames.contains(pn) ? null
						: connects.responsePointDynamicDatas.get(pn);
				if (data == null)
					missing.add(pn);
				else
					result.put(pn, data);
			}
		}
		if (!missing.isEmpty()) {
			Map<String, OPDynamicData> map = super.getPointDynamicDatas(missing
					.toArray(new String[missing.size()]));
			if (map != null)
				result.putAll(map);
		}
		return result;
	}
}
