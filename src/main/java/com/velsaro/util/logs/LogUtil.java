package com.velsaro.util.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Logging over SLF4J, messages take {} placeholders
 * </p>
 */
public class LogUtil {
	private static Logger logger = LoggerFactory.getLogger(LogUtil.class);

	public static void debug(String message) {
		logger.debug(message);
	}

	public static void info(String format, Object[] arguments) {
		logger.info(format, arguments);
	}
}
