// Stand-in for a sign-in service that cannot be had here: the domain controller that the NTLM
// single sign-on asks for its challenge and that checks the users' answers. It is not that
// service: it runs in the GUI's process, answers for any controller address, and knows only the
// users of its table below (the users of the CM stand-in's seed, each with the password of the
// seed). A user outside the table, or a wrong answer, is refused.
package dcstub;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;

/**
 * The domain controller: one challenge, made at start, as a controller keeps one for the
 * connection it is asked over; a logon is accepted when the user's NTLM (v1) or NTLMv2 answer to
 * that challenge matches the user's password.
 */
public class DomainController {

	private static final String[][] USERS = {
		{"root", "root"}, {"editor", "editor"}, {"jdoe", "jdoe"}, {"guest", "guest"}};

	private static final Map PASSWORDS = new HashMap();

	private static final byte[] CHALLENGE = new byte[8];

	static {
		for (int i = 0; i < USERS.length; i++) {
			PASSWORDS.put(USERS[i][0], USERS[i][1]);
		}
		new SecureRandom().nextBytes(CHALLENGE);
	}

	/**
	 * Returns the challenge that the browser answers.
	 *
	 * @param domainController the controller's address (any)
	 * @return the challenge, 8 bytes
	 */
	public static byte[] getChallenge(UniAddress domainController) {
		return CHALLENGE.clone();
	}

	/**
	 * Checks a user's answer to the challenge.
	 *
	 * @param domainController the controller's address (any)
	 * @param ntlm the user's domain, name and answers, as the handshake took them
	 * @return true if the user is known and the answer fits the password
	 */
	public static boolean logon(UniAddress domainController, NtlmPasswordAuthentication ntlm) {
		String password = (String) PASSWORDS.get(ntlm.getUsername());
		byte[] answer = ntlm.getUnicodeHash(CHALLENGE);
		if (password == null || answer == null || answer.length < 24) {
			return false;
		}
		byte[] expected;
		if (answer.length == 24) {
			expected = NtlmPasswordAuthentication.getNTLMResponse(password, CHALLENGE);
		} else {
			// NTLMv2: a keyed hash of the challenge and the client's data, then that data
			byte[] key = NtlmPasswordAuthentication.nTOWFv2(ntlm.getDomain(), ntlm.getUsername(),
					password);
			expected = NtlmPasswordAuthentication.getLMv2Response(key, CHALLENGE,
					Arrays.copyOfRange(answer, 16, answer.length));
		}
		return Arrays.equals(answer, expected);
	}
}
