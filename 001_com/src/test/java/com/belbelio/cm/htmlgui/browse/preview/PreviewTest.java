/*
 * Drives a logged-in browse session through the preview features and checks which content version
 * each way shows. The first test opens the preview browser, checks the edited heading and the form
 * of the generated URL, then switches the session between released and edited contents and reloads
 * the same frame URL. The second test opens the preview servlet in a new window and rewrites the
 * mode segment of its URL to reach the released version and an object with nothing to show.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * The preview of an object in the preview browser (the documents below /NPS/preview) and through
 * the preview servlets, with its edited and its released content.
 */
public class PreviewTest extends TestCase {

    public void testThePreviewBrowserShowsTheContentOfTheViewMode() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/news/launch");
        String browser = root.menu("Preview");
        // The frame URL is captured once so that the same address can be reloaded after the mode
        // has changed.
        String frame = BrowseUser.find(browser, "<iframe src=\"([^\"]*)\" name=\"nps_browser_frame\"");
        assertTrue(root.get(frame).indexOf("<h1>Product launch (update)</h1>") >= 0);
        assertTrue(root.url(), root.url().matches("/htmlgui/NPS/preview/b_\\w+/news/launch.html"));
        // a folder is shown by its index file
        root.get(root.url().replaceFirst("/launch.html$", ""));
        assertTrue(root.url().endsWith("/news/index.html") && root.page().indexOf("<h1>News</h1>") >= 0);

        root.get(root.browsePage());
        root.menu("Released contents and templates");
        root.get(frame);
        assertTrue(root.page().indexOf("<h1>Product launch</h1>") >= 0);
        root.get(root.browsePage());
        root.menu("Edited contents and templates");
    }

    public void testThePreviewServletsTakeTheModeFromTheUrl() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/news/launch");
        root.menu("Preview in a new window");
        String url = root.url();
        assertTrue(url, url.matches("/htmlgui/preview/\\w+/-/[^/]*/3/news/launch.html"));
        assertTrue(root.page().indexOf("<h1>Product launch (update)</h1>") >= 0);
        // Replacing the segment 3 before the object path with 0 asks for the released content, as
        // the next assert shows; the URL check above pins that segment to 3.
        String released = url.replaceFirst("/3/news/", "/0/news/");
        assertTrue(root.get(released).indexOf("<h1>Product launch</h1>") >= 0);
        root.get(url.replaceFirst("/3/news/launch", "/0/news/draft"));
        // An object path with nothing to show in mode 0 is answered with 404.
        assertEquals(404, root.status());
    }
}
