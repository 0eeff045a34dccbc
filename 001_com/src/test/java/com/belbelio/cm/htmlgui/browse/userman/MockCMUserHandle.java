package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMPeople;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMUser;

public class MockCMUserHandle extends CMPeopleHandle {
  
  private CMUser _cmUser;

  /**
   * The handle's second argument is the user's login, and the wrapped user is kept for the
   * overrides below.
   */
  public MockCMUserHandle(CMUser cmUser) {
    super(null, cmUser.getLogin());
    _cmUser = cmUser;
  }

  public CMPeople fetchPeople() {
    return _cmUser;
  }

  /**
   * The short title is the login, so a PeopleNode over this handle shows the login as its
   * identifier and login column.
   */
  public String getShortTitle() {
    return _cmUser.getLogin();
  }

  /**
   * Does nothing, since the wrapped user is held directly.
   */
  public void refresh() { }

}
