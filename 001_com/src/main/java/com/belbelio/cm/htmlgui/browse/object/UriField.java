package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.component.ComboField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.IllegalInputException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Form field for a link target. It accepts a PseudoUri, a URL or a CMObjectHandle as value, and
 * its subpage lets the user pick a CMS object.
 */
public class UriField extends ComboField {
    private static final LocalizedString LINK_IS_RELATIVE =
      new LocalizedMessage("link_relative", "com.belbelio.cm.htmlgui.browse.localizer");

    /** Holds value of property manager. */
    protected final CMObjectManager _manager;

    /**
     * The filter is applied to the nodes in the tree of the subpage.
     */
    protected ObjectNodeFilter _filter;

    /** A message shown in the subpage */
    private LocalizedString _selectMessage;

    /** Creates a new instance of UriField */
    public UriField(
      String name,
      CMObjectManager manager,
      LocalizedString label,
      LocalizedString selectMessage) {

        super(name, label, "ObjectSelection", -1, -1);

        assert selectMessage != null;

        _selectMessage = selectMessage;
        _manager = manager;
        _filter = new ObjectNodeFilter(true, false);
    }

    /**
     * Determine the object handle for the given path or id. If the object handle does not exist
     * for the given path, return null.
     * @param pathOrId The path or id.
     * @return The object handle if it could be fetched, otherwise null.
     */
    private CMObjectHandle determineObjectHandle(String pathOrId) {
        CMObjectHandle result;

        if (pathOrId == null) {
            result = null;
        } else {
            // Trimming first means text made only of blanks is treated like null and gives no
            // handle.
            pathOrId = pathOrId.trim();
            if ("".equals(pathOrId)) {
                result = null;
            } else {
                try {
                    // The parsed number is discarded; the call only tests whether the text is all
                    // digits. Digit text such as "4711" is looked up as an object id, and anything
                    // else as a path. Digits beyond the int range fail this test and are looked up
                    // as a path.
                    Integer.parseInt(pathOrId);
                    result = _manager.getObjectHandle(pathOrId);
                } catch(NumberFormatException noInteger) {
                    try {
                        result = _manager.fetchObjectHandleByPath(pathOrId, false);
                    } catch(ObjectDoesNotExistException e) {
                        // A path with no object yields null, while any other OIF failure is
                        // rethrown unchecked.
                        result = null;
                    } catch(OifException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Setter for property filter.
     * @param filter New value of property filter.
     */
    public void setFilter(final ObjectNodeFilter filter) {
        _filter = filter;
    }

    public ObjectNodeFilter getFilter() {
        return _filter;
    }

    /**
     * This method returns the name of the image shown in the select button
     * @return The name of the image
     */
    protected String getSelectButtonImageName() {
        return "btn_browse.png";
    }

    /**
     * Convert the given value into its string representation.<br>
     * Example: For PseudoUri's, the method returns the string value of the URI.
     * @param value The value.
     * @return The string.
     */
    protected String computeRawValue(Object value) {
        assert value != null;

        String result;

        if (value instanceof PseudoUri) {
            result = ((PseudoUri) value).getValue();
        } else if (value instanceof URL) {
            result = value.toString();
        } else if (value instanceof CMObjectHandle) {
            final CMObjectHandle handle = (CMObjectHandle) value;

            try {
                // Shows the object path where possible. If the object cannot be fetched, the id is
                // shown instead, so a handle value always yields text.
                final CMMicroObject object = handle.fetchMiniObject(true);
                result = object.getPath();
            } catch (final OifException oifException) {
                result = handle.getObjectId();
            }
        } else {
            // Only the three types above can be shown; any other value is a programming error.
            throw new IllegalArgumentException(
              "Unsupported value type " + value.getClass().getName());
        }

        return result;
    }

    /** Convert the raw value to an actual value */
    protected Object processInput() throws IllegalInputException {
        String rawValue = getRawValue();

        if ((rawValue == null) || (rawValue.length() == 0)) {
            // A null or empty entry still goes through the superclass check, then becomes "" so an
            // empty PseudoUri is returned instead of null.
            super.processInput();
            rawValue = "";
        } else {
            rawValue = rawValue.trim();
        }

        PseudoUri uri = new PseudoUri(rawValue);

        if (rawValue.length() > 0) {
            if (uri.isInternal()) {
                String internalPath = uri.getInternalPath();
                // Internal links must be absolute; "a/b" is rejected, "/a/b" is accepted.
                if (!internalPath.startsWith("/")) {
                    throw new IllegalInputException(LINK_IS_RELATIVE);
                }

                // A resolvable link is rewritten to the object's visible path, and any query is
                // kept. For example "/a/b?x=1" becomes the visible path plus "?x=1". If the path
                // or id matches no object, the entered URI is kept as typed.
                CMObjectHandle objectHandle = determineObjectHandle(uri.getInternalPath());
                if (objectHandle != null) {
                    try {
                        CMObject object = objectHandle.fetchObject(true);

                        String query = uri.getQuery();

                        String uriString = object.getVisiblePath();
                        if (query != null) {
                            uriString = uriString + "?" + query;
                        }

                        uri = new PseudoUri(uriString);
                    } catch (OifException oifException) {}
                }
            }

            rawValue = uri.getValue();
        }

        return uri;
    }

    protected Object createSubpageData() {
        ObjectSelectPage.Data r = null;

        final String target = getRawValue();
        
        try {
            // The URL is built only to test whether the raw value is an absolute URL. If it is,
            // the text itself is handed to the subpage.
            new URL(target);
            r = new ObjectSelectPage.Data(_selectMessage, target,
                _filter, "pb");
        } catch (final MalformedURLException noUrl) {
            // Other text is resolved as an object id or path. Blank text or an unknown path gives
            // a null object id.
            final CMObjectHandle objectHandle = determineObjectHandle(target);

            r = new ObjectSelectPage.Data(_selectMessage,
                objectHandle == null ? null : objectHandle.getObjectId(), _filter, null);
        }
        
        return r;
    }
    
}
