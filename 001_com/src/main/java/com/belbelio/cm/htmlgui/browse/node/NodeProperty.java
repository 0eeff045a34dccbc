/*
 * Keeps one NodeProperty per key string in a static map, so callers share instances and can
 * compare them by identity. The get methods return the cached instance for a key, or build and
 * store one whose title is a localized message looked up by that key. The public constants are
 * filled during class initialization through get.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.HashMap;
import java.util.Map;

public class NodeProperty {

  /**
   * This must stay declared above the constants, because static initializers run in textual order
   * and get would otherwise see a null map.
   */
  private static Map _properties = new HashMap();

  public static final NodeProperty COMMENT = get(Node.PROPERTY_KEY_COMMENT);
  public static final NodeProperty EDITOR = get(Node.PROPERTY_KEY_EDITOR);
  public static final NodeProperty EMAIL = get(Node.PROPERTY_KEY_EMAIL);
  public static final NodeProperty ICON = get(Node.PROPERTY_KEY_ICON);
  public static final NodeProperty LAST_MODIFIED = get(Node.PROPERTY_KEY_LASTMODIFIED);
  public static final NodeProperty LONG_LABEL = get(Node.PROPERTY_KEY_LONG_LABEL);
  public static final NodeProperty NAME = get(Node.PROPERTY_KEY_NAME);
  public static final NodeProperty OWNER = get(Node.PROPERTY_KEY_OWNER);
  public static final NodeProperty PATH = get(Node.PROPERTY_KEY_PATH);
  public static final NodeProperty SHORT_LABEL = get(Node.PROPERTY_KEY_SHORT_LABEL);
  public static final NodeProperty TITLE = get(Node.PROPERTY_KEY_TITLE);
  public static final NodeProperty TYPE = get(Node.PROPERTY_KEY_TYPE);
  public static final NodeProperty VALID_FROM = get(Node.PROPERTY_KEY_VALIDFROM);
  public static final NodeProperty VALID_UNTIL = get(Node.PROPERTY_KEY_VALIDUNTIL);

  public static NodeProperty get(String key) {
    return get(key, NodeConstants.LOCALIZER_BASE_NAME);
  }

  /**
   * Only the first call for a key uses the base name; after get(k), get(k, other) returns the
   * existing instance titled from the default base name.
   */
  public static NodeProperty get(String key, String localizer_basename) {
    NodeProperty result = (NodeProperty) _properties.get(key);
    if (result == null) {
      result = new NodeProperty(key, localizer_basename);
      _properties.put(key, result);
    }

    return result;
  }

  private String _key;
  private LocalizedString _title;

  private NodeProperty(String key, String localizer_basename) {
    _key = key;
    // The property key also serves as the message key of the title.
    _title = new LocalizedMessage(_key, localizer_basename);
  }

  public String getKey() {
    return _key;
  }

  public LocalizedString getTitle() {
    return _title;
  }

  public String toString() {
    return "NodeProperty["+_key+"]";
  }

}
