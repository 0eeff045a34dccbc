package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.Range;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ecs.html.A;
import org.apache.ecs.html.P;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * Abstract superclass for views that display a list of views of type ListRowView.
 */
public abstract class ListView extends View {
    /** the base-name of all ListRowViews */
    public static String VIEW_LIST_ROW = "listRowView"; //$NON-NLS-1$

    /**
     * Used instead of plain spaces so the gaps around the page numbers stay in the rendered HTML.
     */
    private static final String blank = "&nbsp;"; //$NON-NLS-1$

    // keywords for parameters and language keywords
    /** Keyword of the parameter to hold the required list-view for a request. */
    public static final String KEY_COUNT = "count"; //$NON-NLS-1$
    /** Default name of the parameter holding the search offset. */
    public static final String KEY_SEARCH_OFFSET = "searchOffset"; //$NON-NLS-1$
    /** Keyword of the parameter to hold the details */
    public static final String KEY_DETAILS = "details"; //$NON-NLS-1$
    public static final String KEY_RESULT_LIST = "resultList"; //$NON-NLS-1$
    public static final String KEY_RANGE = "range"; //$NON-NLS-1$


    public static final String LCL_NO_RESULTS_FOUND = "no_results_found"; //$NON-NLS-1$
    protected static final String LCL_DISPLAYING_FROM_TO = "display_from_to"; //$NON-NLS-1$
    protected static final String LCL_GO_TO_RESULT_PAGE = "go_to_result_page"; //$NON-NLS-1$
    protected static final String LCL_DISPLAYING_ALL = "display_all"; //$NON-NLS-1$
    protected static final String LCL_PREVIOUS = "previous"; //$NON-NLS-1$
    protected static final String LCL_NEXT = "next"; //$NON-NLS-1$
    protected static final String LCL_OBJECT = "object"; //$NON-NLS-1$
    protected static final String LCL_OBJECTS = "objects"; //$NON-NLS-1$
    protected static final String LCL_SHOW_MORE_DETAILS = "more_details"; //$NON-NLS-1$
    protected static final String LCL_SHOW_LESS_DETAILS = "less_details"; //$NON-NLS-1$


    // the range of items currently shown
    protected Range _range;
    protected List _fullList;
    // Depending on _range this is a subList of _fullList
    protected List _list;
    // if this is set true then the elements of _list are displayed with details
    protected boolean _withDetails;

    private final int _preferredDisplayLength;
    private String _searchOffsetParameterName;
    private String _detailsParameterName;

    /**
     * preferredDisplayLength is the page size for both the shown range and the page shortcuts.
     * getShortcuts divides by it, so it must be positive.
     */
    public ListView(int preferredDisplayLength) {
        super();

        _preferredDisplayLength = preferredDisplayLength;
        _withDetails = false;
        _fullList = null;
        _list = null;
        _range = null;
        setSearchOffsetParameterName(KEY_SEARCH_OFFSET);
        setDetailsParameterName(KEY_DETAILS);
    }

    public ListView(int preferredDisplayLength, boolean withDetails) {
        this(preferredDisplayLength);

        _withDetails = withDetails;
    }

    /** Returns the ListRowView to be used. */
    protected abstract ListRowView getListRowView();

    /** By default the id is taken from the entries map by using the primary key name as key. */
    protected String getObjectIdFromProperties(Map objectProperties) {
        // Yields null when the primary key is absent. The value must be a String, or the cast
        // throws ClassCastException.
        return (String)objectProperties.get(getPrimaryKeyName());
    }

    protected abstract String getPrimaryKeyName();

    /** Range of items currently displayed on the page (relative to the hole list). */
    public Range getRange() {
     return _range;
    }

    /** The property that is used by the client of the ListView to transport the begin of the subList of the hole list that should be shown. */
    public void setSearchOffsetParameterName (String parameterName) {
        _searchOffsetParameterName = parameterName;
    }

