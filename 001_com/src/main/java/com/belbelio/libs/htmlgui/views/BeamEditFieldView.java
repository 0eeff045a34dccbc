package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * An editField with a multiselect field and associated buttons for removing
 * elements from the multiselect and for browsing beam content.
 */
public class BeamEditFieldView extends EditFieldView {


    /** Get an instance of Log */
    private static Log _log = LogFactory.getLog(BeamEditFieldView.class);

    /** The key for the button that removes elements from the multiselect */
    protected static final String LCL_BUTTON_DELETE = "button_remove";

    /** The key for the button that browses beam content */
    protected static final String LCL_BUTTON_BROWSE = "button_add";

    /** The key to identify the subview mutliSelectEditField */
    private static final String KEY_SELECT_VIEW = "select";

    public static final String KEY_SELECTED_VALUES = "selectedValues";

    /** The field relevant to the remove button */

    public static final String KEY_BUTTON_REMOVE = LCL_BUTTON_DELETE;

    /** the field relevant to the browse button */

    protected static final String KEY_BUTTON_BROWSE = "button_browse";


    /** The name of the edit field as given by fieldType */
    public static final String FIELD_TYPE_BROWSESELECT_MULTISELECT =
        "browseSelectMultiSelect";

    /** The header shown above the multiselect */
    private String _rightHeader = null;


    /** The field type; set to "browseSelectMultiSelect" if that type was given */
    private String _editFieldType = null;

    /**
     * Flag, an extra space is rendered into the select dialog
     */
    private boolean _wantsExtraIndent = true;


