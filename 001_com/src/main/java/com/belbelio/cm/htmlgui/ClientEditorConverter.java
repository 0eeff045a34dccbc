/*
 * Rewrites the src and lowsrc attributes of img tags in an HTML body, in one of two directions,
 * while DumperCallback writes the parsed markup to a StringWriter. computeDisplayValue resolves
 * relative image paths against a base path and puts the preview prefix on every path without a
 * colon; computeRawValue strips that prefix again. Both pass the reader to a CallbackParser whose
 * callback edits the tag's parameter map before handing the same map on to DumperCallback.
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

public class ClientEditorConverter {

  /**
   * A null reader yields null, not an empty string.
   */
  public static String computeDisplayValue(Reader htmlBody, String previewPrefix, String basePath) throws ParseException {
    if (htmlBody == null) {
      return null;
    }
	StringWriter writer = new StringWriter();
    convert(htmlBody, new DisplayValueCreator(writer, previewPrefix, basePath));
    return writer.toString();
  }

  public static String computeRawValue(Reader htmlBody, String previewPrefix) throws ParseException {
    if (htmlBody == null) {
      return null;
    }
	StringWriter writer = new StringWriter();
    convert(htmlBody, new RawValueCreator(writer, previewPrefix));
    return writer.toString();
  }

  /**
   * An IOException while reading is rethrown as a ParseException that carries only its text, so
   * callers handle one checked exception type.
   */
  private static void convert(Reader body, ValueCreator callback)
      throws ParseException {
    try {
      CallbackParser parser = new CallbackParser(body);
      parser.setCallback(callback);
      parser.parse();
    } catch (IOException e) {
      throw new ParseException(e.toString());
    }
  }

  private static abstract class ValueCreator extends DumperCallback {

    private String _previewPrefix;

    public String getPreviewPrefix() {
      return _previewPrefix;
    }

    private ValueCreator(Writer writer, String previewPrefix) {
      super(writer);
      _previewPrefix = previewPrefix;
    }

    /**
     * Attribute values are changed through the entries of the tag's own parameter map, and only
     * then is super.handleTag called with that same map.
     */
    public void handleTag(String name, Map<String, String> params, boolean xml) throws IOException {
      if ("img".equalsIgnoreCase(name)) {
        Iterator<Map.Entry<String, String>> nameValues = params.entrySet().iterator();
        while (nameValues.hasNext()) {
          Map.Entry<String, String> param = nameValues.next();
          // Attribute names match case-insensitively, so SRC or LowSrc qualify too; the subclass
          // receives the value with its quotes removed.
          if (isParam("src", param) || isParam("lowsrc", param)) {
            handleParam(param, getValue(param));
          }
        }
      }
      super.handleTag(name, params, xml);
    }

    abstract void handleParam(Map.Entry<String, String> param, String path);

    private boolean isParam(String name, Map.Entry<String, String> param) {
      return name.equalsIgnoreCase(param.getKey());
    }

    private String getValue(Map.Entry<String, String> entry) {
      return unquote(entry.getValue());
    }

    /**
     * The new value is always wrapped in double quotes, even if the original was single-quoted or
     * bare.
     */
    void setValue(Map.Entry<String, String> entry, String value) {
      entry.setValue(quote(value));
    }

    private String quote(String value) {
      return value == null ? null : "\"" + value + "\"";
    }

    /**
     * Only a matching outer pair is removed: 'a.gif' becomes a.gif, while "a.gif' is returned
     * unchanged.
     */
    private String unquote(String value) {
      if (value == null) {
        return null;
      }
      if (value.startsWith("\"") && value.endsWith("\"")) {
        return value.substring(1, value.length() - 1);
      } else if (value.startsWith("'") && value.endsWith("'")) {
        return value.substring(1, value.length() - 1);
      } else {
        return value;
      }
    }
  }

  private static class DisplayValueCreator extends ValueCreator {

    private String _basePath;

    private DisplayValueCreator(Writer writer, String previewPrefix, String basePath) {
      super(writer, previewPrefix);
      _basePath = basePath;
    }

    void handleParam(Map.Entry<String, String> param, String path) {
      path = resolvePath(path);
      if (isInternal(path)) {
        path = getPreviewPrefix() + path;
        setValue(param, path);
      }
    }

    private String resolvePath(String path) {
      if (!isEmpty(path) && !isExternal(path) && !isAbsolute(path) && !isAnchor(path)) {
          return _basePath + path;
      } else {
          return path;
      }
    }

    private boolean isEmpty(String path) {
      return path == null || path.trim().length() == 0;
    }

    private boolean isExternal(String path) {
      return path == null ? false : path.indexOf(":") != -1;
    }

    private boolean isInternal(String path) {
      return path == null ? false : !isExternal(path);
    }

    private boolean isAbsolute(String path) {
      return path == null ? false : path.startsWith("/");
    }

    private boolean isAnchor(String path) {
      return path == null ? false : path.startsWith("#");
    }
  }

  private static class RawValueCreator extends ValueCreator {
    private RawValueCreator(Writer writer, String previewPrefix) {
      super(writer, previewPrefix);
    }

    /**
     * This reverses only the prefix: "/previewdocs/img/a.gif" comes back as "docs/img/a.gif", not
     * "img/a.gif". A null prefix, or a path without the prefix, leaves the attribute as it is.
     */
    void handleParam(Map.Entry<String, String> param, String path) {
      if (path != null && getPreviewPrefix() != null && path.startsWith(getPreviewPrefix())) {
        setValue(param, path.substring(getPreviewPrefix().length()));
      }
    }
  }
}
