/*
 * Servlet that serves the menu area as HTML, treating GET and POST alike. It looks up the named
 * page, which must be a MenuProvidingPage, and sets the browse manager's primary selection to the
 * object at the requested path. It then has that page render its menu into the response. Missing
 * or unusable request parameters raise IllegalArgumentException, while page lookup and rendering
 * failures are logged and rethrown as ServletException. The static getRequestUrl gives the address
 * that the menu script uses to reach it.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.preview.PreviewConfig;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuAreaPainter extends HttpServlet
  {

  private static final long serialVersionUID = -7108726227641398656L;

  private final Log _log = LogFactory.getLog(getClass());

  private static final String MENUAREA_PATH = "/menuarea";

  private static final String PARAM_PAGE_NAME = "page";

  private static final String PARAM_PATH = "path";

  protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException
    {
    handleRequest(req, res);
    }

  protected void doPost(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException
    {
    handleRequest(req, res);
    }

  private void handleRequest(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException
    {
    // The content type is set before anything is written, so its charset applies to the writer
    // obtained later in writeMenuBar.
    res.setContentType("text/html; charset=UTF-8");
    try
      {
      final MenuProvidingPage page = getAssociatedPage(req);
      setSelection(req, page);
      writeMenuBar(req, res, page);
      }
    catch (PageException e)
      {
      _log.error("Cannot get page", e);
      throw new ServletException(e);
      }
    }

  private void setSelection(final HttpServletRequest req, final MenuProvidingPage page)
      throws IOException
    {
    // A missing path parameter throws here, outside the try, so it propagates to the container
    // rather than being logged as a warning.
    String path = getObjectPath(req);
    try
      {
      final BrowseManager manager = page.getBrowseManager();
      ObjectNode node = manager.getRootpub().fetchByPath(path);
      // An unknown path or an OifException leaves the previous selection unchanged, and the menu
      // is still rendered afterwards.
      if (node == null)
        {
        _log.warn("path not found: " + path);
        }
      else
        {
        _log.debug("select: " + node.getIdentifier());
        manager.setPrimarySelection(this, node, false);
        }
      }
    catch (OifException e)
      {
      _log.warn("Cannot set selection", e);
      }
    }

  private String getObjectPath(final HttpServletRequest req)
    {
    String path = req.getParameter(PARAM_PATH);
    if (path == null)
      {
      throw new IllegalArgumentException("Missing request parameter: " + PARAM_PATH);
      }
    // Paths carrying the context path prefix are made relative to it, e.g. context /cm and path
    // /cm/foo give /foo. A preview path info is then reduced to the object path its PreviewConfig
    // reports. Paths without the prefix are returned as given.
    if (path.startsWith(req.getContextPath()))
      {
      path = path.substring(req.getContextPath().length());
      if (PreviewConfig.isPreviewPathInfo(path))
        {
        path = PreviewConfig.createFromPathInfo(path).getPath();
        }
      }
    return path;
    }

  private void writeMenuBar(final HttpServletRequest req, final HttpServletResponse res, final MenuProvidingPage page) throws ServletException
    {
    _log.debug("write menu bar");
    try
      {
      _log.debug("menu page: " + page);
      // The cast back to Page holds because getAssociatedPage obtained this object from the page
      // manager as a Page.
      final RequestContext c = new RequestContext(req, res, (Page) page);
      final HtmlWriter out = new HtmlWriter(res.getWriter());
      page.renderMenu(c, out);
      }
    catch (IOException e)
      {
      _log.error("Cannot render menu", e);
      throw new ServletException(e);
      }
    }

  private MenuProvidingPage getAssociatedPage(final HttpServletRequest req) throws PageException
    {
    final String pageName = req.getParameter(PARAM_PAGE_NAME);
    if (pageName == null)
      {
      throw new IllegalArgumentException("Missing request parameter: " + PARAM_PAGE_NAME);
      }
    final Page page = SystemInfo.getInstance().getPageManager().getPage(pageName);
    if (page == null)
      {
      throw new IllegalArgumentException("Cannot determine associated page: " + pageName);
      }
    if ((page instanceof MenuProvidingPage) == false)
      {
      throw new IllegalArgumentException("Page for '" + pageName + "' is not a MenuProvidingPage:"
          + page.getClass().getName());
      }
    return (MenuProvidingPage) page;
    }

  public static String getRequestUrl()
    {
    return SystemInfo.getNpsUri(MENUAREA_PATH);
    }

  }
