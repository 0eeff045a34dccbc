package com.belbelio.libs.html;

import com.belbelio.libs.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes the HTML that embeds a Java applet in a page. By default the applet is an
 * <code>object</code> element for the Java plug-in, given by its class id and download codebase,
 * with a nested <code>object</code> of the applet MIME type for browsers other than Internet
 * Explorer. Scripts of the page may call the applet's public methods.
 */
public class AppletTool {

	private static final String APPLET_TYPE = "application/x-java-applet";

	private final boolean _appletTag;

	private final String _jreClsId;

	private final String _jreCodebase;

	/**
	 * @param appletTag true to write the legacy <code>applet</code> element instead of the
	 *        plug-in objects
	 * @param jreClsId the class id of the Java plug-in, e.g. "clsid:8AD9C840-..."
	 * @param jreCodebase the URL from which Internet Explorer installs the plug-in
	 */
	public AppletTool(boolean appletTag, String jreClsId, String jreCodebase) {
		_appletTag = appletTag;
		_jreClsId = jreClsId;
		_jreCodebase = jreCodebase;
	}

	/**
	 * Returns the HTML that embeds the applet.
	 *
	 * @param code the applet class
	 * @param codebase the URL of the folder that holds the archive
	 * @param archive the jar file of the applet
	 * @param params the applet parameters, names to values
	 * @param width the width of the applet area
	 * @param height the height of the applet area
	 * @param altText the text shown where no applet can run
	 */
	public String getApplet(String code, String codebase, String archive, Map params,
			String width, String height, String altText) {
		StringBuffer html = new StringBuffer();
		if (_appletTag) {
			html.append("<applet");
			appendAttribute(html, "code", code);
			appendAttribute(html, "codebase", codebase);
			appendAttribute(html, "archive", archive);
			appendSize(html, width, height);
			html.append(" mayscript>\n");
			appendParams(html, params);
			html.append(StringUtils.encodeAsHtml(altText)).append("\n</applet>");
			return html.toString();
		}
		html.append("<object");
		appendAttribute(html, "classid", _jreClsId);
		appendAttribute(html, "codebase", _jreCodebase);
		appendSize(html, width, height);
		html.append(">\n");
		appendAppletParams(html, code, codebase, archive, params);
		// Internet Explorer skips the inner object; other browsers ignore the class id of the
		// outer one and run the inner.
		html.append("<!--[if !IE]>-->\n<object");
		appendAttribute(html, "type", APPLET_TYPE);
		appendSize(html, width, height);
		html.append(">\n");
		appendAppletParams(html, code, codebase, archive, params);
		html.append(StringUtils.encodeAsHtml(altText));
		html.append("\n</object>\n<!--<![endif]-->\n</object>");
		return html.toString();
	}

	private void appendAppletParams(StringBuffer html, String code, String codebase,
			String archive, Map params) {
		appendParam(html, "code", code);
		appendParam(html, "codebase", codebase);
		appendParam(html, "archive", archive);
		appendParam(html, "type", APPLET_TYPE);
		appendParam(html, "scriptable", "true");
		appendParam(html, "mayscript", "true");
		appendParams(html, params);
	}

	private void appendParams(StringBuffer html, Map params) {
		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			appendParam(html, (String) entry.getKey(), entry.getValue());
		}
	}

	private void appendParam(StringBuffer html, String name, Object value) {
		html.append("<param");
		appendAttribute(html, "name", name);
		appendAttribute(html, "value", value == null ? "" : value.toString());
		html.append(">\n");
	}

	private void appendSize(StringBuffer html, String width, String height) {
		appendAttribute(html, "width", width);
		appendAttribute(html, "height", height);
	}

	/**
	 * Writes nothing for a null value, e.g. a class id that is not configured.
	 */
	private void appendAttribute(StringBuffer html, String name, String value) {
		if (value != null) {
			html.append(' ').append(name).append("=\"")
					.append(StringUtils.encodeAsHtml(value)).append('"');
		}
	}
}
