/*
 * Provides a completion field for choosing one object class out of a fixed collection of handles,
 * matching typed text against each class's localized display title, ignoring case. An exact search
 * yields a single handle or an error. A non-exact search yields the list of classes whose title
 * contains the text, and createSubpageData turns that list into input for ObjClassResultPage. With
 * exactly one valid class it is preselected, the input is read-only, and no select button is
 * rendered.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.CompletionField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ObjClassField extends CompletionField {

    public static final LocalizedString LABEL =
        new LocalizedMessage("object_class", "com.belbelio.cm.htmlgui.browse.localizer");

    private Collection _validObjClassHandles;

    public ObjClassField(
        final String name,
        final CMRtcManager rtcManager,
        final ViewManager viewManager,
        Collection validObjClassHandles,
        List preferredLocales) {
        super(name, LABEL, "ObjClassSelector", viewManager, preferredLocales);
        _validObjClassHandles = validObjClassHandles;
        // A single valid class is chosen up front, matching the read-only input and the hidden
        // select button below.
        if (_validObjClassHandles.size() == 1) {
            setFieldValue(_validObjClassHandles.iterator().next());
        }
    }

    /**
     * The text shown for a value is the class's display title in the field's locales; a lookup
     * failure becomes an IllegalArgumentException carrying the same message.
     */
    protected String computeRawValue(Object value) {
        assert value != null;
        if (value instanceof CMObjClassHandle) {
            CMObjClassHandle objClassHandle = (CMObjClassHandle) value;
            try {
                return objClassHandle.fetchObjClass().getDisplayTitle().get(getLocales());
            } catch (OifException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        throw new IllegalArgumentException(
            "Unsupported value '"
                + value
                + "' of class "
                + value.getClass().getName()
                + ".");
    }

    /**
     * Blank input in exact mode is an error if the field is required, and null otherwise. In
     * non-exact mode blank text matches every title, because indexOf("") is 0, so the whole
     * collection is listed.
     */
    protected Object processInput(boolean wantsExactMatch) throws IllegalInputException {
        String searchString = getRawValue().trim();
        if (wantsExactMatch && searchString.length() == 0) {
            if (isRequired()) {
                throw new IllegalInputException(
                    new LocalizedMessage(
                        "object_class_invalid",
                        "com.belbelio.cm.htmlgui.browse.localizer",
                        new Object[] { searchString }));
            } else {
                return null;
            }
        }
        try {
            List handles = searchObjClass(searchString, wantsExactMatch);
            // Exact mode returns the single handle. Otherwise an empty result, or any exact-mode
            // result that is not one handle, is reported as a nonexistent class, and a non-empty
            // non-exact result is returned as the list.
            if (handles.size() == 1 && wantsExactMatch) {
                return (handles.get(0));
            } else if (handles.isEmpty() || wantsExactMatch) {
                throw new IllegalInputException(
                    new LocalizedMessage(
                        "object_class_does_not_exist",
                        "com.belbelio.cm.htmlgui.browse.localizer",
                        new Object[] { searchString }));
            }
            return handles;
        } catch (OifException e) {
            throw new IllegalInputException(new LocalizedText(e.getMessage()));
        }
    }

    /**
     * Fetches every valid class and compares lower-cased titles, so the cost grows with the size
     * of the collection. For example, with titles "Document" and "Documents", the input "document"
     * gives one exact match but two partial matches.
     */
    private List searchObjClass(String searchString, boolean wantsExactMatch)
        throws OifException {
        List handles = new ArrayList();
        String lowerCaseSearchString = searchString.toLowerCase();
        List locales = getLocales();
        for (Iterator i = _validObjClassHandles.iterator(); i.hasNext();) {
            CMObjClassHandle handle = (CMObjClassHandle) i.next();
            String displayTitle =
                handle.fetchObjClass().getDisplayTitle().get(locales).toLowerCase();
            if (wantsExactMatch ? displayTitle.equals(lowerCaseSearchString) : displayTitle.indexOf(lowerCaseSearchString) > -1) {
                handles.add(handle);
            }
        }
        if (wantsExactMatch) {
            // Several classes with the same title would make an exact match ambiguous, so only the
            // first in iteration order is kept.
            if (handles.size() > 1) {
                return Collections.singletonList(handles.get(0));
            }
        }
        return handles;
    }

    protected Object createSubpageData() throws IllegalStateException {
        try {
            // A list of candidates opens the result page; input errors are shown on the field and
            // open nothing.
            Object data = processInput(false);
            if (data instanceof CMObjClassHandle) {
                setFieldValue(data);
                return null;
            } else if (data instanceof List) {
                return new ObjClassResultPage.InputData(getViewManager(), (List) data);
            }
            throw new IllegalStateException("Unhandled data of class " + data.getClass());
        } catch (IllegalInputException e) {
            setLastError(e.getDescription());
            return null;
        }
    }

    protected boolean wantsInputFieldReadOnly() {
        return _validObjClassHandles.size() == 1;
    }

    protected void renderSelectButton(RequestContext context, HtmlWriter out)
       throws IOException {
        if (_validObjClassHandles.size() > 1) {
            super.renderSelectButton(context, out);
        }
    }
}
