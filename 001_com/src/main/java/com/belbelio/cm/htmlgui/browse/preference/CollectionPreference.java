/*
 * Abstract preference whose value is a collection, each item being read and written through one
 * shared item preference. Parsing feeds every element child to the item preference and adds its
 * value to a collection made by the subclass; building puts each value into the item preference in
 * turn and writes it out. setValue accepts only a non-null collection whose non-null items match
 * the item preference's type. clone copies both the item preference and the collection so the copy
 * shares neither.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CollectionPreference extends AbstractPreference
{
    /**
     * One instance reused for every item, so its own value is overwritten on each parse or build
     * step.
     */
    private ModifiablePreference _itemPreference;

    public CollectionPreference(
            String name, boolean isGlobal, ModifiablePreference itemPreference)
    {
        super(name, isGlobal);
        _itemPreference = itemPreference;
    }

    /**
     * The size passed is the count of all child nodes, text nodes included, so it is only an upper
     * bound.
     */
    protected abstract Collection createEmptyCollection(int size);

    protected final Object parseXmlContent(Element preferenceElement)
            throws ParseException
    {
        NodeList itemNodeList = preferenceElement.getChildNodes();
        int itemCount = itemNodeList.getLength();

        Collection values = createEmptyCollection(itemCount);

        for (int i = 0; i < itemCount; ++i) {
            Node item = itemNodeList.item(i);
            // Text, comment and other non-element children are skipped.
            if (!(item instanceof Element))
                continue;

            _itemPreference.parseXml((Element) item);
            // Must be read right away, because the next item's parse overwrites the shared item
            // preference.
            values.add(_itemPreference.getValue());
        }

        return values;
    }

    protected final void buildXmlContent(
            Element preferencesElement, Object preferenceValue)
    {
        Collection values = (Collection) preferenceValue;
        for (Iterator i = values.iterator(); i.hasNext();)
        {
            Object value = i.next();
            _itemPreference.setValue(value);
            UserPreferences.buildXml(preferencesElement, _itemPreference);
        }
    }

    public final void setValue(Object value)
    {
        if (value == null)
            throw new IllegalArgumentException("The value must not be null.");
        super.setValue(value);

        Class itemType = _itemPreference.getType();
        // Null items pass, and isInstance also accepts subclasses; with item type Integer, an item
        // "5" is rejected.
        for (Iterator i = ((Collection) value).iterator(); i.hasNext();)
        {
            Object itemValue = i.next();

            if (itemValue == null || itemType.isInstance(itemValue))
                continue;

            throw new IllegalArgumentException(
                    "The value '" + itemValue + "' is not of type '"
                    + itemType.getName() + "'. Instead "
                    + "it is of type '" + itemValue.getClass().getName()
                    + "'.");
        }
    }

    public abstract Class getType();

    public final Object clone() throws CloneNotSupportedException
    {
        CollectionPreference result = (CollectionPreference) super.clone();
        // Without its own item preference the clone would overwrite the original's shared item
        // while parsing or building.
        result._itemPreference = (ModifiablePreference) _itemPreference.clone();

        Collection value = (Collection) getValue();
        if (value != null)
        {
            // Built by the subclass so the copy is the same kind of collection, e.g. a History
            // with the same limit.
            Collection newValue = createEmptyCollection(value.size());
            newValue.addAll(value);
            result.setValue(newValue);
        }

        return result;
    }
}
