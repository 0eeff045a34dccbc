package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.cm.htmlgui.browse.DispatchPageServlet;
import com.belbelio.cm.htmlgui.browse.EopStreamingServlet;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A user of the browse window in the tests of this package: the web application in-process
 * against the CM stand-in (WebAppHarness), with the servlets of web.xml that object editing uses.
 * It follows redirects, answers the check for JavaScript, and fills in and submits the forms of
 * the pages as a browser does.
 */
final class ObjectGui {

	private final WebAppHarness _harness;
	private final Map _servlets = new LinkedHashMap();

	/** The session data of the user. */
	final SessionData _session;
	/** The object manager of the user, to look at what the pages stored. */
	final CMObjectManager _manager;
	/** The browse page of the session. */
	String _browsePage;
	/** The status of the last answer that was not a redirect. */
	int _status;
	/** The headers of that answer. */
	MockHttpServletResponse _response;

	ObjectGui(WebAppHarness harness, String login) throws Exception {
		_harness = harness;
		_servlets.put("/NPS/p", harness.init(new DispatchPageServlet(), "dispatchPage"));
		_servlets.put("/NPS/download/id", harness.init(new Download(), "download"));
		_servlets.put("/NPS/export", harness.init(new ExportBlobber(), "exportBlobber"));
		_servlets.put("/NPS/streaming", harness.init(new StreamingServlet(), "streaming"));
		_servlets.put("/NPS/eopstreaming", harness.init(new EopStreamingServlet(), "eopStreaming"));
		_session = harness.formLogin(login, login);
		_manager = _session.getUserInfo().getObjectManager();
		get("/NPS/p/b");
		_browsePage = find(_lastUrl, "^(/NPS/p/b_\\w+)");
	}

	private String _lastUrl;

	/**
	 * Requests a URL (with its query) and follows the redirects; returns the content.
	 */
	String get(String url) throws Exception {
		return send("GET", url, new String[0], null);
	}

	/**
	 * Sends a request with parameters (name, value, ...) or a body and follows the redirects.
	 */
	String send(String method, String url, String[] params, String body) throws Exception {
		for (int i = 0; i < 10; i++) {
			MockHttpServletResponse response = sendOnce(method, url, params, body);
			String next = response.getRedirectedUrl();
			if (next == null) {
				next = (String) response.getHeader("Location");
			}
			if (next == null) {
				_lastUrl = url;
				_response = response;
				_status = response.getStatus();
				return response.getContentAsString();
			}
			url = next.replaceFirst("^https?://[^/]*", "");
			if (url.indexOf("/CheckJavaScript") >= 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + "jsEnabled=yesSir&npsRootFrameName=main";
			}
			method = "GET";
			params = new String[0];
			body = null;
		}
		throw new AssertionError("Too many redirects: " + url);
	}

