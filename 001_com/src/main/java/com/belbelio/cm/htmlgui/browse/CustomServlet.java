/*
 * Base for servlets that serve a dialog: the dialog_id parameter of each request selects a Data
 * object stored in the session's SessionData. Subclasses read that object's ids and keep
 * per-dialog attributes through it. Login, locale and XMLAPI client come from the session's
 * UserInfo. A request without an HTTP session or initialized SessionData fails with
 * IllegalStateException, and a missing dialog id or Data object fails with ServletException.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class CustomServlet extends HttpServlet {
	public static final String DIALOG_ID = "dialog_id";

	protected final String getDialogId(HttpServletRequest request) throws ServletException {
		String id = request.getParameter(DIALOG_ID);
		if (id == null) {
			throw new ServletException(
				"parameter '" + DIALOG_ID + "' is missing in servlet request");
		}
		return id;
	}

	/**
	 * These return null when the session has no UserInfo, while getLocale falls back to the
	 * request's locale.
	 */
	protected final XMLAPIClient getCMClient(HttpServletRequest request) {
		UserInfo info = getInfo(request);
		return (info == null) ? null : info.getClient();
	}

	protected final String getLogin(HttpServletRequest request) {
		UserInfo info = getInfo(request);
		return (info == null) ? null : info.getLogin();
	}

	protected final Locale getLocale(HttpServletRequest request) {
		UserInfo info = getInfo(request);
		return (info == null) ? request.getLocale() : info.getLocale();
	}

	private UserInfo getInfo(HttpServletRequest request) {
		return getSessionData(request).getUserInfo();
	}

	protected final List getObjectIds(HttpServletRequest request) throws ServletException {
		return getData(request).getObjectIds();
	}

	protected final void setAttribute(HttpServletRequest request, String name, Object value)
			throws ServletException {
		getData(request).setAttribute(name, value);
	}

	protected final Object getAttribute(HttpServletRequest request, String name)
			throws ServletException {
		return getData(request).getAttribute(name);
	}

	protected final Object removeAttribute(HttpServletRequest request, String name)
			throws ServletException {
		return getData(request).removeAttribute(name);
	}

	private Data getData(HttpServletRequest request) throws ServletException {
		String dialogId = getDialogId(request);
		Data data = (Data)getSessionData(request).get(dialogId);
		if (data == null) {
			throw new ServletException("Data object is missing in session: " + dialogId);
		}
		return data;
	}

	private SessionData getSessionData(HttpServletRequest request) {
		// getSession(false) creates no session, so a request without one is rejected instead of
		// getting an empty session.
		HttpSession session = request.getSession(false);
		if (session == null) {
			throw new IllegalStateException("Servlet needs HTTP session!");
		}

		SessionData sessionData = SessionDataFilter.getSessionData(session);
		if (sessionData == null) {
			throw new IllegalStateException("Session not initialized!");
		}

		return sessionData;
	}

	public static class Data {
		/**
		 * Each Data gets its own id from BrowseUtil.getUniqueId when it is created.
		 */
		private final String _id = BrowseUtil.getUniqueId();
		private final List _objectIds;
		private final Map _attributes;

		public Data(List objectIds) {
			// The ids are copied, so later changes to the caller's list do not show here; null
			// becomes the shared immutable empty list.
			_objectIds = (objectIds == null) ? Collections.EMPTY_LIST : new ArrayList(objectIds);
			_attributes = new HashMap();
		}

		/**
		 * The context is not used, so this behaves like the one-argument constructor.
		 */
		public Data(RequestContext context, List objectIds) {
			this(objectIds);
		}

		public final String getId() {
			return _id;
		}

		/**
		 * These read the UserInfo of SessionData.getInstance() rather than of a request, and need
		 * one to be present.
		 */
		public String getLogin() {
			return getInfo().getLogin();
		}

		public Locale getLocale() {
			return getInfo().getLocale();
		}

		public XMLAPIClient getClient() {
			return getInfo().getClient();
		}

		private UserInfo getInfo() {
			return SessionData.getInstance().getUserInfo();
		}

		public List getObjectIds() {
			return _objectIds;
		}

		public void setAttribute(String name, Object value) {
			_attributes.put(name, value);
		}

		public Object getAttribute(String name) {
			return _attributes.get(name);
		}

		public Object removeAttribute(String name) {
			return _attributes.remove(name);
		}
	}
}
