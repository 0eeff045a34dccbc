package com.belbelio.libs.htmlgui;

import java.util.EventObject;

/**
 * Tells a {@link SessionBindingListener} which session data is unbound. The source is the
 * session data.
 */
public class SessionBindingEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param sessionData the session data that is unbound
     */
    public SessionBindingEvent(SessionData sessionData) {
        super(sessionData);
    }

    /**
     * Returns the session data that is unbound.
     */
    public SessionData getSessionData() {
        return (SessionData) getSource();
    }
}
