package com.belbelio.libs.html;

import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * The HTML that embeds the external editor applet: the page script finds it as an object element
 * and calls its methods.
 */
public class AppletToolTest extends TestCase {

	public void testObjectAndAppletElements() {
		Map params = new LinkedHashMap();
		params.put("uploadUrl", "/ctx/stream?id=1&x=\"2\"");
		params.put("encoding", null);

		String html = new AppletTool(false, "clsid:1", "http://localhost/jre.cab")
				.getApplet("Ed", "/ctx/NPS/", "ed.jar", params, "600", "200", "No <Java>");
		assertTrue(html, html.startsWith(
				"<object classid=\"clsid:1\" codebase=\"http://localhost/jre.cab\" width=\"600\" height=\"200\">"));
		assertTrue(html, html.endsWith("</object>"));
		// outer object for the plug-in, inner one for other browsers, each with all parameters
		assertEquals(2, html.split("<object").length - 1);
		assertEquals(2, html.split("<param name=\"code\" value=\"Ed\">").length - 1);
		assertTrue(html, html.indexOf("<object type=\"application/x-java-applet\" width=\"600\"") > 0);
		assertTrue(html, html.indexOf(
				"<param name=\"uploadUrl\" value=\"/ctx/stream?id=1&amp;x=&quot;2&quot;\">") > 0);
		assertTrue(html, html.indexOf("<param name=\"encoding\" value=\"\">") > 0);
		assertTrue(html, html.indexOf("No &lt;Java&gt;") > 0);

		// an unconfigured class id writes no attribute; the legacy tag has no objects
		html = new AppletTool(false, null, null).getApplet("Ed", "/c/", "ed.jar", params, "1", "2", "");
		assertTrue(html, html.startsWith("<object width=\"1\" height=\"2\">"));
		html = new AppletTool(true, "clsid:1", "x").getApplet("Ed", "/c/", "ed.jar", params, "1", "2", "");
		assertTrue(html, html.startsWith(
				"<applet code=\"Ed\" codebase=\"/c/\" archive=\"ed.jar\" width=\"1\" height=\"2\" mayscript>"));
		assertEquals(-1, html.indexOf("<object"));
	}
}
