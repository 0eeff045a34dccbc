package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;

/**
 * Editing the language dependent helptexts of an attribute.
 */
public abstract class CMAttributeLanguageDescriptionEditPageServlet 
    extends CMAttributeEditPageServlet {

    // CONSTANTS

    // labels
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_DESCRIPTION =
        "header_title_attribute_language_description";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_DESCRIPTION =
        "header_subtitle_attribute_language_description";

    /**
     * The header keys are answered here; all other keys go to the superclass.
     */
    protected Object get( String key ) {
        if ( key.equals("headerTitle") ) {
            return
                getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_DESCRIPTION);
        }
        else if ( key.equals("headerSubtitle") ) {
            return
                getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_DESCRIPTION);
        }
        else {
            return super.get( key );
        }
    }


    // PROTECTED INSTANCE METHODS

    /*
      Get all languages available in the system and
      provide a editfield for the helptext of each language.
    */
    protected List getEditFieldKeys()
    {
        // One help text key per installed language. The installed languages must already be
        // fetched; if they are empty, no fields are shown.
        return
            SystemInfo.getKeysForLanguages("helpText",
                                           getInstalledLanguages());
    }


    /**
     * Registers a text edit field for each helptext key.
     *
     * The view name is made from the fieldKey.
     */
    protected void registerEditFieldViewForKey( String fieldKey ) {
        try{
            // Keys that do not start with "helpText" get no view.
            if ( fieldKey.startsWith("helpText") ) {
                // Unlike the callback page, the view is registered under makeViewName(fieldKey)
                // rather than the raw key.
                registerSubView( new TextEditFieldView(fieldKey),
                                 makeViewName( fieldKey) );
            }
        }
        catch ( NameAlreadyUsedException exception ) {
            // A duplicate view name becomes an unchecked exception that carries only the message
            // text.
            throw new RuntimeException( exception.toString() );
        }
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
