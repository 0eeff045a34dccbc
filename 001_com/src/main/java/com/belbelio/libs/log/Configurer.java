package com.belbelio.libs.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;

/**
 * Changes the configuration of the logging system at run time.
 */
public final class Configurer {

	private Configurer() {
	}

	/**
	 * Sets the level of the log4j logger behind the given log. A null level makes the logger
	 * inherit the level of its parent. Logs that are not backed by log4j are left as they are.
	 *
	 * @param log the log whose level is set
	 * @param level the new level, or null
	 */
	public static void setLevel(Log log, Level level) {
		if (log instanceof Log4JLogger) {
			((Log4JLogger) log).getLogger().setLevel(level == null ? null : level._level);
		}
	}
}
