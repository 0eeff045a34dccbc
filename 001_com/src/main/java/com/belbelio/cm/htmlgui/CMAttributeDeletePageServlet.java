package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Deleting an attribute. Controller.
 */
public abstract class CMAttributeDeletePageServlet extends DeletePage {

    // CONSTANTS

    // labels
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_DELETE  =
        "header_title_attribute_delete";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_DELETE =
        "header_subtitle_attribute_delete";

    // Accessing CM: generic

    private void localizeAttributeType(Map values) {
        // Does nothing when the fetch gave no map or no type. Otherwise the type is replaced in
        // the same map by its label, e.g. "date" is looked up under "attribute_type_date".
        if (values != null && values.get("type") != null) {
            // Assumes the stored type is a String; any other value fails the cast.
            String type = (String) values.get("type");
            String localizedType =
                getLocalizedString("attribute_type_" + type);
            values.put("type", localizedType);
        }
    }

    /*
      This method is
      overriden to do additional processing for attributes:
      
      In an Iw:Tech context the value of the attribute "type" is one of
      "boolean", "date", ..., "xmldata"; the user wants to see
      them depending on the language.
    */
    protected Map getValues(List keys)
        throws FatalErrorException {
        
        // A new accessor is built on every call from the current XML API config and the user's
        // client.
        CMAttributeAccessor cmAttributeAccessor =
            new CMAttributeAccessor(
                    SystemInfo.getInstance().getXmlapiConfig(),
                    getUserInfo().getClient());
        Map result = null;
        try {
            result = cmAttributeAccessor
                         .mget(getObjectId(), keys);
            // Localizing before the return means the delete page shows the localized label, not
            // the raw type name.
            localizeAttributeType(result);
            return result;
        } catch (LocalizableException e) {
            // Accessor errors reach the page as FatalErrorException.
            throw new FatalErrorException(e);
        }
    }

    // Controlling the tree: generic methods

    protected List getFetchKeys() {
        // displayTitle must stay in this list, because the header subtitle reads it. A new Vector
        // is built on each call, so callers may change the returned list.
        return new Vector(Arrays.asList(new String[] {
            "type",
            "name",
            "title",
            "displayTitle"
        }));
    }

    /**
     * Determining class name for e.g. messages
     */
    protected String getClassNameOfObject() {
        return "attribute";
    }

    /*
      overwritten just to give the value of the attribute another "title
      value".
    */
    protected Object get(String key) {
        // The subtitle gets exactly one parameter: the display value of displayTitle.
        if(key.equals("headerSubtitle"))
            return getLocalizedString(
                       LCL_HEADER_SUBTITLE_ATTRIBUTE_DELETE,
                       new String [] {
                           getDisplayValue("displayTitle")
                       });
        else if(key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_DELETE);
        else
            return super.get(key);
    }

    /*
      The object is deleted
    */
    protected void deleteObjectWithObjectId(String objectId)
        throws LocalizableException {
        
        // Same accessor setup as in getValues; the delete goes through the user's client.
        CMAttributeAccessor cmAttributeAccessor =
            new CMAttributeAccessor(
                    SystemInfo.getInstance().getXmlapiConfig(),
                    getUserInfo().getClient());
        
        cmAttributeAccessor.delete(getObjectId());
    }


	// Localization
    /**
     * Returns Localized string corresponding to the given key.
     */
    public String getLocalizedString( String key ) {
        return getLocalizer().getLocalizedString( key, this );
    }

    /**
     * Returns Localized string corresponding to the given key with some
     * parameters inserted.
     */
    public String getLocalizedString( String key, Object[] params ) {
        return getLocalizer().getLocalizedString( key, params, this );
    }

    /**
     * Returns Localized strings corresponding to the given keys.
     */
    public List getLocalizedList( List keyList ) {
        return getLocalizer().getLocalizedList( keyList, this );
    }

    /**
     * Returns Localized strings corresponding to the given keys with some
     * parameters to insert into the strings.
     */
    public List getLocalizedList( List keyList, List argumentListList ) {
        return getLocalizer().getLocalizedList(keyList, argumentListList, this);
    }

}
