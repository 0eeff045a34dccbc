/*
 * Help action whose URI comes from the current page's own help key.
 */
package com.belbelio.cm.htmlgui.browse.help;

import com.belbelio.libs.page.Page;

import java.net.URI;

public class HelpAction extends AbstractHelpAction {

  URI getHelpUrl(Page page) {
    return Page.getOnlineHelpUrl(page.getOnlineHelpKey());
  }
}
