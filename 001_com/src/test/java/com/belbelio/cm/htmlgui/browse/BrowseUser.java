package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.WebAppServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * A user of the browse window in the tests of its jobs: an HTTP session of the web application as
 * it is deployed (WebAppServer: Jetty against the CM stand-in). It follows redirects, answers the
 * check for JavaScript, runs menu items and submits the forms of the pages as a browser does.
 */
public class BrowseUser {

	private final HttpClient _client = new HttpClient();
	private final String _host;
	private String _browsePage;
	private String _page;
	private String _url;
	private int _status;
	private String _contentType;

	/**
	 * Logs in by the login form and opens the browse window.
	 */
	public BrowseUser(String login, String password) throws Exception {
		String base = WebAppServer.start();
		_host = base.substring(0, base.length() - "/htmlgui".length());
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		PostMethod form = new PostMethod(absolute("/htmlgui/j_acegi_security_check"));
		form.setRequestBody(new NameValuePair[] {new NameValuePair("j_username", login),
			new NameValuePair("j_password", password)});
		send(form);
		get("/htmlgui/NPS/p/b");
		_browsePage = find(_url, "^(/htmlgui/NPS/p/b_\\w+)");
	}

	/** The last page (the content of the last answer that was no redirect). */
	public String page() {
		return _page;
	}

	/** The path and query of the last page. */
	public String url() {
		return _url;
	}

	/** The status of the last page. */
	public int status() {
		return _status;
	}

	/** The content type of the last page. */
	public String contentType() {
		return _contentType;
	}

	/** The path of the browse page of the session. */
	public String browsePage() {
		return _browsePage;
	}

	/**
	 * Requests a URL (a path of the host, or of the application if it does not start with
	 * /htmlgui) and follows the redirects.
	 */
	public String get(String url) throws Exception {
		return send(new GetMethod(absolute(url)));
	}

	/**
	 * Posts a form as multipart data: fields (name, value, ...) and a file part, or null.
	 */
	public String post(String url, String[] fields, Part file) throws Exception {
		PostMethod post = new PostMethod(absolute(url));
		List parts = new ArrayList();
		for (int i = 0; i < fields.length; i += 2) {
			// as a browser sends them: without a content type and transfer encoding of their own
			StringPart part = new StringPart(fields[i], fields[i + 1], "UTF-8");
			part.setContentType(null);
			part.setTransferEncoding(null);
			parts.add(part);
		}
		if (file != null) {
			parts.add(file);
		}
		post.setRequestEntity(new MultipartRequestEntity((Part[]) parts.toArray(new Part[0]),
				post.getParams()));
		return send(post);
	}

	/** A file part of a form. */
	public static Part file(String name, String fileName, byte[] content) {
		return new FilePart(name, new ByteArrayPartSource(fileName, content));
	}

	private String absolute(String url) {
		url = url.replace("&amp;", "&");
		if (url.startsWith("http")) {
			return url;
		}
		return _host + (url.startsWith("/htmlgui") ? "" : "/htmlgui") + url;
	}

	private String send(HttpMethodBase method) throws Exception {
		for (int i = 0; i < 10; i++) {
			method.setFollowRedirects(false);
			try {
				_client.executeMethod(method);
				Header location = method.getResponseHeader("Location");
				if (location == null) {
					_status = method.getStatusCode();
					Header type = method.getResponseHeader("Content-Type");
					_contentType = type == null ? null : type.getValue();
					_url = method.getURI().getEscapedPathQuery();
					_page = new String(method.getResponseBody(), "UTF-8");
					return _page;
				}
				String next = location.getValue().replaceFirst("^https?://[^/]*", "");
				if (next.indexOf("/CheckJavaScript") >= 0) {
					next += (next.indexOf('?') < 0 ? "?" : "&")
							+ "jsEnabled=yesSir&npsRootFrameName=main";
				}
				method.releaseConnection();
				method = new GetMethod(_host + next);
			} finally {
				method.releaseConnection();
			}
		}
		throw new AssertionError("Too many redirects: " + method.getURI());
	}

	/** Selects the object at a path in the browse window. */
	public String select(String path) throws Exception {
		return get(_browsePage + "?request=object_request&object_path=" + path);
	}

