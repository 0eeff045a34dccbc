package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * A submit button listener listens for presses of submit buttons.
 *
 * @see SubmitButton#addSubmitButtonListener(SubmitButtonListener)
 */
public interface SubmitButtonListener extends EventListener {

    /**
     * Executes an action for a pressed button.
     *
     * @param event the related event
     */
    void buttonPressed(SubmitButtonEvent event) throws IOException, PageException;
}
