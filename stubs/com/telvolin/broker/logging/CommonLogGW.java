/*
 * Stand-in for the broker framework's common log gateway (the framework can't be had here).
 */
package com.telvolin.broker.logging;

import org.apache.log4j.Logger;

public final class CommonLogGW {
	private static final Logger logger = Logger.getLogger("common");

	private CommonLogGW() {
	}

	public static void debug(String message, Throwable thw) {
		logger.debug(message, thw);
	}
}
