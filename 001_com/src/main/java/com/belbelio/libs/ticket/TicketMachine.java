package com.belbelio.libs.ticket;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Hex;

/**
 * Hands out tickets for credentials and exchanges them back. A ticket is a random string that
 * can be passed in a URL instead of the credential; it can be exchanged once.
 */
public class TicketMachine {

	private static final int TICKET_BYTES = 20;

	private static final TicketMachine _instance = new TicketMachine();

	private final SecureRandom _random = new SecureRandom();

	/** The credentials by their tickets. */
	private final Map _credentials = new HashMap();

	private TicketMachine() {
	}

	/**
	 * Returns the ticket machine of the application.
	 */
	public static TicketMachine getInstance() {
		return _instance;
	}

	/**
	 * Returns the ticket machine of the given servlet context. The classes of a web application
	 * are loaded for its context alone, so this is the instance {@link #getInstance()} returns,
	 * and both see the same tickets.
	 *
	 * @param context the servlet context of the web application
	 */
	public static TicketMachine getInstance(ServletContext context) {
		return _instance;
	}

	/**
	 * Issues a new ticket for the given credential.
	 *
	 * @param credential the credential the ticket stands for
	 * @return the ticket
	 */
	public String createTicket(Credential credential) {
		byte[] bytes = new byte[TICKET_BYTES];
		_random.nextBytes(bytes);
		String ticket = new String(Hex.encodeHex(bytes));
		synchronized (_credentials) {
			_credentials.put(ticket, credential);
		}
		return ticket;
	}

	/**
	 * Exchanges a ticket for its credential. The ticket is used up by this.
	 *
	 * @param ticket the ticket
	 * @return the credential, or null if the ticket is unknown or was used before
	 */
	public Credential getCredential(String ticket) {
		synchronized (_credentials) {
			return (Credential) _credentials.remove(ticket);
		}
	}
}
