package com.belbelio.libs.page;

import com.belbelio.libs.util.LookAheadReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that decodes &quot;, &amp;, &lt; and &gt; while reading. Any other '&' passes through
 * unchanged.
 */
public class HtmlReader extends LookAheadReader {
  private static final int MAX_ENTITY_LENGTH = 6;

  public HtmlReader(final Reader reader) {
    super(reader, MAX_ENTITY_LENGTH);
  }

  public int read(final char cbuf[], final int off, final int len) throws IOException {
    final char[] buf = new char[1];

    int result = 0;

    // Reads one character at a time so an entity can be replaced by a single character. Decoded
    // output is not scanned again, so "&amp;lt;" yields "&lt;".
    while (result < len && super.read(buf, 0, 1) == 1) {
      if (buf[0] == '&') {
        final String next = readAhead();

        if (next.startsWith("quot;")) {
          skip(5);
          buf[0] = '"';
        }
        else if (next.startsWith("amp;")) {
          skip(4);
          buf[0] = '&';
        }
        else if (next.startsWith("lt;")) {
          skip(3);
          buf[0] = '<';
        }
        else if (next.startsWith("gt;")) {
          skip(3);
          buf[0] = '>';
        }
      }

      cbuf[off + result] = buf[0];

      ++result;
    }

    // -1 signals end of stream only when no character was read.
    if (result == 0) {
      return -1;
    }
    else {
      return result;
    }
  }
}