	private MockHttpServletResponse sendOnce(String method, String url, String[] params,
			String body) throws Exception {
		url = url.replace("&amp;", "&");
		int q = url.indexOf('?');
		String path = (q < 0 ? url : url.substring(0, q)).replaceFirst(";.*", "");
		String servletPath = null;
		for (java.util.Iterator i = _servlets.keySet().iterator(); i.hasNext();) {
			String prefix = (String) i.next();
			if (path.startsWith(prefix + "/")) {
				servletPath = prefix;
			}
		}
		if (servletPath == null) {
			throw new AssertionError("No servlet for " + url);
		}
		MockHttpServletRequest request = _harness.request(method, servletPath,
				URLDecoder.decode(path.substring(servletPath.length()), "UTF-8"));
		if (q >= 0) {
			request.setQueryString(url.substring(q + 1));
			String[] pairs = url.substring(q + 1).split("&");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split("=", 2);
				request.addParameter(URLDecoder.decode(pair[0], "UTF-8"),
						pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		if (body != null) {
			request.setContentType("text/html; charset=UTF-8");
			request.setContent(body.getBytes("UTF-8"));
		}
		return _harness.service((Servlet) _servlets.get(servletPath), request);
	}

	/**
	 * Submits the first form of a page with a button (its name without "userInput."), keeping
	 * the values the page shows and changing the given ones (names without "userInput.", except
	 * those starting with "!", which are sent as they are).
	 */
	String submit(String page, String button, String[] changes) throws Exception {
		Map fields = new LinkedHashMap();
		Matcher input = Pattern.compile("<input([^>]*)>").matcher(page);
		while (input.find()) {
			String type = attribute(input.group(1), "type");
			String name = attribute(input.group(1), "name");
			if (name != null && !"submit".equals(type) && !"image".equals(type)
					&& !"button".equals(type) && ((!"checkbox".equals(type) && !"radio".equals(type))
					|| input.group(1).indexOf("checked") >= 0)) {
				fields.put(name, attribute(input.group(1), "value"));
			}
		}
		Matcher text = Pattern.compile("<textarea[^>]*name=\"([^\"]*)\"[^>]*>([^<]*)<").matcher(page);
		while (text.find()) {
			fields.put(text.group(1), text.group(2));
		}
		Matcher select = Pattern.compile("<select[^>]*name=\"([^\"]*)\"([^>]*)>(.*?)</select>",
				Pattern.DOTALL).matcher(page);
		while (select.find()) {
			// As a browser does, a single select without a selected option sends its first one.
			Matcher selected = Pattern.compile("<option value=\"([^\"]*)\""
					+ (select.group(2).indexOf("multiple") < 0 ? "[^>]*>" : " selected"))
					.matcher(select.group(3).replaceFirst("(?s)^.*(<option [^>]*selected)", "$1"));
			if (selected.find()) {
				fields.put(select.group(1), selected.group(1));
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			String name = changes[i].startsWith("!") ? changes[i].substring(1)
					: "userInput." + changes[i];
			fields.put(name, changes[i + 1]);
		}
		if (button != null) {
			fields.put("userInput." + button, "");
		}
		String[] params = new String[fields.size() * 2];
		int n = 0;
		for (java.util.Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			params[n++] = (String) entry.getKey();
			params[n++] = entry.getValue() == null ? "" : ((String) entry.getValue())
					.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
		}
		return send("POST", find(page, "<form[^>]*action=\"([^\"]*)\""), params, null);
	}

	/**
	 * Selects the object at a path (such as "news/launch") in the browse window.
	 */
	String select(String path) throws Exception {
		return get(_browsePage + "/tb*/" + path + "*");
	}

	/**
	 * Runs the menu item with the given title on the object at a path.
	 */
	String menu(String path, String title) throws Exception {
		return get(find(select(path), "ow\\('([^']*)'[^>]*class=\"dmnu\"><span class='ie6'></span>"
				+ Pattern.quote(title) + "(?:&hellip;)?</a>"));
	}

	/**
	 * Opens the editing of an attribute (or, with null, of the content) as an edit marker does.
	 */
	String editAttribute(String objectId, String attribute) throws Exception {
		return get(_browsePage + "?request=attribute_request&object_id=" + objectId
				+ (attribute == null ? "" : "&attribute=" + attribute));
	}

	/**
	 * The value of a field of the working content of the object at a path, as stored in the CM.
	 */
	Object value(String path, String attribute) throws Exception {
		CMObjectHandle handle = _manager.fetchObjectHandleByPath(path, false);
		handle.refresh();
		return handle.fetchObject(true).getEditedContentHandle().createModifiableContent()
				.getAttributeValue(attribute).getEditableValue();
	}

	/**
	 * The errors a page shows.
	 */
	static String errors(String page) {
		StringBuffer errors = new StringBuffer();
		Matcher error = Pattern.compile("npsErrors.push\\('([^']*)'\\)").matcher(page);
		while (error.find()) {
			errors.append(error.group(1)).append('\n');
		}
		return errors.toString();
	}

	/**
	 * The title of a page (null when the page closed its window).
	 */
	static String title(String page) {
		Matcher title = Pattern.compile("<h1>([^<]*)</h1>").matcher(page);
		return title.find() ? title.group(1) : null;
	}

	/**
	 * Returns the first group of the first match, with the entities of URLs decoded.
	 */
	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!matcher.find()) {
			throw new AssertionError("Not found: " + regex + " in:\n" + text);
		}
		return matcher.group(1).replace("&amp;", "&");
	}

	private static String attribute(String tag, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return matcher.find() ? matcher.group(1) : null;
	}
}