    /** The property that is used by the client of the ListView to transport the begin of the subList of the hole list that should be shown. */
    public String getSearchOffsetParameterName() {
        return _searchOffsetParameterName;
    }

    public void setDetailsParameterName(String name) {
        _detailsParameterName = name;
    }

    public String getDetailsParameterName() {
        return _detailsParameterName;
    }

    /** This ListView has some data to display. */
    public boolean hasList() {
        return _list != null;
    }

    /** The subset of the full list which is currently displayed on this page. */
    public List getList() {
        return _list;
    }

    /** The full list of all objects this view works on. */
    public List getFullList() {
        return _fullList;
    }

    /** Sets the full list of all objects this view works on.
     *  Also callculates the range of items to display on the page and registers listRowViews for output
     *  of the items in that subrange.
     */
    public void setList(List fullList){
        _fullList = fullList;
        if (fullList != null) {
            _range = rangeToShowForCount(fullList.size());
            // Only a view onto _fullList, not a copy. The range from rangeToShowForCount lies
            // within the list: with 25 items, page size 10 and offset 20 this is subList(20, 25).
            _list = _fullList.subList(_range.getLocation(),_range.getLocation() + _range.getLength());

            // Erstellt entsprechende ListRow Unterviews, die zur Listen-Darstellung verwendet werden
            try {
                Iterator iterator = _list.iterator();
                int counter = 0;
                // Never reassigned here, so every row gets a null section name.
                String sectionName = null;
                while (iterator.hasNext()) {
                    Object entry = iterator.next();
                    // Entries that are not Maps get no row view and do not advance counter, so the
                    // row names stay consecutive.
                    if (!(entry instanceof Map)) continue;

                    Map objectProperties = (Map) entry;

                    ListRowView listRowView = getListRowView();
                    listRowView.setObjectId(getObjectIdFromProperties(objectProperties));
                    listRowView.setObjectProperties(objectProperties);
                    listRowView.setListView(this);
                    listRowView.setSectionName(sectionName);

                    // Registers rows as listRowView0, listRowView1, and so on. A clash surfaces as
                    // NameAlreadyUsedException, which is rethrown unchecked below.
                    registerSubView(listRowView, VIEW_LIST_ROW + counter);
                    counter++;
                }
            } catch (NameAlreadyUsedException exception) {
                // this is a not-recoverable error
                throw new RuntimeException(exception.toString());
            }
        }
    }

    /** Creates a button to jump to the next page of results. */
    protected String nextButton() {
        A link = new A();
        ListViewSupportPage page = getListViewSupportPage();

        link.setTagText(getLocalizedString(LCL_NEXT));
        link.setHref(page.getNextSearchResultURLString(_range, this));
        return link.toString();
    }
    /** Creates a button to jump to the previous page of results. */
    protected String previousButton() {
        A link =  new A();
        ListViewSupportPage page = getListViewSupportPage();

        link.setTagText(getLocalizedString(LCL_PREVIOUS));
        // Back by a page size, not by the rows shown: a short last page holds fewer.
        link.setHref(page.getPreviousSearchResultURLString(new Range(_range.getLocation(), _preferredDisplayLength), this));
        return link.toString();
    }

    /** Returns the name for one single item. */
    protected String getObjectName() {
        return getLocalizedString(LCL_OBJECT);
    }

