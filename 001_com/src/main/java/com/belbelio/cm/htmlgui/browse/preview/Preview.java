/*
 * Decides whether a browse node can be shown as a preview and builds the URI that shows it.
 * isAvailable combines the session's fixed preferences, the node's type and the state of the
 * fetched object. getPreviewUri asks the object for its export path, wraps that path in a
 * PreviewConfig bound to the page, and puts the servlet context path in front of the config's path
 * info.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.Page;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Preview {
   static Log _log = LogFactory.getLog(Preview.class);

   /**
    * Returns false when "browserName" is a fixed preference, when the node is not an ObjectHandler
    * (null included, since instanceof is false for null), for templates, or when fetching the
    * object fails. Active released content is always previewable; other objects are previewable
    * only if they are edited or committed and the view prefers edited contents.
    */
   static boolean isAvailable(BrowseManager manager, Node node) {
      UserPreferences prefs = SessionData.getInstance().getPreferences();
      if (prefs.isFixed("browserName")) {
         return false;
      } else if (!(node instanceof ObjectHandler)) {
         return false;
      }
      
      CMObjectHandle handle = ((ObjectHandler) node).getObjectHandle();
      try {
         CMMiniObject object = handle.fetchMiniObject();
         if (object.isTemplate()) {
            return false;
         } else if (object.isReleasedContentActive()) {
            return true;
         } else {
            return manager.getViewConfig().preferEditedContents()
            && object.isEditedOrCommitted();
         }
      } catch (OifException e) {
         return false;
      }
   }

   public static URI getPreviewUri(Page page, CMObjectHandle handle)
   throws OifException
   {
      // The export path follows the page's edited-or-released preference, so it matches the
      // content that isAvailable judged. For page "b_1" and path "/a/b.html" the result is the
      // context path followed by "/NPS/preview/b_1/a/b.html".
      String path = handle.fetchMiniObject()
         .getExportPath(ViewConfig.getViewConfig(page).preferEditedContents());
      PreviewConfig config = new PreviewConfig(page, path);
      return URI.create(new StringBuffer()
            .append(SystemInfo.getInstance().getContextPath())
            .append(config.getPathInfo())
            .toString());
   }
}
