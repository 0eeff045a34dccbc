/*
 * Pins NTLM authentication to one domain controller, resolved once from a configured host name.
 * Every request is checked against that same address, which is null if the host was never set.
 */
package com.belbelio.cm.htmlgui.auth;

import java.net.UnknownHostException;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.smb.SmbNtlmAuthenticationProvider;

public class NtlmAuthenticationProvider
    extends SmbNtlmAuthenticationProvider {

  private UniAddress _domainController;

  public void setDomainControllerHost(String host) throws UnknownHostException {
    _domainController = UniAddress.getByName(host, false);
  }

  protected UniAddress getDomainController(Authentication authentication,
      NtlmPasswordAuthentication ntlmAuthentication) {
    return _domainController;
  }

}
