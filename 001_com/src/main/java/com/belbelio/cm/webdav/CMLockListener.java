/*
 * Rejects each WebDAV method event it handles by logging it and throwing an HTTP 501 Not
 * Implemented error.
 */
package com.belbelio.cm.webdav;

import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LOCK request listener.
 */
public class CMLockListener extends CMMethodListener {
    /**
     * Logger.
     */
    private static Log _log = LogFactory.getLog(CMLockListener.class);

    /**
     * Never returns normally, so no lock is created.
     */
    public void requestReceived(WebDavMethodEvent event) throws WebDavException {
        _log.debug("Handling event: " + event);

        // The message uses the request's own method name, so a LOCK request yields "LOCK not
        // implemented".
        throw new WebDavException(HttpServletResponse.SC_NOT_IMPLEMENTED,
            event.getRequest().getMethod() + " not implemented");
    }
}
