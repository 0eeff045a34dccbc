/*
 * Wraps one servlet request and response for page rendering, exposing the parsed parameters, the
 * page being served, and the session's locale, theme and login. The response can be finished only
 * once: sendRedirect, sendClose and sendError share one flag, so whichever runs first takes effect
 * and later calls log or silently return. getUniqueId hands out per-request component ids from a
 * counter. getSessionTempDirectory caches per-purpose directories in the session data, and
 * RequestParameters uses it for uploads.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestContext
{
  private static Log _log = LogFactory.getLog(RequestContext.class);

  private final int _requestCount;

  private final HttpServletRequest _request;

  private final HttpServletResponse _response;

  private final RequestParameters _parameters;

  private final Page _page;

  private boolean _redirectedAway;

  private int _requestUniqueId;

  /**
   * Null until setTargetPage is called; getTargetPage then falls back to the page itself.
   */
  private Page _targetPage;


  ////////////////////////////////////////////////////////////////////////

  public RequestContext(HttpServletRequest request,
      HttpServletResponse response, Page page,
      int requestCount, boolean withParameters) throws IOException
  {
    _request = request;
    _response = response;
    _page = page;
    _requestCount = requestCount;
    // 10 is "a" in radix 36, so ids begin with a letter
    _requestUniqueId = 10;
    // When withParameters is false, no parameters are parsed and getParameters throws
    // IllegalStateException; the three-argument constructor always passes true.
    _parameters = withParameters ? new RequestParameters(request) : null;
  }

  public RequestContext(HttpServletRequest request,
      HttpServletResponse response, Page page) throws IOException
  {
    this(request, response, page, 0, true);
  }

  ////////////////////////////////////////////////////////////////////////

  public HttpServletResponse getResponse()
  {
    return _response;
  }

  public HttpServletRequest getRequest()
  {
    return _request;
  }

  public RequestParameters getParameters()
  {
    if (_parameters == null)
    {
      throw new IllegalStateException("" +
          "parameters have not been initialized");
    }
    return _parameters;
  }

  public String getPath()
  {
    // Rebuilds the request path as context path, servlet path and path info, where a null path
    // info adds nothing, e.g. "/app" and "/page" give "/app/page".
    StringBuffer buffer = new StringBuffer();
    buffer.append(_request.getContextPath());
    buffer.append(_request.getServletPath());
    String pathInfo = _request.getPathInfo();
    buffer.append(pathInfo == null ? "" : pathInfo);
    return buffer.toString();
  }

  public Page getPage()
  {
    return _page;
  }

  public Page getTargetPage()
  {
    return _targetPage == null ? _page : _targetPage;
  }

  synchronized void setTargetPage(Page subpage)
  {
    _targetPage = subpage;
  }

  public Locale getLocale()
  {
    // A logged-in user's own locale wins; otherwise the installed locale is chosen from the
    // browser's preferred locales as returned by getLocales.
    UserInfo info = SessionData.getInstance().getUserInfo();
    return info == null
        ? SystemInfo.getInstance().getInstalledLocale(
            Collections.list(_request.getLocales()))
        : info.getLocale();
  }

  public List getPreferredLocales()
  {
    UserInfo info = SessionData.getInstance().getUserInfo();
    return info == null
        ? Collections.list(_request.getLocales())
        : info.getPreferredLocales();
  }

  /**
   * Returns the theme of the session.
   */
  public Theme getTheme()
  {
    return SessionData.getInstance().getTheme();
  }

  /**
   * Returns the CM view of the system information and of the logged in user.
   */
  public com.belbelio.cm.htmlgui.CMSystemInfo getSystemInfo()
  {
    return com.belbelio.cm.htmlgui.CMSystemInfo.getInstance();
  }

  public final String getLogin()
  {
    UserInfo userInfo = SessionData.getInstance().getUserInfo();
    return userInfo == null ? null : userInfo.getLogin();
  }

  public int getRequestCount()
  {
    return _requestCount;
  }

  /**
   * Returns a Component unique ID.
   */
  public String getUniqueId()
  {
    String result = Integer.toString(_requestUniqueId, 36);
    // When the counter reaches a power of 36, its base-36 form starts with '1'; multiplying by 10
    // jumps to the next value starting with 'a', e.g. 36 ("10") becomes 360 ("a0") and 1296
    // ("100") becomes 12960 ("a00").
    if(result.charAt(0) == '1')
    {
      _requestUniqueId *= 10;
      result = Integer.toString(_requestUniqueId, 36);
    }
    _requestUniqueId++;
    return result;
  }

  public synchronized void refresh() throws IOException
  {
    _page.refresh(this);
  }

  public boolean isRedirectedAway()
  {
    return _redirectedAway;
  }

  public synchronized void sendRedirect(URI location) throws IOException
  {
    // A second redirect is refused and logged with a stack trace showing which caller tried it.
    if (_redirectedAway)
    {
      _log.warn("Not sending redirect to " + location
          + ". Already redirected.", new Throwable());
      return;
    }
    _log.debug("Sending redirect to " + location + ".");
    _redirectedAway = true;
    _response.sendRedirect(location.toString());
  }

  public synchronized void sendClose(boolean doReload, Page pageToReload)
      throws IOException
  {
    _log.debug("Closing window of page " + _page.getFullName());
    if (_redirectedAway)
    {
      _log.debug("Not sending close. Already redirected.");
      return;
    }
    URI uri = null;
    if (pageToReload != null) uri = pageToReload.getUri(null);

    // The URI is resolved even without doReload, but it is only used by the reload script and this
    // log line.
    if (doReload)
    {
      _log.debug("Page to reload is " + uri);
    }
    _redirectedAway = true;
    _response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(_response.getWriter());
    _response.addHeader("Cache-Control", "private, no-cache");
    _response.addHeader("Expires", "0");
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 ");
    out.write("Transitional//EN\">\n");
    out.write("<html><body onLoad='");
    // The onLoad script uses the opener if it is still open, otherwise a newly opened window; it
    // closes this window and, with doReload, points that window at the HTML-encoded URI or reloads
    // its current address when no page was given.
    out.write("var o = (opener && !opener.closed) ? opener : window.open(\"\");");
    out.write("if (o.location) { window.close(); ");
    if (doReload)
    {
      if (uri == null)
      {
        out.write(" o.location.href = o.location.href;");
      }
      else
      {
        out.write(" o.location.href = \"");
        out.writeEncoded(uri.toString());
        out.write("\";");
      }
    }
    out.write("}");
    out.write("'>Please close this window!");
    out.write("</body></html>");
    out.close();
  }

  public synchronized void sendError(int code, String message)
      throws IOException
  {
    // Unlike sendRedirect, a refused error is not logged.
    if (_redirectedAway) return;
    _redirectedAway = true;
    _response.sendError(code, message);
  }

  /**
   * Returns the temporary directory for a given session and a given
   * purpose. If it does not yet exist, it will be created.
   *
   * @param session the session
   * @param purpose the purpose, a string like 'upload'
   * @return the path of a temporary directory for the given session
   *         and purpose
   */
  public static synchronized File getSessionTempDirectory
      (HttpSession session, String purpose)
  {
    // The directory is cached in the session data per purpose, so only the first call for a
    // purpose creates it; its name joins the purpose and the session id, e.g. "upload-" plus the
    // id under java.io.tmpdir.
    File result = SessionData.getInstance().getTempDir(purpose);
    if (result == null)
    {
      File directoryBase = new File(System.getProperty("java.io.tmpdir"));
      result = new File(directoryBase, purpose + "-" + session.getId());
      result.mkdirs();
      SessionData.getInstance().setTempDir(purpose, result);
    }
    return result;
  }

  public String getPathInfo()
  {
    String pathInfo = _request.getPathInfo();
    if (pathInfo == null) return null;
    // Strips the first path segment: "/page/a/b" gives "/a/b", while "/page" or a path with no
    // second slash gives null.
    int idx = pathInfo.indexOf('/');
    idx = pathInfo.indexOf('/', idx + 1);
    if(idx < 0)
    {
      return null;
    }
    else
    {
      return pathInfo.substring(idx);
    }

  }
}
