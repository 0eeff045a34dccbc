package com.belbelio.libs.log;

/**
 * A log level, as set with {@link Configurer#setLevel}. The names are those of log4j, e.g.
 * "DEBUG", "INFO", "WARN", "ERROR".
 */
public final class Level {

	/** The level INFO. */
	public static final Level INFO = new Level(org.apache.log4j.Level.INFO);

	/** The log4j level this level stands for. */
	final org.apache.log4j.Level _level;

	private Level(org.apache.log4j.Level level) {
		_level = level;
	}

	/**
	 * Returns the level with the given name, ignoring case. An unknown name or null gives
	 * {@link #INFO}.
	 *
	 * @param name the name of the level, e.g. "DEBUG"
	 * @return the level
	 */
	public static Level getLevel(String name) {
		return new Level(org.apache.log4j.Level.toLevel(name, org.apache.log4j.Level.INFO));
	}

	/**
	 * Returns the name of the level, e.g. "INFO".
	 */
	public String toString() {
		return _level.toString();
	}
}
