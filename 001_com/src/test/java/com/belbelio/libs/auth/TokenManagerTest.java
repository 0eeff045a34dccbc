/*
 * Checks that tokens made by a manager with a secret hold for one login only and are refused once
 * altered, malformed, missing or expired. The test reads a token as a time before its first colon
 * followed by the rest, and shifts that time by one to show that the check covers it.
 */
package com.belbelio.libs.auth;

import junit.framework.TestCase;

public class TokenManagerTest extends TestCase {

	private TokenManager createManager(String secret) {
		TokenManager manager = new TokenManager();
		manager.setSecret(secret);
		return manager;
	}

	public void testTokenIsValidForItsLoginOnly() {
		TokenManager manager = createManager("secret");
		String token = manager.createToken("jdoe");
		assertTrue(manager.isValid("jdoe", token));
		assertFalse(manager.isValid("admin", token));
		// another secret, as an application that does not share it
		assertFalse(createManager("other").isValid("jdoe", token));
	}

	public void testTamperedMalformedAndExpiredTokensAreRefused() throws Exception {
		TokenManager manager = createManager("secret");
		String token = manager.createToken("jdoe");
		int colon = token.indexOf(':');
		long time = Long.parseLong(token.substring(0, colon));
		// Raising the time part by one leaves the rest intact, yet the token fails.
		assertFalse(manager.isValid("jdoe", (time + 1) + token.substring(colon)));
		// Changing only the last character also makes the token fail.
		assertFalse(manager.isValid("jdoe", token.substring(0, token.length() - 1) + "x"));
		assertFalse(manager.isValid("jdoe", "garbage"));
		assertFalse(manager.isValid("jdoe", null));

		// With validity 0 and a few milliseconds elapsed, the token made earlier has expired.
		manager.setValidity(0);
		Thread.sleep(5);
		assertFalse(manager.isValid("jdoe", token));
	}
}
