/*
 * Base for menu actions that open online help: each subclass supplies only the help URI, and
 * execute redirects the current page to it. All instances share one named singleton window, are
 * always available on any node and are not limited to browse managers.
 */
package com.belbelio.cm.htmlgui.browse.help;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;

public abstract class AbstractHelpAction extends AbstractActionItem {

  public AbstractHelpAction() {
    setSingletonWindowName("npshelp");
  }

  public boolean isAvailable(ViewManager manager, Node affectedNode) {
    return true;
  }

  public String getDesiredWindowType() {
    return "n";
  }

  public void execute(
      ViewManager manager,
      RequestContext context,
      Node affectedNode,
      boolean tryToKeepSelection)
      throws IOException {
    Page page = context.getPage();
    page.redirect(context, getHelpUrl(page));
  }

  abstract URI getHelpUrl(Page page);

  protected boolean isAvailableForBrowseManagersOnly() {
    return false;
  }
}
