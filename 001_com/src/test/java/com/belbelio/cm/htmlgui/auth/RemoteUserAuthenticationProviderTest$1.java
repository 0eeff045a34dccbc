package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import org.acegisecurity.Authentication;

/**
 * Provider that accepts every token type and skips the CM check, so only the base-class session
 * handling runs.
 */
class RemoteUserAuthenticationProviderTest$1
    extends RemoteUserAuthenticationProvider {

  private final RemoteUserAuthenticationProviderTest test;

  RemoteUserAuthenticationProviderTest$1(RemoteUserAuthenticationProviderTest test) {
    this.test = test;
  }

  /**
   * Empty: every call succeeds without contacting the CM.
   */
  protected void authenticate(Authentication authentication,
      SessionData sessionData, UserInfo userInfo) throws FatalErrorException,
      XMLAPIAuthenticationException {
  }

  public boolean supports(Class authentication) {
    return true;
  }
}
