package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.UserInfo;

import java.text.SimpleDateFormat;

class DisplayDateTest$1$1 extends UserInfo {
    private final DisplayDateTest$1 outer;

    DisplayDateTest$1$1(DisplayDateTest$1 outer) {
        super();

        this.outer = outer;
    }

    /**
     * Fixed day-first format with minutes, independent of any user setting.
     */
    public synchronized SimpleDateFormat getUserDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }
}
