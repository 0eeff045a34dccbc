package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.BR;
import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * A view that allows the user to select the values from a (non-editable)
 * list and deselect the selected values using the corresponding arrow buttons.
 */
public class SplitMultiSelectEditFieldView extends SelectionEditFieldView {

    private static final String KEY_FULL_VALUE_LIST = "fullValueList";
    public static final String KEY_BUTTON_LEFT = "left";
    public static final String KEY_BUTTON_RIGHT = "right";
    public static final String KEY_BUTTON_GLOBAL_LEFT = "globalLeft";
    public static final String KEY_BUTTON_GLOBAL_RIGHT = "globalRight";
    public static final String KEY_BUTTON_LEFT_X = "left.x";
    public static final String KEY_BUTTON_RIGHT_X = "right.x";
    public static final String KEY_BUTTON_GLOBAL_LEFT_X = "globalLeft.x";
    public static final String KEY_BUTTON_GLOBAL_RIGHT_X = "globalRight.x";
    private static final String LCL_BUTTON_LEFT = "button_left";
    private static final String LCL_BUTTON_RIGHT = "button_right";
    private static final String LCL_BUTTON_GLOBAL_LEFT = 
                          "button_global_left";
    private static final String LCL_BUTTON_GLOBAL_RIGHT = 
                          "button_global_right";
    private static final Map activeButtonImages = new HashMap(4);
    private static final Map inactiveButtonImages = new HashMap(4);
    static {
        activeButtonImages.put(KEY_BUTTON_LEFT, 
                               "leftArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_RIGHT, 
                               "rightArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_GLOBAL_LEFT, 
                               "leftArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_GLOBAL_RIGHT, 
                               "rightArrow.active.gif");
        inactiveButtonImages.put(KEY_BUTTON_LEFT, 
                                 "leftArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_RIGHT, 
                                 "rightArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_GLOBAL_LEFT, 
                                 "leftArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_GLOBAL_RIGHT, 
                                 "rightArrow.inactive.gif");
    }

    private void registerKeyForComparisonIgnoringOrdering(String key) {
      View topLevelView = getTopLevelView();
      if (topLevelView instanceof EditPage) {
         ((EditPage)topLevelView).registerKeyForComparisonIgnoringOrdering(key);
      }
   }

    private String _leftHeader = null;
    private String _rightHeader = null;
    private int _numberOfRows;
    private boolean _useGlobalShiftButtons;
    private boolean _wantTextButtons = false;

    /**
     * Constructor for the SplitMultiSelectEditFieldView.
     *
     * @param   key     the key of the underlying model key.
     *
     */
    public SplitMultiSelectEditFieldView(String key) {
        this(key, new ArrayList());
    }

    /**
      * Constructor for the SplitMultiSelectEditFieldView.
      *
      * @param leftHeader the text to be displayed in the left table header
      * @param rightHeader the text to be displayed in the right table header
      * @param key        the name of the model key or name specifier
      *                   for this formular field.
      */
    public SplitMultiSelectEditFieldView(String leftHeader, String rightHeader, String key) {
        this(key, new ArrayList());
        _leftHeader = leftHeader;
        _rightHeader = rightHeader;
    }

    /**
     * Constructor for the SplitMultiSelectEditFieldView.
     *
     * @param   key    the name of the model key or name specifier
     * for this formular field.
     *
     * @param   values  the list of values for the selection.
     */
    public SplitMultiSelectEditFieldView(String key, List values) {
        this(key, values, values);
    }

    /**
     * Constructor for the SplitMultiSelectEditFieldView.
     *
     * @param   key    the name of the model key or name specifier
     * for this formular field.
     *
     * @param   values  the list of values for the selection.
     *
     * @param   titles  the list containing the titles corresponding to the values
     *                  of the <code>values</code> parameter. The title at
     *                  index <code>i</code> is used to display the entry
     *                  corresponding to the value at index <code>i</code> in
     *                  the list of <code>values</code>.
     */
    public SplitMultiSelectEditFieldView(String key, List values, List titles) {
        super(key, values, titles);
        registerKeyForComparisonIgnoringOrdering(key);
        setUseGlobalShiftButtons(false);
    }

