package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.ListViewSupportPage;

/**
 * Instances of this type support ListView instances.
 *
 * @see com.belbelio.libs.htmlgui.views.ListView
 */
public interface CMListViewSupportPage extends ListViewSupportPage {
}
