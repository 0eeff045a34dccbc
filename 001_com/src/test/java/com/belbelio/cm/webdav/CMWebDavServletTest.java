/*
 * Exercises the WebDAV servlet through a web-app harness that is set up for each test and stopped
 * afterwards, logging in as root by HTTP Basic on each request. The helper adds at most one header
 * and an optional UTF-8 body. The test walks OPTIONS, PROPFIND at depths 1, 0 and infinity, GET
 * and HEAD on pages and folders, PUT of new and existing files, MKCOL, COPY, MOVE and DELETE, and
 * two methods that are not served, then opens a new session to check that a request without
 * credentials is refused.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.htmlgui.WebAppHarness;

import javax.servlet.Servlet;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * WebDAV over the CM stand-in, as a client logged in by HTTP Basic sees it.
 */
public class CMWebDavServletTest extends TestCase {

	private WebAppHarness _app;

	private Servlet _servlet;

	protected void setUp() throws Exception {
		_app = new WebAppHarness();
		_servlet = _app.init(new CMWebDavServlet(), "webdav");
	}

	protected void tearDown() {
		_app.stop();
	}

	/**
	 * Header and value form one header pair; a null header sends none, and a null body sends no
	 * content.
	 */
	private MockHttpServletResponse dav(String method, String path, String header, String value,
			String body) throws Exception {
		MockHttpServletRequest request = WebAppHarness.basic(
				_app.request(method, "/webdav", path), "root", "root");
		if (header != null) {
			request.addHeader(header, value);
		}
		if (body != null) {
			request.setContent(body.getBytes("UTF-8"));
		}
		return _app.service(_servlet, request);
	}

	/**
	 * Decodes the response bytes as UTF-8 explicitly instead of by the response's character
	 * encoding.
	 */
	private static String text(MockHttpServletResponse response) throws Exception {
		return new String(response.getContentAsByteArray(), "UTF-8");
	}

	public void testJobs() throws Exception {
		MockHttpServletResponse response = dav("OPTIONS", "/", null, null, null);
		// The DAV header announces class 1, and the Allow header must list PROPFIND.
		assertEquals("1", response.getHeader("DAV"));
		assertTrue(((String) response.getHeader("Allow")).indexOf("PROPFIND") > 0);

		// a publication: its index content, its documents and sub-publications as collections
		response = dav("PROPFIND", "/news/", "Depth", "1", null);
		assertEquals(207, response.getStatus());
		String xml = text(response);
		// With Depth 1 a publication lists its documents and its index content as .html members.
		assertTrue(xml.indexOf("<D:href>/webdav/news/launch.html</D:href>") > 0);
		assertTrue(xml.indexOf("<D:href>/webdav/news/index.html</D:href>") > 0);
		xml = text(dav("PROPFIND", "/", "Depth", "1", null));
		// At the root the news publication appears as a collection without .html, with a content
		// length of 23.
		assertTrue(xml.indexOf("<D:href>/webdav/news</D:href><D:propstat><D:prop><D:displayname>news"
				+ "</D:displayname><D:getcontentlength>23</D:getcontentlength>") > 0);
		xml = text(dav("PROPFIND", "/news", "Depth", "0", null));
		// Depth 0 describes only the collection itself, so no member name appears.
		assertTrue(xml.indexOf("<D:collection/>") > 0 && xml.indexOf("launch") < 0);
		assertEquals(400, dav("PROPFIND", "/news", "Depth", "infinity", null).getStatus());
		// A .txt name of a document that exists as .html is not found.
		assertEquals(404, dav("PROPFIND", "/news/launch.txt", null, null, null).getStatus());

		response = dav("GET", "/news/launch.html", null, null, null);
		assertEquals("text/html;charset=UTF-8", response.getContentType());
		assertTrue(response.getContentAsString().indexOf("Our product is out") >= 0);
		assertTrue(dav("GET", "/news/", null, null, null).getContentAsString()
				.indexOf("Listing of publication /news") > 0);
		// HEAD answers as GET: the same date for a page, 200 for a folder
		assertEquals(dav("GET", "/news/launch.html", null, null, null).getHeader("Last-Modified"),
				dav("HEAD", "/news/launch.html", null, null, null).getHeader("Last-Modified"));
		assertEquals(200, dav("HEAD", "/", null, null, null).getStatus());
		assertEquals(200, dav("HEAD", "/news/", null, null, null).getStatus());
		assertEquals(404, dav("GET", "/no/such.html", null, null, null).getStatus());

		// The space in the new name is stored as an underscore, so the GET asks for my_note.html.
		assertEquals(200, dav("PUT", "/news/my%20note.html", null, null, "<p>new</p>").getStatus());
		assertEquals("<p>new</p>", dav("GET", "/news/my_note.html", null, null, null).getContentAsString());
		assertEquals(200, dav("PUT", "/news/launch.html", null, null, "<p>changed</p>").getStatus());
		assertEquals("<p>changed</p>", dav("GET", "/news/launch.html", null, null, null).getContentAsString());
		// An extension the servlet does not take for PUT is answered with 405.
		assertEquals(405, dav("PUT", "/news/x.zzz", null, null, "x").getStatus());

		assertEquals(200, dav("MKCOL", "/archive/", null, null, null).getStatus());
		// Creating the same folder again, here without the trailing slash, conflicts with 409.
		assertEquals(409, dav("MKCOL", "/archive", null, null, null).getStatus());
		// Destination is an absolute URL under /webdav; the first copy is created with 201.
		assertEquals(201, dav("COPY", "/news/my_note.html", "Destination",
				"http://localhost/webdav/archive/copy.html", null).getStatus());
		// Copying again to a destination that now exists is refused with 405.
		assertEquals(405, dav("COPY", "/news/my_note.html", "Destination",
				"http://localhost/webdav/archive/copy.html", null).getStatus());
		// Moving the folder renames it, so the copy is found under /old afterwards.
		assertEquals(201, dav("MOVE", "/archive/", "Destination", "http://localhost/webdav/old/",
				null).getStatus());
		assertEquals(200, dav("GET", "/old/copy.html", null, null, null).getStatus());
		assertEquals(200, dav("DELETE", "/old/copy.html", null, null, null).getStatus());
		// The second DELETE finds nothing left and answers 404.
		assertEquals(404, dav("DELETE", "/old/copy.html", null, null, null).getStatus());
		// Locking is answered as not implemented (501), while PATCH is answered as not allowed
		// (405).
		assertEquals(501, dav("LOCK", "/news/launch.html", null, null, null).getStatus());
		assertEquals(405, dav("PATCH", "/news/launch.html", null, null, null).getStatus());

		// In a new session a request without the Basic header carries no credentials and is
		// refused with 401.
		_app.newSession();
		response = _app.service(_servlet, _app.request("PROPFIND", "/webdav", "/"));
		assertEquals(401, response.getStatus());
	}
}
