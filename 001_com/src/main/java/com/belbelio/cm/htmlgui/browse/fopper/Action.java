/*
 * Menu action that opens a PDF-producing subpage for the first selected node. It passes that node
 * and the configured download URL, debug URL, XSL path and template name in a
 * FopperPage.InputData. Construction registers the subclass's page class under its page name, so
 * the setters only need to run before execute.
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menuaction.AbstractObjectAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

public abstract class Action extends AbstractObjectAction {

    private String _pdfDownloadUrl;
    private String _pdfDebugUrl;
    private String _xslPath;
    private String _pdfTemplateName;


    /**
     * The page class is added only when GuiPages has nothing under the page name, so a later
     * Action with the same name keeps the first registration.
     */
    public Action() {
        if (GuiPages.getInstance().get(getPageName()) == null) {
            GuiPages.getInstance().add(getPageName(), getPageClass());
        }
    }


    public void setXslPath(String xslPath) {
        _xslPath = xslPath;
    }

    public void setPdfDownloadUrl(String pdfDownloadUrl) {
        _pdfDownloadUrl = pdfDownloadUrl;
    }

    public void setPdfDebugUrl(String pdfDebugUrl) {
        _pdfDebugUrl = pdfDebugUrl;
    }

    public void setPdfTemplateName(String pdfTemplateName) {
        _pdfTemplateName = pdfTemplateName;
    }


    @Override
    protected void execute(
            ViewManager manager,
            RequestContext context,
            List nodes,
            boolean tryToKeepSelection)
            throws IOException, PageException {
        // Only nodes.get(0) is read, so the list must hold at least one node; unset fields are
        // passed as null.
        GuiSubpage.BasicInputData data = new FopperPage.InputData(
                manager,
                (Node) nodes.get(0),
                false,
                tryToKeepSelection,
                _pdfDownloadUrl,
                _pdfDebugUrl,
                _xslPath,
                _pdfTemplateName);
        Subpage.enter(context, getPageName(), data, null, null, Boolean.TRUE);
    }

    protected abstract String getPageName();
    protected abstract Class getPageClass();
}