    /** Returns the name for a list of items. */
    protected String getObjectsName() {
        return getLocalizedString(LCL_OBJECTS);
    }
    /**
     * Returns the shortcuts (Button with numbers of pages for the search result) as an String
     *
     * @return String the html representation of the shortcuts
     **/
    public String getShortcuts() {
        ListViewSupportPage page = getListViewSupportPage();
        // Requires setList to have been called with a non-null list and a range computed for it.
        int fullCount = _fullList.size();
        // calculate shortcuts
        int offset = 0;
        int pageSize = _preferredDisplayLength;
        StringBuffer pageShortcuts = new StringBuffer();
        // set up complete and incomplete pages
        int noPages = fullCount / pageSize;
        int lastPage = fullCount % pageSize;
        // Declared outside the loop because after it i equals noPages and numbers the trailing
        // partial page.
        int i = 0;
        // add short cuts if result count > preferred display

        if (fullCount > pageSize) {
        // Shortcuts only appear when the list does not fit on one page. Otherwise an empty string
        // is returned.
        pageShortcuts.append(blank);
        pageShortcuts.append(blank);
        pageShortcuts.append(blank);
        for (; i < noPages; i++) {
            A link = new A();
            Range rangeForLink = new Range(0, 0);

            rangeForLink.setLength(pageSize);
            offset = i * pageSize;
            rangeForLink.setLocation(offset);
            String tagText = (new Integer(i + 1)).toString();
            link.setTagText(tagText);
            link.setHref(page.getURLStringForRange(rangeForLink, this));
            // The current page is shown as plain text. This only matches when the current offset
            // is an exact multiple of pageSize.
            if (offset != _range.getLocation()) { //map the fragment-identifier to the KEY_RANGE of page
                pageShortcuts.append(link.toString());
            } else {
                pageShortcuts.append(tagText);
            }

            pageShortcuts.append("  "); // blank can be special character & nbsp in html
            pageShortcuts.append(blank);
            pageShortcuts.append(blank);
            }
            if (lastPage != 0) { // now add incomplete page if necessary
                A link = new A();
                Range rangeForLink = new Range(0, 0);
                // Same value as offset below, since i equals noPages after the loop.
                int location = noPages * pageSize;

                offset = i * pageSize;
                rangeForLink.setLength(_range.getLength());
                rangeForLink.setLocation(offset);
                String tagText = (new Integer(i + 1)).toString();
                link.setTagText(tagText);
                link.setHref(page.getURLStringForRange(rangeForLink, this));
                if (location != _range.getLocation()) { //map the fragment-identifier to the KEY_RANGE of page
                    pageShortcuts.append(link.toString());
                } else {
                    pageShortcuts.append(tagText);
                }
            }
        }
        return pageShortcuts.toString();
    }

    /**
     * Returns the sectionLinks (count of objects an the section for information + begin/ end of available results) as an String
     *
     * @return String the html representation of the sectionLinks
     **/
    protected String getSectionLinks() {
        // calculate
        int fullCount = _fullList.size();
        // start the result string
        StringBuffer displayMessage = new StringBuffer();
        String previous = "";
        String next = "";

        // put message or list of links in place
        // write info message about what we are dealing with and
        // make case differentiation concerning singular and plural
        if (fullCount > 0) {
            displayMessage.append(fullCount);
            displayMessage.append(" ");

            if (fullCount == 1) { // display message is split into two parts (ugly)
                displayMessage.append(getObjectName());
            } else {
                displayMessage.append(getObjectsName());
            }
            displayMessage.append(", ");
            // A range shorter than the full list means only a part is shown.
            if (_range.getLength() != fullCount) {
                displayMessage.append(getLocalizedString(LCL_DISPLAYING_FROM_TO) + ": "); //(Von ... bis ... werden angezeigt: ...)
            } else {
                displayMessage.append(getLocalizedString(LCL_DISPLAYING_ALL));    // (z.B. 8 Objekte zum Anzeigen)
            }
            // Separation of links and messages for more clearance:
            // ... if there ar less results than can be displayed at once, there is nothing to navigate.
            if (_range.getLength() != fullCount
                        && (_range.getLocation() > 0
                            || _range.getLocation() + _range.getLength() < fullCount)) {
                // ... okay, so there are some pages to navigate:
                // If we don't see the top of the list, we present the previos button
                if (_range.getLocation() > 0) {
                    previous += "&nbsp;&nbsp;&nbsp;&nbsp;";
                    previous += previousButton();
                }
                // If we don't see the bottom of the list, we present the next button
                if (_range.getLocation() + _range.getLength() < fullCount) {
                    next += "&nbsp;&nbsp;&nbsp;&nbsp;";
                    next += nextButton();
                }
            }
            // Order of output: previous link, page numbers, next link. Each part is empty when it
            // does not apply.
            displayMessage.append(previous);
            displayMessage.append(getShortcuts());
            displayMessage.append(next);
        }

        // Wrap the results in a P tag
        P paragraph = new P();

        paragraph.setNeedClosingTag(true);
        paragraph.setTagText(displayMessage.toString());
        return paragraph.toString();
    }

