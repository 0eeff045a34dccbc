/*
 * Rewrites link and image targets in an HTML body so that they point through a preview prefix.
 * encodeBody parses the reader with a CallbackParser that feeds each tag to a new converter
 * writing into a string buffer. handleTag adjusts href on a tags, and src or lowsrc on img tags,
 * then lets the dumper write the tag out. Relative paths get the base path prepended first, and
 * any path containing a colon is left unchanged.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlparser.CallbackParser;
import com.belbelio.libs.htmlparser.DumperCallback;
import com.belbelio.libs.htmlparser.ParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class MSIEConverter extends DumperCallback {
	private String _previewPrefix;
	private String _basePath;

	/**
	 * Returns null for a null body. An IOException during parsing is rethrown as a ParseException
	 * carrying the exception's text.
	 */
	public static String encodeBody(
	    Reader body, String previewPrefix, String basePath
	) throws ParseException {
		if (body == null) {
			return null;
		}
		try {
		    StringWriter buffer = new StringWriter();
			CallbackParser parser = new CallbackParser(body);
			parser.setCallback(
			    new MSIEConverter(buffer, previewPrefix, basePath));
			parser.parse();
			return buffer.toString();
		}
		catch (IOException e) {
			throw new ParseException(e.toString());
		}
	}

	private MSIEConverter(Writer writer, String previewPrefix,
			String basePath) {
		super(writer);
		_previewPrefix = previewPrefix;
		_basePath = basePath;
	}

	public void handleTag(String tag, Map params, boolean isEmpty)
			throws IOException {
		if ("a".equalsIgnoreCase(tag)) {
			for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry param = (Map.Entry) iter.next();
				if (isParam("href", param)) {
					String path = getValue(param);
					path = resolvePath(path);
					if (isInternal(path)) {
						path = _previewPrefix + path;
						setValue(param, path);
					}
				}
			}
		}

		// src-Pfade der Bilder korrigieren, damit die Bilder
		// im Browser dargestellt werden
		if ("img".equalsIgnoreCase(tag)) {
			for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry param = (Map.Entry) iter.next();
				if (isParam("src", param) || isParam("lowsrc", param)) {
					String path = getValue(param);
					path = resolvePath(path);
					if (isInternal(path)) {
						path = _previewPrefix + path;
						setValue(param, path);
					}
				}
			}
		}
		super.handleTag(tag, params, isEmpty);
	}

	private boolean isParam(String name, Map.Entry param) {
		return name.equalsIgnoreCase((String) param.getKey());
	}

	private String getValue(Map.Entry entry) {
		return unquote((String) entry.getValue());
	}

	private void setValue(Map.Entry entry, String value) {
		entry.setValue(quote(value));
	}

	/**
	 * Leaves empty, external, root-relative and anchor paths unchanged and prepends the base path
	 * to anything else.
	 */
	private String resolvePath(String path) {
		if (isEmpty(path) || isExternal(path) || isAbsolute(path)
				|| isAnchor(path)) {
			return path;
		}
		return _basePath + path;
	}

	private boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private boolean isExternal(String url) {
		return url == null ? false : url.indexOf(":") != -1;
	}

	private boolean isInternal(String url) {
		return url == null ? false : !isExternal(url);
	}

	private boolean isAbsolute(String path) {
		return path == null ? false : path.startsWith("/");
	}

	private boolean isAnchor(String path) {
		return path == null ? false : path.startsWith("#");
	}

	private String quote(String text) {
		return text == null ? null : 
			("\"" + text + "\"");
	}

	/**
	 * Strips one pair of matching double or single quotes and returns mixed or unquoted values as
	 * they are. quote always adds double quotes, so a single-quoted value that gets rewritten ends
	 * up double-quoted.
	 */
	private String unquote(String text) {
		if (text == null) {
			return null;
		}
		if (text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		} 
		else if (text.startsWith("'") && text.endsWith("'")) {
			return text.substring(1, text.length() - 1);
		} 
		else {
			return text;
		}
	}

}
