package com.belbelio.libs.htmlgui.views;

import org.apache.ecs.html.Input;

/**
 * This class uses a Input Field of Type checkbox<br>
 * Default value is false<br>
 * And you can set the value true or false
 *
 *
 */
public class BooleanEditFieldView extends EditFieldView {

    /**
     * Passed to the rendered checkbox on every render.
     */
    private boolean _disabled = false;


    public BooleanEditFieldView(String iKey) {
        super(iKey);
    }

    public BooleanEditFieldView(String iKey, boolean iDisabled) {
        super(iKey);
        _disabled = iDisabled;
    }


    /**
     * Default Parameter handling<br>
     * If there is no key in the Request, set value to False
     * Otherwise the value from the request is parsed as boolean
     */
    public Object getStoreValueForValue(Object iValue) {
        // An unchecked box sends no parameter, so a missing value means false. Any string other
        // than "true" (case ignored) also parses to false.
        if(iValue == null) {
            return Boolean.FALSE;
        }
        else {
            return new Boolean((String) iValue);
        }
    }

    /**
     * Display the default-value
     */
    protected String readOnlyValueAsHTML() {
        Boolean value = (Boolean) getValue();
        // A missing value is displayed as false.
        if(value == null) {
            value = Boolean.FALSE;
        }

        return getDisplayValueForObject(value);
    }

    /**
     * Renders the checkbox, checked according to the current value.
     */
    protected String editableValueAsHTML() {

        // When checked, the box always submits the string "true".
        Input checkbox = new Input(
            "CHECKBOX", getRequestParameterName(), Boolean.TRUE.toString()
        );
        Boolean check = (Boolean) getValue();
        // A disabled box submits nothing, which getStoreValueForValue turns into false.
        checkbox.setDisabled(_disabled);

        // With no value the box is left unchecked.
        if (check != null) {
           checkbox.setChecked(check.booleanValue());
        }

        return checkbox.toString();
    }

    /*
     * If a checkbox is disabled, no value is send in the request
     */
    public void setDisabled(boolean iDisabled) {
        _disabled = iDisabled;
    }

    public boolean getDisabled() {
        return _disabled;
    }

}
