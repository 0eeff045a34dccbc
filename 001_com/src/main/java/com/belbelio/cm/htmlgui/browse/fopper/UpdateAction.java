/*
 * Offers the fopperUpdate page, backed by UpdatePage, only for nodes the base action accepts whose
 * object class has a link-list pdfSource attribute.
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.node.Node;

public class UpdateAction extends Action {

    @Override
    protected String getPageName() {
        return "fopperUpdate";
    }

    @Override
    protected Class getPageClass() {
        return UpdatePage.class;
    }

    @Override
    protected boolean isAvailable(Node node) {
        return super.isAvailable(node) && UpdatePage.supportsPdfUpdate(node);
    }
}
