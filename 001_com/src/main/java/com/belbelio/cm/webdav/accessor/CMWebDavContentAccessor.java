/*
 * Connects WebDAV content reads and writes to the inherited CM content accessor. Reading fetches
 * an object's "blob" property and turns it into a stream. Writing packs the stream and an optional
 * content type into a property map for set. Library failures become WebDAV errors with status 500.
 */
package com.belbelio.cm.webdav.accessor;

import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class CMWebDavContentAccessor extends CMContentAccessor
{

  public CMWebDavContentAccessor(XMLAPIConfig config, XMLAPIClient cmClient)
  {
    super(config, cmClient);
  }

  public InputStream getContent(String id) throws WebDavException {
    try {
      // The blob may arrive as a stream, a byte array or a string; strings are encoded as UTF-8
      // bytes, and any other value fails the String cast.
      Object blob = get(id, "blob");
      if (blob instanceof InputStream)
        return (InputStream) blob;
      else if (blob instanceof byte[])
        return new ByteArrayInputStream((byte[]) blob);
      else
        return new ByteArrayInputStream(((String) blob).getBytes("UTF-8"));
    } catch (UnsupportedEncodingException exception) {
      // Every Java platform must support UTF-8, so reaching this branch points to a broken
      // runtime, not a bad request.
      throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
    } catch (LocalizableException exception) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          exception.getMessage());
    }
  }

  public void setContent(String id, String contentType, InputStream in) throws WebDavException
  {
    try {
      Map properties = new HashMap();
      properties.put("blob", in);
      // A null content type is left out of the map rather than stored as null.
      if (contentType != null)
        properties.put("contentType", contentType);
      set(id, properties);
    } catch (LocalizableException exception) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          exception.getMessage());
    }
  }

}
