/*
 * Runs searches through a browse session against the seeded objects and checks the listed results.
 * The search page's script defines its fields and predicates as numbered entries, so the helper
 * reads the form values from the page instead of fixing them in the test. The first test submits
 * one condition and then two, the second with a relative date. The second test calls the toolbar
 * search form by URL and follows a result link to its object page.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

import java.net.URLDecoder;

/**
 * The simple search of the toolbar and the search page with its conditions, and opening a
 * result.
 */
public class SearchTest extends TestCase {

    /** The index of a field, or of an option of it, in the lines the page's script builds. */
    private static String index(String page, String field, String option) {
        // Captures the text inside new Array(...) of the field's entry, which is the list of its
        // predicate options.
        String options = BrowseUser.find(page, "subject\\[\\d+\\]=\\{name:\"" + field
                + "\", predicate:new Array\\((.*?)\\)\\}\n");
        // Without an option the field's own index is returned; with one, the options before it are
        // counted. Splitting that prefix at {name: gives one piece more than the options it holds,
        // so a prefix with two options yields 3 pieces and the result 2. An option missing from
        // the list makes indexOf return -1 and substring throw.
        return option == null ? BrowseUser.find(page, "subject\\[(\\d+)\\]=\\{name:\"" + field + "\"")
                : String.valueOf(options.substring(0, options.indexOf("{name:\"" + option + "\""))
                        .split("\\{name:").length - 1);
    }

    public void testConditionsWithARelativeDate() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/");
        String page = root.menu("Search");
        String title = index(page, "Title", null);
        String changed = index(page, "Last change", null);
        // The position value names the condition rows that are sent; the second search widens it
        // to 0-0.1-1 for the added row with suffix _1.
        root.submit("search", new String[] {"!position", "0-0", "!searchSubj_0", title,
            "!searchPra_0", index(page, "Title", "contains"), "!searchObj_0", "launch"}, null);
        String results = BrowseUser.text(root.list());
        assertTrue(results, results.indexOf("/news/ launch") >= 0 && results.indexOf("/intern/ launch") >= 0);
        // the seeded objects were last changed before today
        root.submit("search", new String[] {"!position", "0-0.1-1", "!searchSubj_0", title,
            "!searchPra_0", "0", "!searchObj_0", "launch", "!searchSubj_1", changed,
            "!searchPra_1", index(page, "Last change", "since"), "!searchObj_1", "0"}, null);
        // The count line of the page, not the result list, shows that nothing matched.
        assertTrue(BrowseUser.text(root.page()).indexOf("Results: 0") >= 0);
    }

    public void testTheToolbarSearchAndOpeningAResult() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        String browse = root.select("/");
        // The toolbar form's hidden action value also prefixes its field names, so it is read from
        // the page and reused for each query parameter.
        String action = BrowseUser.find(browse, "name=\"searchPanel\".*?name=\"action\" value=\"([^\"]*)\"");
        root.get(BrowseUser.find(browse, "<form action=\"([^\"]*)\"[^>]*name=\"searchPanel\"")
                + "?action=" + action + "&" + action + ".query=launch&" + action + ".ok=go");
        assertTrue(root.page().indexOf("<h1>Search</h1>") >= 0);
        String list = root.list();
        assertTrue(BrowseUser.text(list).indexOf("Product launch") >= 0);
        // Follows the open link of the result row whose link carries n=2003.
        root.get(BrowseUser.find(list, "ow\\('([^']*n=2003)'"));
        // The URL is decoded first because the object path arrives escaped in the query string.
        assertTrue(root.url(), URLDecoder.decode(root.url(), "UTF-8").indexOf("object_path=/news/launch") >= 0);
        assertTrue(root.page().indexOf("<title>Home/News/Product launch") >= 0);
    }
}
