package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.bookmark.BookmarkFolderNode;
import com.belbelio.cm.htmlgui.browse.clipboard.Clipboard;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.oif.OifException;

import java.io.IOException;

/**
 * Gives browse views their node set, clipboard, user menu and label-length setting.
 */
public interface ViewManager {

    NodeSet getNodeSet();

    Clipboard getClipboard();

    BookmarkFolderNode getUserMenu();

    boolean useLongLabels();

    void reset() throws OifException, IOException;
}
