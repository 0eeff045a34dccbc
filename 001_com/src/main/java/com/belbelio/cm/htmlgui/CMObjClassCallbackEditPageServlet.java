/*
 * Configures an edit page for three script-like fields of an object class, each shown as a text
 * area. getEditFieldKeys names the fields, registerEditFieldViewForKey builds a text area view for
 * each of those names and registers it under the same key, and get supplies localized header texts
 * while passing every other key to the parent page.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;

import java.util.List;
import java.util.Vector;

public abstract class CMObjClassCallbackEditPageServlet extends CMObjClassEditPageServlet {
    protected final static String LCL_HEADER_TITLE_OBJECT_CLASS_CALLBACK =
            "header_title_objclass_callback";
    protected final static String LCL_HEADER_SUBTITLE_OBJECT_CLASS_CALLBACK =
            "header_subtitle_objclass_callback";
    
    /**
     * Only the two header keys are answered here, both through this class's own localizer wrapper.
     */
    protected Object get(String dataSourceKey) {
        if (dataSourceKey.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_OBJECT_CLASS_CALLBACK);
        if (dataSourceKey.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJECT_CLASS_CALLBACK);
        return super.get(dataSourceKey);
    }
    
    /**
     * Keys other than the three listed edit fields register nothing. A clash of registration names
     * raises NameAlreadyUsedException, which is rethrown unchecked with its string form as the
     * message.
     */
    protected void registerEditFieldViewForKey(String key) {
        try {
            if (key.equals("recordSetCallback")) {
                TextAreaEditFieldView subView = getUserInfo().
                    createTextAreaEditFieldView(key);
                registerSubView(subView, key);
            } else if (key.equals("workflowModification")) {
                TextAreaEditFieldView subView = getUserInfo().
                    createTextAreaEditFieldView(key);
                registerSubView(subView, key);
            } else if (key.equals("completionCheck")) {
                TextAreaEditFieldView subView = getUserInfo().
                    createTextAreaEditFieldView(key);
                registerSubView(subView, key);
            }
        } catch (NameAlreadyUsedException exc) {
            throw new RuntimeException(exc.toString());
        }
    }
    
    /**
     * A new Vector is built on each call. A key added here needs a matching branch in
     * registerEditFieldViewForKey, or it gets no view.
     */
    protected List getEditFieldKeys() {
        List keys = new Vector();
        keys.add("recordSetCallback");
        keys.add("workflowModification");
        keys.add("completionCheck");
        return keys;
    }
    
    /**
     * Each localizer wrapper passes this page to the localizer along with the key and any
     * arguments.
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }
    
    public String getLocalizedString(String key, Object[] args) {
        return getLocalizer().getLocalizedString(key, args, this);
    }
    
    public List getLocalizedList(List keys) {
        return getLocalizer().getLocalizedList(keys, this);
    }
    
    public List getLocalizedList(List values, List keys) {
        return getLocalizer().getLocalizedList(values, keys, this);
    }
}
