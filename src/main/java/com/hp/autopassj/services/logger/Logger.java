package com.hp.autopassj.services.logger;

import java.util.logging.Level;

/**
 * Logs through java.util.logging under the name it was asked for; where names the method that
 * logs.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public void error(String where, String message) {
		logger.logp(Level.SEVERE, logger.getName(), where, message);
	}

	public void info(String where, String message) {
		logger.logp(Level.INFO, logger.getName(), where, message);
	}
}