    /**
     * Compute the correct range length to be shown on one page
     **/
    protected Range rangeToShowForCount(int objectCount) {
        // The top-level view must be a StatelessPage, or the cast fails.
        StatelessPage page = (StatelessPage)getTopLevelView();

        Range r = new Range(0, 0);

        // Expects the offset parameter to be an Integer.
        r.setLocation((Integer)page.getParameter(getSearchOffsetParameterName()));
        r.setLength(_preferredDisplayLength);
        // An offset at or past the end snaps to the last full page. With 25 items, length 10 and
        // offset 30, the new offset is 15. With 5 items it falls back to 0.
        if (r.getLocation() >= objectCount) {
            int newOffset = objectCount - r.getLength();
            if (newOffset < 0) {
                r.setLocation(0);
            } else {
                r.setLocation(newOffset);
            }
        }
        // Clips the length at the end of the list. Offset 20 with 25 items gives an end of 30, so
        // the length becomes 5.
        int endOffset = r.getLocation() + r.getLength();
        if (endOffset > objectCount) {
            endOffset = objectCount;
            r.setLength(endOffset - r.getLocation());
        }

        return r;
    }

    protected ListViewSupportPage getListViewSupportPage() {
        // The top-level view must be a ListViewSupportPage for the navigation links.
        return (ListViewSupportPage)getTopLevelView();
    }

    protected String getDetailsButtonText(boolean listHasDetails) {
        return getLocalizedString(listHasDetails ? LCL_SHOW_LESS_DETAILS: LCL_SHOW_MORE_DETAILS);
    }

    /**
     *  Returns the Button which shows or hides details.
     */
    protected String getDetailsButton() {
        A link = new A();
        ListViewSupportPage page = getListViewSupportPage();
        StatelessPage topLevelPage = (StatelessPage)getTopLevelView();
        // Boolean.valueOf yields true only for "true", ignoring case. A missing parameter means no
        // details. The value is also stored in _withDetails.
        _withDetails = Boolean.valueOf((String)topLevelPage.getParameter(getDetailsParameterName())).booleanValue();
        link.setTagText(getDetailsButtonText(_withDetails));
        // The link carries the opposite state, so following it toggles the details.
        link.setHref(page.getDetailedResultURLString((new Boolean(!_withDetails)).toString(), this));
        return link.toString();
    }

    /** Returns the tableView-header. */
    public String getViewHeader() {
        // Tests the stored flag. getDetailsButton below reloads it from the request only while
        // this header is built.
        if (_withDetails) {
            Table table = new Table();
            table.setWidth("100%");

            TR tr = new TR();
            table.addElement(tr);

            TD td = new TD(getSectionLinks());
            td.setAlign("left");
            tr.addElement(td);

            td = new TD(getDetailsButton());
            td.setAlign("right");
            tr.addElement(td);

            return table.toString();
        } else {
            return getSectionLinks();
        }
    }

    /**
     * Returns the stored flag without reading the request, unlike isDetailed.
     */
    public boolean withDetails() {
        return _withDetails;
    }

    /** Reads from the page's details parameter whether details are displayed and remembers it. */
    public boolean isDetailed() {
        StatelessPage page = (StatelessPage)getTopLevelView();
        _withDetails = Boolean.valueOf((String)page.getParameter(getDetailsParameterName())).booleanValue();

        return _withDetails;
    }
}
