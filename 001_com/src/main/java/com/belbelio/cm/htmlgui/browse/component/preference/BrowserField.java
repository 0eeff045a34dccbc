/*
 * Implements one preference field that edits the widths stored in the browserStates preference,
 * with one required IntegerBar ranging from 0 to 100 for each browser that has an inspector. All
 * bars live in one FormContainer. init decides whether the field is visible (not when
 * browserStates is fixed), loads the current widths into the bars and snapshots them. reset
 * restores that snapshot and writes it back, restoreDefault loads default widths into the bars
 * only, and store copies the bar values into the BrowserState objects. Every method except the
 * constructor does nothing while the field is hidden.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.IntegerBar;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.cm.htmlgui.browse.preference.BrowserStates;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.FormContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * preference field for browser sizes
 */
public class BrowserField extends PreferenceField {

    /**
     * Field initializers run right after super(preferences), so the states are fetched once and
     * later changed in place by store.
     */
    private final BrowserStates _states =
        (BrowserStates) getPreferences().get("browserStates");

    /**
     * False until init runs, which keeps reset, restoreDefault, store and render inert.
     */
    private boolean _isVisible;

    /** map of integer bars indexed by browser name */
    private final Map _widthFields;
    
    /**
     * Must be initialised before the constructor body, because createWidthField adds each bar to
     * it.
     */
    private final FormContainer _container = new FormContainer("widths");

    /** maps every integer bar to its initial value */
    private final Map _initialValues = new HashMap();

    public BrowserField(UserPreferences preferences, BrowseManager manager) {
        super(preferences);
        Map widthFields = new HashMap();
        for (final Iterator bi = manager.getBrowserNames().iterator(); bi.hasNext();) {
            final Browser browser = manager.getBrowser((String)bi.next());
            if (browser.hasInspector()) {
                widthFields.put(browser.getName(), createWidthField(browser));
            }
        }
        
        // Keys follow HashMap iteration order, so bars render in no fixed relation to the
        // manager's browser order.
        _widthFields = Collections.unmodifiableMap(widthFields);
    }


    /**
     * {@inheritDoc}
     */
    public void init(Form form) {
        // A fixed browserStates preference hides the field: nothing is added to the form and
        // nothing is rendered.
        _isVisible = !getPreferences().isFixed("browserStates");
        if (_isVisible) {
            // Cleared so that a repeated init snapshots only the current widths.
            _initialValues.clear();
            for (final Iterator bi = _widthFields.keySet().iterator(); bi.hasNext();) {
                final String browserName = (String) bi.next();
                final IntegerBar field = (IntegerBar) _widthFields.get(browserName);

                final BrowserState state = _states.getBrowserState(browserName);
                Integer value = new Integer(state.getWidth());
                field.setFieldValue(value);
                _initialValues.put(field, value);
            }
            // The container joins the form only when the field is visible.
            form.add(_container);
        }
    }


    /**
     * {@inheritDoc}
     */
    public void reset(RequestContext context) {
        if (_isVisible) {
            for (final Iterator i = _initialValues.keySet().iterator(); i.hasNext();) {
                Field field = (Field) i.next();
                Integer value = (Integer)_initialValues.get(field);
                field.setFieldValue(value);
            }
            // The restored values are validated before store copies them back into the states.
            _container.validateInput();
            store(context); // store re-reads fields
        }
    }


    private IntegerBar createWidthField(Browser browser) {
        LocalizedString min = new LocalizedMessage("browser_width_min", "com.belbelio.cm.htmlgui.browse.localizer");
        LocalizedString max = new LocalizedMessage("browser_width_max", "com.belbelio.cm.htmlgui.browse.localizer");
        IntegerBar field = new IntegerBar(browser.getName(), browser.getLabel(), null);
        field.setRequired(true);
        // Bars accept values from 0 through 100.
        field.setMinimum(0);
        field.setBarLabels(min, max);
        field.setMaximum(100);
        _container.add(field);
        return field;
    }


    /**
     * {@inheritDoc}
     */
    public final void restoreDefault(RequestContext context) {
        if (_isVisible) {
            final UserPreferences preferences = getPreferences();
            // The defaults go only into the bars; the live states change only when store runs.
            final BrowserStates states = (BrowserStates) preferences
                .getDefaultValue("browserStates", true);
            for (final Iterator bi = _widthFields.keySet().iterator(); bi.hasNext();) {
                final String browserName = (String) bi.next();
                final BrowserState state = states.getBrowserState(browserName);
                final Integer width = new Integer(state.getWidth());
                IntegerBar field = (IntegerBar) _widthFields.get(browserName);
                field.setFieldValue(width);
            }
        }
    }


    /**
     * Stores fields values into current (not default) preferences.
     *
     * @param context the context for input retrieval
     */
    public void store(RequestContext context) {
        if (_isVisible) {
            for (final Iterator bi = _widthFields.keySet().iterator(); bi.hasNext();) {
                final String bn = (String) bi.next();
                final BrowserState state = _states.getBrowserState(bn);
                final IntegerBar field = (IntegerBar) _widthFields.get(bn);
                // Writes straight into the BrowserState objects held by the preferences, not into
                // a copy made here.
                state.setWidth((Integer)field.getFieldValue());
            }
        }
    }


    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * {@inheritDoc}
     */
    public void render(RequestContext context, HtmlWriter out) throws IOException {
        if (_isVisible) {
            for (Iterator i = _widthFields.values().iterator(); i.hasNext();) {
                IntegerBar field = (IntegerBar) i.next();
                field.render(context, out); 
                // Closes and reopens a table row between bars, so inside a grouped row each bar
                // gets its own row.
                if (i.hasNext()) out.write("</tr><tr>");
            }
        }
    }

}
