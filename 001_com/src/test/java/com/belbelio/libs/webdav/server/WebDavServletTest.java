package com.belbelio.libs.webdav.server;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

/**
 * The servlet passes each method to its listener, answers OPTIONS itself and turns a listener's
 * WebDavException into the error answer; a multistatus answer is namespace-correct XML.
 */
public class WebDavServletTest extends TestCase {

	private String _path;

	private MockHttpServletResponse service(String method, String uri) throws Exception {
		WebDavServlet servlet = new WebDavServlet() {
			public void init() {
				addMethodListener("propfind", new WebDavMethodListener() {
					public void requestReceived(WebDavMethodEvent event) throws WebDavException {
						_path = event.getResourcePath();
						MultistatusResponse answer = new MultistatusResponse();
						Element response = answer.createDavElement("response");
						answer.appendChild(response);
						Element date = MultistatusResponse.addDavElement(response, "getlastmodified", "x");
						date.setAttribute("xmlns:b", "urn:b");
						date.setAttribute("b:dt", "dateTime.rfc1123");
						MultistatusResponse.addDavElement(response, "href", event.getResourcePath());
						try {
							answer.write(event.getResponse());
						} catch (java.io.IOException e) {
							throw new WebDavException(500, e);
						}
					}
				});
				addMethodListener("DELETE", new WebDavMethodListener() {
					public void requestReceived(WebDavMethodEvent event) throws WebDavException {
						throw new WebDavException(HttpServletResponse.SC_FORBIDDEN, "Deletion failed");
					}
				});
			}
		};
		servlet.init();
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setContextPath("/ctx");
		request.setServletPath("/webdav");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	public void testDispatch() throws Exception {
		MockHttpServletResponse response = service("OPTIONS", "/ctx/webdav/a");
		assertEquals(200, response.getStatus());
		assertEquals("1", response.getHeader("DAV"));
		assertEquals("OPTIONS, PROPFIND, DELETE", response.getHeader("Allow"));

		response = service("PROPFIND", "/ctx/webdav/my%20doc.html");
		assertEquals("/my%20doc.html", _path);
		assertEquals(207, response.getStatus());
		Element root = parse(response.getContentAsByteArray());
		assertEquals("DAV:", root.getNamespaceURI());
		assertEquals("multistatus", root.getLocalName());
		Element date = (Element) root.getElementsByTagNameNS("DAV:", "getlastmodified").item(0);
		assertEquals("dateTime.rfc1123", date.getAttributeNS("urn:b", "dt"));

		service("PROPFIND", "/ctx/webdav");
		assertEquals("", _path);

		response = service("DELETE", "/ctx/webdav/a.html");
		assertEquals(403, response.getStatus());
		assertEquals("Deletion failed", response.getErrorMessage());

		response = service("PUT", "/ctx/webdav/a.html");
		assertEquals(405, response.getStatus());
		assertEquals("OPTIONS, PROPFIND, DELETE", response.getHeader("Allow"));
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}
}
