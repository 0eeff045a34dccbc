/*
 * Configures a view for one preview and converts between request path info of the form
 * "/NPS/preview/<pageName><objectPath>" and a page plus an object path. A config without a page
 * uses fixed settings, wants edited content and reports the page name "b". A config with a page
 * copies that page's view config. getMode adds flags for the preview filter, and getBrowseManager
 * finds the manager whose selection the HTML preview updates.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.util.PathUtils;

public class PreviewConfig extends ViewConfig {
    private static final String PREVIEW_FILTER_PATH = "/NPS/preview";

    /**
     * These flags are added onto the superclass mode in getMode.
     */
    private static final int MODE_SHOW_EDIT_BUTTONS = 0x0004;

    private static final int MODE_ENABLE_PM_SUPPORT = 0x0008;

    private final String _path;

    private final Page _page;

    
    /**
     * Returns null when the page has no view manager or its manager is not a BrowseManager.
     */
    static BrowseManager getBrowseManager(Page page) {
        ViewManager viewManager = ViewConfig.getViewManager(page);
        if (viewManager != null && !(viewManager instanceof BrowseManager)) {
            viewManager = null;
        }
        return (BrowseManager) viewManager;
    }

    PreviewConfig(String path) {
        super(false, false, "mastertemplate");
        _page = null;
        _path = path;
    }

    PreviewConfig(Page page, String path) {
        super(getViewConfig(page));
        _page = page;
        _path = path;
    }
    
    /**
     * For example, a superclass mode of 1 with edit markers shown gives 1 + 8 + 4 = 13; without
     * them it gives 9.
     */
    public int getMode() {
        int mode = super.getMode() + MODE_ENABLE_PM_SUPPORT;
        if (showEditMarkers()) {
            mode += MODE_SHOW_EDIT_BUTTONS;
        }
        return mode;
    }

    public String getPath() {
        return _path;
    }

    public Page getPage() {
        return _page;
    }

    /**
     * Without a page this is always true; with one it follows the copied view config.
     */
    public boolean wantsEditedContent() {
        if (_page == null) {
            return true;
        } else {
            return preferEditedContents();
        }
    }

    public String getPageName() {
        return (_page == null) ? "b" : getManagingPage(_page).getFullName();
    }

    public String getPreviewPrefix() {
        return getPreviewPrefix(getPageName());
    }

    /**
     * Returns the path of the previews of a page, e.g. "/NPS/preview/b_1".
     */
    static String getPreviewPrefix(String pageName) {
        return new StringBuffer()
                .append(PREVIEW_FILTER_PATH).append("/")
                .append(pageName)
                .toString();
    }

    /**
     * For page "b_1" and path "/a/b.html" this gives "/NPS/preview/b_1/a/b.html".
     */
    public String getPathInfo() {
        return new StringBuffer()
                .append(getPreviewPrefix())
                .append(getPath())
                .toString();
    }

    public static boolean isPreviewPathInfo(String pathInfo) {
        return pathInfo.startsWith(PREVIEW_FILTER_PATH);
    }

    /**
     * After the prefix is stripped, the first element of the rest names the page and the remainder
     * is the object path. Path info outside the prefix becomes a config with no page that uses the
     * whole string as its path.
     */
    public static PreviewConfig createFromPathInfo(String pathInfo) {
        if (pathInfo.startsWith(PREVIEW_FILTER_PATH)) {
            String subPath = pathInfo.substring(PREVIEW_FILTER_PATH.length());
            String[] previewParts = PathUtils.extractPrefixElements(subPath, 1);
            return new PreviewConfig(getPage(previewParts[0]), previewParts[1]);
        } else {
            return new PreviewConfig(null, pathInfo);
        }
    }
    
    /**
     * An unknown page name becomes an IllegalStateException instead of a checked exception, so it
     * reaches callers of createFromPathInfo unchecked.
     */
    private static Page getPage(String pageName) {
        Page page;
        try {
            page = SystemInfo.getInstance().getPageManager().getPage(pageName);
        } catch (PageException e) {
            throw new IllegalStateException(new StringBuffer()
                    .append("No page: ")
                    .append(pageName)
                    .toString());
        }
        return page;
    }

}
