/*
 * A form page that asks for confirmation before deleting one object, whose id is kept as a
 * microtran attribute. retrieveDataSource requires that id, then either fetches the subclass's
 * keys or builds a map holding only the id. The question text is found under a key built from the
 * class name. On commit the subclass deletes the object, and a FatalErrorException is given the
 * after-abortion URL before it propagates.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page to delete an object.
 * Subclasses can specify the fetch keys whose values are fetched via getValues
 *
 */
public abstract class DeletePage extends FormPage {

    public static final String KEY_OBJECT_ID = "objectId";

    private static final String LCL_REALLY_DELETE = "really_delete_";

    protected String getObjectId() {
        return (String) getMicrotran().getAttribute(KEY_OBJECT_ID);
    }

    protected Map retrieveDataSource() throws FatalErrorException {
        String objectId = getObjectId();
        // Without an id there is nothing to delete, so the page fails with IllegalStateException.
        if(objectId != null) {
            Map map;
            List fetchKeys = getFetchKeys();
            if((fetchKeys != null) && (fetchKeys.size() > 0)) {
                map = getValues(fetchKeys);
            } else {
                // With fetch keys null or empty, the data source holds just the id under
                // KEY_OBJECT_ID.
                map = new HashMap();
                map.put(KEY_OBJECT_ID, objectId);
            }
            return map;
        } else {
            throw new IllegalStateException("missing object id for edit page");
        }

    }

    protected abstract Map getValues(List keys) throws FatalErrorException;

    /**
     * @return the keys whose values are fetched via getValues
     */
    protected abstract List getFetchKeys();

    protected abstract String getClassNameOfObject();

    protected String getLocalizedQuestion() {
        String className = getClassNameOfObject();
        if(className == null) {
            className = "object";
        }
        // The key is the prefix plus the lowercased class name, e.g. "Invoice" gives
        // "really_delete_invoice", and null gives "really_delete_object".
        return getLocalizedString(LCL_REALLY_DELETE + className.toLowerCase());
    }

    protected String getSubmitButtons() {
        // The char newline joins the HTML of the two buttons.
        return getOkButtonAsHTML() + '\n' + getAbortButtonAsHTML();
    }

    protected HTTPURL getFatalErrorContinuationURL() {
        return getMicrotran().getAfterAbortionURL();
    }

    protected void commitDataSources() throws LocalizableException {
        try {
            deleteObjectWithObjectId(getObjectId());
        }
        catch (FatalErrorException e) {
            // The after-abortion URL is set as the continuation URL before rethrowing.
            e.setContinuationURL(getFatalErrorContinuationURL());
            throw e;
        }
    }

    protected abstract void deleteObjectWithObjectId(String objectId) throws LocalizableException;
}
