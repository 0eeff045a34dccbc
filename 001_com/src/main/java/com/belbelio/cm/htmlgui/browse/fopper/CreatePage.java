/*
 * Page that creates a new object from the currently selected source object by answering the hooks
 * of its FopperPage base. shouldCreateObject is always true, and the PDF source is the selection's
 * handle. The new object's title is the selection's clipped title. finalizeContent makes sure the
 * new content's PDF source link list points back at the selection's path.
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMLinkListValue;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreatePage extends FopperPage {
    private static Log _log = LogFactory.getLog(CreatePage.class);

    private static final LocalizedString TITLE = new LocalizedMessage(
            "fopperCreatePage.title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString SUBTITLE = new LocalizedMessage(
            "fopperCreatePage.subtitle", "com.belbelio.cm.htmlgui.browse.localizer");


    public CreatePage(String name)
            throws TransformerConfigurationException, ParserConfigurationException,
                    FactoryConfigurationError {
        super(name);
        setTitle(TITLE);
        setSubtitle(SUBTITLE);
    }


    @Override
    protected boolean shouldCreateObject() {
        return true;
    }

    @Override
    protected CMObjectHandle getPdfSource() {
        return getSelection(false).getObjectHandle();
    }

    /**
     * Reads the PDF source link list through getPdfSourceAttrValue and, only when it holds no
     * links, sets it to a one-element list whose single link targets the selection's path.
     */
    @Override
    protected void finalizeContent(
            RequestContext context, CMObjectManager objectManager, CMModifiableContent content)
            throws PageException {
        try {
            CMLinkListValue pdfSource = getPdfSourceAttrValue(content);
            _log.debug("pdfSource: " + pdfSource);
            _log.debug(" links: " + pdfSource.getLinks());
            // Testing for emptiness means a link list that already has entries is kept exactly as
            // it is and never overwritten.
            if (pdfSource.getLinks().isEmpty()) {
                List values = new ArrayList(1);
                CMModifableLinkData link = new CMModifableLinkData(false, false, false);
                link.setDestination(getSelection(false).getPath());
                values.add(link);
                pdfSource.setValue(values);
            }
        } catch (InvalidPdfSourceAttrException e) {
            // content without a usable PDF source attribute is left unchanged
        }
    }

    /**
     * Resolves the selection's TITLE_CLIPPED property against the input data manager's current
     * view config and returns that string unchanged, including null when the property yields none.
     */
    @Override
    protected String getNewObjectTitle(CMObjectHandle object) {
        ViewConfig viewConfig = getInputData().getManager().getViewConfig();
        String pathTitleWithoutLength = (String) getSelection(
                false).getPropertyValue(ColumnSpecification.TITLE_CLIPPED, null, viewConfig);
        return pathTitleWithoutLength;
    }

}
