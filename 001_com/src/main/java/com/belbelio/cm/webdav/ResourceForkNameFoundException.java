/*
 * A WebDAV error with HTTP status 406 whose message holds the offending path, which getPath
 * returns.
 */
package com.belbelio.cm.webdav;

import com.belbelio.libs.webdav.server.WebDavException;

import javax.servlet.http.HttpServletResponse;

public class ResourceForkNameFoundException extends WebDavException {

    public ResourceForkNameFoundException(String path) {
        super(HttpServletResponse.SC_NOT_ACCEPTABLE, path);
    }

    public String getPath() {
        return getMessage();
    }

}
