/*
 * Serves preview pages through the portal JSP filter and keeps its file tree under getFsPrefix()
 * in step with page removals. The tree is deleted at init, and the filter registers with the page
 * manager on each request. notify then deletes one page's subtree, or the whole tree. Dispatch
 * runs without the URL-prefix attribute, which is restored afterwards.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.fileutil.FileUtils;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspFilter
      extends com.belbelio.pm.JspFilter
      implements PageManager.RemoveObserver {

   @Override
   public void init(FilterConfig config) throws ServletException {
      super.init(config);

      // Empties the prefix tree before any request is served.
      FileUtils.deleteTree(new File(getFsPrefix()));
   }

   @Override
   protected void handleRequest(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
         throws IOException, PortalException, FileNotFoundException, ServletException {
      // Registering before handling lets removals during or after this request reach notify.
      SystemInfo.getInstance().getPageManager().notifyOnRemove(this);
      super.handleRequest(req, res, chain);
   }

   @Override
   protected void dispatch(HttpServletRequest request, HttpServletResponse response, Path path)
         throws ServletException, IOException {
      // The URL prefix is hidden from the dispatched request and set again afterwards.
      String urlPrefix = (String) request.getAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX);
      if (urlPrefix != null) {
         request.removeAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX);
      }
      super.dispatch(request, response, path);
      // With no prefix, urlPrefix is null, and setAttribute with null acts as removeAttribute,
      // leaving the request as found.
      request.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX, urlPrefix);
   }

   @Override
   public void notify(String pageName) {
      String path = getFsPrefix();
      // A null page name deletes the entire prefix tree; otherwise only getFsPrefix() joined with
      // that page's preview prefix is deleted.
      if (pageName != null) {
         path += PreviewConfig.getPreviewPrefix(pageName);
      }
      FileUtils.deleteTree(new File(path));
   }
}
