/*
 * Logs users in from a "ticket" request parameter, by default on /ticketLogin. The ticket is
 * looked up in the TicketMachine singleton and the stored credential becomes an authentication
 * token. The configured AuthenticationManager then checks that token.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.ticket.Credential;
import com.belbelio.libs.ticket.TicketMachine;

import javax.servlet.http.HttpServletRequest;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationCredentialsNotFoundException;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.providers.AbstractAuthenticationToken;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.ui.AbstractProcessingFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TicketProcessingFilter extends AbstractProcessingFilter {

  private static Log _log = LogFactory.getLog(TicketProcessingFilter.class);

  public TicketProcessingFilter() {
    super();
  }

  /**
   * AbstractProcessingFilter uses this path when no processing URL is configured.
   */
  public String getDefaultFilterProcessesUrl() {
    return "/ticketLogin";
  }

  public Authentication attemptAuthentication(HttpServletRequest request)
      throws AuthenticationException {
    String ticket = request.getParameter("ticket");
    _log.debug("attempting authentication with ticket: " + ticket);
    // A missing parameter and an unknown ticket fail with different exception types, and both fail
    // before the authentication manager is asked.
    if (ticket == null) {
      throw new AuthenticationCredentialsNotFoundException("parameter 'ticket' is missing");
    }
    Credential credential = getCredential(ticket);
    _log.debug("found credential: " + credential);
    if (credential == null) {
      throw new BadCredentialsException("invalid ticket: " + ticket);
    }
    AbstractAuthenticationToken authToken = createAuthenticationToken(credential);
    _log.debug("authentication token: " + authToken);
    return getAuthenticationManager().authenticate(authToken);
  }

  private AbstractAuthenticationToken createAuthenticationToken(Credential credential) {
    String login = credential.getLogin();
    String password = credential.getPassword();
    // A credential with a password yields a UsernamePasswordAuthenticationToken, which
    // PasswordAuthenticationProvider supports. One with a null password falls back to its token.
    if (password != null) {
      return new UsernamePasswordAuthenticationToken(login, password);
    } else {
      return new UsernameTokenAuthenticationToken(login, credential.getToken());
    }
  }


  private Credential getCredential(String ticket) {
    return TicketMachine.getInstance().getCredential(ticket);
  }

}
