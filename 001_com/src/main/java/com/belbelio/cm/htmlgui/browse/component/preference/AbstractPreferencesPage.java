/*
 * Builds a form subpage that edits one UserPreferences object through an ordered list of
 * preference fields, with optional Apply and Defaults buttons. On each entry, entered loads the
 * preferences: the session's own object for the current user, or a newly created instance for
 * another login. It then lets the subclass register fields through createFields and addField, and
 * binds every field to the form. accept has every field store its input into the preferences,
 * Defaults loads default values into the fields, and store persists the whole object for the
 * edited login. renderFields wraps each run of consecutive fields that share a group key in a
 * titled fieldset.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Superclass for subpages, which edit a set of user preferences. Subclasses must call
 * {@link #addField} for each field to appear on the prefernces page within their implementation
 * of {@link #createFields}.
 */
public abstract class AbstractPreferencesPage extends AbstractUserEditPage {

    /**
     * Stays null until initPreferences runs during entered; getPreferences throws
     * IllegalStateException before that.
     */
    private UserPreferences _preferences = null;
    /**
     * Set by Apply and cleared on every entry; the default mustStoreOnCancel returns it, so Cancel
     * persists only after an Apply in the same visit.
     */
    private boolean _hasBeenApplied;
    /**
     * Null when the matching flag is false; every use is guarded by _hasApplyButton or
     * _hasDefaultsButton.
     */
    private final SubmitButton _applyButton;
    private final SubmitButton _defaultsButton;

    private final boolean _hasApplyButton;
    private final boolean _hasDefaultsButton;

    /**
     * Recreated on every entry, so addField only works once entered has run, which is why it is
     * called from createFields.
     */
    private List _fields = null;
    /**
     * Maps each registered field to its group key; a null key means the field opens no fieldset of
     * its own.
     */
    private Map _groups;

    protected AbstractPreferencesPage(
        String name,
        boolean hasApplyButton,
        boolean hasDefaultsButton)
    {
        // Passes showForm true and isMultipart false, and enables the OK, Cancel and other-button
        // codes that the Apply and Defaults buttons rely on.
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON | OTHER_BUTTONS);
        _hasApplyButton = hasApplyButton;
        _hasDefaultsButton = hasDefaultsButton;

        // Subclasses may set their own title after this, as BasicPreferencesPage does.
        setTitle(
            new LocalizedMessage("preferences_title", "com.belbelio.cm.htmlgui.browse.localizer"));
        setEditErrorMessage(
            new LocalizedMessage("error_invalid_input_on_this_page", 
                "com.belbelio.cm.htmlgui.browse.localizer", null));

