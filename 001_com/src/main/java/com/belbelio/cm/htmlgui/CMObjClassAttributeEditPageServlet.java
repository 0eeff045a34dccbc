/*
 * Object-class edit page reduced to a single editable field, "attributes". getEditFieldKeys()
 * names that field, and registerEditFieldViewForKey() builds it as a split multi-select whose
 * options pair the attribute names and titles taken from the top-level view. The "headerTitle" key
 * resolves to a localized title, and all other keys go to the parent page.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.SplitMultiSelectEditFieldView;

import java.util.List;
import java.util.Vector;

public abstract class CMObjClassAttributeEditPageServlet
extends CMObjClassEditPageServlet {

    private static String LCL_HEADER_TITLE_OBJCLASS_ATTRIBUTE_EDIT =
        "header_title_objclass_attribute_edit";

    protected void registerEditFieldViewForKey(String fieldKey) {
        try {
            // Keys other than "attributes" register nothing here.
            if (fieldKey.equals("attributes")) {
                List allAttributeNames =
                    (List)getFromTopLevelView(KEY_ALL_ATTRIBUTE_NAMES);
                List allAttributeTitles =
                    (List)getFromTopLevelView(KEY_ALL_ATTRIBUTE_TITLES);
                SplitMultiSelectEditFieldView view
                    = new SplitMultiSelectEditFieldView(
                            "attributes", allAttributeNames, allAttributeTitles);
                view.setShowsVerboseOptions(true);
                registerSubView(view, "attributes");
            }
        } catch (NameAlreadyUsedException exception) {
            // Registering "attributes" a second time raises NameAlreadyUsedException, which is
            // rethrown unchecked with only its string form.
            throw new RuntimeException(exception.toString());
        }
    }

    protected List getEditFieldKeys() {
        List keys = new Vector();
        keys.add("attributes");
        return keys;
    }

    /**
     * @see com.belbelio.libs.htmlgui.views.ViewPage#get(java.lang.String)
     */
    protected Object get(String key) {
        if (key.equals("headerTitle")) {
            return getLocalizedString(
                LCL_HEADER_TITLE_OBJCLASS_ATTRIBUTE_EDIT);
        }
        return super.get(key);
    }

    /**
     * Left empty, so button presses from subviews trigger no action on this page.
     */
    protected void handleButtonOfSubview(String buttonName) {
    }

    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }

}
