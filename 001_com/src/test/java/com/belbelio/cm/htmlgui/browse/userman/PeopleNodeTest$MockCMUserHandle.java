/*
 * Handle stub that needs no manager: fetchPeople returns the given user, and the login comes from
 * that user.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMPeople;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMUser;

class MockCMUserHandle extends CMPeopleHandle {

    private CMUser _cmUser;

    public MockCMUserHandle(CMUser cmUser) {
        super(null, null, cmUser.getLogin());
        _cmUser = cmUser;
    }

    public CMPeople fetchPeople() {
        return _cmUser;
    }

}