    /**
     * Checks whether the given parameter name belongs to a remove button.
     */
    public static final boolean isMoveButton(String parameter) {
        // Null is never a remove button. Otherwise only the suffix is checked, so any view path
        // counts, e.g. "a.b.button_remove" matches.
        if (parameter == null) {
            return false;
        }
        else if (parameter.endsWith(KEY_BUTTON_REMOVE)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Constructor with a left column; the left column arguments are ignored.
     */
    public BeamEditFieldView(
        String viewKey,
        String leftDatasetSubViewKey,
        String leftHeader,
        String rightDatasetSubViewKey,
        String rightHeader,
        List possibleValues,
        String fieldType) {

        // leftDatasetSubViewKey and leftHeader are dropped here.
        this(viewKey, rightDatasetSubViewKey, rightHeader, possibleValues,
            fieldType);
    }

    /**
     * The other constructor, for templates that don't have a left column
     */
    public BeamEditFieldView(
        String viewKey,
        String rightDatasetSubViewKey,
        String rightHeader,
        List possibleValues,
        String fieldType) {

        // Aufruf Oberklasse
        super(viewKey);

        _rightHeader = rightHeader;
         try {
            // Only this field type registers the select subview. For any other type
            // editableValueAsHTML returns an empty string, and the methods that look up
            // KEY_SELECT_VIEW depend on a registration that never happened.
            if (FIELD_TYPE_BROWSESELECT_MULTISELECT.equals(fieldType)) {
                _editFieldType = FIELD_TYPE_BROWSESELECT_MULTISELECT;

                BeamMultiSelectEditFieldView selectSubview =
                    new BeamMultiSelectEditFieldView(
                        rightDatasetSubViewKey, possibleValues);
                selectSubview.setIsNullAllowed(false);
                // The multiselect shows four rows.
                selectSubview.setNumberOfRows(4);
                registerSubView(selectSubview, KEY_SELECT_VIEW);
            }
        }
        catch (NameAlreadyUsedException e) {
            // The constructor does not declare the checked exception, so a name clash is rethrown
            // unchecked.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Forwards to the select subview, so it only applies when the browseSelectMultiSelect type was
     * given.
     */
    public void setTitlePoolKey(String titlePoolKey) {
        ((BeamSupportView) getSubView(KEY_SELECT_VIEW)).setTitlePoolKey(
            titlePoolKey);
    }

    /**
     * Delivers a collection with the buttons that can submit to a form.
     * The browse and the remove Button
     */
    public List getSubmitButtonNames() {

        List submitButtonNames = new ArrayList();
        // These names must match the names the two buttons are rendered with in
        // getBrowseSelectHTML, or the submits are not recognised as this view's buttons.
        submitButtonNames.add(getFullQualifiedFieldName(KEY_BUTTON_REMOVE));
        submitButtonNames.add(getFullQualifiedFieldName(KEY_BUTTON_BROWSE));
        return submitButtonNames;
    }

    /**
     * Gets the display value. There is a switch for the now only edit field,
     * which calls the relevant rendering method
     * @return HTML as string
     */
    protected String editableValueAsHTML() {

        // um unterschiedliche Anzeigearten zu haben
        if (FIELD_TYPE_BROWSESELECT_MULTISELECT.equals(_editFieldType)) {
            return getBrowseSelectHTML();
        }

        // ansonsten leeren String zurueckgeben
        return "";

    }

    /**
     * @return the HTML for the browse and the remove button and the
     * mulitselect
     */
    private String getBrowseSelectHTML() {

        // Tabelle anlegen
        Table headerTable = new Table();

        // Column layout: with the indent the header row has three cells (indent, header, empty),
        // matching the value row's select with colspan 2 plus the button cell, 2 + 1 = 3. Without
        // the indent the header row has two cells.
        TR headerTR = new TR();
        TD leftHeaderTD = new TD();
        // Extra indent cell
        if (_wantsExtraIndent) {
            leftHeaderTD.setAlign("left");
            headerTR.addElement(leftHeaderTD);
        }

        TD mainHeaderTD = new TD();
        mainHeaderTD.setAlign("left");
        mainHeaderTD.setVAlign("center");
        // The header is inserted as raw HTML inside bold tags; a null header renders as the text
        // "null".
        mainHeaderTD.addElement("<b>" + _rightHeader + "</b>");

        // Empty third header cell
        TD rightHeaderTD = new TD();

        headerTR.addElement(mainHeaderTD);
        headerTR.addElement(rightHeaderTD);

        TR valuesTR = new TR();
        // First column contains the multiselect
        TD colTD = new TD();
        // Spans two columns so the select sits under the indent and header cells.
        colTD.setColSpan(2);
        colTD.setAlign("left");
        colTD.addElement(
            ((BeamSupportView) (getSubView(KEY_SELECT_VIEW)))
                .asHTML());

        // Second column contains the button for the select and for the remove button
        TD buttonTD = new TD();
        buttonTD.setAlign("left");
        buttonTD.setVAlign("top");
        buttonTD.addElement(
            getSubmitButtonAsHTML(
                getViewPath() +"." + KEY_BUTTON_BROWSE,
                getLocalizedString(LCL_BUTTON_BROWSE)));
        // Browse button on top, remove button below it.
        buttonTD.addElement("<br>");
        buttonTD.addElement(
            getSubmitButtonAsHTML(
                getViewPath() + "." +KEY_BUTTON_REMOVE,
                getLocalizedString(LCL_BUTTON_DELETE)));

        valuesTR.addElement(colTD);
        valuesTR.addElement(buttonTD);

        // Add header-row to the table
        headerTable.addElement(headerTR);

        // and table-row with the values to the table
        headerTable.addElement(valuesTR);

        // Return the resulting html Code for the table with the header elements
        return headerTable.toString();

    }

    /**
     * Removes all selected values of the subview Multiselect
     */
    public void removeSelectedValuesFromSelect(RequestParameters parameter) {
        BeamSupportView selectView = (BeamSupportView) (getSubView(KEY_SELECT_VIEW));
        selectView.removeSelectedValues(parameter);
    }

    private String getRemoveButtonParamName() {
        // Must match the name the remove button is rendered with in getBrowseSelectHTML.
        return getViewPath() + "." + BeamEditFieldView.KEY_BUTTON_REMOVE;
    }

    public Object getRequestValue(RequestParameters requestParameter) {

        // eintrag rausschmeissen
        String removeButtonName = getRemoveButtonParamName();
        // The remove button is looked up among the top-level view's values, not in
        // requestParameter. When it is found, the selected entries are removed before the
        // remaining value is read.
        if (getFromTopLevelView(removeButtonName) != null) {
            removeSelectedValuesFromSelect(requestParameter);
        }

        return ((BeamSupportView) getSubView(KEY_SELECT_VIEW)).getValue();
    }

    public void updateFromRequest(
        RequestParameters requestParameter,
        Map returnDataSource
        )
        throws NormalErrorException {

        // Nicht alle Views sind renderable views
        // Here, some subviews and the editfieldview are only logical
        // their logic must be called

        // beam select
        View selectView = getSubView(KEY_SELECT_VIEW);
        // The subview updates first. The superclass call then stores this view's value under its
        // key through getRequestValue, which reads the value from the subview.
        selectView.updateAllFromRequest(requestParameter, returnDataSource);

        _log.debug(returnDataSource.toString() + "/n");
        // line below is essential!!
        super.updateFromRequest(requestParameter, returnDataSource);
        _log.debug(returnDataSource.toString() + "/n");
    }

    public void setExtraIndent(boolean wantsExtraIndent) {
        // With false the leading empty header cell is omitted.
        _wantsExtraIndent = wantsExtraIndent;
    }
}
