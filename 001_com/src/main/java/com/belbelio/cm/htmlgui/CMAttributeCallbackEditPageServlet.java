package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Editing the callbacks of an attribute.
 */
public abstract class CMAttributeCallbackEditPageServlet 
    extends CMAttributeEditPageServlet {

    // CONSTANTS

    // labels
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_CALLBACKS =
        "header_title_attribute_callbacks";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_CALLBACKS =
        "header_subtitle_attribute_callbacks";

    /**
     * Only the two callback keys can become edit fields, and each only if it is among the get
     * keys. They always come out in the order callback, displayValueCallback. getGetKeys() must
     * not return null here.
     */
    protected List getEditFieldKeys() {
        List editFieldKeys = new Vector();
        List getKeys = getGetKeys();
        if (getKeys.contains("callback"))
            editFieldKeys.add("callback");
        if (getKeys.contains("displayValueCallback"))
            editFieldKeys.add("displayValueCallback");
        return editFieldKeys;
    }

    /**
     * The two header keys get localized callback labels; every other key goes to the superclass.
     */
    protected Object get(String key) {
        if(key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_CALLBACKS);
        else if(key.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_CALLBACKS);
        else
            return super.get(key);
    }

    /*
      Wenn editierbare Eigenschaften fuer den Objekttyp da sind, werden
      die dafuer notwendigen Felder registriert.
    */
    protected void registerEditFieldViewForKey(String fieldKey) {
        try {
            // Both callback keys get a text area registered under the field key itself. Any other
            // key registers nothing.
            if (fieldKey.equals("callback")) {
                TextAreaEditFieldView editFieldView =
                    getUserInfo().createTextAreaEditFieldView(fieldKey);
                registerSubView(editFieldView, fieldKey);
            }
            else if (fieldKey.equals("displayValueCallback")) {
                TextAreaEditFieldView editFieldView =
                    getUserInfo().createTextAreaEditFieldView(fieldKey);
                registerSubView(editFieldView, fieldKey);
            }
        }
        catch ( NameAlreadyUsedException exception ) {
            // A duplicate view name becomes an unchecked exception that carries only the message
            // text, not the original exception.
            throw new RuntimeException( exception.toString() );
        }
    }

    /**
     * Hands back the page's current data source as it is, without reading the attribute again.
     */
    protected Map retrieveDataSourceFromObject() {
        return getDataSource();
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
