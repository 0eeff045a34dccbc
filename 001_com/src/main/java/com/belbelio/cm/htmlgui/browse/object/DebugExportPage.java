/*
 * Shows the debug export report of one object inside an iframe and toggles between a short and a
 * detailed report. entered fetches the object, resets to the short form and creates a fresh
 * iframe. prepareForRendering fetches the report again before each rendering, using the current
 * detail flag and the view config's preferences, as a map from file name to report text.
 * renderFields writes every report into the iframe, and the bottom button flips the detail flag
 * through buttonPressed so that the next rendering fetches the other form.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.IframeBox;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class DebugExportPage extends ObjectNodeSubpage implements
        SubmitButtonListener {

    /**
     * Localizer key of the text shown in place of an empty report.
     */
    public static final String NO_DEBUG_ERRORS_FOUND = "no_debug_errors_found";

    private static final String SHOW_DETAILED_DEBUG =
    "show_detailed_debugexport";

    private static final String SHOW_SHORT_DEBUG = "show_short_debugexport";

    private SubmitButton _displayDetailsButton;

    private Map _debugOutput;

    private CMObject _cmObject;

    private boolean _isDetailed = false;

    private IframeBox _iframeBox;

    public DebugExportPage(String name) {
        // The page offers only a Close button; the detail toggle is drawn separately in
        // renderBottomArea.
        super(name, true, false, CLOSE_BUTTON);
        setTitle(new LocalizedMessage("debug_export_page_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    protected boolean isAllowedOnObjectType(CMObjectType type) {
        // Matches the availability check of the menu action that opens this page.
        return type.allowsTemplateUsage();
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();
        getForm().setSequenceRestriction(Control.NONE);
        _displayDetailsButton = new SubmitButton("detailedButton2");
        _displayDetailsButton.addSubmitButtonListener(this);
        getForm().add(_displayDetailsButton);
    }

    protected void entered(RequestContext context,
            GuiSubpage.BasicInputData dataObject) throws IOException,
            PageException {

        super.entered(context, dataObject);
        // Each new entry starts with the short report, whatever was chosen last time.
        _isDetailed = false;

        ObjectNode node = (ObjectNode) getAffectedNode();
        try {
            CMObjectHandle objHandle = node.getObjectHandle();
            _cmObject = objHandle.fetchObject(true);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }

        // A new iframe per entry, so content written for an earlier object is not reused.
        _iframeBox = new IframeBox("report");
    }

    protected void prepareForRendering(RequestContext context)
            throws IOException, PageException {

        super.prepareForRendering(context);

        CMObjectManager objectManager = SessionData.getInstance().getUserInfo().getObjectManager();
        ViewManager manager = getInputData().getManager();
        try {

            ViewConfig viewConfig = manager.getViewConfig();
            // The call passes the detail flag, the HTML fragments placed around lines and around
            // info and error messages, the view config's preferences for edited contents and
            // templates, and its template name.
            _debugOutput = objectManager.fetchDebugExport(_cmObject.getId(),
                    _isDetailed, "", "<br>", "<span class='debug-export-info'>",
                    "</span><br>", "<span class='debug-export-error'>",
                    "</span><br>", 
                    viewConfig.preferEditedContents(), viewConfig.preferEditedTemplates(),
                    manager.getViewConfig().getTemplateName());
        } catch (OifException oe) {
            throw BrowseUtil.createPageException(context, oe);
        }

        // The iframe is prepared only after the report is fetched, so a fetch failure leaves it
        // unprepared.
        _iframeBox.prepareForRendering(context);
    }

    protected void renderFields(RequestContext context, HtmlWriter pageOut)
            throws IOException {

        // Nothing is rendered while no report has been fetched.
        if (_debugOutput != null) {
            HtmlWriter out = _iframeBox.openHtmlWriter(context);

            // Headings appear only when there are several files: with two reports each is preceded
            // by an h1 holding its HTML-encoded file name; a single report gets none.
            boolean renderTitle = _debugOutput.keySet().size() > 1;
            for (Iterator fileIterator = _debugOutput.keySet().iterator(); fileIterator.hasNext();) {
                String filename = (String) fileIterator.next();
                String report = (String) _debugOutput.get(filename);
                // An empty report means no problems were found, so the localized text for that is
                // shown instead.
                if ("".equals(report)) {
                    report = BrowseUtil.getLocalText(context,
                            "com.belbelio.cm.htmlgui.browse.localizer",
                            NO_DEBUG_ERRORS_FOUND);
                }
                if (renderTitle)
                    out.write("<h1>" + StringUtils.encodeAsHtml(filename) + "</h1>\n");
                Html.renderPreformatted(out, report);
                // Flushed after each file so every report is written into the iframe before the
                // next one.
                out.flush();
            }

            // The iframe is rendered into the page after all its content has been written.
            _iframeBox.render(context, pageOut);
        }
    }

    protected void renderBottomArea(RequestContext context, HtmlWriter out)
            throws IOException {

        // The button label names the mode the user would switch to, not the current one.
        if (_isDetailed) {
            Html.renderButton(context, out, _displayDetailsButton, BrowseUtil.getLocalText(
                    context, SHOW_SHORT_DEBUG));
        } else {
            Html.renderButton(context, out, _displayDetailsButton, BrowseUtil.getLocalText(
                    context, SHOW_DETAILED_DEBUG));
        }
    }

    public void buttonPressed(SubmitButtonEvent event) {

        String buttonName = event.getButtonName();
        // The form is validated first; only the details button flips the flag, other buttons leave
        // it as it is.
        getForm().validateInput();
        if (_displayDetailsButton.getName().equals(buttonName))
            _isDetailed = !_isDetailed;
    }

}
