package com.belbelio.libs.htmlgui;

import java.util.EventListener;

/**
 * Listens for the end of a user session.
 */
public interface SessionBindingListener extends EventListener {

    /**
     * Called when the session data is unbound from its session.
     */
    void valueUnbound(SessionBindingEvent bindingEvent);
}
