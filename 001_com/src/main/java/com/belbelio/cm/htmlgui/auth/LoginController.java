/*
 * Serves the login page. A logged-in user, or a request whose session does not match the one the
 * client asked for, is redirected to the start page. Otherwise the "login" view is returned, with
 * the last login name and an error message added when the session holds a failed authentication.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.Util;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.acegisecurity.AuthenticationException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class LoginController extends MultiActionController {

  public ModelAndView login(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // Returning null after the redirect tells Spring MVC the response is complete, so no view is
    // rendered.
    if (invalidRequestedSession(request)
        || SessionData.getInstance().getUserInfo() != null) {
      redirectToStartPage(response);
      return null;
    }
    ModelAndView mav = new ModelAndView("login");
    AuthenticationException e = getAuthenticationException(request);
    if (e != null) {
      mav.addObject("login", getAuthenticationLogin(request));
      mav.addObject("message", getMessage(e));
    }
    return mav;
  }

  private boolean invalidRequestedSession(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    // True when a session exists and its id differs from the requested one, e.g. a cookie asking
    // for "A" while the session is "B". A missing requested id also counts, since equals(null) is
    // false; without a session the result is false.
    return session != null && session.getId() != null
        && !session.getId().equals(request.getRequestedSessionId());
  }

  private void redirectToStartPage(HttpServletResponse response)
      throws IOException {
    URI uri = Util.getRawContextUri("/NPS/Start", null);
    response.sendRedirect(response.encodeRedirectURL(uri.toString()));
  }

  private String getMessage(AuthenticationException e) {
    Throwable cause = e.getCause();
    // A cause, such as the backend exception wrapped in BadCredentialsException, supplies its
    // localized text; a failure without one, like the connection-refused error, shows its own
    // message.
    return cause == null ? e.getMessage() : cause.getLocalizedMessage();
  }

  private AuthenticationException getAuthenticationException(HttpServletRequest request) {
    return (AuthenticationException) request.getSession().getAttribute("ACEGI_SECURITY_LAST_EXCEPTION");
  }

  private String getAuthenticationLogin(HttpServletRequest request) {
    return (String) request.getSession().getAttribute("ACEGI_SECURITY_LAST_USERNAME");
  }

}
