/*
 * Holds the options of a selection field: _values is an ordered list of distinct value strings,
 * and _valuesMap gives the display title for a value string, as addValue and readOnlyValueAsHTML
 * use it. Constructors fill both lists, sorted by title or in the given order, with titles
 * defaulting to the values. The addValue variants append or insert one option, skipping null and
 * repeated values.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.collection.MapUtils;
import com.belbelio.libs.collection.SortListOfMaps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class SelectionEditFieldView extends EditFieldView
{
	private List _values;
	private Map _valuesMap;
	private boolean _showsVerboseOptions = false;

	private static final String KEY_VALUE = "value";
	private static final String KEY_TITLE = "title";

	public SelectionEditFieldView(String key)
	{
		this(key, new Vector());
	}

	public SelectionEditFieldView(String key, List values)
	{
		this(key,values,values);
	}

	public SelectionEditFieldView(String key, List values, List titles)
	{
		super(key);
		setValuesAndTitles(values,titles);
	}

	public SelectionEditFieldView(String key, List values, List titles, boolean sortEntries)
	{
		super(key);
		if(sortEntries)
			setValuesAndTitles(values, titles);
		else
			setValuesAndTitlesWithoutSort(values, titles);
	}

	public List getValues()
	{
		return _values;
	}

	/**
	 * Null values become an empty list and null titles default to the deduplicated values; keys
	 * are the string form of each given value, duplicates included, as passed to
	 * MapUtils.mapWithValuesForKeys.
	 */
	public void setValuesAndTitlesWithoutSort(List values, List titles)
	{
		if (values == null)
			values = new Vector();
		setValues(values);
		if(titles==null)
			titles = getValues();
		List keys = new Vector(values.size());
		for (Iterator i = values.iterator(); i.hasNext();)
			keys.add(i.next().toString());
		setValuesMap(MapUtils.mapWithValuesForKeys(titles,keys));
	}

	public void setValuesAndTitles(List values, List titles)
	{
		// Null values take the unsorted path, which turns them into an empty option list.
		if (values == null)
		{
			setValuesAndTitlesWithoutSort(values, titles);
			return;
		}
		if(titles==null)
			titles = values;

		List keys = new Vector(2);
		keys.add(KEY_VALUE);
		keys.add(KEY_TITLE);

		List valueLists = new Vector(2);
		valueLists.add(values);
		valueLists.add(titles);

		// Each map carries one value under KEY_VALUE and its title under KEY_TITLE, so sorting by
		// title keeps each value beside its title when the two lists are rebuilt.
		List sortableList = MapUtils.listOfMapsForKeysAndListsOfValues(keys,valueLists);

		SortListOfMaps sort = new SortListOfMaps(KEY_TITLE);
		Collections.sort(sortableList, sort);

		values = new Vector(sortableList.size());
		titles = new Vector(sortableList.size());

		for (int i=0;i<sortableList.size();i++)
		{
			Map map = (Map)sortableList.get(i);
			// Values are rebuilt as strings so they match the string keys that the other methods
			// look up.
			values.add(map.get(KEY_VALUE).toString());
			titles.add(map.get(KEY_TITLE));
		}

		setValuesMap(MapUtils.mapWithValuesForKeys(titles,values));
		setValues(values);
	}

	public void setValues(List values)
	{
		// Always replaces the list; string forms are compared, so [1, "1", 2] becomes ["1", "2"]
		// with the first occurrence kept.
		_values = new Vector();
		if (values != null)
		{
			Iterator iter = values.iterator();
			while (iter.hasNext())
			{
				String val = iter.next().toString();
				if (!_values.contains(val))
					_values.add(val);
			}
		}
	}

	public Map getValuesMap()
	{
		return _valuesMap;
	}

	public void setValuesMap(Map valuesMap)
	{
		_valuesMap = valuesMap;
	}


	/**
	 * Expects both the list and the map to exist, which the two-argument form ensures; the index
	 * follows List.add, so one outside 0..size throws IndexOutOfBoundsException.
	 */
	public void addValue(Object value, Object title, int index)
	{
		if (value == null)
			return;

		// Converted before the duplicate check so it matches the stored strings.
		value = value.toString();

		if (getValues().contains(value))
			return;

		getValues().add(index, value);
		getValuesMap().put(value, title);
	}

	public void addValue(Object value, Object title)
	{
		if (value == null)
			return;

		if (getValues() == null)
			_values = new Vector();
		if (getValuesMap() == null)
			_valuesMap = new HashMap();

		addValue(value, title, getValues().size());
	}

	public void addValue(Object value, int index)
	{
		addValue(value, value, index);
	}

	public void addValue(Object value)
	{
		addValue(value, value);
	}

    public void addValues(List values)
    {
        Iterator iter = values.iterator();
        while (iter.hasNext())
        {
            addValue(iter.next());
        }
    }

	public void setShowsVerboseOptions(boolean showsVerboseOptions)
	{
		_showsVerboseOptions = showsVerboseOptions;
	}

	public boolean getShowsVerboseOptions()
	{
		return _showsVerboseOptions;
	}

    /**
     * Compares string forms, so an Integer 3 is selected by the value "3".
     */
    protected boolean getIsValueSelected(String value)
    {
        Object currentValue = getValue();
        if (currentValue != null)
        {
            return (currentValue.toString().equals(value));
        }
        return false;
    }

	protected String readOnlyValueAsHTML()
	{
		Object value = getValue();
		// A missing value or a value without a title yields a non-breaking space, so the cell is
		// never empty.
		value = (value == null) ? null : getValuesMap().get(value.toString());
		return (value == null) ? "&#160;" : value.toString();
	}
}
