package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Ancestor for classes viewing and editing a single user preference.
 *
 */
public abstract class SinglePreferenceField extends PreferenceField {

	/**
	 * The name of the preference viewed and edited by this object. Used to lookup the current
	 * value of the preference.
	 */
	protected final String _preferenceName;

	/**
	 * The base name for resource lookups.
	 */
	protected final String _localizerBaseName;

	/**
	 * The input (form) fields used for viewing and editing the preference.<br>
	 * There may be more than one input field per preference.
	 */
	protected List _inputFields;
	
	/**
	 * The value for the field as it was at initialization time. Do not use this value except
	 * to reset the input field.
	 */
	private Object _initialValue;

	/**
	 * Whether the preference field is visible, i.e., visible for at least one of its
	 * interfaces.
	 */
	private boolean _isVisible;

	/**
	 * Creates an instance for viewing and editing a single preference.
	 *
	 * @param preferences  The preference (object) container
	 * @param preferenceName  The name of the preference
	 * @param localizerBaseName  The base name for resource lookups. Can be <code>null</code> which
	 *                            results in no labels being created for the input fields.
	 */
	public SinglePreferenceField(
			UserPreferences preferences,
			String preferenceName,
			String localizerBaseName) {

		super(preferences);

		_preferenceName = preferenceName;
		_localizerBaseName = localizerBaseName;
	}

	/**
	 * Returns the preference (object) associated with this object.
	 *
	 * @return The preference (object)
	 */
	public Preference getPreference() {
		return getPreferences().getPreference(_preferenceName);
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.PreferenceField#init(Form)
	 */
	public final void init(Form container) {
		// Only checked when assertions are enabled. Otherwise a null container fails at the first
		// addOrReplace or remove, and not at all if there are no input fields.
		assert container != null;

		// Must run before setFieldValue, which reads the first entry of _inputFields. A subclass
		// whose createInputField returns null gets an empty list and must override setFieldValue
		// and getFieldValue.
		_inputFields = createInputFields(
				getPreferences().getPreference(_preferenceName), _localizerBaseName);

		// Kept only so reset can return to the value seen at init.
		_initialValue = getPreferences().get(_preferenceName);
		setFieldValue(_initialValue);

		// Fixed preferences are hidden, and their fields are removed from the form by name, so
		// they are neither rendered nor parsed.
		_isVisible = !getPreferences().isFixed(_preferenceName);
		Iterator iterator = _inputFields.iterator();
		while (iterator.hasNext()) {
			if (_isVisible) {
				container.addOrReplace((Field)iterator.next());
			} else {
				container.remove(((Field)iterator.next()).getName());
			}
		}
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.PreferenceField#reset(RequestContext)
	 */
	public final void reset(RequestContext context) {
		// Hidden fields are left alone. Otherwise the initial value goes back into the fields, is
		// validated and then stored, so reset also undoes any change already stored since init.
		if (_isVisible) {
			setFieldValue(_initialValue);
			
			Iterator iterator = _inputFields.iterator();
			while (iterator.hasNext()) {
				((Field)iterator.next()).validateInput();
			}

			store(context);
		}
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.PreferenceField#restoreDefault(RequestContext)
	 */
	public final void restoreDefault(RequestContext context) {
		// Only the fields change here; the default reaches the preferences on the next store.
		if (_isVisible) {
			Object value = getPreferences().getDefaultValue(_preferenceName, true);
			setFieldValue(value);
		}
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.PreferenceField#store(RequestContext)
	 */
	public final void store(RequestContext context) {
		// Fixed preferences are never written.
		if (_isVisible) {
			getPreferences().set(_preferenceName, getFieldValue());
			// Reads the field again and writes it back, so the field shows what was stored.
			// OrderPreferenceField uses this to reorder its options after the selection has been
			// moved to the front.
			setFieldValue(getFieldValue());
		}
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.PreferenceField#isVisible()
	 */
	public final boolean isVisible() {
		return _isVisible;
	}

	/**
	 * Renders the field to the given writer.
	 *
	 * @param context  The context of the request.
	 * @param writer  The writer the output is written to
	 *
	 * @throws IOException If an I/O error occurs
	 */
	public void render(RequestContext context, HtmlWriter writer) throws IOException {
		// Hidden fields render nothing, not even a placeholder.
		if (_isVisible) {
			Iterator iterator = _inputFields.iterator();
			while (iterator.hasNext()) {
				((Field)iterator.next()).render(context, writer);
			}
		}
	}

	/**
	 * Creates an input field for editing and viewing the preference.
	 *
	 * <p>This method is called only once in <code>init()</code>.</p>
	 *
	 * @param preference  The preference (object)
	 * @param localizerBaseName  The base name for resource lookups
	 *
	 * @return The field created, or <code>null</code> if no input field is necessary
	 *
	 * @throws IllegalArgumentException If the type of <code>preference</code> does not match
	 *                                   expectations
	 */
	protected abstract Field createInputField(
			Preference preference,
			String localizerBaseName);

	/**
	 * Creates the input fields for editing and viewing the preference.
	 *
	 * <p>Subclasses creating more than one field per preference must override this method (and the
	 * abstract methods), but should keep <code>createInputField</code>, which must then return
	 * <code>null</code>.</p>
	 *
	 * <p>This method is called only once in <code>init()</code>.</p>
	 *
	 * @param preference  The preference (object)
	 * @param localizerBaseName  The base name for resource lookups
	 *
	 * @return The fields created
	 *
	 * @throws IllegalArgumentException If the type of <code>preference</code> does not match
	 *                                   expectations
	 */
	protected List createInputFields(
			Preference preference,
			String localizerBaseName) {

		// Null means no input field, giving an empty list; otherwise the result is an immutable
		// one-element list.
		Field inputField = createInputField(preference, localizerBaseName);
		if (inputField == null) {
			return new ArrayList(0);
		} else {
			return Collections.singletonList(inputField);	
		}
	}

	/**
	 * @see #setFieldValue(Object preferenceValue)
	 */
	protected Object getFieldValue() {
		// Default for a single input field: the field value is the preference value, with no
		// conversion.
		return ((Field)_inputFields.get(0)).getFieldValue();
	}

	/**
	 * Sets the field's value.
	 *
	 * @param preferenceValue The actual (type wise) preference value
	 */
	protected void setFieldValue(Object preferenceValue) {
		((Field)_inputFields.get(0)).setFieldValue(preferenceValue);
	}
}
