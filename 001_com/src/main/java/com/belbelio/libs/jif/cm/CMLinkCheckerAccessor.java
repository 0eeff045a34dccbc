package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Access to the link checker of the CM (entity <code>linkChecker</code>, one record per URL the
 * contents link to).
 */
public class CMLinkCheckerAccessor extends RemoteObjectAccessor {

	private static final Map STATUS_CLASSES = new HashMap();

	private static final Map URL_CLASSES = new HashMap();

	static {
		STATUS_CLASSES.put("isRunning", Boolean.class);
		STATUS_CLASSES.put("countOfExternalUrls", Integer.class);
		STATUS_CLASSES.put("countOfCheckedExternalUrls", Integer.class);
		STATUS_CLASSES.put("startedAt", XMLAPICalendar.class);
		URL_CLASSES.put("lastStatusChange", XMLAPICalendar.class);
		URL_CLASSES.put("lastChecked", XMLAPICalendar.class);
		URL_CLASSES.put("url", String.class);
		URL_CLASSES.put("sourceCount", String.class);
		URL_CLASSES.put("objType", String.class);
		URL_CLASSES.put("httpCode", String.class);
		URL_CLASSES.put("errorMessage", String.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMLinkCheckerAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>url</code>.
	 */
	public String getPrimaryKeyName() {
		return "url";
	}

	/**
	 * Returns <code>linkChecker</code>.
	 */
	public String getXMLName() {
		return "linkChecker";
	}

	/**
	 * Returns the link destinations that cannot be reached (action
	 * <code>linkChecker-unreachableUrls</code>).
	 *
	 * @return one map per URL: url, lastStatusChange and lastChecked (XMLAPICalendar, absent if
	 *         unknown), sourceCount (a number as a string), objType (absent for external URLs),
	 *         httpCode, errorMessage
	 */
	public List fetchUnreachableUrls() throws XMLAPIException {
		Element urls = (Element) performAction(null, "unreachableUrls", null, Element.class);
		return urls == null ? new ArrayList() : RecordDecoder.decodeList(urls, URL_CLASSES);
	}

	/**
	 * Returns the state of the checker (action <code>linkChecker-status</code>).
	 */
	public LinkCheckerStatus getStatus() throws XMLAPIException {
		Map status = RecordDecoder.decodeMap(
				(Element) performAction(null, "status", null, Element.class), STATUS_CLASSES);
		XMLAPICalendar startedAt = (XMLAPICalendar) status.get("startedAt");
		return new LinkCheckerStatus(Boolean.TRUE.equals(status.get("isRunning")),
				intValue(status.get("countOfExternalUrls")),
				intValue(status.get("countOfCheckedExternalUrls")),
				startedAt == null ? "" : startedAt.getUserConfigFormatted());
	}

	/**
	 * Starts a check of all external URLs (action <code>linkChecker-start</code>).
	 */
	public void start() throws XMLAPIException {
		performAction(null, "start", null, null);
	}

	/**
	 * Stops the running check (action <code>linkChecker-stop</code>).
	 */
	public void stop() throws XMLAPIException {
		performAction(null, "stop", null, null);
	}

	private static int intValue(Object number) {
		return number == null ? 0 : ((Integer) number).intValue();
	}
}
