/*
 * Authenticates a user against the content management backend once per session through a template
 * method. The final authenticate builds a UserInfo and lets a subclass run the credential check,
 * then loads user data and preferences into the SessionData singleton. Later calls in the same
 * session skip the backend and only rebuild the granted authorities from the stored user's global
 * permissions. Backend rejections become BadCredentialsException with the original as cause. Any
 * other failure becomes AuthenticationServiceException carrying a localized connection-refused
 * message.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.GlobalPermission;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.util.List;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.AuthenticationServiceException;
import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.AuthenticationProvider;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.providers.smb.NtlmAuthenticationToken;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NpsAuthenticationProvider implements AuthenticationProvider {

  protected Log _log = LogFactory.getLog(getClass());

  public final Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    _log.debug("authenticate: " + authentication);
    String login = (String) authentication.getPrincipal();
    SessionData sessionData = SessionData.getInstance();
    // Only a session without user info triggers the backend login. An exception before the user
    // info is stored leaves it unset, so the next attempt runs the full login again.
    if (sessionData.getUserInfo() == null) {
      UserInfo userInfo = new UserInfo(login);
      userInfo.setSessionId(sessionData.getSessionId());
      try {
        authenticate(authentication, sessionData, userInfo);
        userInfo.initUserData();
        sessionData.setUserInfo(userInfo);
        sessionData.setPreferences(UserPreferences.createInstance(
            SystemInfo.getInstance().getXmlapiConfig(),
            userInfo.getClient(), userInfo.getPreferences()));
        setAuthenticationAttribute(authentication);
        _log.info("User authenticated: " + login);
      } catch (XMLAPIAuthenticationException e) {
        _log.info("Authentication failed for user: " + login);
        // Keeping the original as cause lets the login page show the backend's localized message
        // instead of "authentication failed".
        throw new BadCredentialsException("authentication failed", e);
      } catch (Exception e) {
        _log.error("system error during authentication", e);
        throw new AuthenticationServiceException(getConnectionRefusedMessage());
      }
    }
    // The returned token repeats the incoming principal and credentials and adds one authority per
    // global permission; a user with no permissions gets an empty array.
    GrantedAuthority[] auth = getGrantedAuthorities(sessionData.getUserInfo().getUser());
    return new UsernamePasswordAuthenticationToken(
        authentication.getPrincipal(), authentication.getCredentials(), auth);
  }

  /**
   * Stores in the session whether the login came through NTLM. The remote-user provider in this
   * package overrides it to test its own token type instead.
   */
  void setAuthenticationAttribute(Authentication authentication) {
    SessionData.getInstance().put("remote_authenticated",
        new Boolean(authentication instanceof NtlmAuthenticationToken));
  }

  private GrantedAuthority[] getGrantedAuthorities(CMUser user) {
    Object[] permissions = user.getGlobalPermissions().toArray();
    GrantedAuthority[] auth = new GrantedAuthority[permissions.length];
    for (int i = 0; i < auth.length; i++) {
      auth[i] = new GrantedAuthorityImpl(((GlobalPermission) permissions[i]).getName());
    }
    return auth;
  }

  protected abstract void authenticate(Authentication authentication, SessionData sessionData,
    UserInfo userInfo) throws FatalErrorException, XMLAPIAuthenticationException;

  /**
   * Builds the text from the error_connectionToCmRefused key of the browse localizer bundle, using
   * the installed locales.
   */
  private String getConnectionRefusedMessage() {
    LocalizedMessage message = new LocalizedMessage("error_connectionToCmRefused",
      "com.belbelio.cm.htmlgui.browse.localizer");
    List locales = SystemInfo.getInstance().getInstalledLocales();
    return message.get(locales);
  }

}
