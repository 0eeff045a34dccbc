/*
 * Extends a text field with a dropdown of earlier entries (a History) and/or fixed choices, plus a
 * browse submit button. The two setters store empty lists as null, and editableValueAsHTML and
 * updateFromRequest read null as "no entries". When fixed choices are present, the text field is
 * not rendered. When only history is present, the dropdown and the text field are joined by a
 * localized "or". On submit, a dropdown choice replaces the typed value only when the text is
 * empty.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.util.History;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;

public class BrowseSelectEditFieldView extends TextEditFieldView {

    /**
     * i18n
     */
    public static final String KEY_BUTTON_BROWSE = "button_browse";
    /**
     * i18n messages key macro name
     */
    public static final String LCL_BUTTON_BROWSE = KEY_BUTTON_BROWSE;

    /**
     * Localization key for the "or" label shown between the history dropdown and the text field.
     */
    protected static final String LCL_OR = "select_or";

    protected static final String KEY_SELECT = "browse_select";
    /**
     * Option value of the disabled divider; updateFromRequest ignores a selection equal to it.
     */
    protected static final String KEY_NONE = "-";

    protected static final String SEPARATOR = "------------------";

    /**
     * Entries of both lists are cast to String when rendered.
     */
    private History _history;
    private List _possibleSelections;

    public BrowseSelectEditFieldView(String key) {
        super(key);
    }

    public BrowseSelectEditFieldView(String key, int size) {
        super(key, size);
    }

    public BrowseSelectEditFieldView(String key, int size, int length) {
        super(key, size, length);
    }

    public void setHistory(History history) {
        //an empty history should be equal to null history
        if (history != null && history.size() == 0) {
            history = null;
        }
        _history = history;
    }

    public void setPossibleSelections(List selections) {
        //an empty list should be equal to null list
        if (selections != null && selections.size() == 0) {
            selections = null;
        }
        _possibleSelections = selections;
    }

    public String editableValueAsHTML() {
        StringBuffer result = new StringBuffer();
        boolean hasHistory = _history != null && _history.size() > 0;
        boolean hasPossibleSelections =
            _possibleSelections != null && _possibleSelections.size() > 0;
        // Capacity is one slot for the divider plus all entries. For example, 3 history entries
        // and 2 selections give 6, exactly what the two lists and the divider fill.
        int numberOfOptions =
            1
                + ((hasHistory) ? _history.size() : 0)
                + ((hasPossibleSelections) ? _possibleSelections.size() : 0);

        //shall we show the select box with history-entries?
        if (hasHistory || hasPossibleSelections) {
            List options = new ArrayList(numberOfOptions);

            if (hasHistory) {
                //add the history entries to the options-List
                Iterator iter = _history.iterator();
                while (iter.hasNext()) {
                    String historyItem = (String) iter.next();
                    Option option = new Option(historyItem);
                    option.addElement(historyItem);
                    options.add(option);
                }

                //add a divider between the history and the possible selections
                if (hasPossibleSelections) {
                    // The divider appears only when both lists have entries and is disabled, so it
                    // cannot be picked.
                    Option divider = new Option(KEY_NONE);
                    divider.addElement(SEPARATOR);
                    divider.setDisabled(true);
                    options.add(divider);
                }
            }
            if (hasPossibleSelections) { //add possible selections
                Iterator iter;
                iter = _possibleSelections.iterator();
                while (iter.hasNext()) {
                    String possibleSelection = (String) iter.next();
                    Option option = new Option(possibleSelection);
                    option.addElement(possibleSelection);
                    // Only fixed selections equal to the current value are preselected; history
                    // entries never are.
                    if (possibleSelection.equals(getValue())) {
                        option.setSelected(true);
                    }
                    options.add(option);
                }
            }

            // The dropdown is submitted under its own qualified name, apart from the text field,
            // so both values can be read from the request.
            Select selectTag = new Select(getFullQualifiedFieldName(KEY_SELECT));

            Iterator iter = options.iterator();
            while (iter.hasNext()) {
                selectTag.addElement((Option) iter.next());
            }
            result.append(selectTag.toString());
        }

        //append 'or'
        if (hasHistory && !hasPossibleSelections) {
            // Added only with history and no fixed selections, the one case where the dropdown and
            // the text field appear together.
            result.append(" ");
            result.append(getLocalizedString(LCL_OR));
            result.append("<br>");
        }

        //append edit field
        if (!hasPossibleSelections) {
            // With fixed selections the text field is left out, so its parameter is normally
            // absent and the dropdown alone carries the value.
            result.append(super.editableValueAsHTML());
        }

        result.append(" ");
        // The browse button is always rendered, under the same qualified name that
        // getSubmitButtonNames reports.
        result.append(
            HtmlGUIUtils.getSubmitButtonAsHTML(
                getFullQualifiedFieldName(KEY_BUTTON_BROWSE),
                getLocalizedString(LCL_BUTTON_BROWSE)));

        return result.toString();
    }

    /**
     * delivers a collection with the buttons that can submit to a form
     * @see com.belbelio.libs.htmlgui.View#getSubmitButtonNames()
     */
    public List getSubmitButtonNames() {
        Vector submitButtonNames = new Vector();
        submitButtonNames.add(getFullQualifiedFieldName(KEY_BUTTON_BROWSE));
        return submitButtonNames;
    }

    public void updateFromRequest(
        RequestParameters requestParameters,
        Map dataSource)
        throws NormalErrorException {

        // Read-only views leave the data source untouched.
        if (!getIsReadOnly()) {
            String value = (String) getRequestValue(requestParameters);

            //check entries in "select" which could overwrite entry in edit-field
            if ((_history != null) || (_possibleSelections != null)) {
                // The setters turn empty lists into null, so this tests whether entries were
                // given.
                String selection =
                    (String) requestParameters.get(
                        getFullQualifiedFieldName(KEY_SELECT));
                // The dropdown wins only if a real option was picked and the text is null or
                // empty. Text "abc" with choice "x" keeps "abc"; empty text with "x" gives "x";
                // empty text with the divider "-" keeps the empty text.
                if (((selection != null) && !(selection.equals(KEY_NONE)))
                    && ((value == null) || (value.equals(""))))
                    value = selection;
            }

            // Stored under the key through getStoreValueForValue, whose EditFieldView version maps
            // null or empty text to null.
            dataSource.put(getKey(), getStoreValueForValue(value));
        }

    }
}
