package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectType;

/**
 * Micro object stub that always reports the DOCUMENT type.
 */
class BrowseUtilTest$2 extends CMMicroObject {
    private final BrowseUtilTest test;

    BrowseUtilTest$2(BrowseUtilTest test) {
        super();
        this.test = test;
    }

    public CMObjectType getType() {
        return CMObjectType.DOCUMENT;
    }
}
