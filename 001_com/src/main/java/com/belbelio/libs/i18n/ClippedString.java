/*
 * Extends a fixed localized string so that its rendered output keeps a clipped copy of the text
 * and the full text together, and marks that output as markup.
 */
package com.belbelio.libs.i18n;

import com.belbelio.libs.i18n.FixedLocalizedString;
import com.belbelio.libs.util.StringUtils;

/**
 * A {@link LocalizedString} that renders HTML as follows:
 * 
 * <pre>
 * &lt;span title='{completeString}'&gt;{clippedString}&lt;/span&gt;
 * </pre>
 * 
 * <p>Both {completeString} and {clippedString} are encoded for HTML output.</p>
 */
public class ClippedString extends FixedLocalizedString {

    private final int _maxLength;

    public ClippedString(String value, int maxLength) {
        super(value);
        _maxLength = maxLength;
    }

    /**
     * Two instances are equal only if the text and the clip length both match, so the same text
     * clipped to different lengths stays distinct.
     */
    public boolean equals(Object obj) {
        return obj instanceof ClippedString && super.equals(obj)
                && _maxLength == ((ClippedString) obj)._maxLength;
    }

    public int hashCode() {
        // Folds the clip length into the parent hash, in line with equals.
        return super.hashCode() * 31 + _maxLength;
    }

    public boolean containsMarkup() {
        return true;
    }
    
    protected String getLocalizedString() {
        String value = super.getLocalizedString();
        StringBuffer result = new StringBuffer();
        result.append("<span title='");
        result.append(StringUtils.encodeAsHtml(value));
        result.append("'>");
        // Clipping is applied to the raw value before encoding, so an HTML entity can never be cut
        // in half.
        result.append(StringUtils.encodeAsHtml(StringUtils.getClippedString(value, _maxLength)));
        result.append("</span>");
        return result.toString();
    }
}
