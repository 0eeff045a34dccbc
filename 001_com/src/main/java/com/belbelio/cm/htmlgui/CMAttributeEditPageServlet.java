package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;

/**
 * Servlet f"ur die Bearbeitung eines CMS Attributs.
 */
public abstract class CMAttributeEditPageServlet extends CMEditPage {

    // CONSTANTS
    protected static final String PAGE_ATTRIBUTE_VIEW = "CMAttributeViewPage.jsp";
    /**
     * the key stored in the DataSource, stating the edit field type of the
     * attribute.
     */
    protected static final String KEY_EDIT_FIELD_TYPE = "editFieldType";

    protected void resetInstance() {
        super.resetInstance();
        // Once the instance is reset, saving checks whether someone else changed the attribute in
        // the meantime.
        setWantCheckIfObjectWasChangedByOthers( true );
    }

    protected String getViewPageName() {
        return PAGE_ATTRIBUTE_VIEW;
    }

	protected String createNewObjectFromDataSource( Map attributes )
		throws LocalizableException
	{
		CMAttributeAccessor cmAttributeAccessor =
			new CMAttributeAccessor(
					SystemInfo.getInstance().getXmlapiConfig(),
					getUserInfo().getClient());
		// The create result must contain "name"; that name is returned as the new object's id.
		Map attr =
			cmAttributeAccessor.create( attributes );
		return (String) attr.get("name");
	}

    /**
     * @return the keys of all edit fields valid for the edit field type.
     */
    protected List getValidEditFieldKeys() {
        // Null until updateValidEditFieldKeys has stored the list.
        return (List)getDataSource().get("validEditFieldKeys");
    }

	protected Map getValues(List keys) throws FatalErrorException {
        CMAttributeAccessor cmAttributeAccessor =
            new CMAttributeAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                getUserInfo().getClient());
        Map values = null;
        try {
            // Returns exactly the map from mget; accessor errors become FatalErrorException.
            values = cmAttributeAccessor
                .mget(getObjectId(), keys);
        } catch (LocalizableException e) {
            throw new FatalErrorException(e);
        }

        return values;
    }

	protected void storeObjectFromDataSource( Map attributes )
		throws LocalizableException
	{
		// nothing is stored here
	}

    /**
     * @return the keys of all get keys valid for the edit field type.
     */
    protected List getGetKeys() {
        // Read from the top-level view, so it is null if nothing stored "getKeys" there.
        return (List)getFromTopLevelView("getKeys");
    }

    /**
     * @return the keys of all set keys valid for the edit field type.
     */
    protected List getSetKeys() {
        // Same for "setKeys": null if never stored on the top-level view.
        return (List)getFromTopLevelView("setKeys");
    }

    /**
     * Computes the valid editFieldKeys for the corresponding
     * attribute type.
     */
    protected void updateValidEditFieldKeys() throws FatalErrorException {
        CMAttributeAccessor cmAttributeAccessor =
            new CMAttributeAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                getUserInfo().getClient());
        try {
            // The type is read through get, so any subclass override of get applies. Each call
            // replaces the stored list.
            List keyList =
                cmAttributeAccessor
                .getValidEditFieldKeysForType((String)get(KEY_EDIT_FIELD_TYPE));
            getDataSource().put("validEditFieldKeys", keyList);
        } catch (LocalizableException e) {
            throw new FatalErrorException(e);
        }
    }

    protected void fetchInstalledLanguages() throws FatalErrorException {
        // Stored on the top-level view so every subview sees the same list. getInstalledLanguages
        // returns null until this has run.
        setToTopLevelView("installedLanguages",
                          SystemInfo.getInstance().getInstalledLanguages());
    }
    protected List getInstalledLanguages() {
        return (List)getFromTopLevelView("installedLanguages");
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
