package com.pellevel.net.common;

import com.pellevel.net.log.OPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages of one request, so that they are logged together at its end.
 */
public class LogArray {

	private List<String> messages = new ArrayList<String>();

	public void add(String message) {
		messages.add(message);
	}

	/**
	 * Logs the collected messages behind the title as one warning; nothing is logged when none
	 * were added.
	 */
	public void warning(String title) {
		if (messages.size() > 0)
			OPLogger.warning(title + messages);
	}
}
