package com.belbelio.cm.webdav;

import com.belbelio.libs.webdav.server.WebDavConstants;

/**
 * This interface contains constants used by the the CM WebDAV classes.
 */
public interface CMWebDavConstants extends WebDavConstants {
	
	// Keys for configuration entries
    public final static String KEY_CM_HOST = "com.belbelio.libs.httpconnectivity.host";
    /**
     * These strings are the names of configuration entries for the CM host and port, not the
     * values themselves.
     */
    public final static String KEY_CM_PORT = "com.belbelio.libs.httpconnectivity.port";

	// Frame for login
	public final static String WEBDAV_FRAME = "npswebdav";
}
