/*
 * Help action that always opens the help page keyed "toolbarhelp".
 */
package com.belbelio.cm.htmlgui.browse.help;

import com.belbelio.libs.page.Page;

import java.net.URI;

public class HelpToolbarAction extends AbstractHelpAction {

  URI getHelpUrl(Page page) {
    return Page.getOnlineHelpUrl("toolbarhelp");
  }
}
