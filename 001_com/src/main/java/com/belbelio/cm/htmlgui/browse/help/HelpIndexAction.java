/*
 * Help action that passes a null key instead of a page-specific one.
 */
package com.belbelio.cm.htmlgui.browse.help;

import com.belbelio.libs.page.Page;

import java.net.URI;

public class HelpIndexAction extends AbstractHelpAction {

  URI getHelpUrl(Page page) {
    return Page.getOnlineHelpUrl(null);
  }
}
