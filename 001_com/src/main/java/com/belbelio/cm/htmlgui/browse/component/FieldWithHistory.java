package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.History;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for {@link AbstractSingleValuedField}s to support "history" selection
 * for these. The history is typically a set of recently used values. The field
 * displays these choices:
 * <ol>
 *   <li>0...n history entries</li>
 *   <li>"New Entry" -> manual edit in the wrapped {@link AbstractSingleValuedField}</li>
 * </ol>
 *
 * <p>Implementation detail: This wrapper uses an {@link EnumField} to contain the actual
 * value of the inner field iff it has one of the history values. "New Entry" is just
 * an additional item inside this enum and has no real associated value.
 *
 */
public abstract class FieldWithHistory extends AbstractField {

	/**
	 * Kept not required at all times except during validateInput(), so an empty inner field does
	 * not fail validation while a history entry is selected.
	 */
	private final AbstractSingleValuedField _innerField;
	private final History _history;

	private EnumField _historyField;

	private boolean _isRequired;
	
	private final int _entriesToShow;

	/**
	 * Sentinel that marks "New Entry" in the enum. It must never equal a raw history value, or
	 * that entry would be read from the inner field.
	 */
	private static final String INNER_FIELD_ENUM_VALUE = "x1x2x3x4terz";

	public FieldWithHistory(
					String name,
					AbstractSingleValuedField field,
					History history,
					int entriesToShow) {
		super(name, field.getLabel());

		_innerField = field;
		// The label moves to the wrapper, so it appears once above the whole choice and not again
		// beside the inner field.
		_innerField.setRequired(false);
		field.setLabel(null);
		_history = history;
		_entriesToShow = entriesToShow;
		// Checked after the inner field has already been changed, so a rejected count still leaves
		// it unrequired and unlabelled.
		if (_entriesToShow <= 0) {
			throw new IllegalArgumentException(
							"The number of entries to show is not positive: " + entriesToShow);
		}
	}

	/**
	 * Called by subclasses to construct history field.
	 *
	 * @param allowedValues if <code>null</code>,
	 *          history entries will be used for select options. Otherwise, exactly these
	 *          will be included in the select options and the value of this
	 *          {@link FieldWithHistory} will be one of them.
	 *          This requires, that {@link #computeHistoryValue(String)} is able to translate
	 *          from <em>all</em> allowed values.
	 *          If the list is too long, the history entries and the inner field are
	 *          offered instead and the inner field is selected.
	 */
	protected final void init(Collection allowedValues) {
		if (_historyField != null) {
			throw new IllegalStateException("You must not call init() twice.");
		}

		// One extra slot is reserved for the "New Entry" item.
		List items = new ArrayList(_history.size() + 1);

		boolean innerFieldAdded = false;
		// Falls back to history plus manual entry when no allowed values are given or there are
		// more than can be shown.
		if (allowedValues == null || allowedValues.size() > _entriesToShow) {
			Iterator i = _history.iterator();
			// Only labelled entries count toward the limit, because addSelectionItem skips entries
			// without a label. With entriesToShow 3 and the second history entry unlabelled, the
			// first four entries are scanned.
			while (i.hasNext() && items.size() < _entriesToShow) {
				addSelectionItem(items, (String) i.next());
			}

			add(_innerField);
			innerFieldAdded = true;
			items.add(new DrawableSelectionItem(
							INNER_FIELD_ENUM_VALUE, _innerField, null));
		} else {
			Iterator i = allowedValues.iterator();
			while (i.hasNext()) {
				addSelectionItem(items, (String) i.next());
			}
		}

		_historyField = new EnumField("h", getLabel(), items);
		_historyField.setType(AbstractSelectionField.BUTTONS_VERTICAL);

		// Manual entry is preselected. In allowed-values mode nothing is preselected.
		if (innerFieldAdded) {
			_historyField.setFieldValue(INNER_FIELD_ENUM_VALUE);
		}
		_historyField.setRequired(true);
		add(_historyField);
	}

	private void addSelectionItem(List items, String value) {
		LocalizedString label = computeHistoryLabel(value);
		if (label != null) {
			items.add(new StringSelectionItem(value, label, null));
		}
	}

	protected final History getHistory() {
		return _history;
	}

	public boolean validateInput() {
		boolean result = super.validateInput();
		// The inner field is required only while "New Entry" is chosen, and is reset afterwards so
		// the next request starts from the same state.
		if (INNER_FIELD_ENUM_VALUE.equals(_historyField.getFieldValue())) {
			_innerField.setRequired(true);
			result = result && _innerField.validateInput();
			_innerField.setRequired(false);
		}
		return result;
	}

	/**
	 * @return
	 *          a label for <code>entry</code>; may be <code>null</code> if
	 *          <code>entry</code> should not appear in select.
	 */
	protected abstract LocalizedString computeHistoryLabel(String rawValue);

	/**
	 * @return
	 *          and entry or <code>null</code> if <code>rawValue</code> cannot be
	 *          converted.
	 */
	protected abstract Object computeHistoryValue(String rawValue);

	/**
	 * @throws RuntimeException
	 *          if there is no mapping for <code>value</code>.
	 */
	protected abstract String computeHistoryRawValue(Object value);

	protected final AbstractSingleValuedField getInnerField() {
		return _innerField;
	}

	public final Object getFieldValue() {
		Object result;
		if (INNER_FIELD_ENUM_VALUE.equals(_historyField.getFieldValue())) {
			result = _innerField.getFieldValue();
		} else {
			// computeHistoryValue must accept every raw value that init() put into the selection.
			// A null result here is treated as an unknown value.
			result = computeHistoryValue((String) _historyField.getFieldValue());
			if (result == null) {
				throw new RuntimeException(
								"Got an unknown history value '" + _historyField.getFieldValue() + "'.");
			}}
		return result;
	}

	public final HelpLabel getHelpButton() {
		return _historyField.getHelpButton();
	}

	public final boolean hasFieldValue() {
		return _historyField.hasFieldValue();
	}

	public void setFieldValue(Object value) {
		// The required flag only guards against null here; validation comes from the enum, which
		// is always required.
		if (value == null && _isRequired) {
			throw new IllegalArgumentException(
							"Cannot set null as value of a a required field.");
		}

		String rawValue = computeHistoryRawValue(value);

		// A value that matches a selectable entry selects it. Any other value goes into the inner
		// field, and "New Entry" is selected.
		if (_historyField.getAvailableValues().contains(rawValue)) {
			_historyField.setFieldValue(rawValue);
		} else {
			_innerField.setFieldValue(value);
			_historyField.setFieldValue(INNER_FIELD_ENUM_VALUE);
		}
	}

	public final void setHelpText(LocalizedString helpText) {
		_historyField.setHelpText(helpText);
	}

	public void setLabel(LocalizedString label) {
		_historyField.setLabel(label);
	}

	public final void setMarked(boolean marked) {
		_historyField.setMarked(marked);
	}

	public final boolean isMarked() {
		return _historyField.isMarked();
	}

	public final void setRequired(boolean required) {
		_isRequired = required;
	}

	public final void setLastError(LocalizedString lastError) {
		_historyField.setLastError(lastError);
	}

	public final void setWantsTableCellRendering(boolean asTableCell) {
		_historyField.setWantsTableCellRendering(asTableCell);
	}

	public final boolean wantsTableCellRendering() {
		return _historyField.wantsTableCellRendering();
	}

	public final void render(RequestContext context, HtmlWriter out) throws IOException {
		_historyField.render(context, out);
	}
}
