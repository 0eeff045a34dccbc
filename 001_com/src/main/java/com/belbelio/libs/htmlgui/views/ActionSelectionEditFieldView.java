/*
 * Renders a dropdown of values followed by a separate submit button, so the chosen value is sent
 * together with the button press. The dropdown is a PopupEditFieldView registered as a subview,
 * built with this view's key, and editableValueAsHTML reuses its editable HTML. The button name
 * and title are used exactly as the setters left them, and are null if the setters were never
 * called. In read-only mode nothing is rendered.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;

import java.util.List;
import java.util.Vector;

/**
 * Consists of a dropdown followed by a button. The value of the dropdown is
 * the value of the edit field if the button is hit.
 */
public class ActionSelectionEditFieldView extends EditFieldView {

    /**
     * Subview name used to register the dropdown and to look it up again when rendering.
     */
    private static final String VIEW_ACTION_POPUP = "actionPopupView";

    private String _buttonName;

    private String _buttonTitle;

    /**
     * The values also serve as the visible titles.
     */
    public ActionSelectionEditFieldView(String key, List values) {
        this(key, values, values);
    }
    
    public ActionSelectionEditFieldView(String key, List values, List titles) {
        super(key);
        EditFieldView popupView =
            new PopupEditFieldView(key, values, titles, false);
        try {
            registerSubView(popupView, VIEW_ACTION_POPUP);
        }
        catch (NameAlreadyUsedException e) {
            // A name clash is rethrown unchecked, so the constructors need not declare it.
            throw new RuntimeException(e.toString());
        }
    }

    public String getButtonName() {
        return _buttonName;
    }

    public void setButtonName(String buttonName) {
        _buttonName = buttonName;
    }

    public String getButtonTitle() {
        return _buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        _buttonTitle = buttonTitle;
    }

    /**
     * Read-only mode shows neither the dropdown nor the button.
     */
    protected String readOnlyValueAsHTML() {
        return "";
    }

    protected String editableValueAsHTML() {
        StringBuffer valueAsHTML = new StringBuffer();
        EditFieldView actionSelectFieldView =
            (EditFieldView) getSubView(VIEW_ACTION_POPUP);
        valueAsHTML.append(actionSelectFieldView.editableValueAsHTML());
        // A non-breaking space separates the dropdown from the button.
        valueAsHTML.append("&#160;");
        valueAsHTML.append(
            HtmlGUIUtils.getSubmitButtonAsHTML(_buttonName, _buttonTitle));
        return valueAsHTML.toString();
    }

    /**
     * Reports the button name as set, without the view path, which is the same name used in
     * editableValueAsHTML.
     */
    public List getSubmitButtonNames() {
        List actionButtonNames = new Vector();
        actionButtonNames.add(_buttonName);
        return actionButtonNames;
    }

}
