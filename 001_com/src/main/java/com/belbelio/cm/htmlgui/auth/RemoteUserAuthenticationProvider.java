/*
 * Handles RemoteUserAuthentication tokens created from the container's remote user. The backend
 * authenticates the session user's client without a password, and the session is marked as
 * remotely authenticated.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import org.acegisecurity.Authentication;

public class RemoteUserAuthenticationProvider
    extends NpsAuthenticationProvider {

  protected void authenticate(Authentication authentication, SessionData sessionData,
      UserInfo userInfo) throws FatalErrorException,
      XMLAPIAuthenticationException {
    try {
      SystemInfo systemInfo = SystemInfo.getInstance();
      XMLAPIClient client = userInfo.getClient();
      CMUserProxyAccessor.authenticate(systemInfo.getXmlapiConfig(), client);
      // The base class calls setAuthenticationAttribute again after this method returns, and both
      // calls store the same value.
      setAuthenticationAttribute(authentication);
      _log.debug("User authenticated: " + userInfo.getLogin());
    } catch (XMLAPIAuthenticationException e) {
      throw e;
    } catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
  }

  public boolean supports(Class authentication) {
    return RemoteUserAuthentication.class.isAssignableFrom(authentication);
  }

  /**
   * Overrides the base version so the remote_authenticated flag is true for
   * RemoteUserAuthentication tokens rather than NTLM ones.
   */
  void setAuthenticationAttribute(Authentication authentication) {
    SessionData.getInstance().put("remote_authenticated",
      new Boolean(authentication instanceof RemoteUserAuthentication));
  }

}
