/*
 * Builds a delete confirmation page for an object class. getValues loads the fields named by
 * getFetchKeys for the current object id through the object class accessor. get supplies localized
 * headers, and deleteObjectWithObjectId removes the class through the same kind of accessor.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMObjClassDeletePageServlet extends DeletePage {
    protected final static String LCL_HEADER_TITLE_OBJECT_CLASS_DELETE = "header_title_objectclass_delete";
    protected final static String LCL_HEADER_SUBTITLE_OBJECT_CLASS_DELETE = "header_subtitle_objectclass_delete";
    
    /**
     * A fresh accessor is built per call from the system XML API configuration and the user's
     * client. Lookup failures are rethrown as FatalErrorException.
     */
    protected Map getValues(List keys) throws FatalErrorException {
        CMObjClassAccessor accessor =
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                   getUserInfo().getClient());
        try {
            return accessor.mget(getObjectId(), keys);
        } catch (LocalizableException exc) {
            throw new FatalErrorException(exc);
        }
    }
    
    /**
     * Wrapped in a Vector so the returned list is resizable, unlike the fixed-size list from
     * Arrays.asList.
     */
    protected List getFetchKeys() {
        return new Vector(Arrays.asList(new String[] {"name", "title", "displayTitle", "objType"}));
    }

    protected String getClassNameOfObject() {
        return "objClass";
    }
    
    /**
     * The subtitle inserts the display title, one of the fetched keys, as its only argument.
     */
    protected Object get(String dataSourceKey) {
        if (dataSourceKey.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJECT_CLASS_DELETE,
                                      new String[] {getDisplayValue("displayTitle")});
        else if (dataSourceKey.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_OBJECT_CLASS_DELETE);
        return super.get(dataSourceKey);
    }
    
    /**
     * Deletes the object class given by getObjectId through a freshly built accessor. A
     * LocalizableException passes on to the caller unchanged.
     */
    protected void deleteObjectWithObjectId(String objectId) throws LocalizableException {
        CMObjClassAccessor accessor = 
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(), 
                                   getUserInfo().getClient());
        accessor.delete(getObjectId());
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
