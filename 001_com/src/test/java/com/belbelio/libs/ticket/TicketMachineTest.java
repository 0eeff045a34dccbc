/*
 * Checks that a ticket created through the global TicketMachine is exchanged for the very same
 * credential through the machine obtained for a servlet context, and only once: the second
 * exchange and an unknown ticket both give null.
 */
package com.belbelio.libs.ticket;

import junit.framework.TestCase;

import org.springframework.mock.web.MockServletContext;

public class TicketMachineTest extends TestCase {

	public void testTicketIsExchangedOnce() {
		Credential credential = new Credential("jdoe", null, "token", "/news");
		String ticket = TicketMachine.getInstance().createTicket(credential);
		// the servlet context's machine sees the same tickets
		TicketMachine machine = TicketMachine.getInstance(new MockServletContext());
		assertSame(credential, machine.getCredential(ticket));
		assertNull(machine.getCredential(ticket));
		assertNull(TicketMachine.getInstance().getCredential("unknown"));
	}
}
