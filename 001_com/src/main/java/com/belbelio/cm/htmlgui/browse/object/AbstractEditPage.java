/*
 * Base for edit subpages that can jump back to a given object when they finish. entered captures a
 * return object id and the BrowseManager from the Data input. updateAndLeave later uses them to
 * select that object before leaving the subpage.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class AbstractEditPage extends ObjectNodeSubpage {
    private String _returnToObjectId;
    private BrowseManager _browseManager;

    protected AbstractEditPage(String name) {
        super(name);
    }

    protected AbstractEditPage(String name, boolean showForm, boolean isMultipart, int usedButtons) {
        super(name, showForm, isMultipart, usedButtons);
    }

    protected void entered(RequestContext context, GuiSubpage.BasicInputData inputData)
    throws IOException, PageException {
        super.entered(context, inputData);
        // The input must be this class's Data, otherwise the cast fails with ClassCastException.
        Data data =(Data) inputData;
        _returnToObjectId = data.getReturnToObjectId();
        _browseManager = data.getBrowseManager();
    }

    protected boolean influencesMirrors(GuiSubpage.BasicInputData inputData) {
        return true;
    }

    protected final void updateAndLeave(RequestContext context)
    throws IOException, PageException {
        // With no return id the selection is left unchanged; an empty lookup likewise only skips
        // the reselection.
        if (_returnToObjectId != null) {
            // An OifException while fetching is ignored so that leaving below still happens.
            try {
                ObjectNode node = _browseManager.getRootpub().fetchById(_returnToObjectId);
                if (node != null) {
                    _browseManager.setPrimarySelection(null, node, false);
                }
            } catch (OifException e) {
                // do nothing
            }
        }
        leave(context, null, true);
    }

    public static class Data extends GuiSubpage.BasicInputData {
        private String _returnToObjectId;

        public Data(ObjectNode node, BrowseManager browseManager, boolean cancelMustReloadParentFrame, String returnToObjectId) {
            // The fourth argument passed to the base data is always null here.
            super(browseManager, node, cancelMustReloadParentFrame, null);
            _returnToObjectId = returnToObjectId;
        }

        public String getReturnToObjectId() {
            return _returnToObjectId;
        }

        public BrowseManager getBrowseManager() {
            return (BrowseManager) getManager();
        }

    }
}
