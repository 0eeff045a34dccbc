/*
 * Renders an edit field that shows a key's display value beside one submit button, always preceded
 * by the markup of a hidden field view registered for the same key. The constructor picks the
 * button name and registers the hidden sub-view, which editableValueAsHTML later looks up by name.
 * getValue reads the display value from the top-level view rather than from the model.
 * getSubmitButtonNames reports the same button name that is rendered.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;

import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * This class provides a view for starting editors for a model key.
 */
public class StartEditorEditFieldView
    extends EditFieldView {

    /**
     * Sub-view name used both to register the hidden field in the constructor and to fetch it in
     * editableValueAsHTML.
     */
    public static final String VIEW_HIDDEN_FIELD = "hiddenFieldView";
    public static final String KEY_BUTTON_EDIT = "edit";
    public static final String KEY_BUTTON_CUSTOM_EDIT = "customEdit";
    public static final String KEY_BUTTON_MSIE_EDIT = "msieEdit";
    private static final String LCL_BUTTON_EDIT = "button_edit";
    public static final String DISPLAY_VALUE_SUFFIX = ".displayValue";

    private String _actionButtonName;

    /**
     * Constructor for the StartEditorEditFieldView.
     *
     * @param   key     the key of the underlying model key.
     *
     */
    public StartEditorEditFieldView(String key, String actionButtonName) {
        super(key);
        setActionButtonName(actionButtonName);
        HiddenEditFieldView hiddenFieldView = new HiddenEditFieldView(key);
        try {
            // A name clash is rethrown unchecked, carrying only the exception's text, so
            // construction fails.
            registerSubView(hiddenFieldView, VIEW_HIDDEN_FIELD);
        }
        catch (NameAlreadyUsedException exception) {
            throw new RuntimeException(exception.toString());
        }
    }

    private void setActionButtonName(String actionButtonName) {
        // Any name other than the three button keys falls back to KEY_BUTTON_EDIT; a null name
        // throws a NullPointerException here. Whichever name is chosen, the label is the localized
        // LCL_BUTTON_EDIT.
        if(    actionButtonName.equals(KEY_BUTTON_EDIT)
            || actionButtonName.equals(KEY_BUTTON_CUSTOM_EDIT)
            || actionButtonName.equals(KEY_BUTTON_MSIE_EDIT)) {
            _actionButtonName = actionButtonName;
        } else {
            _actionButtonName = KEY_BUTTON_EDIT;
        }
    }

    private String getSubmitButtonAsHTML() {
        return HtmlGUIUtils.getSubmitButtonAsHTML(getFullQualifiedFieldName(_actionButtonName),
                           getLocalizedString(LCL_BUTTON_EDIT));
    }

    /** Returns the value of this view. */
    public Object getValue() {
        // For key "city" this reads "city.displayValue" from the top-level view; it is null when
        // that entry is absent.
        return getFromTopLevelView(getKey() + DISPLAY_VALUE_SUFFIX);
    }

    /**
     * Returns the view as an HTML string.
     *
     * @return   the view as an HTML string.
     */
    protected String editableValueAsHTML() {
        StringBuffer buffer = new StringBuffer();
        String value = (String) getValue();
        EditFieldView view = (EditFieldView)getSubView(VIEW_HIDDEN_FIELD);
        // The hidden field's markup is emitted first in both branches below.
        buffer.append(view.editableValueAsHTML());
        // With no display value, only the button follows the hidden field, without a table.
        if (value == null || value.equals("")) {
          buffer.append(getSubmitButtonAsHTML());
        } else {
          org.apache.ecs.html.Table table = new org.apache.ecs.html.Table(0);
          org.apache.ecs.html.TR tr = new org.apache.ecs.html.TR();
          // The value is escaped before being placed into the cell, so "a<b" becomes "a&lt;b".
          org.apache.ecs.html.TD td1 = new org.apache.ecs.html.TD(escapeHtml(value));
          org.apache.ecs.html.TD td2 = new org.apache.ecs.html.TD(getSubmitButtonAsHTML());
          td1.setVAlign("top");
          td2.setVAlign("top");
          tr.addElement(td1);
          tr.addElement(td2);
          table.addElement(tr);
          buffer.append(table.toString());
        }
        return buffer.toString();
    }

    /**
     * Replaces the five characters < > & " ' with entities and copies all others unchanged; text
     * must not be null.
     */
    private static String escapeHtml(String text) {
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * @return   a java.util.List of names for submit buttons (they are
     *           dependent of the request, i.e. on the view and its name).
     */
    public List getSubmitButtonNames() {
        Vector buttons = new Vector();
        // Uses _actionButtonName, matching the button built by getSubmitButtonAsHTML.
        buttons.add(getFullQualifiedFieldName(_actionButtonName));
        return buttons;
    }
}