    /**
      * Constructor for the SplitMultiSelectEditFieldView.
      *
      * @param leftHeader the text to be displayed in the left table header
      * @param rightHeader the text to be displayed in the right table header
      * @param key        the name of the model key or name specifier
      *                   for this formular field.
      *
      * @param  values  the list of values for the selection.
      */
    public SplitMultiSelectEditFieldView(String leftHeader, String rightHeader, String key, List values) {
        this(key, values, values);
        _leftHeader = leftHeader;
        _rightHeader = rightHeader;
        setUseGlobalShiftButtons(false);
    }
    
    /**
     * Constructor for the SplitMultiSelectEditFieldView.
     * 
      * @param leftHeader the text to be displayed in the left table header
      * @param rightHeader the text to be displayed in the right table header
     * @param key    the name of the model key or name specifier
     * for this formular field.
     *
     * @param   values  the list of values for the selection.
     *
     * @param   titles  the list containing the titles corresponding to the values
     *                  of the <code>values</code> parameter. The title at
     *                  index <code>i</code> is used to display the entry
     *                  corresponding to the value at index <code>i</code> in
     *                  the list of <code>values</code>.
     */
    public SplitMultiSelectEditFieldView(String leftHeader, String rightHeader, String key, List values, List titles) {
        super(key, values, titles);
        registerKeyForComparisonIgnoringOrdering(key);
        _leftHeader = leftHeader;
        _rightHeader = rightHeader;
        setUseGlobalShiftButtons(false);
    }

    /**
     * Returns the number of rows.
     *
     * @return   the number of rows.
     */
    public int getNumberOfRows() {
        return _numberOfRows;
    }

    /**
     * Sets the number of rows.
     *
     * @param  numberOfRows   the number of rows.
     */
    public void setNumberOfRows(int numberOfRows) {
        _numberOfRows = numberOfRows;
    }

    /**
     * Returns if double arrow keys are used.
     *
     * @return   <code>true</code> if double arrow keys are used;
     *           <code>false</code> otherwise.
     */
    public boolean getUseGlobalShiftButtons() {
        return _useGlobalShiftButtons;
    }

    /**
     * Sets whether double arrow keys should be used.
     *
     * @param  useGlobalShiftButtons  <code>true</code> if double arrow keys
     *                                should be used; <code>false</code> otherwise.
     */
    public void setUseGlobalShiftButtons(boolean useGlobalShiftButtons) {
        _useGlobalShiftButtons = useGlobalShiftButtons;
    }

    private List selectedListByRemovingSelectedValues(RequestParameters requestParameters) {
        Object[] selectedValuesArray = requestParameters.getAsArray(getRequestParameterName());
        List newList = (List) getValue();
        if (selectedValuesArray != null) {
            List selectedValues = Arrays.asList(selectedValuesArray);
            if (newList != null && selectedValues != null) {
                newList = new ArrayList(newList);
                newList.removeAll(selectedValues);
            }
        }
        return newList;
    }

    private List selectedListByAddingSelectedValues(RequestParameters requestParameters) {
        Object[] selectedValuesArray = requestParameters.getAsArray(getFullQualifiedFieldName(KEY_FULL_VALUE_LIST));
        List newList = (List) getValue();
        if (selectedValuesArray != null) {
            List selectedValues = Arrays.asList(selectedValuesArray);
            if (selectedValues != null) {
                if (newList != null) {
                    newList = new ArrayList(newList);
                } else {
                    newList = new ArrayList();
                }
                newList.addAll(selectedValues);
            }
        }
        return newList;
    }