        if (_hasApplyButton) {
            _applyButton = new SubmitButton("applyButton");
            _applyButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event)
                throws IOException, PageException {
                    handleApplyButton(event.getContext());
                }
            });
        } else {
            _applyButton = null;
        }

        if (_hasDefaultsButton) {
            _defaultsButton = new SubmitButton("defaultsButton");
            _defaultsButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException {
                    handleDefaultsButton(event.getContext());
                }
            });
        } else {
            _defaultsButton = null;
        }
    }

    /**
     * Overriden from {@link GuiSubpage#handleCancelButton}.
     */
    protected final void handleCancelButton(RequestContext context)
        throws IOException, PageException
    {
        // Fields are reset to their values from entry before storing, so the values that are
        // persisted are not unaccepted form input. An OifException is rethrown as a PageException
        // carrying only its message.
        if (mustStoreOnCancel()) {
            resetValues(context);
            try {
                store(context);
            }
            catch (OifException e) { throw new PageException(e.getMessage()); }
        }
        super.handleCancelButton(context);
    }

    /**
     * Handle a hit on the Apply button. Can be overridden by subclasses if needed.
     */
    protected void handleApplyButton(RequestContext context)
        throws IOException, PageException
    {
        // The flag is set before apply so that a later Cancel still persists what was applied.
        _hasBeenApplied  = true;
        apply(context);
        refresh(context);
    }

    protected String getTopPanelClass() {
        // Editing one's own preferences uses no top panel class; editing another user falls back
        // to the inherited one.
        return isCurrentUserEditingHerOwnPreferences() ? null :  super.getTopPanelClass();
    }

    /**
     * Handle a hit on the Defaults button.
     */
    protected final void handleDefaultsButton(RequestContext context) throws IOException {
        // Defaults are only written into the fields; nothing reaches the preferences until the
        // fields are stored.
        getDefaultValues(context);
        refresh(context);
    }

    /**
     * Add buttons for apply and defaults to our inherited form (if needed).
     */
    protected final void initForm() throws OifException, PageException {
        // The superclass builds the form first, so getForm has a form to add the buttons to.
        super.initForm();
        if (_hasApplyButton) {
            getForm().addOrReplace(_applyButton);
        }
        if (_hasDefaultsButton) {
            getForm().addOrReplace(_defaultsButton);
        }
    }

    /**
     * Overridden from {@link GuiSubpage#accept}.
     */
    protected final void accept(RequestContext context) throws PageException {
        // Every registered field must be a PreferenceField here, although addField accepts any
        // Drawable; any other type fails the cast.
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            PreferenceField field = (PreferenceField) i.next();
            field.store(context);
        }
    }

    /**
     * Reset all preferences to their default values.
     */
    private final void getDefaultValues(RequestContext context) {
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            PreferenceField field = (PreferenceField) i.next();
            field.restoreDefault(context);
        }
    }

    /**
     * Reset all preferences to their current values.
     */
    private void resetValues(RequestContext context) {
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            PreferenceField field = (PreferenceField) i.next();
            field.reset(context);
        }
    }

    /**
     * Override this method to store additional preference values. Be sure
     * to call <code>super.store(context)</code> first!
     */
    protected void store(RequestContext context) throws OifException, PageException {
        // Persists the whole preferences object for the edited login, which is null when no login
        // parameter was given. XMLAPIException is wrapped in a WrappedXMLAPIException and
        // ConfigException in a PageException.
        try {
            UserPreferences.store(
                getPreferences(),
                SessionData.getInstance().getUserInfo(),
                getEditedUserLogin());
        }
        catch (XMLAPIException e) { throw new WrappedXMLAPIException(e); }
        catch (ConfigException e) { throw new PageException(e); }
    }

    /**
     * Overriden from {@link GuiSubpage#entered}.
     */
    protected void entered(RequestContext context, BasicInputData dataObject)
        throws IOException, PageException
    {
        // The superclass reads the login parameter first, and both
        // isCurrentUserEditingHerOwnPreferences and the subtitle depend on it.
        super.entered(context, dataObject);

        if (!isCurrentUserEditingHerOwnPreferences()) {
            setSubtitle(new LocalizedMessage("preferences_edit_for_other_person", "com.belbelio.cm.htmlgui.browse.localizer", new String[] {getEditedUserDisplayTitle()}));
        }

        // Fresh collections on each entry keep fields from an earlier visit from piling up.
        _fields = new ArrayList();
        _groups = new HashMap();

        // Order matters: field constructors call getPreferences, so the preferences must be loaded
        // before createFields, and initValues needs the fields to exist.
        initPreferences(context);
        
        createFields(context);
        
        initValues(context);
        _hasBeenApplied = false;
    }

    protected final void renderSubmitButtons(RequestContext context, HtmlWriter out) throws IOException {
        super.renderSubmitButtons(context, out);
        // The Apply button is rendered after the inherited submit buttons.
        renderApplyButton(context, out);
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
        throws IOException, PageException
    {
        // Key of the fieldset that is currently open, or null while no fieldset is open.
        String group = null;
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            Drawable field = (Drawable) i.next();
            String key = (String) _groups.get(field);
            // Keys are compared by reference, so consecutive literal keys share one fieldset. For
            // example, keys start, start, locale give one start fieldset with two rows, then a
            // spacer and a locale fieldset. A field with a null key that follows a group renders
            // as a row inside the open fieldset.
            if (key != null && key != group) {
                if (group != null) {
                    out.writeln("</table></fieldset>");
                    out.writeln("<div class='preferences-spacing'> </div>");                    
                }
                group = key;
                // The legend message key is built from the group key, for example
                // preferences_group_start.
                LocalizedString legend =
                    new LocalizedMessage("preferences_group_" + group, "com.belbelio.cm.htmlgui.browse.localizer");
                Html.renderFieldSetStart(out, context.getPreferredLocales(), legend, null);
                out.writeln("<table>");
            }
            // Row tags are written only inside a fieldset; a field before any group renders bare.
            if (group != null) out.write("<tr class='input-row'>");
            field.render(context, out);
            if (group != null) out.write("</tr>");
        }
        // Closes the last fieldset, which the loop leaves open.
        if (group != null) {
            out.writeln("</table>");
            Html.renderFieldSetEnd(out);
        }
    }

    protected void renderBottomArea(RequestContext context, HtmlWriter out) throws IOException {
        // The bottom area holds only the Defaults button, when it is enabled.
        renderDefaultsButton(context, out);
    }

    /**
     * Insertion order is render order and the order in which fields are stored, reset and
     * initialised.
     */
    protected final void addField(Drawable field, String groupKey) {
        _fields.add(field);
        _groups.put(field, groupKey);
    }

    private final void renderDefaultsButton(RequestContext context, HtmlWriter htmlWriter)
        throws IOException
    {
        if (_hasDefaultsButton) {
            final String label = BrowseUtil.getLocalText(context, "button_default");
            Html.renderButton(context, htmlWriter, _defaultsButton, label);
        }
    }

    private final void renderApplyButton(RequestContext context, HtmlWriter htmlWriter)
        throws IOException
    {
        if (_hasApplyButton) {
            // Apply is rendered only when users edit their own preferences, even if the button is
            // enabled.
            if (isCurrentUserEditingHerOwnPreferences()) {
                final String label = BrowseUtil.getLocalText(context, "button_apply");
                Html.renderButton(context, htmlWriter, _applyButton, label);
            }
        }
    }

    /**
     * Returns the preferences to edit on this page.
     * Will throw an <tt>IllegalStateException</tt> if called
     * before {@link #initPreferences(RequestContext)} has run. 
     */
    protected UserPreferences getPreferences() {
        if (_preferences == null) {
            throw new IllegalStateException(
                "initPreferences() must be called before getPreferences()");
        }
        return _preferences;
    }

    /**
     * Subclasses should implement this method, which should create the
     * fields for the form by calling {@link #addField}.
     */
    protected abstract void createFields(RequestContext context) throws PageException;

    /**
     * Override to control whether the preference values are stored
     * if the user presses Cancel rather than Apply;
     * the default behavior is to only store values if Apply has been hit first.
     */
    protected boolean mustStoreOnCancel() {
        return _hasBeenApplied;
    }

    private void initValues(RequestContext context) {
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            PreferenceField field = (PreferenceField) i.next();
            // Each field binds to the form and reads its starting value from the loaded
            // preferences.
            field.init(getForm());
        }
    }

    private void initPreferences(RequestContext context) throws PageException {
        SessionData data = SessionData.getInstance();
        // One's own preferences are the session's object. Another login gets a new instance built
        // from the XML API config and the current user's client, and its errors become
        // PageExceptions, localized where possible.
        if (isCurrentUserEditingHerOwnPreferences()) {
            _preferences = data.getPreferences();
        } else {
            try {
                _preferences =
                    UserPreferences.createInstance(
                        SystemInfo.getInstance().getXmlapiConfig(),
                        data.getUserInfo().getClient(),
                        getEditedUserLogin());
            } catch (LocalizableException ex) {
                throw BrowseUtil.createPageException(context, ex);
            } catch (ParseException e) { throw new PageException(e); }
        }
    }
}
