package com.belbelio.libs.webdav.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for WebDAV answers.
 */
public class WebDavUtils {

	private WebDavUtils() {
	}

	/**
	 * Formats a date as HTTP does (RFC 1123), e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	public static String rfc1123Format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
