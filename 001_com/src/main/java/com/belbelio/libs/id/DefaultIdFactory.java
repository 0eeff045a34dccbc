package com.belbelio.libs.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates ids of a prefix, the creation time of the factory and a counter, all in letters and
 * digits, e.g. <code>e1k2m3n4o5-1</code>. The time part keeps ids apart from those of an earlier
 * run, which a session restored by the container may still hold. Thread-safe.
 */
public class DefaultIdFactory implements IdFactory {

	/**
	 * A shared factory for ids that need no prefix of their own, usable as HTML ids.
	 */
	public static final DefaultIdFactory factory = new DefaultIdFactory("i");

	private final String _prefix;

	private final AtomicLong _counter = new AtomicLong();

	/**
	 * Creates a factory whose ids start with <code>prefix</code>.
	 */
	public DefaultIdFactory(String prefix) {
		_prefix = prefix + Long.toString(System.currentTimeMillis(), 36) + "-";
	}

	public String createId() {
		return _prefix + Long.toString(_counter.incrementAndGet(), 36);
	}
}
