/*
 * A GuiSubpage with only an OK button. When entered, it takes a message string from its input data
 * and writes it as the page body. The input data may be this class's Data or
 * ConfirmationPage.Data, and the dialog never reports any affected nodes.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Dialog that shows the single message handed in through AlertPage.Data or
 * ConfirmationPage.Data.
 */
public class AlertPage extends GuiSubpage {

    static LocalizedString TITLE =
        new LocalizedMessage("alert_page_title", "com.belbelio.cm.htmlgui.browse.BrowsePage");

    private String _message;


    public AlertPage(String name) {
        super(name, true, false, OK_BUTTON);
        setTitle(TITLE);
    }

    protected boolean useTableForFields() {
        return false;
    }

    protected void entered(RequestContext context, BasicInputData dataObject)
        throws IOException, PageException
    {
        // Input data of any other type fails the cast to Data with a ClassCastException.
        super.entered(context, dataObject);
        // The actions that collect failures hand their message in as ConfirmationPage.Data.
        _message = dataObject instanceof ConfirmationPage.Data
            ? ((ConfirmationPage.Data) dataObject).getMessage()
            : ((Data) dataObject).getMessage();
    }

    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        out.write(_message);
    }

    /**
     * Final and always empty, so no subclass can make this dialog report affected nodes.
     */
    protected final List filterAffectedNodes(List nodes) {
        return Collections.EMPTY_LIST;
    }


    public static class Data extends BasicInputData {

        private String _message;

        public Data(ViewManager manager, String message) {
            // Passes an empty node list to BasicInputData, so the alert carries no nodes, only its
            // message.
            super(manager, Collections.EMPTY_LIST, false, null);

            _message = message;
        }

        public String getMessage() {
            return _message;
        }
    }
}
