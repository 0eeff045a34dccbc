/*
 * Holds ready-made display values for one link (icon markup, display URI, title, follow-link
 * markup and a completeness flag) and returns them unchanged from plain getters. Its source and
 * target handles are wrapped in ObjectTool instances only when requested, using the same inspector
 * and request context.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.RequestContext;

public class LinkTool extends AbstractTool {
    private final String _iconMarkup;
    private final String _displayUri;
    private final boolean _isComplete;
    private final String _followLinkMarkup;
    private final String _title;
    /**
     * The inspector and context are used only to build the ObjectTools returned by the source and
     * target getters.
     */
    private final ValueInspector _inspector;
    private final RequestContext _context;
    private final CMObjectHandle _sourceObjectHandle;
    private final CMObjectHandle _targetObjectHandle;

    LinkTool(
            ValueInspector inspector,
            RequestContext context,
            String iconMarkup,
            String displayUri,
            String title,
            String followLinkMarkup,
            boolean isComplete,
            CMObjectHandle sourceObjectHandle,
            CMObjectHandle targetObjectHandle) {
        super("Link");
        _iconMarkup = iconMarkup;
        _displayUri = displayUri;
        _followLinkMarkup = followLinkMarkup;
        _title = title;
        _isComplete = isComplete;
        _inspector = inspector;
        _context = context;
        _sourceObjectHandle = sourceObjectHandle;
        _targetObjectHandle = targetObjectHandle;
    }

    public String getIconMarkup() {
        return _iconMarkup;
    }

    public boolean getIsComplete() {
        return _isComplete;
    }

    public String getDisplayUri() {
        return _displayUri;
    }

    public String getTitle() {
        return _title;
    }

    public String getFollowLinkMarkup() {
        return _followLinkMarkup;
    }

    /**
     * Each call logs the access and builds a fresh ObjectTool, so repeated calls never return the
     * same instance. It returns null when no source handle was given.
     */
    public ObjectTool getSourceObject() {
        logGetter("sourceObject");
        return _sourceObjectHandle == null? null
                : new ObjectTool(_inspector, _context, _sourceObjectHandle);
    }

    /**
     * Works like the source getter but uses the target handle, and returns null when that handle
     * is null.
     */
    public ObjectTool getTargetObject() {
        logGetter("targetObject");
        return _targetObjectHandle == null? null
                : new ObjectTool(_inspector, _context, _targetObjectHandle);
    }
}
