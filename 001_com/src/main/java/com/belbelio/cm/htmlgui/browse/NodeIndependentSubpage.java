/*
 * Narrows GuiSubpage so that any list of affected nodes is discarded; both constructors only
 * forward to it.
 */
package com.belbelio.cm.htmlgui.browse;

import java.util.Collections;
import java.util.List;

/**
 * Bases on {@link GuiSubpage} but does not use nodes as input.
 */
public abstract class NodeIndependentSubpage extends GuiSubpage {

    protected NodeIndependentSubpage(String name) {
        super(name);
    }

    protected NodeIndependentSubpage(
        String name,
        boolean showForm,
        boolean isMultipart,
        int usedButtons)
    {
        super(name, showForm, isMultipart, usedButtons, null);
    }

    /**
     * Final and always empty, so no subclass can bring input nodes back.
     */
    protected final List filterAffectedNodes(List nodes) {
        return Collections.EMPTY_LIST;
    }
}
