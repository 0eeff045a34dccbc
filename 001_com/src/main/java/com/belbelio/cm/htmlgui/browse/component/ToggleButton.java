package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;

/**
 * A button, which displays a 'pressed' or 'released' state.
 * 
 */
public class ToggleButton extends SubmitButton implements SubmitButtonListener {

    private boolean _state = false;


    public ToggleButton(String name) {
        super(name);
        addSubmitButtonListener(this);
    }


    /**
     * @return current state of the button
     */
    public boolean isToggledOn() {
        return _state;
    }


    /**
     * Notifies this ToggleButton about the submitButtonEvent.
     * 
     * @param submitButtonEvent
     *            to notify about.
     */
    public void buttonPressed(SubmitButtonEvent submitButtonEvent) throws IOException {
        // the button listens to itself, so each press toggles its state
        _state = ! _state;
    }
}
