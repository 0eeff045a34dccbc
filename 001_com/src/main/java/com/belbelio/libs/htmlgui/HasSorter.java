package com.belbelio.libs.htmlgui;

import java.util.List;

/**
 * Interface for server pages which are able to sort lists 
 * depending on the current locale 
 */
public interface HasSorter {
    /**
     * Sort given list according to the current locale.
     */
    public void sortAccordingToLocale(List list);
}
