/*
 * Serves content files over HTTP with Basic authentication, writing straight to the servlet
 * response. Every handler first calls getAccessor, which turns the credentials into an XML API
 * client. A null accessor means a 401 has already been sent. GET streams the stored content. PUT
 * or POST stores the request body as the edited version. DELETE deactivates the object. Failures
 * become HTTP statuses: authentication answers give 401, a no-object-found code gives 404, the
 * three object-type codes on writes give 409, and anything else gives 500 with the joined error
 * messages.
 */
package com.belbelio.cm.htmlgui.contentservice;

import com.belbelio.cm.htmlgui.CMErrorCodes;
import com.belbelio.libs.htmlgui.GuiXmlApiClient;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMContentServiceAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

import javax.activation.FileTypeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class ContentServiceController extends MultiActionController {
  /**
   * Status codes searched for anywhere in the server's error stack after a failed write;
   * sendPutError answers any of them with 409.
   */
  private static final int CODE_OBJECT_TYPE_OF_EXISTING_OBJECT_MISMATCH = 160000;
  private static final int CODE_OBJECT_TYPE_OF_OBJECT_CLASS_MISMATCH = 160001;
  private static final int CODE_OBJECT_CREATION_FORBIDDEN = 160002;
  private static Log _log = LogFactory.getLog(ContentServiceController.class);

  public ModelAndView editedIndex(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      CMContentServiceAccessor accessor = getAccessor(request, response);
      // Null means getAccessor has already sent a 401, so nothing more may be written to the
      // response.
      if (accessor != null) {
        writeResponse(response, accessor.fetchEditedIndex(), "text/plain; charset=UTF-8");
      }
    }
    catch (LocalizableException e) {
      sendInternalError(response, e);
    }
    // Returning null tells Spring the handler completed the response itself, so no view is
    // rendered.
    return null;
  }

  public ModelAndView releasedIndex(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      CMContentServiceAccessor accessor = getAccessor(request, response);
      if (accessor != null) {
        writeResponse(response, accessor.fetchReleasedIndex(), "text/plain; charset=UTF-8");
      }
    }
    catch (LocalizableException e) {
      sendInternalError(response, e);
    }
    return null;
  }

  public ModelAndView editedFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    _log.debug("Entering editedFile");
    try {
      CMContentServiceAccessor accessor = getAccessor(request, response);
      if (accessor != null) {
        String path = getPath(request);
        // PUT and POST both count as writes; any method other than GET, PUT, POST or DELETE gets
        // 405.
        if (isGet(request)) {
          writeResponse(response, accessor.fetchEdited(path), getContentType(path));
        }
        else if (isPut(request)) {
          // The body is passed on as a stream together with the client's declared content type, so
          // the upload is not buffered here.
          accessor.putEdited(path, request.getInputStream(), request.getContentType());
        }
        else if (isDelete(request)) {
          _log.debug("trying to deactivate");
          accessor.deactivate(path);
        }
        else {
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
      }
    }
    catch (XMLAPIServerAnswerException e) {
      sendPutError(response, e);
    }
    catch (LocalizableException e) {
      sendInternalError(response, e);
    }
    return null;
  }

  private String getContentType(String path) {
    // The MIME type is looked up from the path's file-name extension in the default JavaBeans
    // Activation map, so unknown extensions get that map's fallback type.
    return FileTypeMap.getDefaultFileTypeMap().getContentType(path);
  }

  public ModelAndView releasedFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      // The method is checked before authentication, so a non-GET request gets 405 without being
      // asked for credentials.
      if (isGet(request)) {
        String path = getPath(request);
        CMContentServiceAccessor accessor = getAccessor(request, response);
        if (accessor != null) {
          writeResponse(response, accessor.fetchReleased(path), getContentType(path));
        }
      }
      else {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
    }
    catch (XMLAPIServerAnswerException e) {
      sendGetError(response, e);
    }
    catch (LocalizableException e) {
      sendInternalError(response, e);
    }
    return null;
  }

  private boolean isGet(HttpServletRequest request) {
    return "GET".equalsIgnoreCase(request.getMethod());
  }

  private static boolean isPut(HttpServletRequest request) {
    return "PUT".equalsIgnoreCase(request.getMethod()) || "POST".equalsIgnoreCase(request.getMethod());
  }

  private static boolean isDelete(HttpServletRequest request) {
    return "DELETE".equalsIgnoreCase(request.getMethod());
  }

  private String getPath(HttpServletRequest request) {
    // Drops the first two elements of the path info and keeps the rest; for elements a, b, dir,
    // file.txt the content path keeps only dir and file.txt.
    return new Path(request.getPathInfo()).removeFirstElement().removeFirstElement().asString();
  }

  private void writeResponse(HttpServletResponse response, InputStream in, String mimeType) throws IOException {
    // The content type must be set before getWriter is called in the Reader overload, or its
    // charset would not apply to the writer.
    response.setContentType(mimeType);
    try {
      IOUtils.copy(in, response.getOutputStream());
    }
    finally {
      // The source is closed whether or not the copy succeeds.
      in.close();
    }
  }

  private void writeResponse(HttpServletResponse response, Reader in, String mimeType) throws IOException {
    response.setContentType(mimeType);
    try {
      IOUtils.copy(in, response.getWriter());
    }
    finally {
      in.close();
    }
  }

  private CMContentServiceAccessor getAccessor(HttpServletRequest request, HttpServletResponse response) throws IOException, XMLAPIException {
    String header = request.getHeader("Authorization");
    if (header != null && header.startsWith("Basic ")) {
      // The six characters of "Basic " are skipped before decoding. The bytes are decoded and
      // re-encoded with the platform default charset.
      String credentials = new String(Base64.decodeBase64(header.substring(6).getBytes()));
      // Splits at the first colon only, so decoded credentials "user:se:cret" give login "user"
      // and password "se:cret".
      int delim = credentials.indexOf(":");
      if (delim != -1) {
        SystemInfo info = SystemInfo.getInstance();
        XMLAPIClient client = new GuiXmlApiClient(info.createClient());
        client.setLogin(credentials.substring(0, delim));
        client.setPassword(credentials.substring(delim+1));
        // A write checks the login before its body is uploaded, so a refused login gets 401.
        if (isPut(request)) {
          CMUserProxyAccessor.authenticate(info.getXmlapiConfig(), client);
        }
        return new CMContentServiceAccessor(info.getXmlapiConfig(), client);
      }
    }
    // Reached when the header is missing, uses another scheme, or holds no colon.
    sendUnauthorized(response);
    return null;
  }

  /**
   * Asks for credentials; also the answer when the CM refuses the login.
   */
  private void sendUnauthorized(HttpServletResponse response) throws IOException {
    response.addHeader("WWW-Authenticate", "Basic realm=\"ContentService\"");
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Required");
  }

  private void sendInternalError(HttpServletResponse response, LocalizableException e) throws IOException {
    // A refused login is answered with a fresh 401 challenge rather than a 500, so the client can
    // retry with other credentials.
    if (e instanceof XMLAPIAuthenticationException) {
      sendUnauthorized(response);
      return;
    }
    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getDescription(e));
  }

  private void sendPutError(HttpServletResponse response, XMLAPIServerAnswerException e) throws IOException {
    // Any of the three codes anywhere in the error stack is enough to produce 409.
    if (hasStatusCode(e, CODE_OBJECT_TYPE_OF_EXISTING_OBJECT_MISMATCH)
              || hasStatusCode(e, CODE_OBJECT_TYPE_OF_OBJECT_CLASS_MISMATCH)
              || hasStatusCode(e, CODE_OBJECT_CREATION_FORBIDDEN))
    {
      response.sendError(HttpServletResponse.SC_CONFLICT, getDescription(e));  // Should we say 424 (failed dependency)?
    }
    else {
      sendError(response, e);
    }
  }

  private void sendGetError(HttpServletResponse response, XMLAPIServerAnswerException e) throws IOException {
    sendError(response, e);
  }

  private void sendError(HttpServletResponse response, XMLAPIServerAnswerException e) throws IOException {
    // An authentication failure goes through sendInternalError, which turns it into a 401
    // challenge.
    if (e instanceof XMLAPIAuthenticationException) {
      sendInternalError(response, e);
    }
    else if (hasStatusCode(e, CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_OBJECT_FOUND)) {
      // The 404 carries no message, unlike the 500 below.
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
    else {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getDescription(e));
    }
  }

  private boolean hasStatusCode(XMLAPIServerAnswerException e, int code) {
    // Walks every entry of the stack, not just the top one, and returns on the first match; an
    // empty stack gives false.
    for (Iterator i = e.getCode().getErrorStack().iterator(); i.hasNext(); ) {
      XMLAPICode.ErrorStackEntry entry = (XMLAPICode.ErrorStackEntry) i.next();
      if (code == entry.getStatusCode()){
        return true;
      }
    }
    return false;
  }

  /**
   * Server answers yield every stack message, each followed by a space, so entries "A" and "B"
   * give "A B ". Other exceptions use their localized message.
   */
  private static String getDescription(LocalizableException e) {
    if (e instanceof XMLAPIServerAnswerException) {
      StringBuffer buffer = new StringBuffer();
      XMLAPIServerAnswerException ex = (XMLAPIServerAnswerException) e;
      XMLAPICode.ErrorStack stack = ex.getCode().getErrorStack();
      for (Iterator i = stack.iterator(); i.hasNext();) {
        XMLAPICode.ErrorStackEntry entry = (XMLAPICode.ErrorStackEntry) i.next();
        buffer.append(entry.getErrorMessage() + " ");
      }
      return buffer.toString();
    }
    return e.getLocalizedMessage();
  }

}
