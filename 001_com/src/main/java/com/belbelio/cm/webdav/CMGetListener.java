/*
 * Handles WebDAV GET by resolving the request path to a content-management object and then either
 * streaming that object's content or rendering an HTML listing of a publication. requestReceived
 * translates the path, fetches the object at depth 0 and chooses the branch. A publication
 * requested by its own path goes to writeDirectoryListing, which fetches again at depth 1 and
 * writes one table row per child. Any other object must be addressed by its visible path and have
 * a content id, and its bytes are copied from the content accessor into the response.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavContentAccessor;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.webdav.server.WebDavUtils;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMGetListener extends CMMethodListener {
  private static Log _log = LogFactory.getLog(CMGetListener.class);

  /**
   * Used both as the id of the folder-view span and in the onload script that looks it up, so the
   * two must stay equal.
   */
  public static final String DAV_ELEMENT_ID = "webdavfolder";

  public void requestReceived(WebDavMethodEvent event) throws WebDavException {
    _log.debug("Handling event: " + event);
    try {
      XMLAPIClient client = getCmClient();
      CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(getCmConfig(), client);
      CMObjectPath path = new CMObjectPath(translatePathFromNet(event.getResourcePath()));
      if (path.getPath().equals("")) {
        path = new CMObjectPath("/");
      }
      // Depth 0 asks for the requested object alone; a null list is the accessor's "not found",
      // answered with 404.
      List objects = objectAccessor.fetchProperties(path.getPath(), 0);
      if (objects == null) {
        throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
            "Resource not found: " + path);
      }
      CMObject object = (CMObject) objects.get(0);
      // A publication addressed as "/pub" or "/pub/" is shown as a folder, and the listing uses
      // the object's stored path rather than the request form.
      if (isPublicationAsRequested(path.getPath(), object)) {
        writeDirectoryListing(objectAccessor, new CMObjectPath(object.getPath()), event);
      } else {
        // Non-folder objects are served only under their visible path, so any other spelling that
        // resolves to the same object gets 404 here.
        if (!path.getPath().equals(object.getVisiblePath())) {
          throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
              "Resource not found with this path: " + path);
        }
        String contentId = object.getContentId();
        if (contentId == null) {
          throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "No content available");
        }
        HttpServletResponse response = event.getResponse();
        response.setStatus(HttpServletResponse.SC_OK);
        // The header is sent only when the object has a modification date, formatted as RFC 1123
        // for HTTP.
        if (object.getLastModified() != null) {
          response.setHeader("Last-Modified", WebDavUtils.rfc1123Format(object.getLastModified()
              .getDate()));
        }
        // The MIME type comes from the object's type string, not from the path's extension.
        response.setContentType(determineContentType(object.getType()));
        CMWebDavContentAccessor contentAccessor =
            new CMWebDavContentAccessor(getCmConfig(), client);
        InputStream content = contentAccessor.getContent(contentId);
        // The stream is closed in finally so it is released even when writing to the client fails
        // midway.
        try {
          IOUtils.copy(content, response.getOutputStream());
        } finally {
          IOUtils.closeQuietly(content);
        }
        _log.debug("Data sent.");
      }
    } catch (IOException e) {
      // I/O failures while reading content or writing the response become a 500 carrying the
      // exception's message.
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /**
   * Maps "publication" and "document" to UTF-8 HTML and "template" to UTF-8 plain text; any other
   * type, including null, falls back to application/octet-stream.
   */
  private String determineContentType(String type) {
    if ("publication".equals(type) || "document".equals(type)) {
      return "text/html;charset=UTF-8";
    }
    if ("template".equals(type)) {
      return "text/plain;charset=UTF-8";
    }
    return "application/octet-stream";
  }

  private void writeDirectoryListing(CMWebDavObjectAccessor accessor, CMObjectPath path,
      WebDavMethodEvent event) throws IOException, WebDavException {
    // At depth 1 the first entry is handled as the publication itself and the remaining entries as
    // its children.
    List objects = accessor.fetchProperties(path.getPath(), 1);

    HttpServletResponse response = event.getResponse();
    HttpServletRequest request = event.getRequest();
    String servletPath = request.getServletPath();
    String contextPath = request.getContextPath();
    String imagesPath = contextPath + "/NPS" + "/images/";
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter());

    if (objects == null) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "Directory not found: " + path);
    }
    Iterator i = objects.iterator();
    // A successful fetch with no entries at all is treated as a server-side error rather than a
    // missing folder.
    if (!i.hasNext()) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Did not get any data from CM where should be at least one entry.");
    }
    CMObject object = (CMObject) i.next();
    // The header and the parent link use the path the server returned for the publication rather
    // than the path passed in.
    path = new CMObjectPath(object.getPath());
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
    out.write("<html><head>" + "<title>Listing of " + path + "</title></head>\r\n");
    out.write("<BODY BGCOLOR=\"#ffffff\"");
    // this is for ie directly open in folder view
    String uri = event.getRequest().getRequestURI() + "#";
    out.write(" onload='");
    // When the window is named "npswebdav" and the span supports navigate, the span is sent to the
    // request URI plus "#"; a page already carrying the empty "#" fragment skips this step.
    String jsCode =
        "var elem = document.getElementById(\"" + DAV_ELEMENT_ID + "\"); "
            + "if (self.name == \"npswebdav\" && typeof(elem.navigate) != \"undefined\" &&  "
            + "location.hash != \"#\") {elem.navigate(\"" + uri + "\");}";
    out.writeEncoded(jsCode);
    out.write("'>\n");
    // The span carries the httpFolder behavior, which supplies the navigate method the onload
    // script tests for.
    out.write("<span id=\"" + DAV_ELEMENT_ID + "\" style='behavior:url(#default#httpFolder)'>"
        + "</span>\n");
    // display Content Management logo
    out.write("<TABLE WIDTH=\"100%\" BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    out.write("<TR><TD>" + "<IMG BORDER=0 SRC=\"" + imagesPath
        + "belbelio_logo_left.png\">" + "</TD>");
    out.write("<TD BGCOLOR=\"#003366\" WIDTH=\"100%\">" + "<IMG BORDER=0 SRC=\"" + imagesPath
        + "3x1.gif\"></TD>\r\n");
    out.write("<TD BGCOLOR=\"#003366\"><A HREF=\"http://www.cms-vendor.example/\">" + "<IMG BORDER=0 SRC=\""
        + imagesPath + "infopark_logo_right.png\"></A></TD>" + "</TR></TABLE>\r\n");
    out.write("<TABLE BGCOLOR=\"#D7DBDE\" WIDTH=\"100%\" BORDER=0 CELLPADDING=0 CELLSPACING=0>"
        + "<TR><TD>&nbsp;</TD></TR>");
    out.write("<TR><TD WIDTH=100%>&nbsp;&nbsp;<FONT COLOR=\"#003366\" SIZE=\"+2\" "
        + "FACE=\"Helvetica,Arial,sans-serif\">");
    out.write("<B>Listing of publication " + path + "</B></FONT></TD></TR>\r\n");
    out.write("<TR><TD BGCOLOR=\"#003366\" WIDTH=\"100%\"><IMG BORDER=0 SRC=\"" + imagesPath
        + "1x2.gif\"></TD></TR></TABLE>\r\n");
    // end Content Management logo

    out.write("<P>This listing is generated by the WebDAV server. "
        + "Use a WebDAV client for write access.");
    out
        .write("<p><table border=0 cellspacing=2><tr><th>&nbsp;</th>"
            + "<th align=\"left\">Path</th><th align=\"left\">Title</th>"
            + "<th align=\"left\">Size</th><th align=\"left\">Last Modified</th></tr>\r\n");
    // The ".." row is omitted only at the root "/"; a null parent gives a link to the bare servlet
    // path.
    if (path.getPath().length() > 1) {
      out.write("<tr>");
      out.write("<td><img alt=\"\" src=\"" + imagesPath + "publication.gif\"></td>");
      out.write("<td><a href=\"" + contextPath + servletPath
          + (path.getParent() == null ? "" : path.getParent()) + "\">..</a></td>");
      out.write("</tr>\r\n");
    }
    // A publication with its own content gets a synthetic "document" row named name + "_content"
    // in place of the first entry, so its index page appears among the children.
    if (object.isPublication() && object.getContentId() != null) {
      CMObject indexChild =
          new CMObject(object.getId(), object.getName() + "_content", object.getVisiblePath(),
              object.isEdited(), object.getEditor(), object.getVisiblePath(), object
                  .getDisplayTitle(), object.getLastModified(), object.getContentType(), object
                  .getBlobLength(), "document", object.getContentId());
      objects.set(0, indexChild);
      // The iterator has already consumed the first entry; restarting it makes the synthetic row
      // the first one written, while a publication without content is never listed as its own row.
      i = objects.iterator();
    }
    while (i.hasNext()) {
      object = (CMObject) i.next();
      // Publications link by their stored path and other objects by their visible path, matching
      // the paths that requestReceived accepts for each.
      String npsPath = object.isPublication() ? object.getPath() : object.getVisiblePath();
      String title = object.getDisplayTitle();
      out.write("<tr>");
      // The icon file name is the object's type plus ".gif", for example "document.gif".
      out.write("<td><img alt=\"\" src=\"" + imagesPath + object.getType() + ".gif\"></td>");
      out.write("<td><a href=\"");
      // The link target and the link text are written encoded, because both come from object
      // paths.
      out.writeEncoded(contextPath + servletPath + npsPath);
      out.write("\">");
      out.writeEncoded(lastPart(npsPath));
      out.write("</a></td>");
      out.write("<td>");
      if (title == null || "".equals(title)) {
        out.write("&nbsp;");
      } else {
        out.writeEncoded(title);
      }
      out.write("</td>");
      // A blob length of -1 means no size, and the cell is filled with a non-breaking space.
      out.write("<td>"
          + (object.getBlobLength() != -1 ? Integer.toString(object.getBlobLength()) : "&nbsp;")
          + "</td>");
      out.write("<td>"
          + (object.getLastModified() != null ? object.getLastModified().toString() : "&nbsp;")
          + "</td>");
      out.write("</tr>\r\n");
    }
    // The footer timestamp is the server's current time, in Date.toString format.
    out.write("</table><hr>" + (new Date()).toString() + "</body></html>\r\n");
  }

  /**
   * Returns the text after the last slash, so "/pub/a.html" gives "a.html" and "/" gives an empty
   * string; a path with no slash throws IllegalArgumentException.
   */
  private String lastPart(String path) throws IllegalArgumentException {
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash == -1) {
      throw new IllegalArgumentException("Path does not contain name: " + path);
    }
    return path.substring(lastSlash + 1);
  }
}
