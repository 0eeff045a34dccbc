/*
 * Document manager whose output encoding is the export charset from SystemInfo, read on each call.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.pm.AbstractDocumentManager;

public class DocumentManager extends AbstractDocumentManager {

    public String getOutputEncoding() {
        return SystemInfo.getInstance().getExportCharset();
    }

}
