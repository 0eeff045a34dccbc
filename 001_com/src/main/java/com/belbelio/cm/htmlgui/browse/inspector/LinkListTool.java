package com.belbelio.cm.htmlgui.browse.inspector;

import java.util.List;

/**
 * Template tool for a link list attribute. Its raw value is the list of LinkTool objects built by
 * InspectorUtil.
 */
public class LinkListTool extends AbstractAttributeTool {

    static final String LINKLIST = "linklist";

    private boolean _isEmptyValueEditable;

    LinkListTool(
        String label,
        List links,
        boolean isMandatory,
        EditMarkup editMarkup,
        boolean isEmptyValueEditable)
    {
        super(label, links, LINKLIST, isMandatory, editMarkup);

        // The null check follows super because the base constructor must be called first.
        if (links == null) {
            throw new IllegalArgumentException("Links must not be null.");
        }

        _isEmptyValueEditable = isEmptyValueEditable;
    }

    /**
     * Returns the markup shown in place of an empty link list.
     *
     * @return the placeholder
     */
    public String getPlaceholderForEmpty() {
        logGetter("placeholderForEmpty");
        return "&lsaquo;\u00a0.\u00a0.\u00a0.\u00a0&rsaquo;";
    }

    /**
     * A list containing {@link LinkTool} objects.
     */
    public List getLinks() {
        logGetter("links");
        return (List) getRawValue();
    }

    /**
     * Tells whether providing a list of links is allowed in case this list is currently empty.
     */
    public boolean getIsEmptyAndEditingAllowed() {
        logGetter("isEmptyAndEditingAllowed");
        // Editing an empty list is offered only if it is permitted, the list is empty and there is
        // edit markup to show.
        return _isEmptyValueEditable &&
               ((List) getRawValue()).isEmpty() &&
               ! isEditMarkupEmpty();
    }
}
