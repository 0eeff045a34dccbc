package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.component.LinkField;

/**
 * Test subclass: records clearSelection calls instead of clearing, skips applying, and uses a
 * field that yields no input.
 */
final class MockLinkListPage extends LinkListPage {
    public boolean _testIsCleared = false;

    private class MockLinkField extends LinkField {
        protected Object processInput() {
            return null;
        }
    }

    protected void clearSelection() {
        _testIsCleared = true;
    }

    protected void doApplyValue() {
    }

    private MockLinkListPage() {
        super("test");
        setLinkField(new MockLinkField());
    }
}
