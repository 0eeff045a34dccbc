package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.ListViewSupportPage;

/**
 * <code>UMListViewSupportPage</code> serves as base interface for user
 * management pages that incorporate a <code>ListView</code> and support the
 * search service necessary to populate the <code>ListView</code>.
 */
public interface UMListViewSupportPage extends ListViewSupportPage {
}
