package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.SubmitButton;

/**
 * The button constants are distinct powers of two, and 64 is not used. getButton takes one of them
 * and returns null when the page has no such button.
 */
public interface ButtonPage {
    /** Reference to close button in getButton(). */
    int CLOSE_BUTTON = 1;
    /** Reference to cancel button in getButton(). */
    int CANCEL_BUTTON = 2;
    /** Reference to ok button in getButton(). */
    int OK_BUTTON = 4;
    /** Reference to back button in getButton(). */
    int BACK_BUTTON = 8;
    /** Reference to continue button in getButton(). */
    int CONTINUE_BUTTON = 16;
    /** Reference to refresh button in getButton(). */
    int REFRESH_BUTTON = 32;
    /** Reference to a group of various buttons in getButton(). */
    int OTHER_BUTTONS = 128;

    /**
     * Get the form belonging to this ButtonPage.
     * @return the form.
     */
    Form getForm();

    /**
     * Get one of the buttons specified by the button constants.
     * @param button one of the button constants.
     * @return the requested button (or null if it is no such button in this page).
     */
    SubmitButton getButton(int button);
}
