/*
 * Carries a login as principal and a token as credentials, in the form the token authentication
 * provider declares it supports.
 */
package com.belbelio.cm.htmlgui.auth;

import org.acegisecurity.providers.AbstractAuthenticationToken;

/**
 * Special {@link org.acegisecurity.Authentication} object to authenticate with a username and token.
 */
public class UsernameTokenAuthenticationToken extends AbstractAuthenticationToken {
  private static final long serialVersionUID = 650L;

  private String _login;
  private String _token;

  public UsernameTokenAuthenticationToken(String login, String token) {
    // No authorities are passed, since none are known before the token has been checked.
    super(null);
    _login = login;
    _token = token;
  }

  // interface: Authentication

  public Object getPrincipal() {
    return _login;
  }

  public Object getCredentials() {
    return _token;
  }

  // interface: Object

  public String toString() {
    // Formats as the class name with login and token in parentheses, for example
    // UsernameTokenAuthenticationToken(jdoe, abc).
    return new StringBuffer()
        .append("UsernameTokenAuthenticationToken(")
        .append(_login)
        .append(", ")
        .append(_token)
        .append(")")
        .toString();
  }
}
