package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Ancestor for classes viewing and editing user preferences.
 * The viewer is added to the containing page which in turn must be added to a form containing at
 * least a submit button. A typical scenario looks like this:
 * <pre>
 *  // Somewhere in the initialize() method of a page
 * 	PreferenceFieldContainer preferenceFields = new PreferenceFieldContainer(
 * 			_session.getPreferences(),
 * 			_client.newMessage("preferences.preferences"));
 * 	preferenceFields.addPreferenceField(new StringPreferenceField(
 * 			_session.getPreferences(),
 * 			"server",
 * 			"preferences"));
 * 	preferenceFields.addPreferenceField(new CheckboxPreferenceField(
 * 			_session.getPreferences(),
 * 			"archive_search",
 * 			"preferences"));
 * 	add(preferenceFields);
 *
 *  // Somewhere in the reset() method of the page
 * 	// (e.g. resetting the view if form Cancel is chosen) 
 * 	if (!isSubmitted()) {
 *		preferenceFields.reset(renderContext);
 *	}
 *
 *  // In the submit() method used to persist changes, e.g.
 * 	protected boolean submit(Session session) {
 * 		preferenceFields.store(renderContext);
 * 		...
 * 	}
 *
 *  // Optionally, somewhere in the reset() method to set the page
 *  // back to defaults by pressing a button:
 *  protected void restoreDefaults() {
 *  	preferenceFields.restoreDefault(_renderContext);
 *  }
 * </pre>
 *
 */
public abstract class PreferenceField implements Drawable {

	/**
	 * The user preferences to edit
	 */
	private UserPreferences _preferences;

	/**
	 * Creates an instance for viewing and editing preferences.
	 *
	 * @param preferences  The preference (object) container
	 */
	public PreferenceField(UserPreferences preferences) {
		// Kept as given, not copied. Subclasses read values, defaults and the fixed flag through
		// this one container and write changes back into it, so anyone else holding it sees those
		// changes.
		_preferences = preferences;
	}

	/**
	 * Initializes the preference field. This method is called usually only once and
	 * only when the field is added to its parent.
	 *
	 * <p>Implementations must perform these tasks:</p>
	 * <ul>
	 * <li>Load the preference.</li>
	 * <li>Create input fields appropriate for the type of the preference value.</li>
	 * <li>Initialize the preference fields' values to the preference's value.</li>
	 * <li>Set the <code>_isVisible</code> <code>boolean</code> (see #isVisible()).</li>
	 * <li>Optionally, register the input values with the form. If so, the input field is visible,
	 *     *unless specified differently*.</li>
	 * </ul>
	 *
	 * @param container  The form the input fields may be added to.
	 *
	 * @throws NullPointerException If the preference is not found
	 */
	abstract public void init(Form container);

	/**
	 * Resets the preference field. The values associated with the preference fields are set
	 * to the last known values of the preference field.
	 *
	 * @param context  The context of the request.
	 */
	abstract public void reset(RequestContext context);

	/**
	 * Values associated with preference fields are set to the defaults of the respective
	 * preferences. The input fields still need to be submitted for changes to persist.
	 *
	 * @param context  The context of the request.
	 */
	abstract public void restoreDefault(RequestContext context);

	/**
	 * Stores the preferences associated with the preference field. <strong>Caution:</strong> No
	 * value checks are performed here. This can be done with the field's <code>validateInput</code>
	 * method, if desired.
	 *
	 * @param context  The context of the request.
	 */
	abstract public void store(RequestContext context);

	/**
	 * Returns whether the preference field is visible, i.e., visible for at least one of its
	 * interfaces.
	 *
	 * @return Whether the preference field is visible
	 */
	abstract public boolean isVisible();

	/**
	 * Renders the field to the given writer. Should only be used if #isVisible() returns
	 * <code>true</code>.
	 *
	 * <p>The form at least of the rendering of the fields should be written. Also, the form
	 * elements representing the value fields need to be associated with the name of the field to
	 * be used for parsing the rendered form correctly.</p>
	 *
	 * @param context  The context of the request.
	 * @param writer  The writer the output is written to
	 *
	 * @throws IOException If an I/O error occurs
	 */
	abstract public void render(RequestContext context, HtmlWriter writer) throws IOException;

	/**
	 * The preference (object) container.
	 *
	 * @return The preference container
	 */
	protected UserPreferences getPreferences() {
		// Always the container passed to the constructor; subclasses look up entries in it by
		// preference name.
		return _preferences;
	}
}
