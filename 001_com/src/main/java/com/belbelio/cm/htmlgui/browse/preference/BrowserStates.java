/*
 * Parses an XML element whose element children each describe the state of one browser, keyed by
 * the child's tag name, and keeps them in a read-only map. A child tagged "cb" becomes a
 * ColumnBrowserState, "tb" a TreeBrowserState, and any other tag a plain BrowserState. buildXml
 * writes each stored state back under a given element through UserPreferences.buildXml. The nested
 * BrowserStatesPreference plugs this into the preference machinery by delegating its XML parsing
 * and building to BrowserStates.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class BrowserStates implements Xmlizable
{
    /**
     * Tag name to state; if two children share a tag, the later one replaces the earlier.
     */
    private final Map _stateByName;

    public BrowserStates(Element xmlElement) throws ParseException
    {
        Map stateByName = new HashMap();

        // Visits element children only, in document order, so text and whitespace between them are
        // skipped.
        for (Element browserElement = XmlUtil.getFirstElementChild(xmlElement);
                browserElement != null; browserElement = XmlUtil
                .getNextElementSibling(browserElement))
        {
            String browserName = browserElement.getNodeName();
            BrowserState state;
            // For example, <cb>…</cb> yields a ColumnBrowserState stored under "cb".
            if ("cb".equals(browserName))
                state = new ColumnBrowserState(browserElement);
            else if ("tb".equals(browserName))
                state = new TreeBrowserState(browserElement);
            else
                state = new BrowserState(browserElement);

            stateByName.put(browserName, state);
        }

        // Callers of getBrowserState cannot add or remove entries, though each state object can
        // still be changed.
        _stateByName = Collections.unmodifiableMap(stateByName);
    }

    public String getName()
    {
        return "browserStates";
    }

    /**
     * Returns null for a name that had no child element.
     */
    public BrowserState getBrowserState(String name)
    {
        return (BrowserState) _stateByName.get(name);
    }

    public void buildXml(Element xmlElement)
    {
        // Follows HashMap order, so children may be written in a different order than they were
        // read.
        for (Iterator i = _stateByName.values().iterator(); i.hasNext();)
            UserPreferences.buildXml(xmlElement, (BrowserState) i.next());
    }

    public String toString()
    {
        return _stateByName.values().toString();
    }


    public static class BrowserStatesPreference extends AbstractPreference
    {
        public BrowserStatesPreference()
        {
            super("browserStates", false);
        }

        public Class getType()
        {
            // Resolves the class by name on the first call and reuses the cached static field
            // afterwards.
            return browserStatesClass == null ? (browserStatesClass = classForName("com.belbelio.cm.htmlgui.browse.preference.BrowserStates")) :
                browserStatesClass;
        }

        protected Object parseXmlContent(Element xmlElement)
                throws ParseException
        {
            return new BrowserStates(xmlElement);
        }

        protected void buildXmlContent(Element preferencesElement,
                Object preferenceValue)
        {
            ((BrowserStates) preferenceValue).buildXml(preferencesElement);
        }

        static Class browserStatesClass;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps it as cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