    public Object getRequestValue(RequestParameters requestParameters)
                                throws NormalErrorException {
        String viewPath = getViewPath() + ".";
        String buttonLeft = viewPath + KEY_BUTTON_LEFT;
        String buttonRight = viewPath + KEY_BUTTON_RIGHT;
        String buttonGlobalLeft = viewPath + KEY_BUTTON_GLOBAL_LEFT;
        String buttonGlobalRight = viewPath + KEY_BUTTON_GLOBAL_RIGHT;
        String buttonLeftX = viewPath + KEY_BUTTON_LEFT_X;
        String buttonRightX = viewPath + KEY_BUTTON_RIGHT_X;
        String buttonGlobalLeftX = viewPath + KEY_BUTTON_GLOBAL_LEFT_X;
        String buttonGlobalRightX = viewPath + KEY_BUTTON_GLOBAL_RIGHT_X;
        Object result;
        if (getFromTopLevelView(buttonLeft) != null ||
                    getFromTopLevelView(buttonLeftX) != null) {
            result = selectedListByRemovingSelectedValues(requestParameters);
        } else if (getFromTopLevelView(buttonRight) != null ||
                   getFromTopLevelView(buttonRightX) != null) {
            result = selectedListByAddingSelectedValues(requestParameters);
        } else if (getFromTopLevelView(buttonGlobalLeft) != null ||
                   getFromTopLevelView(buttonGlobalLeftX) != null) {
            result = null;
        } else if (getFromTopLevelView(buttonGlobalRight) != null ||
                   getFromTopLevelView(buttonGlobalRightX) != null) {
            result = getValues();
        } else {
            result = getValue();
        }
        return result;
    }

    /**
     * @return   a java.util.List of names for submit buttons used by this view:
     *           <ul>
     *           <li> the button moving to the left
     *           <li> the button moving to the right
     *           <li> (if getUseGlobalShiftButtons()==true) the button moving all
     *                elements to the left
     *           <li> (if getUseGlobalShiftButtons()==true) the button moving all
     *                elements to the right
     *           </ul>
     */
    public List getSubmitButtonNames() {
        List buttons = new ArrayList();
        buttons.add(getFullQualifiedFieldName(KEY_BUTTON_LEFT));
        buttons.add(getFullQualifiedFieldName(KEY_BUTTON_RIGHT));
        if (getUseGlobalShiftButtons()) {
            buttons.add(getFullQualifiedFieldName(KEY_BUTTON_GLOBAL_LEFT));
            buttons.add(getFullQualifiedFieldName(KEY_BUTTON_GLOBAL_RIGHT));
        }
        return buttons;
    }
    
    private Option getOptionElement(String value) {
        String title = getTitleForValue(value);
        Option valueElement = new Option(value);
        valueElement.addElement(title.toString());
        return valueElement;
    }

    private List getFullValueList() {
        List values = getValues();
        if (values != null) {
            List currentSelectedValues = (List) getValue();
            if (currentSelectedValues != null) {
                values.removeAll(currentSelectedValues);
            }
        }
        return values;
    }

    private Select fullValueListElement() {
        Select select = new Select(getFullQualifiedFieldName(KEY_FULL_VALUE_LIST), getNumberOfRows());
        List values = getFullValueList();
        sortAccordingToLocale(values);
        Iterator valuesIterator = values.iterator();
        select.setMultiple(true);
        while (valuesIterator.hasNext()) {
            String value = (String) valuesIterator.next();
            select.addElement(getOptionElement(value));
        }
        return select;
    }

    private Select selectedValueListElement() {
        Select select = new Select(getRequestParameterName(), getNumberOfRows());
        List values = (List)getValue();
        select.setMultiple(true);
        if (values != null) {
            Iterator valuesIterator = values.iterator();
            while (valuesIterator.hasNext()) {
                String value = (String) valuesIterator.next();
                select.addElement(getOptionElement(value));
            }
        }
        return select;
    }

    private TD fullValueListCell() {
        TD td = new TD();
        td.setRowSpan(2);
        td.addElement(fullValueListElement());
        return td;
    }

    private TD selectedValueListCell() {
        TD td = new TD();
        td.setRowSpan(2);
        td.addElement(selectedValueListElement());
        return td;
    }

