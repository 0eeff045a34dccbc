package com.belbelio.libs.webdav.server;

/**
 * Constants of the WebDAV protocol (RFC 2518).
 */
public interface WebDavConstants {

	/** The namespace of the WebDAV elements. */
	public static final String DAV_NAMESPACE = "DAV:";

	/** The status of a multistatus answer. */
	public static final int SC_MULTI_STATUS = 207;
}
