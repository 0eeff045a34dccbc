/*
 * Column browser state that adds a column count, read from the "numCols" child of the element and
 * written after the base state's XML. The count is held in an IntegerPreference limited to 1
 * through 11, so the same range rules guard both set and get.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;

public class ColumnBrowserState extends BrowserState
{
    public ColumnBrowserState(Element xmlElement) throws ParseException
    {
        super(xmlElement);
        // Only "cb" elements are expected here, matching the dispatch in BrowserStates.
        assert getName().equals("cb");
        // Inclusive range 1 to MAX_COLUMN_COUNT, so 0 or 12 are refused by
        // IntegerPreference.setValue.
        _numCols = new IntegerPreference(
                NUM_COLS, false, 1, MAX_COLUMN_COUNT);

        Element numColsElement =
            XmlUtil.getExistingChild(xmlElement, _numCols.getName());

        _numCols.parseXml(numColsElement);
    }

    public void buildXml(Element xmlElement)
    {
        super.buildXml(xmlElement);
        UserPreferences.buildXml(xmlElement, _numCols);
    }

    public int getNumCols()
    {
        return ((Integer) _numCols.getValue()).intValue();
    }

    public void setNumCols(int numCols)
    {
        // A count outside 1 to 11 throws IllegalArgumentException from the IntegerPreference.
        _numCols.setValue(new Integer(numCols));
    }

    public String toString()
    {
        return "(" + getName() + " numCols: " + getNumCols() + ")";
    }

    private final IntegerPreference _numCols;

    private final static int MAX_COLUMN_COUNT = 11;
    private final static String NUM_COLS = "numCols";

    static Class columnBrowserStateClass;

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
