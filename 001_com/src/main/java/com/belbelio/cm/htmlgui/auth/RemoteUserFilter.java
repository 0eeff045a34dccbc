/*
 * Logs in each request from the user name the servlet container reports as the remote user. The
 * name is wrapped in a RemoteUserAuthentication and passed to the injected AuthenticationManager.
 * On success the result goes into the security context and the request continues down the chain.
 * If there is no remote user, or authentication throws anything, the context is cleared and the
 * response gets status 403 without calling the rest of the chain.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.http.HttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.context.SecurityContextHolder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteUserFilter extends HttpFilter {

  /**
   * Must be injected before the first request. Otherwise the resulting exception is caught like
   * any failed login and the request is answered with 403.
   */
  private AuthenticationManager _authenticationManager;
  private final Log _logger = LogFactory.getLog(getClass());

  public void doHttpFilter(HttpServletRequest request,
                           HttpServletResponse response,
                           FilterChain chain) throws IOException, ServletException {

    String login = request.getRemoteUser();
    if (login != null) {
      try {
        Authentication authResult =
                _authenticationManager.authenticate(new RemoteUserAuthentication(login));
        successfulAuthentication(request, response, authResult);
        chain.doFilter(request, response);
        // Returning here keeps a request that passed from also reaching the failure handling
        // below.
        return;
      } catch (Exception e) {
        _logger.warn("Exception while trying to login user with" +
                "Login " + login, e);
      }
    } else {
      _logger.warn("No remote user set");
    }
    unsuccessfulAuthentication(request, response, login);
  }

  public AuthenticationManager getAuthenticationManager() {
    return _authenticationManager;
  }

  public void setAuthenticationManager(AuthenticationManager authenticationManager) {
    _authenticationManager = authenticationManager;
  }

  protected void successfulAuthentication(HttpServletRequest request,
                                          HttpServletResponse response,
                                          Authentication authResult) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Authentication success: " + authResult.toString());
    }
    SecurityContextHolder.getContext().setAuthentication(authResult);
  }

  protected void unsuccessfulAuthentication(HttpServletRequest req, HttpServletResponse resp,
                                            String login) throws IOException, ServletException {
    SecurityContextHolder.getContext().setAuthentication(null);
    resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

}
