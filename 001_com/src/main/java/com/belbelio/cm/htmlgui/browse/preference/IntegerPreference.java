/*
 * Preference holding an Integer, optionally limited to an inclusive minimum and maximum. In XML
 * the value is the element's text in decimal form: parseXmlContent turns that text into an
 * Integer, and buildXmlContent appends the value's toString as a text node. setValue is where null
 * and the range are checked.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegerPreference extends AbstractPreference
{
    /**
     * These defaults span every int, so the two-argument constructor imposes no bound.
     */
    private int _min = Integer.MIN_VALUE;
    private int _max = Integer.MAX_VALUE;

    public IntegerPreference(String name, boolean isGlobal )
    {
        super( name, isGlobal );
    }

    public IntegerPreference(String name, boolean isGlobal,
            int minValue, int maxValue)
    {
        super(name, isGlobal);

        // Equal bounds are allowed and permit a single value; min 5 with max 3 is refused.
        if (minValue > maxValue)
        {
            throw new IllegalArgumentException(
                    "The supplied minimum value '" + minValue
                    + "' is greater than the supplied maximum value '"
                    + maxValue + "'.");
        }

        _max = maxValue;
        _min = minValue;
    }

    public Class getType()
    {
        return integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass;
    }

    public void setValue(Object value) throws IllegalArgumentException
    {
        if (value == null)
        {
            throw new IllegalArgumentException("The value must not be null.");
        }

        // A non-Integer value raises ClassCastException here rather than IllegalArgumentException.
        int intValue = ((Integer) value).intValue();
        // Both bounds are inclusive: with 1 and 11, the values 1 and 11 pass while 0 and 12 throw.
        if (intValue < _min)
        {
            throw new IllegalArgumentException(
                    "The value '" + intValue + "' is less than the "
                    + "allowed minimum value '" + _min + "'.");
        }

        if (intValue > _max)
        {
            throw new IllegalArgumentException(
                    "The value '" + intValue + "' is greater "
                    + "than the allowed maximum value '" + _max + "'.");
        }

        super.setValue(value);
    }

    protected void buildXmlContent(Element prefsElement, Object preferenceValue)
    {
        Document doc = prefsElement.getOwnerDocument();
        // Integer.toString gives the decimal text that parseXmlContent reads back with parseInt.
        String valueString = preferenceValue.toString();
        assert valueString != null;
        prefsElement.appendChild(doc.createTextNode(valueString));
    }

    protected Object parseXmlContent(Element prefsElement)
            throws ParseException
    {
        // Empty text, surrounding blanks or a number beyond int range such as 2147483648 all make
        // parseInt fail.
        String valueString = XmlUtil.getText(prefsElement);
        try
        {
            int intValue = Integer.parseInt(valueString);
            // No range check happens here; only setValue enforces the bounds.
            return new Integer(intValue);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(
                    "The value '" + valueString + "' of element '"
                    + getName() + "' is not an integer.");
        }
    }

    static Class integerClass;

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
