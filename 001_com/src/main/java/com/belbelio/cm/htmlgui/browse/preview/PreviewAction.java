package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;

/**
 * Dialog action to call preview for obj.
 */
public class PreviewAction extends AbstractItem implements ActionItem {

   /**
    * Offered only for a single selected object node that is not a template and is released, or is
    * edited or committed while the preference allows it.
    */
   public boolean isAvailable(ViewManager manager) {
      if (!super.isAvailable(manager)) {
         return false;
      }

      final Node node = ((BrowseManager) manager).getPrimarySelection();
      if (node instanceof ObjectHandler) {

         final CMObjectHandle handle = ((ObjectHandler) node).getObjectHandle();
         try {
            final CMMiniObject obj = handle.fetchMiniObject();
            if (obj.getType() == CMObjectType.TEMPLATE) {
               return false;    // can not preview templates
            } else if (obj.isReleased()) {
               return true;     // always preview released content
            } else if (obj.isEditedOrCommitted()) {
               // preview contents according to preference
               return SessionData.getInstance().getPreferences().getBoolean("preferEditedContents");
            } else {
               return false;    // not released and not dirty
            }
         } catch (final OifException e) {
            // If the object cannot be loaded, the action is hidden instead of reporting an error.
            return false;
         }
      } else {
         return false;
      }
   }


   /**
    * The same as {@link #isAvailable(ViewManager)}: the action works on the primary selection.
    */
   public boolean isAvailable(ViewManager manager, Node affectedNode) {
      return isAvailable(manager);
   }

   /**
    * The same as {@link #execute(ViewManager, RequestContext)}: the action works on the primary
    * selection.
    */
   public void execute(ViewManager manager, RequestContext ctx, Node selectedNode,
         boolean useTransformation) throws IOException, PageException {
      execute(manager, ctx);
   }

   /**
    * This action is not available in multi-selection browsers.
    */
   protected boolean isAvailableInMultiSelectionBrowsers() {
      return false;
   }


   /**
    * Open in a new preview window.
    */
   public String getDesiredWindow() {
      return "preview";
   }

   /**
    * Always open in a new window.
    */
   public String getDesiredWindowType() {
      return "n";
   }

   /**
    * Redirects to the encoded preview URL of the selected object. An OIF failure is turned into a
    * PageException for this request.
    */
   public void execute(ViewManager manager, RequestContext ctx)
         throws IOException, PageException {
      final Node node = ((BrowseManager) manager).getPrimarySelection();
      if (node instanceof ObjectHandler) {
         final CMObjectHandle obj = ((ObjectHandler) node).getObjectHandle();
         try {
            final String url = PreviewServlet.getEncodedPreviewUrl(ctx, obj);
            // URI.create throws IllegalArgumentException if the URL is not valid URI syntax.
            ctx.sendRedirect(URI.create(url));
         } catch (final OifException e) {
            throw BrowseUtil.createPageException(ctx, e);
         }
      } else {
         // Only reached if the selection is not an object node, which isAvailable also rejects.
         throw new PageException("Wrong node class");
      }
   }
}
