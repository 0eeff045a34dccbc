/*
 * Test user that passes each argument straight to CMUser and supplies empty sets for the two extra
 * set arguments, so tests only give the fields they care about.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.CMUserManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class MockCMUser extends CMUser {

    public MockCMUser(CMUserManager userManager, String login, String realName,
                      String displayTitle, boolean userLocked, String emailAddress,
                      boolean userIsSuperUser, CMUserHandle owner, CMGroupHandle defaultGroup,
                      Set groups, List externalAttributes) {
        // The two empty sets come between groups and externalAttributes in CMUser's argument
        // order.
        super(userManager, login, realName, displayTitle, userLocked, emailAddress, userIsSuperUser,
              owner, defaultGroup, groups, Collections.EMPTY_SET, Collections.EMPTY_SET,
              externalAttributes);
    }

}
