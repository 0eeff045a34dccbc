/*
 * Regenerates the PDF of an existing object from the content its pdfSource link list points to. It
 * reuses the FopperPage request and upload flow, with object creation turned off.
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMLinkData;
import com.belbelio.libs.oif.cm.CMLinkListAttribute;
import com.belbelio.libs.oif.cm.CMLinkListValue;
import com.belbelio.libs.oif.cm.CMObjectHandle;

import java.util.Iterator;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * This page updates the pdf version of the selected object from its pdf source.
 *
 */
public class UpdatePage
extends FopperPage
{
    private static final LocalizedString TITLE = new LocalizedMessage(
            "fopperUpdatePage.title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString SUBTITLE = new LocalizedMessage(
            "fopperUpdatePage.subtitle", "com.belbelio.cm.htmlgui.browse.localizer");

    public UpdatePage(String templateId)
    throws TransformerConfigurationException, ParserConfigurationException,
            FactoryConfigurationError
    {
        super(templateId);
        setTitle(TITLE);
        setSubtitle(SUBTITLE);
    }

    /**
     * The selected object receives the new PDF instead of a newly created one.
     */
    protected boolean shouldCreateObject() {
        return false;
    }

    @Override
    protected CMObjectHandle getPdfSource()
            throws OifException, InvalidPdfSourceAttrException {
        // Reads the selection's content under the manager's view config; a missing or wrong
        // attribute, or an empty list, raises InvalidPdfSourceAttrException, which FopperPage
        // reports as a form error.
        ViewConfig viewConfig = getInputData().getManager().getViewConfig();
        CMLinkListValue pdfLinks = getPdfSourceAttrValue(
                getSelection(false).fetchContent(viewConfig));
        if (pdfLinks.getLinks().isEmpty()) {
            throw new InvalidPdfSourceAttrException();
        }
        // Only the first link is used, e.g. with two links the second is ignored.
        return ((CMLinkData) pdfLinks.getLinks().get(0)).fetchLink().getDestinationObjectHandle();
    }


    // -- Helper methods ------------------------------------------------------

    protected static boolean supportsPdfUpdate(Node node) {
        // True as soon as the class has a pdfSource attribute of link-list type; non-object nodes,
        // classes lacking it and any repository error while checking all give false, so the action
        // is hidden rather than failing.
        try {
            if (node instanceof ObjectNode) {
                CMObjectHandle objectHandle = ((ObjectNode) node).getObjectHandle();
                Iterator attrIt = objectHandle.fetchMiniObject().getObjClassHandle().fetchObjClass()
                        .getAttributes().iterator();
                while (attrIt.hasNext()) {
                    CMAttributeHandle attrH = (CMAttributeHandle) attrIt.next();
                    if (LINK_ATTR_PDF_SOURCE.equals(attrH.getAttributeName()) &&
                            attrH.fetchAttribute() instanceof CMLinkListAttribute) {
                        return true;
                    }
                }
            }
            return false;
        } catch (OifException e) {
            return false;
        }
    }
}
