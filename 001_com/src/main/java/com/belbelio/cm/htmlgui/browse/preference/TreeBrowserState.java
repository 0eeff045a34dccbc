package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;

public class TreeBrowserState extends BrowserState {

    /**
     * Creates a new browser state from its xml representation.
     *
     * @param element The xml representation of the state.
     * @throws ParseException If the xml element cannot be parsed.
     */
    public TreeBrowserState(Element element) throws ParseException {
        super(element);
        // "tb" matches the first browserName choice declared in Role.createEmptyPreferences.
        assert getName().equals("tb");

        _rootNodeId = new StringPreference (ROOT, false);
        // The root element must be present, otherwise parsing fails.
        Element rootElement = XmlUtil.getExistingChild(element, _rootNodeId.getName());
        _rootNodeId.parseXml(rootElement);

        _expandedNodes = new ListPreference(EXPANDED_NODES, false,
                new StringPreference(EXPANDED_NODE, false));
        // expandedNodes is looked up as the next sibling after root, not anywhere among the
        // children. In the XML it must directly follow root, which buildXml preserves by writing
        // root first.
        Element nodesElement = XmlUtil.getNextElementSibling(rootElement, _expandedNodes.getName());
        _expandedNodes.parseXml(nodesElement);
    }

    /**
     * Adds the properties to the xml element.
     *
     * @param element The element to write the properties into.
     */
    public void buildXml(Element element) {
        super.buildXml(element);
        // Order matters: root has to be written before expandedNodes so that the constructor can
        // read this XML back.
        UserPreferences.buildXml(element, _rootNodeId);
        UserPreferences.buildXml(element, _expandedNodes);
    }

    /**
     * Returns the id of the root node.
     *
     * @return The id of the root node.
     */
    public String getRoot() {
        return (String) _rootNodeId.getValue();
    }

    /**
     * Sets the id of the root node.
     *
     * @param rootId The id of the root node.
     */
    public void setRoot(String rootId) {
        _rootNodeId.setValue(rootId);
    }

    /**
     * Returns the list of paths of expanded nodes.
     *
     * @return The list of paths of expanded nodes.
     */
    public List getExpandedNodes() {
        // Each entry is the text of one "node" element, in document order.
        return (List) _expandedNodes.getValue();
    }

    /**
     * Sets the list of paths of expanded nodes.
     *
     * @param values The list of paths of expanded nodes.
     */
    public void setExpandedNodes(List values) {
        _expandedNodes.setValue(values);
    }

    public String toString() {
        return new StringBuffer()
            .append("(").append(getName())
            .append(" root: ").append(getRoot())
            .append(" expandedNodes: ").append(getExpandedNodes())
            .append(")")
            .toString();
    }

    private final StringPreference _rootNodeId;
    private final ListPreference _expandedNodes;
    private static final String ROOT = "root";
    private static final String EXPANDED_NODES = "expandedNodes";
    private static final String EXPANDED_NODE = "node";
}
