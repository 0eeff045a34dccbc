package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;

/**
 * Editing the language dependent titles of an attribute: one text field per installed language.
 */
public abstract class CMAttributeLanguageTitleEditPageServlet
    extends CMAttributeEditPageServlet {
    // the language of the user.
    protected String language;

    // CONSTANTS

    // labels
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_TITLE =
        "header_title_attribute_language_title";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_TITLE =
        "header_subtitle_attribute_language_title";

    /**
     * Also sets language as a side effect, so that field is only filled once the edit field keys
     * have been requested.
     */
    protected List getEditFieldKeys()
    {
        // get the UserLang
        language = getUserInfo().getLocale().getLanguage();
        // One title key per installed language; the installed languages must already be fetched.
        return
            SystemInfo.getKeysForLanguages("title",
                                           getInstalledLanguages());
    }

    protected Object get( String key ) {
        if ( key.equals("headerTitle") ) {
            return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_TITLE);
        }
        else if ( key.equals("headerSubtitle") ) {
            return
                getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_TITLE);
        }
        else {
            return super.get( key );
        }
    }

    // PROTECTED INSTANCE METHODS
    /**
     * Registers a text edit field for each title key.
     *
     * The view name is made from the fieldKey.
     */
    protected void registerEditFieldViewForKey( String fieldKey ) {
        try{
            // Any key beginning with "title" gets a field; other keys get none.
            if(fieldKey.startsWith("title")) {
                // The view name comes from makeViewName, not from the raw key.
                registerSubView( new TextEditFieldView(fieldKey),
                                 makeViewName( fieldKey) );
            }
        }
        catch ( NameAlreadyUsedException exception) {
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
