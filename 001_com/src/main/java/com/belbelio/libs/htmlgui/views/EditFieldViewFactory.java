/*
 * Builds an edit field view from a map that describes one field. The two public entry points read
 * "name" and "type" from the map, use "textfield" when no type is given, and compare the type
 * against fixed strings to pick a private builder. Each builder reads only the spec entries it
 * needs (length, maxlength, rows, values, titles, nilAllowed), parses the numeric ones and applies
 * them to a new view. createSimpleViewFromSpec uses the same builders but routes several types to
 * plainer views. The class keeps no state, so calls are independent of one another.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only static methods are offered; the private constructor below prevents instances.
 */
public class EditFieldViewFactory {
    private EditFieldViewFactory() {
    }

    /**
     * Both null and "" count as absent. A value of only spaces, such as " ", is not empty, so it
     * reaches Integer.parseInt and fails there.
     */
    private static boolean isEmpty(final String string) {
        return string == null || string.equals("");
    }

    /**
     * Text field: "length" becomes the display size and "maxlength" the input limit, each applied
     * only when present. A non-numeric value such as "10px" is rethrown as a RuntimeException that
     * carries only the parse exception's text.
     */
    private static EditFieldView createTextEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        // Spec values are cast to String, so a non-String entry raises ClassCastException before
        // any view is built.
        final String length = (String)editFieldSpec.get("length");
        final String maxLength = (String)editFieldSpec.get("maxlength");
        TextEditFieldView view = new TextEditFieldView(fieldKey);
        if (!isEmpty(length)) {
            try {
                view.setSize(Integer.parseInt(length));
            } catch (NumberFormatException exception) {
                throw new RuntimeException(exception.toString());
            }
        }
        if (!isEmpty(maxLength)) {
            try {
                view.setMaxLength(Integer.parseInt(maxLength));
            } catch (NumberFormatException exception) {
                throw new RuntimeException(exception.toString());
            }
        }
        return view;
    }

    /**
     * Ignores the spec entries. It needs the API client and localizer, and builds a
     * UserConfigAccessor from the XML API config of the SystemInfo singleton. Among the builders,
     * only this one uses those two arguments.
     */
    private static EditFieldView createDateEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec,
            final XMLAPIClient apiClient,
            final Localizer localizer) {
        return new DateEditFieldView(
                fieldKey,
                new UserConfigAccessor(
                        SystemInfo.getInstance().getXmlapiConfig(),
                        apiClient),
                localizer);
    }

    /**
     * Only the field key is used; every other spec entry is ignored.
     */
    private static EditFieldView createHiddenEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        return new HiddenEditFieldView(fieldKey);
    }

    /**
     * Reads the same keys as the text field builder. Here an unparsable number is swallowed, so
     * the view keeps whatever size or limit it has by default.
     */
    private static EditFieldView createPasswordEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        String length = (String)editFieldSpec.get("length");
        String maxLength = (String)editFieldSpec.get("maxlength");
        PasswordEditFieldView view = new PasswordEditFieldView(fieldKey);
        if (!isEmpty(length)) {
            try {
                view.setSize(Integer.parseInt(length));
            } catch (NumberFormatException exception) {
               // We ignore invalid sizes silently
            }
        }
        if (!isEmpty(maxLength)) {
            try {
                view.setMaxLength(Integer.parseInt(maxLength));
            } catch (NumberFormatException exception) {
               // We ignore invalid length silently
            }
        }
        return view;
    }

    /**
     * "rows" sets the row count and "length" is reused as the column count. For example,
     * {rows:"5", length:"40"} gives a 5 by 40 area. Unparsable values are ignored.
     */
    private static EditFieldView createTextAreaEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        String rows = (String)editFieldSpec.get("rows");
        String columns = (String)editFieldSpec.get("length");
        TextAreaEditFieldView view = new TextAreaEditFieldView(fieldKey);
        if (!isEmpty(rows)) {
            try {
                view.setRows(Integer.parseInt(rows));
            } catch (NumberFormatException exception) {
               // We ignore invalid rows silently
            }
        }
        if (!isEmpty(columns)) {
            try {
                view.setColumns(Integer.parseInt(columns));
            } catch (NumberFormatException exception) {
               // We ignore invalid columns silently
            }
        }
        return view;
    }

    /**
     * A String-valued "values" entry gives an empty list. Any other value is cast to List, so a
     * missing key returns null, and an entry that is neither String nor List throws
     * ClassCastException.
     */
    private static List getValuesFromEditFieldSpec(
            final java.util.Map editFieldSpec) {
        List values;
        Object valuesObject = editFieldSpec.get("values");
        if (valuesObject instanceof String) {
            values = new ArrayList(0);
        } else {
            values = (List) valuesObject;
        }
        return values;
    }

    /**
     * Same rules as for "values". The null returned for a missing "titles" key is what callers
     * test to choose a constructor without titles.
     */
    private static List getTitlesFromEditFieldSpec(
            final java.util.Map editFieldSpec) {
        List titles;
        Object titlesObject = editFieldSpec.get("titles");
        if (titlesObject instanceof String) {
            titles = new ArrayList(0);
        } else {
            titles = (List) titlesObject;
        }
        return titles;
    }

    /**
     * "nilAllowed" is turned into a boolean by XmlUtil.parseBoolean. Values, titles and rows come
     * from the shared helpers and entries above.
     */
    private static EditFieldView createPopupEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        final String isNilAllowedString =
                (String)editFieldSpec.get("nilAllowed");
        final boolean isNilAllowed = XmlUtil.parseBoolean(isNilAllowedString);
        final String rows = (String)editFieldSpec.get("rows");
        final List values = getValuesFromEditFieldSpec(editFieldSpec);
        final List titles = getTitlesFromEditFieldSpec(editFieldSpec);
        final PopupEditFieldView view;
        // Titles are null only when the key is missing or mapped to null. A String-valued "titles"
        // yields an empty list and still takes this branch, which also switches verbose options
        // off.
        if (titles != null) {
            view = new PopupEditFieldView(
                    fieldKey, values, titles, isNilAllowed);
            view.setShowsVerboseOptions(false);
        } else {
            view = new PopupEditFieldView(fieldKey, values, isNilAllowed);
        }
        // An unparsable row count is ignored, leaving the popup's own row setting.
        if (!isEmpty(rows)) {
            try {
                view.setNumberOfRows(Integer.parseInt(rows));
            } catch (NumberFormatException exception) {
               // We ignore invalid rows silently
            }
        }
        return view;
    }

    /**
     * Follows the popup builder, except that verbose options are left untouched and an unparsable
     * "rows" value throws a RuntimeException instead of being ignored.
     */
    private static EditFieldView createMultiSelectEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        final String isNilAllowedString =
                (String)editFieldSpec.get("nilAllowed");
        final boolean isNilAllowed = XmlUtil.parseBoolean(isNilAllowedString);
        final String rows = (String)editFieldSpec.get("rows");
        final List values = getValuesFromEditFieldSpec(editFieldSpec);
        final List titles = getTitlesFromEditFieldSpec(editFieldSpec);
        final MultiSelectEditFieldView view;
        if (titles != null) {
            view = new MultiSelectEditFieldView(
                    fieldKey, values, titles, isNilAllowed);
        } else {
            view = new MultiSelectEditFieldView(
                    fieldKey, values, isNilAllowed);
        }
        if (!isEmpty(rows)) {
            try {
                view.setNumberOfRows(Integer.parseInt(rows));
            } catch (NumberFormatException exception) {
                throw new RuntimeException(exception.toString());
            }
        }
        return view;
    }

    /**
     * Only "values" is used; titles, nilAllowed and rows have no effect on a radio view.
     */
    private static EditFieldView createRadioEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        final List values = getValuesFromEditFieldSpec(editFieldSpec);
        return new RadioEditFieldView(fieldKey, values);
    }

    /**
     * Only "values" is used, as in the radio builder.
     */
    private static EditFieldView createCheckboxEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        final List values = getValuesFromEditFieldSpec(editFieldSpec);
        return new CheckboxEditFieldView(fieldKey, values);
    }

    /**
     * The "html" and "msie" builders create the same view class and differ only in the string
     * passed: "edit" here, "msieEdit" below.
     */
    private static EditFieldView createHtmlEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        return new StartEditorEditFieldView(fieldKey, "edit");
    }

    private static EditFieldView createMsieEditorEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        return new StartEditorEditFieldView(fieldKey, "msieEdit");
    }

    /**
     * Only the field key is used.
     */
    private static EditFieldView createBrowseSelectEditFieldViewFromSpec(
            final String fieldKey,
            final java.util.Map editFieldSpec) {
        return new BrowseSelectEditFieldView(fieldKey);
    }

    /**
     * Type names are matched case-sensitively, so "TextField" is rejected as unknown. A missing
     * "name" leaves the key null, and that null is passed to the chosen builder.
     */
    public static EditFieldView createViewFromSpec(
            final java.util.Map editFieldSpec,
            final XMLAPIClient apiClient,
            final Localizer localizer,
            final String attributeType) {
        String fieldKey = (String)editFieldSpec.get("name");
        // A missing or empty "type" is replaced below, but a non-String value fails in this cast.
        String fieldType = (String)editFieldSpec.get("type");
        // "textfield" is the fallback if there is no explicit edit field type.
        if (isEmpty(fieldType)) {
            fieldType = "textfield";
        }
        if (fieldType.equals("textfield")) {
            return EditFieldViewFactory.createTextEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("datefield")) {
            return EditFieldViewFactory.createDateEditFieldViewFromSpec(
                fieldKey, editFieldSpec, apiClient, localizer);
        } else if (fieldType.equals("hidden")) {
            return EditFieldViewFactory.createHiddenEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("passwordfield")) {
            return EditFieldViewFactory.createPasswordEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("textarea")) {
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("popup")) {
            return EditFieldViewFactory.createPopupEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("multiselect")) {
            return EditFieldViewFactory.createMultiSelectEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("radio")) {
            return EditFieldViewFactory.createRadioEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("checkbox")) {
            return EditFieldViewFactory.createCheckboxEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("html")) {
            return EditFieldViewFactory.createHtmlEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("msie")) {
            return EditFieldViewFactory.createMsieEditorEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("external")) {
            // "external" has no builder of its own and gets a text area sized by "rows" and
            // "length".
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("browse")) {
            return EditFieldViewFactory
                    .createBrowseSelectEditFieldViewFromSpec(
                        fieldKey, editFieldSpec);
        } else {
            // Any unlisted type ends here, and the message names both the type and the key, for
            // example "unknown edit field type 'slider' for key: color".
            throw new IllegalArgumentException(new StringBuffer()
                    .append("unknown edit field type '")
                    .append(fieldType)
                    .append("' for key: ")
                    .append(fieldKey)
                    .toString());
        }
    }

    /**Create a simple edit field view.
     * Editor, radio, checkbox and hidden field types are mapped
     * to plain text, popup and multi select views.
     */
    public static EditFieldView createSimpleViewFromSpec(
            final java.util.Map editFieldSpec,
            final XMLAPIClient apiClient,
            final Localizer localizer,
            final String attributeType) {
        // Text, date, password, textarea, popup, multiselect, external and browse map to the same
        // builders as in createViewFromSpec. Only hidden, radio, checkbox, html and msie are
        // routed differently.
        String fieldKey = (String)editFieldSpec.get("name");
        String fieldType = (String)editFieldSpec.get("type");
        // "textfield" is the fallback if there is no explicit edit field type.
        if (isEmpty(fieldType)) {
            fieldType = "textfield";
        }
        if (fieldType.equals("textfield")) {
            return EditFieldViewFactory.createTextEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("datefield")) {
            return EditFieldViewFactory.createDateEditFieldViewFromSpec(
                fieldKey, editFieldSpec, apiClient, localizer);
        } else if (fieldType.equals("hidden")) {
            // A hidden field becomes a visible text field, so "length" and "maxlength" from the
            // spec now apply, and bad numbers throw.
            return EditFieldViewFactory.createTextEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("passwordfield")) {
            return EditFieldViewFactory.createPasswordEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("textarea")) {
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("popup")) {
            return EditFieldViewFactory.createPopupEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("multiselect")) {
            return EditFieldViewFactory.createMultiSelectEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("radio")) {
            // Radio becomes a popup, so "titles", "nilAllowed" and "rows" now take effect,
            // although the radio builder ignores them.
            return EditFieldViewFactory.createPopupEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("checkbox")) {
            // Checkbox becomes a multi select, so an unparsable "rows" value now throws, where the
            // checkbox builder never reads it.
            return EditFieldViewFactory.createMultiSelectEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("html")) {
            // An html editor becomes a plain text area sized by "rows" and "length" rather than a
            // StartEditorEditFieldView.
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
               fieldKey, editFieldSpec);
        } else if (fieldType.equals("msie")) {
            // same as with the "html" field type
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("external")) {
            return EditFieldViewFactory.createTextAreaEditFieldViewFromSpec(
                fieldKey, editFieldSpec);
        } else if (fieldType.equals("browse")) {
            return EditFieldViewFactory
                    .createBrowseSelectEditFieldViewFromSpec(
                        fieldKey, editFieldSpec);
        } else {
            // Unknown types fail the same way as in createViewFromSpec.
            throw new IllegalArgumentException(new StringBuffer()
                    .append("unknown edit field type '")
                    .append(fieldType)
                    .append("' for key: ")
                    .append(fieldKey)
                    .toString());
        }
    }
}
