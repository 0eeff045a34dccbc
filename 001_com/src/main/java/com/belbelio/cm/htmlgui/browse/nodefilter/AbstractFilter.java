/*
 * Abstract NodeFilter base that adds no state or behavior.
 */
package com.belbelio.cm.htmlgui.browse.nodefilter;

public abstract class AbstractFilter implements NodeFilter {
    protected AbstractFilter() {}
}
