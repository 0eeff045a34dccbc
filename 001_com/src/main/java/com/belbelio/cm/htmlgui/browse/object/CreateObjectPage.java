/*
 * Lets a user name a new child object under the affected object node and pick its class, then
 * creates the object and opens it for editing. initForm replaces the inherited class control with
 * a required name field. entered fetches the parent, collects the classes it may create (narrowed
 * to one object type when InputData names one) and builds a class chooser backed by the session's
 * "objClassHistory". store reads both fields, records the chosen class in that history, creates
 * the object and switches the view to edit mode. updateAndLeave needs the _newObject set by a
 * successful store; it adds a node for it to the tree and forwards to "EditContent".
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.History;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CreateObjectPage extends ObjectNodeSubpage {
    /**
     * Form field name of the object name text field.
     */
    private final static String NAME_FIELD = "name";

    private final static LocalizedString NAME_TITLE = new LocalizedMessage(
            "object_name", "com.belbelio.cm.htmlgui.browse.localizer");

    private final static LocalizedString LABEL_OBJECT_FORMAT = new LocalizedMessage(
            "object_class", "com.belbelio.cm.htmlgui.browse.localizer");

    private BrowseManager _browseManager;

    private TextField _nameField;

    private ObjClassFieldWithHistory _objClassField;

    private CMObjectHandle _newObject;

    private boolean _preserveSelection;

    public CreateObjectPage(final String name) {
        // OK and Cancel are combined as bit flags into the button set.
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON);
        addAutoFocusScript();
        addXmlapiErrorCodeToDisplay(-1);
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();
        // The inherited "objClass" control is dropped here; entered adds a new one whose choices
        // depend on the parent object and the requested type.
        getForm().remove("objClass");
        _nameField = new TextField(NAME_FIELD, NAME_TITLE, "", 36, -1);
        // The name starts empty; being required, an empty submission shows this message instead of
        // reaching store.
        _nameField.setRequired(new LocalizedMessage(
                "create_object_name_empty",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        getForm().addOrReplace(_nameField);
    }

    /**
     * Copies the classes the context object may create into a new HashSet, so the removals below
     * touch only that set. With a null filterType every class is kept; otherwise only classes
     * whose fetched class type is exactly filterType remain.
     */
    private Set getValidCreateObjectClassHandles(CMObject contextObject,
            CMObjectType filterType) {
        Set validClasses = new HashSet(contextObject.getValidCreateObjectClassHandles());
        if (filterType != null) {
            Iterator i = validClasses.iterator();
            while (i.hasNext()) {
                CMObjClassHandle handle = (CMObjClassHandle) i.next();
                try {
                    // Types are compared by reference, not with equals.
                    if (handle.fetchObjClass().getType() != filterType)
                        i.remove();
                } catch (OifException oe) {
                    // A class whose details cannot be fetched is dropped instead of failing the
                    // whole page.
                    i.remove();
                }
            }
        }
        return validClasses;
    }

    protected void entered(RequestContext context,
            GuiSubpage.BasicInputData dataObject) throws IOException,
            PageException {

        super.entered(context, dataObject);
        // The casts need a BrowseManager, an ObjectNode as affected node and this class's
        // InputData; any other input throws ClassCastException.
        _browseManager = (BrowseManager) dataObject.getManager();
        ObjectNode parentNode = (ObjectNode) getAffectedNode();
        _preserveSelection = ((InputData) dataObject).shouldPreserveSelection();
        try {
            CMObject parentContextObject = parentNode.getObjectHandle().fetchObject(
                    true);
            CMObjectType createType = ((InputData) dataObject).getType();
            Set validClassHandles = getValidCreateObjectClassHandles(
                    parentContextObject, createType);

            // The chooser offers only the filtered handles and shows recent choices from the
            // session history that store later updates.
            _objClassField = new ObjClassFieldWithHistory("objClass",
                    SystemInfo.getInstance().getRtcManager(),
                    _browseManager,
                    validClassHandles,
                    context.getPreferredLocales(),
                    (History) SessionData.getInstance().getPreferences().get(
                            "objClassHistory"), 5);
            _objClassField.setListener(this);
            _objClassField.setWantsTableCellRendering(false);
            _objClassField.setRequired(true);
            // No label of its own, because renderFields draws the chooser inside a fieldset titled
            // LABEL_OBJECT_FORMAT.
            _objClassField.setLabel(null);
            getForm().addOrReplace(_objClassField);

            // Without a type filter the generic title is used; otherwise the title message gets
            // the type's title as its argument.
            if (createType == null)
                setTitle(new LocalizedMessage("create_object_page_title",
                        "com.belbelio.cm.htmlgui.browse.localizer"));
            else
                setTitle(new LocalizedMessage("create_object_page_title_type",
                        "com.belbelio.cm.htmlgui.browse.localizer",
                        new Object[] { createType.getTitle() }));

        } catch (OifException oe) {
            // Fetch failures reach the page framework as a PageException.
            throw BrowseUtil.createPageException(context, oe);
        }
    }

    protected boolean influencesMirrors(BasicInputData inputData) {
        return true;
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {

        // Rendering order: name field, vertical gap, then the class chooser in its own fieldset.
        _nameField.render(context, out);

        Html.renderVerticalSpacing(out);

        Html.renderFieldSetStart(out, context.getPreferredLocales(),
                LABEL_OBJECT_FORMAT, null);
        _objClassField.render(context, out);
        Html.renderFieldSetEnd(out);
    }

    protected void store(RequestContext context) throws OifException,
            IOException {

        String objectName = (String) _nameField.getFieldValue();
        CMObjClassHandle objectFormat = (CMObjClassHandle) _objClassField.getFieldValue();
        // A missing class adds a page error and returns early, so no object is created and no
        // history entry is recorded.
        if (objectFormat == null) {
            addError(new LocalizedMessage("create_object_no_class",
                    "com.belbelio.cm.htmlgui.browse.localizer"));
            return;
        }

        History objectHistory = (History) SessionData.getInstance().getPreferences().get(
                "objClassHistory");
        // Puts the chosen class's identifier into the same history the chooser reads, so it
        // appears among recent choices on the next creation.
        objectHistory.insert(objectFormat.getIdentifier());

        CMObjectHandle parent = ((ObjectNode) getAffectedNode()).getObjectHandle();
        // The new object is created directly under the affected node's object.
        _newObject = SessionData.getInstance().getUserInfo().getObjectManager().createObject(
                parent, objectName, objectFormat);

        // Unless the selection is preserved, the new object is selected; it is put into edit mode
        // only after creation succeeded.
        if (!_preserveSelection)
            BrowseUtil.setSelection((BrowseManager) getInputData().getManager(),
                    _newObject);

        BrowseUtil.switchToEditMode(getInputData().getManager().getViewConfig(),
                _newObject.fetchMiniObject(true));
    }

    protected void updateAndLeave(RequestContext context) throws IOException,
            PageException {

        ObjectNode parentNode = (ObjectNode) getAffectedNode();
        // Builds a tree node for the object created in store; selecting it follows the same
        // preserve-selection rule that store applied.
        ObjectNode newNode = new ObjectNode(parentNode, _newObject);
        if (!_preserveSelection) {
            _browseManager.setPrimarySelection(this, newNode, false);
        }
        // Tells the parent node its children changed so the tree shows the new object.
        parentNode.updateTreeForChildrenChange();

        // Opens the new object's content editor with no attribute or attribute group to focus and
        // no object to return to; the final true is the cancelMustReloadParentFrame flag.
        EditPage.Data data = new EditPage.Data(newNode,
                _newObject.getObjectId(), null, null, _browseManager,
                null, true);
        forward(context, "EditContent", data);
    }

    /**
     * Asks the view config whether edited versions are preferred, passing whether the given type
     * is TEMPLATE.
     */
    private boolean checkEditableType(CMObjectType createType) {
        return (_browseManager.getViewConfig().preferEdited(
                CMObjectType.TEMPLATE.equals(createType)));
    }

    /**
     * Input for this page: an optional object type to narrow the class list (null allows every
     * class) and whether the current selection must be kept.
     */
    public static class InputData extends BasicInputData {
        private CMObjectType _type;

        private boolean _preserveSelection;

        public InputData(BrowseManager manager, Node affectedNode,
                CMObjectType type, boolean preserveSelection) {
            super(manager, affectedNode, false, null);
            _type = type;
            _preserveSelection = preserveSelection;
        }

        public CMObjectType getType() {
            return _type;
        }

        public boolean shouldPreserveSelection() {
            return _preserveSelection;
        }
    }
}
