package com.belbelio.libs.log;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;

/**
 * Cache event listener that writes the events of a cache to a log at debug level, e.g.
 * "page expired: edit_1f".
 */
public class CacheLogger implements CacheEventListener {

	private final Log _log;

	private final String _name;

	/**
	 * @param log the log to write to
	 * @param name the name of the cached things, put in front of each message
	 */
	public CacheLogger(Log log, String name) {
		_log = log;
		_name = name;
	}

	private void log(String event, Element element) {
		if (_log.isDebugEnabled()) {
			_log.debug(_name + " " + event + ": " + element.getObjectKey());
		}
	}

	/**
	 * Logs the removal of an element.
	 */
	public void notifyElementRemoved(Ehcache cache, Element element) {
		log("removed", element);
	}

	/**
	 * Logs a new element.
	 */
	public void notifyElementPut(Ehcache cache, Element element) {
		log("put", element);
	}

	/**
	 * Logs the replacement of an element.
	 */
	public void notifyElementUpdated(Ehcache cache, Element element) {
		log("updated", element);
	}

	/**
	 * Logs the expiry of an element.
	 */
	public void notifyElementExpired(Ehcache cache, Element element) {
		log("expired", element);
	}

	/**
	 * Logs the eviction of an element.
	 */
	public void notifyElementEvicted(Ehcache cache, Element element) {
		log("evicted", element);
	}

	/**
	 * Logs the removal of all elements.
	 */
	public void notifyRemoveAll(Ehcache cache) {
		_log.debug(_name + " all removed");
	}

	/**
	 * Holds no resources, so does nothing.
	 */
	public void dispose() {
	}

	/**
	 * Returns a copy writing to the same log.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
