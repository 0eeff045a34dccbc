/*
 * Maps each charset name from CMCharsetConstants to its localizer key, using a table that is built
 * once at class load and read through localizerKey.
 */
package com.belbelio.cm.htmlgui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CMCharsetUtils implements CMCharsetConstants {

  private static final Map charsetToLocKeys;

  static {
    Map map = new HashMap();
    map.put(CHARSET_LATIN_1, LCL_CHARSET_LATIN_1);
    map.put(CHARSET_LATIN_2, LCL_CHARSET_LATIN_2);
    map.put(CHARSET_LATIN_5, LCL_CHARSET_LATIN_5);
    map.put(CHARSET_LATIN_7, LCL_CHARSET_LATIN_7);
    map.put(CHARSET_LATIN_8, LCL_CHARSET_LATIN_8);
    map.put(CHARSET_LATIN_9, LCL_CHARSET_LATIN_9);
    map.put(CHARSET_CP_1250, LCL_CHARSET_CP_1250);
    map.put(CHARSET_CP_1252, LCL_CHARSET_CP_1252);
    map.put(CHARSET_UTF_8, LCL_CHARSET_UTF_8);
    map.put(CHARSET_UCS_2, LCL_CHARSET_UCS_2);
    map.put(CHARSET_DEFAULT, LCL_CHARSET_DEFAULT);

    // The unmodifiable wrapper keeps the shared static table from changing after class
    // initialization.
    charsetToLocKeys = Collections.unmodifiableMap(map);
  }

  /**
   * Lookup is exact and case-sensitive: "utf-8" gives "encoding_utf-8", but "UTF-8" or an unlisted
   * name gives null.
   */
  public static String localizerKey(String charset) {
    return (String) charsetToLocKeys.get(charset);
  }
}
