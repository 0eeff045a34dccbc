/*
 * Represents an attribute entity as a browse node, caching its title, type and icon name from the
 * fetched attribute. The constructor refreshes that state, then appends TYPE to the inherited
 * property list. getPropertyValue answers TYPE with a localized label and passes every other
 * property to the superclass. When the node is invalid, the type and icon are cleared and getType
 * and getPropertyValue return null.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.libs.i18n.Localizer;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttributeNode extends NpsEntityNode {
    private String _iconName;
    private String _type;

    public AttributeNode(NodeSet nodeSet, Node parent, CMAttributeHandle handle)
        throws OifException, IOException 
    {
        super(nodeSet, parent, handle, null);
        refreshInternal();

        List properties = new ArrayList(getDefinedProperties());
        properties.add(NodeProperty.TYPE);
        setDefinedProperties(properties);
    }

    public CMAttributeHandle getAttributeHandle() {
        return (CMAttributeHandle) getHandle();
    }

    public String getIconName(boolean ignored) {
        return _iconName;
    }

    public Comparable getPropertyValue(NodeProperty property, List locales) {
        if (!isValid()) {
            return null;
        }

        if (property == NodeProperty.TYPE) {
            // Only the first locale is used, so an empty list throws IndexOutOfBoundsException.
            return getType((Locale) locales.get(0));
        } else {
            return super.getPropertyValue(property, locales);
        }
    }

    public String getType(Locale locale) {
        if (isValid()) {
            Localizer localizer =
                Localizer.getLocalizer("com.belbelio.cm.htmlgui.browse.node.Nodes",
                                 locale);
            
            // The key is built from the raw type, so type "html" looks up "attribute_type_html".
            return localizer.localize("attribute_type_" + _type);
        } else {
            return null;
        }
    }

    public String getEntityType() {
        return "attribute";
    }

    protected void refreshInternal() throws OifException {
        super.refreshInternal();

        if (isValid()) {
            CMAttribute attribute = getAttributeHandle().fetchAttribute();
            setTitle(attribute.getTitle());
            _type = attribute.getType();
            // For type "html" this gives "attribute2.html.png".
            _iconName = "attribute2." + _type.toString() + ".png";
        } else {
            _type = null;
            _iconName = null;
        }
    }

    protected void refreshBackendInternal(int alteration) {
        // The alteration argument is ignored; only the attribute name is passed on.
        CMSystemInfo.getInstance().getRtcManager().forgetAttribute(
            getAttributeHandle().getAttributeName());
    }
}
