/*
 * Contract for hideable page components in the browse view: each reacts to a change of the
 * selected node, can be reset, is prepared per request before rendering, and supplies an onload
 * script.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.Hideable;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public interface BrowseComponent extends Hideable, Component {

    void selectionChanged(Node newSelection);

    void reset();

    void prepareForRendering(RequestContext context) throws PageException, IOException;

    String getOnLoadScript();
}
