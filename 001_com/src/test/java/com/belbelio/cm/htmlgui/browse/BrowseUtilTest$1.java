package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectType;

/**
 * Micro object stub that always reports the TEMPLATE type.
 */
class BrowseUtilTest$1 extends CMMicroObject {
    private final BrowseUtilTest test;

    BrowseUtilTest$1(BrowseUtilTest test) {
        super();
        this.test = test;
    }

    public CMObjectType getType() {
        return CMObjectType.TEMPLATE;
    }
}
