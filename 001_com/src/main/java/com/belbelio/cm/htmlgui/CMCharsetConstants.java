package com.belbelio.cm.htmlgui;

/**
 * Each CHARSET_X value has a matching LCL_CHARSET_X localizer key. Adding a charset means adding
 * both constants and the map entry in CMCharsetUtils.
 */
public interface CMCharsetConstants {
  /** Latin1 charset name. */
  public static final String CHARSET_LATIN_1 = "iso8859-1";

  public static final String LCL_CHARSET_LATIN_1 = "encoding_iso_8859-1";

  /** Latin2 charset name. */
  public static final String CHARSET_LATIN_2 = "iso8859-2";

  public static final String LCL_CHARSET_LATIN_2 = "encoding_iso_8859-2";

  /** ISO-8859-5 (Cyrillic) charset name. */
  public static final String CHARSET_LATIN_5 = "iso8859-5";

  public static final String LCL_CHARSET_LATIN_5 = "encoding_iso_8859-5";

  /** ISO-8859-7 (Greek) charset name. */
  public static final String CHARSET_LATIN_7 = "iso8859-7";

  public static final String LCL_CHARSET_LATIN_7 = "encoding_iso_8859-7";

  /** ISO-8859-8 (Hebrew) charset name. */
  public static final String CHARSET_LATIN_8 = "iso8859-8";

  public static final String LCL_CHARSET_LATIN_8 = "encoding_iso_8859-8";

  /** Latin5 (Turkish) charset name. */
  public static final String CHARSET_LATIN_9 = "iso8859-9";

  public static final String LCL_CHARSET_LATIN_9 = "encoding_iso_8859-9";

  /** Windows Central European charset name. */
  public static final String CHARSET_CP_1250 = "cp1250";

  public static final String LCL_CHARSET_CP_1250 = "encoding_cp_1250";

  /** Windows Western European charset name. */
  public static final String CHARSET_CP_1252 = "cp1252";

  public static final String LCL_CHARSET_CP_1252 = "encoding_cp_1252";

  /** UTF-8 charset name. */
  public static final String CHARSET_UTF_8 = "utf-8";

  public static final String LCL_CHARSET_UTF_8 = "encoding_utf-8";

  /** UCS-2 charset name. */
  public static final String CHARSET_UCS_2 = "unicode";

  public static final String LCL_CHARSET_UCS_2 = "encoding_ucs-2";

  /**
   * "default" is not one of the numbered encodings, but it has its own localizer key like the
   * others.
   */
  public static final String CHARSET_DEFAULT = "default";

  public static final String LCL_CHARSET_DEFAULT = "encoding_default";


}
