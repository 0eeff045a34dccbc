/*
 * Renders and updates an editable, ordered list of workflow steps held as the field's List value.
 * The JSP view calls the makeHtml methods to draw an insert button with a position selector and a
 * remove button with a step selector. On submit, getRequestValue rebuilds the step list from the
 * request through the overridable getStepsFromRequest, then inserts or removes one step at the
 * index chosen in the matching selector. Step sub-fields are keyed by appending the INDEX marker
 * and the step number to a base key, and getStepNumberFromKey reverses that.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.views.EditFieldView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;

public class CMWorkflowBuilderView
    extends EditFieldView {

    /**
     * Button and selector names are passed through getFullQualifiedFieldName both when written to
     * HTML and when read back from the request, so both sides must use the same qualified name.
     */
    public static final String KEY_BUTTON_MORE_STEPS =
            "buttonMoreSteps";
    public static final String KEY_BUTTON_FEWER_STEPS =
            "buttonFewerSteps";
    public static final String KEY_SELECTED_STEP_FEWER =
            "selectedStepFewer";
    public static final String KEY_SELECTED_STEP_MORE =
            "selectedStepMore";
    /**
     * Marker placed between a base key and a step number; getStepNumberFromKey searches for its
     * last occurrence.
     */
    public static final String KEY_INDEX_PREFIX =
            "INDEX";

    private static final String LCL_BUTTON_MORE_STEPS =
            "button_more_steps";
    private static final String LCL_BUTTON_INSERT_STEPS =
            "button_insert_steps";
    private static final String LCL_BUTTON_FEWER_STEPS =
            "button_fewer_steps";
    private static final String LCL_LAST = "last";
    private static final String LCL_BEFORE = "before";
    private static final String LCL_AFTER = "after";

    public CMWorkflowBuilderView(String key) {
        super(key);
    }

    public boolean hasJSPView() {
        return true;
    }

    /**
     * Both names are returned qualified, matching the names the buttons are rendered with in the
     * makeHtml methods.
     */
    public List getSubmitButtonNames() {
        List buttons = new Vector();
        buttons.add(getFullQualifiedFieldName(KEY_BUTTON_MORE_STEPS));
        buttons.add(getFullQualifiedFieldName(KEY_BUTTON_FEWER_STEPS));
        return buttons;
    }

    /**
     * Counts the steps in the field's current value, not the ones just read from the request; a
     * null value counts as zero.
     */
    public int getNumberOfSteps() {
        List steps = (List)getValue();
        if(steps == null)
            return 0;
        else
            return steps.size();
    }

    /**
     * Option values are insertion indexes into the step list. With 3 steps the values are 0 to 3,
     * titled before step 1 and after steps 1, 2 and 3, and 3 (after the last step) is preselected.
     * With no steps there is nothing to choose, so only the plain button is drawn and
     * getRequestValue inserts at 0.
     */
    public String makeHtmlButtonForMoreSteps() {
        List listValue = new LinkedList();
        List listTitle = new LinkedList();
        String html;
        int numberOfSteps = getNumberOfSteps();

        if(numberOfSteps > 0) {
            listValue.add(new Integer(0).toString());
            listTitle.add(
                    getLocalizedString(
                            LCL_BEFORE,
                            new String[] { new Integer(1).toString() }));
            for(int i = 1; i <= numberOfSteps; i++) {
                listValue.add(new Integer(i).toString());
                listTitle.add(
                        getLocalizedString(
                            LCL_AFTER,
                            new String[] { new Integer(i).toString() }));
            }
            html = new StringBuffer()
                    .append(
                            HtmlGUIUtils.getSubmitButtonAsHTML(
                                    getFullQualifiedFieldName(KEY_BUTTON_MORE_STEPS),
                                    getLocalizedString(LCL_BUTTON_INSERT_STEPS)))
                    .append(
                            makeHtmlStepSelectField(
                                    getFullQualifiedFieldName(KEY_SELECTED_STEP_MORE),
                                    listValue,
                                    listTitle,
                                    new Integer(numberOfSteps).toString()))
                    .append("&#160;")
                    .append("&#160;")
                    .toString();
        }
        else {
            html = new StringBuffer()
                    .append(
                            HtmlGUIUtils.getSubmitButtonAsHTML(
                                    getFullQualifiedFieldName(KEY_BUTTON_MORE_STEPS),
                                    getLocalizedString(LCL_BUTTON_MORE_STEPS)))
                    .append("&#160;")
                    .append("&#160;")
                    .toString();
        }

        return html;
    }

    /**
     * Option values are zero-based removal indexes while titles are one-based. With 3 steps the
     * values 0, 1 and 2 show as 1, 2 and the localized last title, and 2 is preselected. With no
     * steps an empty string is returned, so no remove control appears.
     */
    public String makeHtmlButtonForFewerSteps() {
        List listValue = new LinkedList();
        List listTitle = new LinkedList();
        String html;
        int numberOfSteps = getNumberOfSteps();

        if(numberOfSteps > 0) {
            for(int i = 0; i < numberOfSteps; i++) {
                listValue.add(new Integer(i).toString());
                listTitle.add(new Integer(i + 1).toString());
            }
            // Gives the last option the LCL_LAST title; the number shifted
            // behind it is never read because only as many titles as values
            // are used.
            listTitle.add(
                    numberOfSteps - 1,
                    getLocalizedString(LCL_LAST));
            html = new StringBuffer()
                    .append(
                            HtmlGUIUtils.getSubmitButtonAsHTML(
                                    getFullQualifiedFieldName(KEY_BUTTON_FEWER_STEPS),
                                    getLocalizedString(LCL_BUTTON_FEWER_STEPS)))
                    .append(
                            makeHtmlStepSelectField(
                                    getFullQualifiedFieldName(KEY_SELECTED_STEP_FEWER),
                                    listValue,
                                    listTitle,
                                    new Integer(numberOfSteps - 1).toString()))
                    .toString();
        }
        else {
            html = "";
        }

        return html;
    }

    /**
     * Create html for a select element out of the two given lists
     * The first list is for the values of the options, the second for the
     * titles of the options.
     */
    protected String makeHtmlSelectField(
            String key,
            List optionValues,
            List optionTitles,
            String selectedOptionValue) {

        String optionValue;
        String optionTitle;
        String optionText;

        Select select = new Select(key);

        Iterator ii = optionValues.iterator();
        Iterator ti = optionTitles.iterator();

        // The titles iterator advances in step with the values, so optionTitles needs at least as
        // many entries as optionValues; extra titles are ignored.
        while(ii.hasNext()) {
            optionValue = (String)ii.next();
            optionTitle = (String)ti.next();

            // only the value should be shown
            if (optionTitle.equals("")) {
                optionText = optionValue;
            }
            // the title and the value should be shown
            else {
                // For value 2 and title Review the option text becomes "2 (Review)".
                optionText = new StringBuffer()
                    .append(optionValue)
                    .append(" (")
                    .append(optionTitle)
                    .append(")")
                    .toString();
            }

            Option option = new Option(optionValue);
            option.addElement(optionText);
            // An option is preselected only when its value string equals selectedOptionValue
            // exactly.
            option.setSelected(optionValue.equals(selectedOptionValue));

            select.addElement(option);
        }

        return select.toString();
    }

    /**
     * Unlike makeHtmlSelectField, only the title is shown as the option text, since the step
     * titles already carry the full localized wording; the same pairing rule for the two lists
     * applies.
     */
    protected String makeHtmlStepSelectField(
            String key,
            List optionValues,
            List optionTitles,
            String selectedOptionValue) {

        String optionValue;
        String optionTitle;

        Select select = new Select(key);

        Iterator ii = optionValues.iterator();
        Iterator ti = optionTitles.iterator();
        while(ii.hasNext()) {
            optionValue = (String)ii.next();
            optionTitle = (String)ti.next();

            Option option = new Option(optionValue);
            option.addElement(optionTitle);
            option.setSelected(optionValue.equals(selectedOptionValue));

            select.addElement(option);
        }

        return select.toString();
    }

    /**
     * Returns one entry per map, in list order, holding that map's value for key, or null where
     * the map has no mapping for it.
     */
    protected List extractValuesFromMapList(List theMapList, String key) {

        List values = new Vector();

        Map aMap;
        for(Iterator i = theMapList.iterator(); i.hasNext();) {
            aMap = (Map) i.next();
            values.add(aMap.get(key));
        }

        return values;
    }

    /**
     * The two button checks run independently, so if both names are present an insertion is
     * applied before a removal on the same list. The guard uses the step count of the current
     * value, and with no steps the insert goes to index 0 because no position selector was
     * rendered.
     */
    protected Object getRequestValue(RequestParameters requestParameters) {
        List steps = getStepsFromRequest(requestParameters);
        String buttonFewerSteps = getFullQualifiedFieldName(
                KEY_BUTTON_FEWER_STEPS);
        String buttonMoreSteps = getFullQualifiedFieldName(
                KEY_BUTTON_MORE_STEPS);

        if(getFromTopLevelView(buttonMoreSteps) != null) {
            if(getNumberOfSteps() > 0)
                updateStepsUponButtonMoreSteps(
                    steps,
                    getSelectedStepForButtonMore(requestParameters));
            else
                updateStepsUponButtonMoreSteps(steps, 0);

        }

        // Removal is skipped when there are no steps, since no step selector was rendered.
        if(getFromTopLevelView(buttonFewerSteps) != null) {
            if(getNumberOfSteps() > 0)
                updateStepsUponButtonFewerSteps(
                        steps,
                        getSelectedStepForButtonFewer(requestParameters));
        }

        return steps;
    }

    /**
     * Removes the step at the zero-based index from the selector; later steps shift down by one.
     */
    protected void updateStepsUponButtonFewerSteps(List steps, int index) {
        steps.remove(index);
    }

    /**
     * Inserts at index, so index 0 places the new step first and an index equal to the size
     * appends it.
     */
    protected void updateStepsUponButtonMoreSteps(List steps, int index) {
        steps.add(index, createWorkflowStep());
    }

    /**
     * Subclasses override this to rebuild the submitted steps; the default yields an empty list.
     */
    protected List getStepsFromRequest(
            RequestParameters request) {

        return new Vector();
    }

    /**
     * Subclasses override this to supply the object added by the insert button.
     */
    protected Object createWorkflowStep() {
        return new String();
    }

    /**
     * Parses the submitted selector value as an integer; non-numeric text makes the Integer
     * constructor throw NumberFormatException.
     */
    protected int getSelectedStepForButtonFewer(
            RequestParameters request) {
        return new Integer(
                request.get(
                        getFullQualifiedFieldName(
                                KEY_SELECTED_STEP_FEWER)).toString());
    }

    /**
     * Same parsing as for the remove selector, read from the insert selector.
     */
    protected int getSelectedStepForButtonMore(
            RequestParameters request) {
        return new Integer(
                request.get(
                        getFullQualifiedFieldName(
                                KEY_SELECTED_STEP_MORE)).toString());
    }

    /**
     * Builds a step key, for example base key wf and index 2 give wfINDEX2.
     */
    public static String makeEditFieldKeyForStep(
            String baseKey,
            int index) {

        return new StringBuffer()
                .append(baseKey)
                .append(KEY_INDEX_PREFIX)
                .append(new Integer(index).toString())
                .toString();
    }

    /**
     * Reads the digits between the last INDEX marker and the last dot, so the key must carry a
     * suffix after the number: wfINDEX2.value yields 2. Without a dot after the marker, substring
     * throws.
     */
    public static int getStepNumberFromKey(String key) {
        String indexString =
                key.substring(
                        key.lastIndexOf(KEY_INDEX_PREFIX)
                            + KEY_INDEX_PREFIX.length(),
                        key.lastIndexOf("."));

        return Integer.parseInt(indexString);
    }
}
