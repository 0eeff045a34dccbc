package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;

/**
 * Servlet for editing a CMS attribute.
 */
public abstract class CMAttributeEditFieldEditPageServlet 
    extends CMAttributeEditPageServlet {

    // CONSTANTS

    // labels
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_EDIT_FIELD  =
        "header_title_attribute_edit_field";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_EDIT_FIELD  =
        "header_subtitle_attribute_edit_field";

    // Maximum size for the editing of values (edit field)
    protected static final int SIZE_FOR_TEXT_FIELDS = 50;
    /**
     * Text fields are 50 characters wide and accept at most 250 characters.
     */
    protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;

    /**
     * The edit fields are whatever updateValidEditFieldKeys last stored for the edit field type.
     * They are null until it has run.
     */
    protected List getEditFieldKeys()
    {
        return getValidEditFieldKeys();
    }

    protected Object get( String key ) {
        if ( key.equals("headerTitle") ) {
            return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_EDIT_FIELD);
        }
        else if ( key.equals("headerSubtitle") ) {
            return
                getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_EDIT_FIELD);
        }
        else {
            return super.get( key );
        }
    }

    protected void registerEditFieldViewForKey( String fieldKey ) {
        try {
            // nilAllowed has to be shown as boolean
            if (fieldKey.equals("nilAllowed")) {
                // nilAllowed is edited as a boolean field; every other key gets a plain text field
                // with the size limits above.
                registerSubView( new BooleanEditFieldView(
                                     "nilAllowed"),
                                 fieldKey );
            }
            else {
                registerSubView( new TextEditFieldView(
                                     fieldKey,
                                     SIZE_FOR_TEXT_FIELDS,
                                     MAX_LENGTH_FOR_TEXT_FIELDS ),
                                 fieldKey );
            }
        }
        catch ( NameAlreadyUsedException exception ) {
            // A duplicate view name becomes an unchecked exception that carries only the message
            // text.
            throw new RuntimeException( exception.toString() );
        }
    }

    protected void initDataSourcesInInitialStage()
        throws FatalErrorException {
        // The superclass sets up the data sources first, because the valid keys are computed from
        // the edit field type read through get.
        super.initDataSourcesInInitialStage();
        // Running the normal-stage step here as well makes the valid keys exist on the first
        // display too.
        initDataSourcesInNormalStage();
    }

    protected void initDataSourcesInNormalStage() throws FatalErrorException {
        updateValidEditFieldKeys();
    }

    protected String getTitleKey() {
        // The title key depends on the user's language.
        return getUserInfo().getKeyForLanguage("title");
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
