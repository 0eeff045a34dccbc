/*
 * Authenticates a login against a token by asking the injected TokenManager whether the pair is
 * valid, and only handles authentication objects of the username-token kind. The token manager
 * must be set before use, and afterPropertiesSet rejects a missing one once Spring has applied the
 * properties.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import org.acegisecurity.Authentication;
import org.springframework.beans.factory.InitializingBean;

public class TokenAuthenticationProvider extends NpsAuthenticationProvider
    implements InitializingBean {

  private TokenManager _tokenManager;

  public void setTokenManager(TokenManager tokenManager) {
    _tokenManager = tokenManager;
  }

  public void afterPropertiesSet() throws Exception {
    if (_tokenManager == null) {
      throw new IllegalStateException("Property tokenManager is not set");
    }
  }

  public boolean supports(Class authentication) {
    return UsernameTokenAuthenticationToken.class.isAssignableFrom(authentication);
  }

  protected void authenticate(Authentication authentication, SessionData sessionData, UserInfo userInfo)
      throws FatalErrorException, XMLAPIAuthenticationException {
    String token = (String) authentication.getCredentials();
    // The credentials are read as the token string. An invalid pair ends authentication with an
    // exception naming the login, and a valid pair returns normally.
    if (!_tokenManager.isValid(userInfo.getLogin(), token)) {
      throw new XMLAPIAuthenticationException(userInfo.getLogin());
    }
  }
}
