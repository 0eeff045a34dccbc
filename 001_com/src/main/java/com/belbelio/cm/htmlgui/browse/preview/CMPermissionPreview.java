/*
 * Builds a plain-text preview of group names, one per line. The text is encoded once in the given
 * charset at construction, and the stored bytes are then served as a stream.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMPreview;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CMPermissionPreview extends CMPreview {

  private byte[] _content;

  private static Log _log = LogFactory.getLog(CMPermissionPreview.class);

  CMPermissionPreview(String visiblePath, List groupHandles, String charset) {
    super(visiblePath);
    StringBuffer buffer = new StringBuffer();
    // Each name is followed by a newline, so groups "A" and "B" give "A\nB\n". An empty list gives
    // zero bytes.
    for (Iterator i = groupHandles.iterator(); i.hasNext();) {
      CMGroupHandle handle = (CMGroupHandle) i.next();
      buffer.append(handle.getName());
      buffer.append("\n");
    }
    _log.debug("Created permission preview for groups " + groupHandles + ".");
    _content = getBytes(buffer, charset);
  }

  private byte[] getBytes(StringBuffer buffer, String charset) {
    try {
      return buffer.toString().getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name becomes an unchecked exception, so the constructor fails instead
      // of keeping null content.
      throw new RuntimeException(e);
    }
  }

  public InputStream getInputStream() {
    // Each call returns a new stream over the same bytes, so every reader starts at the beginning.
    return new ByteArrayInputStream(_content);
  }

  public String getMimeType() {
    return "text/plain";
  }
}