    /**
     * Returns whether to display the left push buttons as disabled
     *
     * @return whether to display the left push buttons as disabled
     */
    private boolean wantsReadOnlyLeftButtons() {
      List list = (List) getValue();
        return (list == null || list.size() == 0);
    }

    /**
     * Returns whether to display the right push buttons as disabled
     *
     * @return whether to display the right push buttons as disabled
     */
    private boolean wantsReadOnlyRightButtons() {
      List list = getFullValueList();
        return (list == null || list.size() == 0);
    }

    private String getSubmitButtonAsHTML(String name, String descriptionKey, boolean isReadOnly) {
      StatelessPage page = (StatelessPage)getTopLevelView();
      Map imageMap;
      if (isReadOnly) {
        imageMap = inactiveButtonImages;
      } else {
        imageMap = activeButtonImages;
      }
        String imageName = (String)imageMap.get(name);
        if (_wantTextButtons) {
            return getSubmitButtonAsHTML(getFullQualifiedFieldName(name),
                                         getLocalizedString(descriptionKey));
        } else
                return getImageSubmitButtonAsHTML(getFullQualifiedFieldName(name),
                                              page.getImageURL(imageName));
    }

    private TD leftButtonCell() {
        TD td = new TD();
        td.setAlign("center");
        td.setVAlign("top");
        if (getUseGlobalShiftButtons()) {
            td.addElement(getSubmitButtonAsHTML(KEY_BUTTON_GLOBAL_LEFT, LCL_BUTTON_GLOBAL_LEFT, wantsReadOnlyLeftButtons()));
            td.addElement(new BR());
        }
        td.addElement(getSubmitButtonAsHTML(KEY_BUTTON_LEFT, LCL_BUTTON_LEFT, wantsReadOnlyLeftButtons()));
        return td;
    }

    private TD rightButtonCell() {
        TD td = new TD();
        td.setAlign("center");
        td.setVAlign("bottom");
        td.addElement(getSubmitButtonAsHTML(KEY_BUTTON_RIGHT, LCL_BUTTON_RIGHT, wantsReadOnlyRightButtons()));
        if (getUseGlobalShiftButtons()) {
            td.addElement(new BR());
            td.addElement(getSubmitButtonAsHTML(KEY_BUTTON_GLOBAL_RIGHT, LCL_BUTTON_GLOBAL_RIGHT, wantsReadOnlyRightButtons()));
        }
        return td;
    }

    protected String editableValueAsHTML() {
        Table table = new Table(0);
        TR tr1 = new TR();
        TR tr2 = new TR();
        if(_leftHeader != null && _rightHeader != null) {
            TR headers = new TR();
            TD td1 = new TD();
            TD td2 = new TD();
            td1.addElement("<b>"+_leftHeader+"</b>");
            td2.addElement("<b>"+_rightHeader+"</b>");
            headers.addElement(td1);
            headers.addElement(new TD());
            headers.addElement(td2);
            table.addElement(headers);
        }
        tr1.addElement(fullValueListCell());
        tr1.addElement(rightButtonCell());
        tr1.addElement(selectedValueListCell());
        tr2.addElement(leftButtonCell());
        table.addElement(tr1);
        table.addElement(tr2);
        return table.toString();
    }

    /**
     * Prints the view to the servlet output stream.
     *
     * @param   out             the JspWriter to print on.
     * @param   request         the servlet request.
     * @param   response        the servlet response.
     * @param   numberOfRows    the number of rows for the selection field.
     *
     */
    public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response, int numberOfRows) throws IOException, ServletException {
        setNumberOfRows(numberOfRows);
        printHTML(out, request, response);
    }
    
    protected String getTitleForValue(String value) {
      String title = (String)getValuesMap().get(value);
        if (title == null) {
          return value;
      }
        if (getShowsVerboseOptions()) {
          return value + " (" + title + ")";
        } else {
            return title;
        }
    }
}
