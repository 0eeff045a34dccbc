/*
 * Base page for editing one object: entered looks up the object by the id carried in Data and
 * keeps a modifiable instance of it. Subclasses read that instance through getObject and may
 * replace it with a newly loaded one through refreshObject. Fields are laid out in a table with a
 * label column and an input column, and the page offers OK and Cancel.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMModifiableObject;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class EditPage extends AbstractEditPage {

    private CMModifiableObject _object;

    protected EditPage(String name, boolean isMultipart) {
        super(name, true, isMultipart, OK_BUTTON | CANCEL_BUTTON);
        // Registers these XML API error codes for display on this page.
        addXmlapiErrorCodeToDisplay(55045);
        addXmlapiErrorCodeToDisplay(109012);
        addXmlapiErrorCodeToDisplay(109511);
        addXmlapiErrorCodeToDisplay(85045);
    }

    protected boolean useTableForFields() {
        return true;
    }

    protected void entered(RequestContext context,
            GuiSubpage.BasicInputData dataObject) throws IOException,
            PageException {
        super.entered(context, dataObject);
        try {
            CMObjectManager objManager = SessionData.getInstance().getUserInfo().getObjectManager();
            // Input must be this class's Data, otherwise the cast throws ClassCastException.
            Data data = (Data) dataObject;
            // The object is looked up by id through the session's object manager, not through the
            // affected node's handle.
            _object = objManager.getObjectHandle(data.getObjectId()).createModifiableObject();
        } catch (OifException e) {
            // Lookup failures reach the framework as a PageException.
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected final CMModifiableObject getObject() {
        return _object;
    }

    /** Refreshes the object from server and returns the new instance */
    protected final CMModifiableObject refreshObject() throws OifException {
        // Replaces the kept instance, so later getObject calls return the reloaded object, not the
        // one read in entered.
        _object = _object.getHandle().createModifiableObject();
        return getObject();
    }

 	protected void renderColGroups(RequestContext context, HtmlWriter out)
            throws IOException {

 		// Two column groups, one for labels and one for inputs, matching the table layout that
 		// useTableForFields turns on.
 		out.write("<colgroup class=\"input-label-column\"></colgroup>");
 		out.write("<colgroup class=\"input-cell-column\"></colgroup>\n");
	}

    /**
     * Input for edit pages: the required object id plus an optional attribute and attribute group,
     * either of which may be null.
     */
    public static class Data extends AbstractEditPage.Data {
        private String _objectId;
        private String _attributeName;
        private String _attributeGroupName;

        public Data(ObjectNode affectedNode, String objectId, 
        		String attributeName, String attributeGroupName,
        		BrowseManager browseManager, String returnToObjectId,
                boolean cancelMustReloadParentFrame) {
            super(affectedNode, browseManager,
            		cancelMustReloadParentFrame, returnToObjectId);
            // The null check runs only when assertions are enabled.
            assert objectId != null;
            _objectId = objectId;
            _attributeName = attributeName;
            _attributeGroupName = attributeGroupName;
        }

        public String getObjectId() {
            return _objectId;
        }

        /** Returns the name of the attribute that should be focused on
         * or null if no attribute is to be focused on. */
        public String getAttributeName() {
            return _attributeName;
        }
        
        public String getAttributeGroupName() {
        	return _attributeGroupName;
        }
    }
}
