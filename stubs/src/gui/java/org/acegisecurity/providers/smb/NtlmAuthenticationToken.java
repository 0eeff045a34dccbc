// Stand-in for outside code that cannot be had here: NTLM sign-in against a domain controller, a
// sign-in service, for Acegi. It holds only what the GUI calls.
package org.acegisecurity.providers.smb;

import jcifs.smb.NtlmPasswordAuthentication;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.AbstractAuthenticationToken;

/**
 * The NTLM credentials of a user: the principal is the user's login, the credentials are the
 * NTLM credentials themselves.
 */
public class NtlmAuthenticationToken extends AbstractAuthenticationToken {

	private final NtlmPasswordAuthentication _ntlm;

	/**
	 * Creates a token that is not yet authenticated.
	 *
	 * @param ntlm the NTLM credentials of the user
	 */
	public NtlmAuthenticationToken(NtlmPasswordAuthentication ntlm) {
		super(new GrantedAuthority[0]);
		_ntlm = ntlm;
	}

	/**
	 * @return the user's login
	 */
	public Object getPrincipal() {
		return _ntlm.getUsername();
	}

	/**
	 * @return the NTLM credentials
	 */
	public Object getCredentials() {
		return _ntlm;
	}

	/**
	 * @return the NTLM credentials
	 */
	public NtlmPasswordAuthentication getNtlmPasswordAuthentication() {
		return _ntlm;
	}
}
