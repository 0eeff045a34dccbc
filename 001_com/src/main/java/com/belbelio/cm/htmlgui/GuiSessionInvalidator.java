/*
 * Clears a session for reuse without invalidating it. Every attribute is removed except those
 * whose names start with the gui.session. or ACEGI_SECURITY_ prefix, and the full attribute list
 * is written to the trace log before and after.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.pm.SessionInvalidator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GuiSessionInvalidator implements SessionInvalidator {
	public static final String GUI_SESSION_PREFIX = "gui.session.";
	private static final String ACEGI_SECURITY_PREFIX = "ACEGI_SECURITY_";
	private static Log _log = LogFactory.getLog(GuiSessionInvalidator.class);

	public void invalidateSession(HttpSession session) {
		_log.trace("Session vor invalidate: ");
		trace(session);
	    // remove all attributes not starting with GUI_SESSION_PREFIX or ACEGI_SECURITY_PREFIX
	    Iterator attributeNames = Collections.list(session.getAttributeNames()).iterator();
	    while(attributeNames.hasNext()) {
	    	String attributeName = (String) attributeNames.next();
			if (!attributeName.startsWith(GUI_SESSION_PREFIX)
					&& !attributeName.startsWith(ACEGI_SECURITY_PREFIX)) {
				session.removeAttribute(attributeName);
			}
	    }
		_log.trace("Session nach invalidate: ");
		trace(session);
	}

	/**
	 * Logs each attribute as its name, runtime class and value, between start and end markers.
	 */
	private static void trace(HttpSession session) {
		_log.trace("---Session-Start---");
	    for (Enumeration i = session.getAttributeNames(); i.hasMoreElements();) {
			String attr = (String)i.nextElement();
			_log.trace(attr+" ->"+session.getAttribute(attr).getClass()+" "+session.getAttribute(attr));
		}
		_log.trace("---Session-End---");
	}

}
