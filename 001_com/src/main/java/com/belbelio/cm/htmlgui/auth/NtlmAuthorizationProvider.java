/*
 * Handles NtlmAuthenticationToken logins by asking the backend to authenticate the session user's
 * XMLAPI client without setting any password on it.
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
import org.acegisecurity.providers.smb.NtlmAuthenticationToken;

public class NtlmAuthorizationProvider extends NpsAuthenticationProvider {

  public boolean supports(Class clazz) {
    return NtlmAuthenticationToken.class.isAssignableFrom(clazz);
  }

  protected void authenticate(Authentication authentication, SessionData sessionData,
      UserInfo userInfo) throws FatalErrorException,
      XMLAPIAuthenticationException {
    try {
      SystemInfo systemInfo = SystemInfo.getInstance();
      XMLAPIClient client = userInfo.getClient();
      CMUserProxyAccessor.authenticate(systemInfo.getXmlapiConfig(), client);
    } catch (XMLAPIAuthenticationException e) {
      // Backend rejections pass through unchanged so the base class reports bad credentials. Other
      // localizable errors become FatalErrorException, which the base class reports as a refused
      // connection.
      throw e;
    } catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
  }

}
