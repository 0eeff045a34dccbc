package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.util.Range;

import java.util.Map;

/**
 * A page that shows a {@link ListView}. The list view and its {@link ListRowView rows} ask the
 * page, their top-level view, for the URLs of their links and images.
 */
public interface ListViewSupportPage {

    /**
     * Returns the URL of the page that shows the object of a row, or null if a row links to no
     * page.
     *
     * @param objectProperties the properties of the row's object
     */
    public String getViewPageURLString(Map objectProperties);

    /**
     * Returns the URL of an image of the GUI.
     *
     * @param fileName the file name of the image
     */
    public HTTPURL getImageURL(String fileName);

    /**
     * Returns the URL of the page that deletes an object.
     *
     * @param objectId the id of the object
     */
    public String getURLStringForDeleteAction(String objectId);

    /**
     * Tells whether the rows show a link to the delete page.
     */
    public boolean wantsDeletePageLink();

    /**
     * Returns the URL that shows the given range of the list.
     */
    public String getURLStringForRange(Range range, ListView forView);

    /**
     * Returns the URL that shows the range after the given one.
     */
    public String getNextSearchResultURLString(Range range, ListView forView);

    /**
     * Returns the URL that shows the range before the given one.
     */
    public String getPreviousSearchResultURLString(Range range, ListView forView);

    /**
     * Returns the URL that shows the list with or without details.
     *
     * @param details "true" for the detailed list, "false" for the short one
     */
    public String getDetailedResultURLString(String details, ListView forView);
}
