package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.util.StringUtils;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * HTML writer.
 * 
 * Provides methods for writing characters and strings encoded as needed for
 * HTML.
 * 
 */
public class HtmlWriter extends FilterWriter {
  public HtmlWriter(final Writer writer) {
    super(writer);
  }

  /**
   * Encodes a String for output to a writer. Appropriate characters are
   * converted into XML entities like '&amp;' and '&lt;'.
   * 
   * @see StringUtils#encodeXmlEntities
   */
  public void writeEncoded(final String s) throws IOException {
    write(StringUtils.encodeXmlEntities(s));
  }

  /**
   * Encodes a String for output to a writer. Any occurences of quotation mark
   * characters are converted into '&quot;', all other characters are left
   * untouched.
   */
  public void writeQuotationMarkEncoded(final String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      final char ch = s.charAt(i);
      switch (ch) {
        case '"':
          write("&quot;");
          break;
        default:
          write(ch);
      }
    }
  }

  public void write(final LocalizedString ls, final List locales)
    throws IOException 
  {
    write(ls, locales, false);
  }
  
  /**
   * Text with markup is written raw in element content, and inside attribute values only its
   * quotation marks are escaped. Plain text is fully entity-encoded. A string missing for all
   * given locales writes nothing.
   */
  public void write(
    final LocalizedString ls, 
    final List locales, 
    final boolean isAttributeValue) throws IOException {
    final String s = ls.get(locales);

    if (s == null) {
      return;
    }

    if (ls.containsMarkup()) {
      if (isAttributeValue) {
        writeQuotationMarkEncoded(s);
      }
      else {
        write(s);
      }
    }
    else {
      writeEncoded(s);
    }
  }

  /**
   * Always ends with "\n", regardless of the platform line separator.
   */
  public void writeln(final String s) throws IOException {
    write(s);
    write("\n");
  }
}
