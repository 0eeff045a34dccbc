/*
 * Maps a content attribute name to a window size code, "xxs", "xs" or "s", used for showing
 * information on that attribute. determineWindowType settles two fixed names and some attribute
 * types directly. Only when none of these applies does it consult the attribute's edit field specs
 * through guessWindowTypeFromEditSpecs, and any case still unresolved ends as "xxs".
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AttributeDoesNotExistException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMExternalEditorSpec;
import com.belbelio.libs.oif.cm.CMHtmlEditorSpec;
import com.belbelio.libs.oif.cm.CMMsieEditorSpec;
import com.belbelio.libs.oif.cm.CMMultiSelectFieldSpec;
import com.belbelio.libs.oif.cm.CMTextAreaSpec;
import com.belbelio.libs.oif.cm.CMWizardEditFieldSpec;

import java.util.Iterator;
import java.util.List;

public class ContentUtil {
    /**
     * Determines which window type is suitable to show informations on
     * a given attribute.
     *
     * @param attributeName the attribute to determine the window type for.
     * @return a string representing the suitable window type for <code>attributeName</code>.
     * @throws OifException if an error occurs while retrieving attribute information.
     */
    public static String determineWindowType(String attributeName) throws OifException {
        String type = null;
        List specs = null;
        // blob and contentType are never looked up; they are matched by name further down.
        if (!"blob".equals(attributeName) && !"contentType".equals(attributeName)) {
            try {
                CMAttribute attr = SystemInfo.getInstance().getRtcManager()
                                      .fetchAttribute(attributeName);
                type = attr.getType();
                specs  = attr.getEditFieldSpecs();
            }
            catch (AttributeDoesNotExistException e) {
                // An unknown attribute leaves type null, which yields "xs" below instead of an
                // error. Any other OifException propagates to the caller.
                type = null;
                specs = null;
            }
        }

        String windowType = null;
        if ("blob".equals(attributeName)) {
            windowType = "s";
        } else if ("contentType".equals(attributeName)) {
            windowType = "xxs";
        } else if ("date".equals(type)) {
            windowType = "xs";
        } else if ("linklist".equals(type)) {
            windowType = "s";
        } else if (type == null) {
            windowType = "xs";
        }
        // Reached only for a known type other than date or linklist. Example: a text attribute
        // whose first recognized spec is a 60 by 10 text area gets "xs". A null spec list, or no
        // recognized spec, ends in "xxs".
        if (windowType == null && specs != null) {
            windowType = guessWindowTypeFromEditSpecs(specs);
        }
        return (windowType == null) ? "xxs" : windowType;
    }

    /**
     * The first spec of a recognized kind decides the result and unrecognized specs are skipped;
     * null means that none matched.
     */
    static String guessWindowTypeFromEditSpecs(List specs) {
        Iterator i = specs.iterator();
        while (i.hasNext()) {
            Object s = i.next();
            if (s instanceof CMExternalEditorSpec) {
                return "xs";
            }
            if (s instanceof CMTextAreaSpec) {
                int w = ((CMTextAreaSpec) s).getColumns();
                int h = ((CMTextAreaSpec) s).getRows();
                // Both dimensions must be small for "xs"; an 80 by 10 text area gives "s".
                return (w < 70 && h < 15) ?
                        "xs" : "s";
            }
            if (s instanceof CMMsieEditorSpec
                    || s instanceof CMHtmlEditorSpec
                    || s instanceof CMWizardEditFieldSpec) {
                return "s";
            }
            if (s instanceof CMMultiSelectFieldSpec) {
                // A multi-select showing up to 4 rows gets "xxs"; one showing 5 or more gets "xs".
                return (((CMMultiSelectFieldSpec) s).getRows() <= 4)
                        ? "xxs" : "xs";
            }
        }
        return null;
    }
}
