/*
 * Builds an edit page for the content settings of an object class: which content types it allows
 * and which blob editors it offers. In both the initial and the normal data source stages it
 * fetches the valid content types and editor types for the class's objType and stores them in the
 * top-level view. registerEditFieldViewForKey reads them back to build a split multi-select for
 * content types and a plain multi-select for editors. Clicks on the split view's move buttons copy
 * the request into the data source and redirect back to the same page.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.MultiSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.SplitMultiSelectEditFieldView;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Vector;

public abstract class CMObjClassContentSettingEditPageServlet extends CMObjClassEditPageServlet {
    protected final static String LCL_OBJECTCLASS_ALLOWED_CONTENT_TYPES =
            "obj_class_allowed_content_types";
    protected final static String LCL_OBJECTCLASS_UNALLOWED_CONTENT_TYPES =
            "obj_class_unallowed_content_types";
    protected final static String LCL_HEADER_TITLE_OBJCLASS_CONTENT_SETTING =
            "header_title_objclass_content_setting";
    protected final static String LCL_HEADER_SUBTITLE_OBJCLASS_CONTENT_SETTING =
            "header_subtitle_objclass_content_setting";
    
    /**
     * Top-level view keys under which the fetch methods hand the option lists to the view
     * registration.
     */
    protected final static String KEY_ALL_VALID_CONTENT_TYPES = "allValidContentTypes";
    protected final static String KEY_ALL_VALID_EDITOR_TYPES = "allValidEditorTypes";
    
    protected List getEditFieldKeys() {
        List keys = new Vector();
        keys.add("validContentTypes");
        keys.add("availableBlobEditors");
        return keys;
    }
    
    /**
     * The subtitle fills its localized pattern with the object class's display title as the single
     * argument.
     */
    protected Object get(String dataSourceKey) {
        if (dataSourceKey.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_CONTENT_SETTING);
        if (dataSourceKey.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_CONTENT_SETTING,
                                      new String[] {getDisplayValue("displayTitle")});
        return super.get(dataSourceKey);
    }
    
    /**
     * Both option lists are read from the top-level view, so the fetch methods have to run before
     * fields are registered, or the list read is null. Other keys register nothing.
     */
    protected void registerEditFieldViewForKey(String key) {
        if (key.equals("validContentTypes")) {
            List validContentTypes = (List)getFromTopLevelView(KEY_ALL_VALID_CONTENT_TYPES);
            // The split view gets the unallowed label first and the allowed label second, then the
            // field key and every valid content type as its options.
            SplitMultiSelectEditFieldView subView =
                new SplitMultiSelectEditFieldView(getLocalizedString(LCL_OBJECTCLASS_UNALLOWED_CONTENT_TYPES),
                                                  getLocalizedString(LCL_OBJECTCLASS_ALLOWED_CONTENT_TYPES),
                                                  key,
                                                  validContentTypes);
            try {
                registerSubView(subView, key);
            } catch (NameAlreadyUsedException exc) {
                throw new RuntimeException(exc.toString());
            }
        } else if (key.equals("availableBlobEditors")) {
            List allValidEditorTypes = (List)getFromTopLevelView(KEY_ALL_VALID_EDITOR_TYPES);
            // The raw editor type names stay the option values, while their localized forms become
            // the visible labels, matched by position.
            List values = getLocalizedList(allValidEditorTypes);
            MultiSelectEditFieldView subView = 
                new MultiSelectEditFieldView(key, 
                                             allValidEditorTypes,
                                             values, 
                                             false);
            // Shows five rows of the editor list at once.
            subView.setNumberOfRows(5);
            try {
                registerSubView(subView, key);
            } catch (NameAlreadyUsedException exc) {
                throw new RuntimeException(exc.toString());
            }        
        }
    }
    
    /**
     * Reads objType through get, asks an object accessor for the content types of that type and
     * stores the list in the top-level view. Accessor failures become FatalErrorException.
     */
    private void fetchAllValidContentTypes() throws FatalErrorException {
        try {
            String objType = (String)get("objType");
            CMObjectAccessor accessor =
                new CMObjectAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                     getUserInfo().getClient());
            setToTopLevelView(KEY_ALL_VALID_CONTENT_TYPES, accessor.getContentTypesForObjType(objType));
        } catch (LocalizableException exc) {
            throw new FatalErrorException(exc);
        }
    }
    
    /**
     * Same pattern as the content types, but the list comes from the object class accessor's blob
     * editor lookup for the objType.
     */
    private void fetchAllValidEditorTypes() throws FatalErrorException {
        String objType = (String)get("objType");
        CMObjClassAccessor accessor = 
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(), 
                                   getUserInfo().getClient());
        try {
            setToTopLevelView(KEY_ALL_VALID_EDITOR_TYPES,
                              accessor.getGoodAvailableBlobEditorsForObjType(objType));
        } catch (LocalizableException exc) {
            throw new FatalErrorException(exc);
        }
    }
    
    /**
     * Calls the parent's setup first, then loads both option lists.
     */
    protected void initDataSourcesInInitialStage() throws FatalErrorException {
        super.initDataSourcesInInitialStage();
        fetchAllValidContentTypes();
        fetchAllValidEditorTypes();
    }
    
    /**
     * Fetches both lists again in this stage as well, so registration finds them whichever stage
     * ran.
     */
    protected void initDataSourcesInNormalStage() throws FatalErrorException {
        super.initDataSourcesInNormalStage();
        fetchAllValidContentTypes();
        fetchAllValidEditorTypes();
    }
    
    /**
     * Matching is by suffix and is case-sensitive: a name such as "x_globalLeft" matches only the
     * third test, since lowercase "left" does not match "Left".
     */
    private boolean isSplitViewButton(String buttonName) {
        return buttonName.endsWith("left") || buttonName.endsWith("right") ||
            buttonName.endsWith("globalLeft") || buttonName.endsWith("globalRight");
    }
    
    protected void handleButtonOfSubview(String buttonName)
        throws NormalErrorException, FatalErrorException, RedirectException,
               StartMicrotranException {
        // A move between the two lists must keep the user's other edits, so the request is first
        // copied into the data source. The redirect to getURL then reloads the page instead of
        // going on with normal button handling.
        if (isSplitViewButton(buttonName)) {
            updateDataSourceFromRequest();
            // redirect back to the page
            throw new RedirectException(getURL());
        } else {
            super.handleButtonOfSubview(buttonName);
        }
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
