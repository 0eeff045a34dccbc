// Stand-in for outside code that cannot be had here: NTLM sign-in against a domain controller, a
// sign-in service, for Acegi. It holds only what the GUI calls. The domain controller it asks is
// the stand-in dcstub.DomainController.
package org.acegisecurity.providers.smb;

import dcstub.DomainController;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.AuthenticationServiceException;
import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.providers.AuthenticationProvider;

/**
 * Authenticates an {@link NtlmAuthenticationToken} by logging its NTLM credentials on to the
 * domain controller that a subclass names.
 */
public abstract class SmbNtlmAuthenticationProvider implements AuthenticationProvider {

	/**
	 * Logs the token's credentials on to the domain controller.
	 *
	 * @param authentication an {@link NtlmAuthenticationToken}
	 * @return an authenticated token with the same credentials
	 * @throws BadCredentialsException if the controller refuses the credentials
	 * @throws AuthenticationServiceException if there is no controller
	 */
	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		NtlmPasswordAuthentication ntlm =
				((NtlmAuthenticationToken) authentication).getNtlmPasswordAuthentication();
		UniAddress domainController = getDomainController(authentication, ntlm);
		if (domainController == null) {
			throw new AuthenticationServiceException("no domain controller");
		}
		if (!DomainController.logon(domainController, ntlm)) {
			throw new BadCredentialsException("NTLM logon refused for " + ntlm.getName());
		}
		NtlmAuthenticationToken result = new NtlmAuthenticationToken(ntlm);
		result.setDetails(authentication.getDetails());
		result.setAuthenticated(true);
		return result;
	}

	/**
	 * @param authentication the class of a token
	 * @return true for {@link NtlmAuthenticationToken}s
	 */
	public boolean supports(Class authentication) {
		return NtlmAuthenticationToken.class.isAssignableFrom(authentication);
	}

	/**
	 * Returns the domain controller that checks the credentials.
	 *
	 * @param authentication the token being authenticated
	 * @param ntlmAuthentication its NTLM credentials
	 * @return the domain controller, or null if there is none
	 */
	protected abstract UniAddress getDomainController(Authentication authentication,
			NtlmPasswordAuthentication ntlmAuthentication);
}
