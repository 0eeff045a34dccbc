/*
 * Handles username and password logins, including those built from tickets that carry a password.
 * It sets the password on the session user's XMLAPI client and authenticates that client with the
 * backend.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class PasswordAuthenticationProvider extends NpsAuthenticationProvider {

  public boolean supports(Class authentication) {
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
  }

  protected void authenticate(Authentication authentication, SessionData sessionData,
      UserInfo userInfo) throws FatalErrorException,
      XMLAPIAuthenticationException {
    String password = (String) authentication.getCredentials();
    // A missing credential is sent as an empty password rather than null.
    if (password == null) {
      password = "";
    }
    try{      
      userInfo.getClient().setPassword(password);
      CMUserProxyAccessor.authenticate(SystemInfo.getInstance().getXmlapiConfig(), userInfo.getClient());
    }catch (XMLAPIAuthenticationException e) {
      throw e;
    } catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
  }

}
