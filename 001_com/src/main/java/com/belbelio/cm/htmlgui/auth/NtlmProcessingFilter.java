package com.belbelio.cm.htmlgui.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationCredentialsNotFoundException;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.providers.smb.NtlmAuthenticationToken;
import org.acegisecurity.ui.AbstractProcessingFilter;

/**
 * Logs in through /sso/ntlm the user whose NTLM credentials the handshake filter
 * (com.belbelio.libs.auth.NtlmFilter) put on the request as its principal: first the domain
 * manager has the domain controller check the credentials (NtlmAuthenticationProvider), then the
 * authentication manager has the CM accept the login (NtlmAuthorizationProvider).
 */
public class NtlmProcessingFilter extends AbstractProcessingFilter {

  private AuthenticationManager _domainAuthenticationManager;

  public String getDefaultFilterProcessesUrl() {
    return "/sso/ntlm";
  }

  /**
   * @throws AuthenticationCredentialsNotFoundException if the request carries no NTLM
   *     credentials
   */
  public Authentication attemptAuthentication(HttpServletRequest request)
      throws AuthenticationException {
    Principal principal = request.getUserPrincipal();
    if (!(principal instanceof NtlmPasswordAuthentication)) {
      throw new AuthenticationCredentialsNotFoundException("no NTLM credentials");
    }
    Authentication domainLogon = _domainAuthenticationManager.authenticate(
        new NtlmAuthenticationToken((NtlmPasswordAuthentication) principal));
    return getAuthenticationManager().authenticate(domainLogon);
  }

  /**
   * Sets the manager that has the domain controller check the NTLM credentials.
   */
  public void setDomainAuthenticationManager(AuthenticationManager domainAuthenticationManager) {
    _domainAuthenticationManager = domainAuthenticationManager;
  }

}
