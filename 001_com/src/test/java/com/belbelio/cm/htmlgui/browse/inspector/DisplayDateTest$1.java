package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;

/**
 * Session data stub whose user info uses the "dd.MM.yyyy HH:mm" format.
 */
class DisplayDateTest$1 extends SessionData {
    private final DisplayDateTest outer;

    DisplayDateTest$1(DisplayDateTest outer) {
        super();

        this.outer = outer;
    }

    public synchronized UserInfo getUserInfo() {
        return new DisplayDateTest$1$1(this);
    }
}
