/*
 * Preference whose value is a map from child element names to item values, each handled by one
 * shared item preference that is renamed to the key before use. Parsing turns every element child
 * into an entry keyed by its tag, and building writes every entry as a child through
 * UserPreferences.buildXml. setValue accepts only a non-null map whose non-null values match the
 * item type. clone copies the item preference and the map so the copy shares neither.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapPreference extends AbstractPreference
{
    public MapPreference(String name, boolean isGlobal,
            ModifiablePreference itemPreference)
    {
        super(name, isGlobal);
        _itemPreference = itemPreference;
    }

    protected final Object parseXmlContent(Element preferenceElement)
            throws ParseException
    {
        NodeList itemNodeList = preferenceElement.getChildNodes();
        int itemCount = itemNodeList.getLength();

        // A HashMap, so a repeated tag keeps only its last value and write order need not match
        // read order.
        Map values = new HashMap();

        for (int i = 0; i < itemCount; ++i)
        {
            Node item = itemNodeList.item(i);
            if (!(item instanceof Element))
                continue;

            String nodeName = item.getNodeName();
            // Renamed first so the shared item preference carries this entry's key while it
            // parses.
            _itemPreference.setName(nodeName);
            _itemPreference.parseXml((Element) item);
            // Read at once, since the next child overwrites the shared item preference's value.
            values.put(nodeName, _itemPreference.getValue());
        }

        return values;
    }

    protected void buildXmlContent(
            Element preferencesElement, Object preferenceValue)
    {
        Map values = (Map) preferenceValue;
        for (Iterator i = values.keySet().iterator(); i.hasNext();)
        {
            // Keys are cast to String; any other key type raises ClassCastException.
            String key = (String) i.next();
            Object value = values.get(key);
            _itemPreference.setName(key);
            // The item preference applies its own checks here, e.g. an IntegerPreference range.
            _itemPreference.setValue(value);
            UserPreferences.buildXml(preferencesElement, _itemPreference);
        }
    }

    public void setValue(Object value)
    {
        if (value == null)
            throw new IllegalArgumentException("The value must not be null.");
        super.setValue(value);

        Class itemType = _itemPreference.getType();
        Map values = (Map) value;
        for (Iterator i = values.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();

            Object itemValue = values.get(key);
            // Null values pass, and isInstance also accepts subclasses of the item type.
            if (itemValue == null || itemType.isInstance(itemValue))
                continue;

            throw new IllegalArgumentException(
                    "The value '" + itemValue + "' is not of type '"
                    + itemType.getName() + "'. Instead "
                    + "it is of type '" + itemValue.getClass().getName()
                    + "'.");
        }
    }

    public Class getType()
    {
        return mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass;
    }

    public Object clone() throws CloneNotSupportedException
    {
        MapPreference result = (MapPreference) super.clone();
        // Without its own copy, the clone would rename and overwrite the original's item
        // preference.
        result._itemPreference = (ModifiablePreference) _itemPreference.clone();

        Map value = (Map) getValue();
        // The new HashMap copies the entries, but the value objects themselves are shared.
        if (value != null)
            result.setValue(new HashMap(value));

        return result;
    }

    private ModifiablePreference _itemPreference;

    static Class mapClass;

    static Class classForName(String className) {
        {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
            }
        }
    }

}
