/*
 * Invalidates every session the SessionManager reports and answers with a plain-text log of each
 * session id, followed by DONE.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.page.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ResetServlet extends HttpServlet {

	private static final long serialVersionUID = -3733623482520075482L;

	/** @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse) */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		resp.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		SessionManager sm = SessionManager.getInstance();
		// The sessions are copied into a new list first, so the loop runs over a snapshot that
		// invalidation cannot alter.
		Collection<HttpSession> sessions = new ArrayList<HttpSession>(sm.getSessions());
		for (Iterator<HttpSession> i = sessions.iterator(); i.hasNext();) {
			HttpSession httpSession = i.next();
			// Each id is written both to standard output and to the response.
			System.out.println("invalidating session " + httpSession.getId());
			out.write("invalidating session " + httpSession.getId() + "\n");
			httpSession.invalidate();
		}
		out.write("DONE\n");
		out.close();
	}

}
