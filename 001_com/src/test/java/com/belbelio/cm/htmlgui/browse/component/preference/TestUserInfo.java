/*
 * Minimal user info for tests, holding only the session that created it.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.libs.htmlgui.UserInfo;

class TestUserInfo extends UserInfo {
    private final TestSessionData sessionData;

    TestUserInfo(TestSessionData sessionData) {
        super();
        this.sessionData = sessionData;
    }
}
