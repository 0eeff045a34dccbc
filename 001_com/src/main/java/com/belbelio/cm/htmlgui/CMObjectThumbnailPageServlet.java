package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.page.Util;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to retrieve the binary content of the thumbnail of a object.
 *
 */
public class CMObjectThumbnailPageServlet extends HttpServlet {

  /* *************************************************************************************
   * Static constants
   *************************************************************************************/
  
  private static final long serialVersionUID = 5560704415463116274L;
  
  /**
   * Key for the request parameter to give the object id.
   */
  public static final String KEY_CONTENT_ID = "objectId";

  /**
   * MIME type of the content
   */
  private static final String MIME_TYPE = "image/jpeg";
  
  /* *************************************************************************************
   * Class methods
   *************************************************************************************/
  
  /**
   * Returns the initialized string using the given <b>response</b> to build the context URI,
   * which can be used to retrieve the thumbnail binary content.
   *
   * @param response the response to build the web context url
   * @param contentId the id of the object to query the thumbnail content
   *
   * @return the encoded and initialized URI as String
   */
  public static String getEncodedUrl(final HttpServletResponse response, final String contentId) {
    // The servlet path is fixed and carries the object id as its only parameter.
    String path = "/NPS/CMObjectThumbnailPageServlet";
    Map params = new HashMap();
    params.put(KEY_CONTENT_ID, contentId);
    // encodeURL lets the servlet container add the session id when cookies are not used, so the
    // thumbnail request stays in the user's session.
    return response.encodeURL(Util.getRawContextUri(path, params).toString());
  }

  /* *************************************************************************************
   * Methods
   *************************************************************************************/

  /**
   * Returns the URL to the default image of the current theme.
   *
   * @return the URL to the default image
   */
  private String getDefaultImageUrl() {
    return new StringBuffer()
        .append(SystemInfo.getInstance().getContextPath())
        .append(SessionData.getInstance().getTheme().getImageUri("defaultThumbnail.jpg"))
        .toString();
  }

  /**
   * Tries to retrieve the binary thumbnail content of the given <b>contentId</b>.
   *
   * @param contentId the id of the object to query the thumbnail content
   *
   * @return the binary data of the thumbnail
   *
   * @throws XMLAPIException is thrown if an error occurs
   */
  private byte[] retrieveThumbnailContent(final String contentId) throws XMLAPIException {
    // Uses the client of the session's user, so a thumbnail is read with that user's access
    // rights.
    CMContentAccessor contentAccessor = new CMContentAccessor(
        SystemInfo.getInstance().getXmlapiConfig(),
        SessionData.getInstance().getUserInfo().getClient());
    // The "thumbnail" value is cast to byte[], so any other type throws ClassCastException instead
    // of falling back to the default image.
    return (byte[]) contentAccessor.get(contentId, "thumbnail");
  }

  /**
   * Tries to retrieve the binary thumbnail content of the request parameter and writes it to the
   * <b>response</b>. If the object has no thumbnail or the XML-API fails, the URL of the default
   * image is used to show the replacement image.
   *
   * @param request the request
   * @param response the response
   *
   * @throws IOException if writing the response or redirecting fails
   */
  public void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    // Only XMLAPIException falls back to the default image. Other runtime failures propagate.
    try {
      // get the content from the request parameter
      byte[] content = retrieveThumbnailContent(request.getParameter(KEY_CONTENT_ID));
      // A missing or empty thumbnail shows the default image.
      response.setContentType(MIME_TYPE);
      if ((content != null) && (content.length > 0)) {
        OutputStream out = response.getOutputStream();
        out.write(content);
        out.flush();
      }
      else {
        response.sendRedirect(getDefaultImageUrl());
      }
    }
    catch (XMLAPIException e) {
      // redirect to the default image
      response.sendRedirect(getDefaultImageUrl());
    }
  }
}
