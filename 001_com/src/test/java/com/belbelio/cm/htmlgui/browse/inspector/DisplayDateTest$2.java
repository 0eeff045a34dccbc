package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;

/**
 * Session data stub whose user info uses the "yyyy-MM-dd, HH:mm:ss" format.
 */
class DisplayDateTest$2 extends SessionData {
    private final DisplayDateTest outer;

    DisplayDateTest$2(DisplayDateTest outer) {
        super();

        this.outer = outer;
    }

    public synchronized UserInfo getUserInfo() {
        return new DisplayDateTest$2$1(this);
    }
}
