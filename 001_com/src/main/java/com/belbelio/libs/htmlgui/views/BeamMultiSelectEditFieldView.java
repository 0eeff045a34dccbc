/*
 * Multi-select edit field whose option list is moved in and out rather than picked from.
 * removeSelectedValues takes the values submitted in the request out of the list and returns them,
 * and addValues adds values that are not already present. No option reports as selected, and both
 * getValue and getRequestValue return the whole list. Titles shown for values can come from a map
 * held by the top-level view.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeamMultiSelectEditFieldView extends MultiSelectEditFieldView
		implements BeamSupportView {
	private static Log _log = LogFactory.getLog(BeamMultiSelectEditFieldView.class);
	
	/**
	 * Key under which the top-level view holds the value-to-title map; while null, every value is
	 * shown as itself.
	 */
	private String titlePoolKey = null;

	/**
	 * constructor
	 * 
	 * @param key
	 *            the data key
	 */
	public BeamMultiSelectEditFieldView(String key) {
		super(key);
	}

	/**
	 * constructor with default values.
	 * 
	 * @param key
	 *            the data key
	 * @param values
	 *            the possible values
	 */
	public BeamMultiSelectEditFieldView(String key, List<String> values) {
		super(key, values, values);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.belbelio.libs.htmlgui.views.BeamSupportView#removeSelectedValues(com.
	 * belbelio.libs.htmlgui.RequestParameters)
	 */
	public List removeSelectedValues(RequestParameters requestParameters) {
		// Reads every value submitted under this field's parameter name; when this is null, the
		// list is left unchanged and null is returned.
		Object[] selectedValues = requestParameters
				.getAsArray(getRequestParameterName());
				_log.debug(requestParameters.toString());

		if (selectedValues != null) {
			// The fixed-size list wrapping the submitted array is what is returned, so the caller
			// gets exactly the values that were removed.
			List selectedValuesList = Arrays.asList(selectedValues);
			_log.debug(selectedValuesList.toString());
			List values = getValues();
			_log.debug(values.toString());
			Iterator i = selectedValuesList.iterator();
			while (i.hasNext()) {
				String value = (String) i.next();
				_log.debug(value);
				// Removes only the first equal entry; a submitted value not in the list is
				// ignored.
				values.remove(value);
				_log.debug(getValues().toString());
			}
			return selectedValuesList;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.belbelio.libs.htmlgui.views.BeamSupportView#addValues(java.util.List)
	 */
	public void addValues(List values) {
		Iterator<String> i = values.iterator();
		// Fetched once before the loop, so each new value is checked against this list; when it is
		// null, every given value is added, repeats included.
		List<String> currentValues = getValues();
		while (i.hasNext()) {
			String value = i.next();
			_log.debug(value);
			if (currentValues == null) {
				_log.debug("");
				addValue(value);
				_log.debug(getValues().toString());
			} else {
				if (!currentValues.contains(value)) {
					_log.debug("");
					addValue(value);
					_log.debug(getValues().toString());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belbelio.libs.htmlgui.views.MultiSelectEditFieldView#getIsValueSelected
	 * (java.lang.String)
	 */
	protected boolean getIsValueSelected(String value) {
		// Every value counts as unselected for the superclass.
		return false;
	}

	/**
	 * The request is ignored: the field's value is its current list, the same as getValue.
	 */
	public Object getRequestValue(RequestParameters requestParameters){
		return getValues();
	}

	public Object getValue(){
		return getValues();
	}
	
	protected String getTitleForValue(String value) {
		// indirect translation of value to title here
		String title = null;
		// Example: with the pool {"a"="Alpha"}, value "a" gives "Alpha", while "b", which has no
		// entry, falls back to "b".
		if (titlePoolKey != null){
			Map titlePool = (Map)getFromTopLevelView(titlePoolKey);
			_log.debug(value);
			_log.debug(titlePool.toString());
		title = (String)titlePool.get(value);
		}
		return title == null ? value : title;
	}

	public void setTitlePoolKey(String key){
		titlePoolKey = key;
	}
}
