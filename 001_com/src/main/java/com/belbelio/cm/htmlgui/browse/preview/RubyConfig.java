/*
 * Builds preview URIs for a CM object and reads the object id back out of such a path. A permalink
 * takes priority, and otherwise the Rails-style mapping is used. Both formatting and parsing turn
 * the mapping's :id and :name placeholders into MessageFormat arguments {0} and {1}.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.cm.CMMiniObject;

import java.text.MessageFormat;
import java.text.ParseException;

public class RubyConfig implements UriComputation {

    private final CMMiniObject _object;
    private final String _railsMapping;

    protected RubyConfig(CMMiniObject object, String railsMapping) {
        _object = object;
        _railsMapping = railsMapping;
    }

    String getPreviewPath(String contextPath) {
        String path;
        // A non-null permalink bypasses the mapping entirely and becomes the path after a leading
        // slash.
        if (_object.getPermalink() != null) {
            path = '/' + _object.getPermalink();
        } else {
            // For example, the mapping "/objects/:id/:name" becomes the pattern
            // "/objects/{0}/{1}", filled with the object's id and name.
            path = MessageFormat.format(adjustMapping(_railsMapping),
                    _object.getId(), _object.getName());
        }
        return getBasePath(contextPath) + path;
    }

    @Override
    public String getPreviewPath() {
        return getPreviewPath(SystemInfo.getInstance().getContextPath());
    }

    /** @param contextPath E.g. '/railsapp'. */
    public static String getBasePath(String contextPath) {
        return contextPath;
    }

    public static String getBasePath() {
        return getBasePath(SystemInfo.getInstance().getContextPath());
    }

    /**
     * @throws IllegalArgumentException If the Ruby-path (<code>path</code>) contains no object id.
     */
    public static String getObjectId(String path, String railsMapping) {
        Object[] parsed = parse(path, railsMapping);
        // The parse result has one slot per highest argument index, so it is empty when the
        // mapping contains neither placeholder.
        if (parsed.length < 1) {
            throw new IllegalArgumentException("Missing object id in rails"
                    + " mapping path (pattern mismatch): " + path);
        }
        String objIdAsString = (String) parsed[0];
        // A mapping with only :name yields a slot 0 that is null.
        if (objIdAsString == null) {
            throw new IllegalArgumentException("Missing object id in rails"
                    + " mapping path (no data): " + path);
        }
        try {
            // The parse only validates that the id is numeric; the original string is returned
            // unchanged.
            Integer.parseInt(objIdAsString);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid object id in rails mapping path: " + path, e);
        }
        return objIdAsString;
    }

    private static Object[] parse(String path, String railsMapping) {
        try {
            return new MessageFormat(adjustMapping(railsMapping)).parse(path);
        } catch (ParseException e) {
            throw new IllegalArgumentException("No Ruby path: " + path, e);
        }
    }

    private static String adjustMapping(String railsMapping) {
        railsMapping = railsMapping.replace(":id", "{0}");
        railsMapping = railsMapping.replace(":name", "{1}");
        return railsMapping;
    }
}
