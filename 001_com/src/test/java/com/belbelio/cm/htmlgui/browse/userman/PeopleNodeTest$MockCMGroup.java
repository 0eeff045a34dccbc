/*
 * Test group with fixed names and empty sets, passing null for the remaining fields.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMGroup;

import java.util.Collections;

class MockCMGroup extends CMGroup {

    public MockCMGroup() {
        super(null, "mockgroup", "mg", "mg", null, Collections.EMPTY_SET, Collections.EMPTY_SET);
    }

}
