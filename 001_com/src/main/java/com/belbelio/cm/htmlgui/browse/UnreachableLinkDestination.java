/*
 * Holds the check results for a link destination that could not be reached: the times, the HTTP
 * code, the error message and the source count. It sorts the destination into one of three kinds
 * from _type and the inherited _linkUrl. A non-null type means resolved internal. A null type
 * means external when the URL is not internal, and unresolved internal otherwise. getIconName uses
 * the same split to pick root.png, incompletePrefix.png, or the type name plus ".png".
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.oif.PseudoUri;

import java.util.Date;

@SuppressWarnings({"serial"})
public class UnreachableLinkDestination extends LinkDestination {

    private final Date _lastChecked;
    private final Date _brokenSince;
    private final String _httpCode;
    private final String _errorMessage;
    private final int _sourceCount;
    private final String _type;

    public UnreachableLinkDestination(
            PseudoUri linkUrl,
            Date lastChecked,
            Date brokenSince,
            int sourceCount,
            String type,
            String httpCode,
            String errorMessage)
    {
        super(linkUrl);
        _sourceCount = sourceCount;
        _type = type;
        _lastChecked = lastChecked;
        _brokenSince = brokenSince;
        _httpCode = httpCode;
        _errorMessage = errorMessage;
    }

    public Date getBrokenSince() {
        return _brokenSince;
    }

    public Date getLastChecked() {
        return _lastChecked;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public String getHttpCode() {
        return _httpCode;
    }

     public String getIconName(boolean longVersion) {
        if (isExternal()) {
            return "root.png";
        }

        if (isUnresolvedInternal()) {
            return "incompletePrefix.png";
        }

        return _type + ".png";
    }

    public int getSourceCount() {
        return _sourceCount;
    }

    public boolean isExternal() {
        return _type == null && !_linkUrl.isInternal();
    }

    public boolean isResolvedInternal() {
        return _type != null;
    }

    public boolean isUnresolvedInternal() {
        return _type == null && !isExternal();
    }

    // An unresolved internal link counts as absolute when its value begins with "/".
    public boolean isAbsoluteUnresolvedInternal() {
        return isUnresolvedInternal() && _linkUrl.getValue().startsWith("/");
    }

}
