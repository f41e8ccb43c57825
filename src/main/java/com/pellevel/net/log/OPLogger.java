/*
 * Static front to one java.util.logging logger: config, info and warning pass messages at their
 * levels, and error logs a throwable at SEVERE with its message and stack trace.
 */
package com.pellevel.net.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the client library, over java.util.logging (logger "com.pellevel.net").
 */
public class OPLogger {

	private static final Logger LOGGER = Logger.getLogger("com.pellevel.net");

	public static void config(String message) {
		LOGGER.config(message);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void warning(String message) {
		LOGGER.warning(message);
	}

	public static void error(Throwable e) {
		LOGGER.log(Level.SEVERE, e.getMessage(), e);
	}
}
