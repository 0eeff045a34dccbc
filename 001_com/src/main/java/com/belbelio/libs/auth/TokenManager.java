package com.belbelio.libs.auth;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Makes and checks login tokens, by which another application that shares the secret sends a
 * user here to be logged in without a password. A token is the time it was made (milliseconds
 * since 1970), a colon, and the hex HMAC-SHA256 of that time, a colon and the login, keyed with
 * the secret. It is valid for its login during the validity around that time. Spring sets the
 * properties <code>secret</code> and, optionally, <code>validity</code>.
 */
public class TokenManager {

	/** The default validity of a token, in seconds. */
	public static final long DEFAULT_VALIDITY = 300;

	private static final String ALGORITHM = "HmacSHA256";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private byte[] _secret;

	private long _validity = DEFAULT_VALIDITY * 1000;

	/**
	 * Sets the secret shared with the applications that make tokens.
	 */
	public void setSecret(String secret) {
		_secret = secret.getBytes(UTF8);
	}

	/**
	 * Sets how long a token stays valid, in seconds, before and after the time it was made (the
	 * clocks of the two applications may differ).
	 */
	public void setValidity(long seconds) {
		_validity = seconds * 1000;
	}

	/**
	 * Makes a token for the given login, valid from now on.
	 *
	 * @param login the login
	 * @return the token
	 * @throws IllegalStateException if no secret is set
	 */
	public String createToken(String login) {
		return createToken(login, System.currentTimeMillis());
	}

	/**
	 * Tells whether the token was made for the given login with this secret, within the
	 * validity. While the secret is empty, no token is valid.
	 *
	 * @param login the login
	 * @param token the token
	 * @return true if the token is valid for the login
	 * @throws IllegalStateException if no secret is set
	 */
	public boolean isValid(String login, String token) {
		if (login == null || token == null || _secret != null && _secret.length == 0) {
			return false;
		}
		int colon = token.indexOf(':');
		if (colon < 0) {
			return false;
		}
		long time;
		try {
			time = Long.parseLong(token.substring(0, colon));
		} catch (NumberFormatException e) {
			return false;
		}
		if (Math.abs(System.currentTimeMillis() - time) > _validity) {
			return false;
		}
		return MessageDigest.isEqual(createToken(login, time).getBytes(UTF8), token.getBytes(UTF8));
	}

	private String createToken(String login, long time) {
		if (_secret == null) {
			throw new IllegalStateException("Property secret is not set");
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(_secret, ALGORITHM));
			byte[] hash = mac.doFinal((time + ":" + login).getBytes(UTF8));
			return time + ":" + new String(Hex.encodeHex(hash));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available: " + e);
		}
	}
}
