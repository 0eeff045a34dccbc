package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.UserInfo;

import java.text.SimpleDateFormat;

class DisplayDateTest$2$1 extends UserInfo {
    private final DisplayDateTest$2 outer;

    DisplayDateTest$2$1(DisplayDateTest$2 outer) {
        super();

        this.outer = outer;
    }

    /**
     * Fixed year-first format with seconds, independent of any user setting.
     */
    public synchronized SimpleDateFormat getUserDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
    }
}