	/** Runs a menu item (its bean id) on an object, as the edit markers of a preview do. */
	public String action(String item, String objectId) throws Exception {
		return get(_browsePage + "?request=action_request&a=" + item + "&object_id=" + objectId);
	}

	/** Runs the menu item of the last page with the given title. */
	public String menu(String title) throws Exception {
		return get(find(_page, item(title)));
	}

	/** Tells whether the last page offers a menu item with the given title (not greyed out). */
	public boolean offers(String title) {
		return Pattern.compile(item(title)).matcher(_page).find();
	}

	private static String item(String title) {
		return "ow\\('([^']*)'[^>]*class=\"dmnu\"><span class='ie6'></span>" + Pattern.quote(title)
				+ "(?:&hellip;)?</a>";
	}

	/**
	 * Returns the list of the last page (its frame nps_browser_frame); the last page stays the
	 * page of the following calls.
	 */
	public String list() throws Exception {
		String page = _page;
		String url = _url;
		String list = get(find(_page, "<iframe src=\"([^\"]*)\" name=\"nps_browser_frame\""));
		_page = page;
		_url = url;
		return list;
	}

	/**
	 * Submits the first form of the last page with a button (its name without "userInput."),
	 * keeping the values the page shows and setting the given ones (names without "userInput.",
	 * except those starting with "!", which are sent as they are; a null value leaves the
	 * field out).
	 */
	public String submit(String button, String[] changes, Part file) throws Exception {
		String form = find(_page, "(<form.*?</form>)");
		Map fields = new LinkedHashMap();
		Matcher input = Pattern.compile("<input([^>]*)>").matcher(form);
		while (input.find()) {
			String type = attribute(input.group(1), "type");
			String name = attribute(input.group(1), "name");
			if (name != null && !"submit".equals(type) && !"image".equals(type)
					&& !"file".equals(type) && ((!"checkbox".equals(type) && !"radio".equals(type))
					|| input.group(1).indexOf("checked") >= 0)) {
				fields.put(name, attribute(input.group(1), "value"));
			}
		}
		Matcher text = Pattern.compile("<textarea[^>]*name=\"([^\"]*)\"[^>]*>([^<]*)<").matcher(form);
		while (text.find()) {
			fields.put(text.group(1), text.group(2));
		}
		Matcher select = Pattern.compile("<select[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>",
				Pattern.DOTALL).matcher(form);
		while (select.find()) {
			// the selected option, else (as a browser does) the first one
			Matcher option = Pattern.compile("<option value=\"([^\"]*)\"[^>]*selected")
					.matcher(select.group(2));
			if (option.find() || (option = Pattern.compile("<option value=\"([^\"]*)\"")
					.matcher(select.group(2))).find()) {
				fields.put(select.group(1), option.group(1));
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			String name = changes[i].startsWith("!") ? changes[i].substring(1)
					: "userInput." + changes[i];
			// null takes the field out, as a browser does with a box that is not checked
			if (changes[i + 1] == null) {
				fields.remove(name);
			} else {
				fields.put(name, changes[i + 1]);
			}
		}
		// "1" also serves as a coordinate of an image button (name.x, name.y)
		fields.put(button.startsWith("!") ? button.substring(1) : "userInput." + button, "1");
		List params = new ArrayList();
		for (java.util.Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			params.add(entry.getKey());
			params.add(entry.getValue() == null ? "" : ((String) entry.getValue())
					.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"));
		}
		return post(find(form, "<form[^>]*action=\"([^\"]*)\""),
				(String[]) params.toArray(new String[0]), file);
	}

	/** The errors a page shows. */
	public static String errors(String page) {
		StringBuffer errors = new StringBuffer();
		Matcher error = Pattern.compile("npsErrors.push\\('([^']*)'\\)").matcher(page);
		while (error.find()) {
			errors.append(error.group(1)).append('\n');
		}
		return errors.toString();
	}

	/** The text of a page, without its markup and scripts. */
	public static String text(String page) {
		return page.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
				.replace("&hellip;", "…").replace("&amp;", "&").replaceAll("\\s+", " ");
	}

	/** Returns the first group of the first match, with the entities of URLs decoded. */
	public static String find(String text, String regex) {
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
