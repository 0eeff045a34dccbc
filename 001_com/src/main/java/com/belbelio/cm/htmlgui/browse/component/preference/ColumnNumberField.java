/*
 * Shows the column count of the column browser state as a single checkbox: checked means 9 columns
 * and unchecked means 5. The constructor calls restoreDefault, which looks up that state, so init
 * can read it. store writes the mapped count back into the same state object.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.BooleanField;
import com.belbelio.cm.htmlgui.browse.preference.BrowserStates;
import com.belbelio.cm.htmlgui.browse.preference.ColumnBrowserState;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class ColumnNumberField extends PreferenceField {

    private boolean _isVisible;
    private final BooleanField _field;
    private ColumnBrowserState _state;
    private String _initialValue;

    public ColumnNumberField(UserPreferences preferences) {
        super(preferences);
        _field = new BooleanField("columns",
                new LocalizedMessage("browser_columns", "com.belbelio.cm.htmlgui.browse.localizer"));
        _field.setWantsTableCellRendering(true);
        // Loads _state before init runs, because init reads _state.getNumCols().
        restoreDefault(null);
    }

    @Override
    public void init(Form container) {
        // A fixed browserStates preference hides the field, and reset and render then do nothing.
        _isVisible = !(getPreferences().isFixed("browserStates"));
        if (_isVisible) {
            // Remembered so that reset can return the checkbox to the value shown when the form
            // was set up.
            _initialValue = String.valueOf(_state.getNumCols());
            setFieldValue(_initialValue);
            container.add(_field);
        }
    }

    @Override
    public void reset(RequestContext context) {
        if (_isVisible) {
            setFieldValue(_initialValue);
            _field.validateInput();
            store(context);
        }
    }

    @Override
    public final void restoreDefault(RequestContext context) {
        // Fetches the state again on each call, so a later store writes into this freshly fetched
        // object.
        _state = (ColumnBrowserState) ((BrowserStates) getPreferences().get("browserStates"))
                .getBrowserState("cb");
        setFieldValue(Integer.toString(_state.getNumCols()));
    }

    @Override
    public void store(RequestContext context) {
        _state.setNumCols(getFieldValue());
    }

    @Override
    public boolean isVisible() {
        return _isVisible;
    }

    @Override
    public void render(RequestContext context, HtmlWriter out) throws IOException {
        if (_isVisible) {
            _field.render(context, out);
        }
    }

    private int getFieldValue() {
        // Checked gives 9 and unchecked gives 5.
        return ((Boolean) _field.getFieldValue()).booleanValue() ? 9 : 5;
    }

    private void setFieldValue(String value) {
        // Only the exact string "9" checks the box. For example, a stored count of 7 shows as
        // unchecked and is saved back as 5 when stored.
        _field.setFieldValue(value.equals("9") ? Boolean.TRUE : Boolean.FALSE);
    }

}
