package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;

class TestSessionData extends SessionData {
    UserPreferences prefs;
    private final ViewModePreferencesPageTest test;


    TestSessionData(ViewModePreferencesPageTest test) {
        // Built before test is set, so the preferences never see it.
        this.prefs = new TestUserPreferences(this, null, null, null, null);
        this.test = test;
    }

    public synchronized UserInfo getUserInfo() {
     return new TestUserInfo(this);}

    public UserPreferences getPreferences() {
        return prefs;
    }
}
