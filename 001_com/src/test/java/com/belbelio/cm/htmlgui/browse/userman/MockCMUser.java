/*
 * A test user that builds a CMUser from the given manager, login, names, email address, super-user
 * flag and groups. It always passes an empty set as the final CMUser argument.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.CMUserManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MockCMUser extends CMUser {
  
  public MockCMUser(CMUserManager manager, String login, String realName, String shortTitle, 
                    boolean isExpired, String emailAddress, boolean isSuperUser, 
                    CMUserHandle contactHandle, CMGroupHandle primaryGroupHandle, 
                    Set groupHandles, List userProperties) {
    super(manager, login, realName, shortTitle, emailAddress, isSuperUser, primaryGroupHandle, 
          groupHandles, Collections.EMPTY_SET);
  }

}
