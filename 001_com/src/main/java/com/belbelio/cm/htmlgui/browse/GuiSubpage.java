package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.ErrorBox;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMConstants;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all subpages (i.e. dialogs). This class provides useful stuff
 * to display input and action buttons and organize data within a page.
 */
public abstract class GuiSubpage extends Subpage implements ButtonPage,
        CMConstants, SubpageField.Listener {
    /**
     * Logs at debug level when entering ends by leaving because the affected nodes were rejected.
     */
    private static final Log _log = LogFactory.getLog(GuiSubpage.class);

    protected static final String CSS_DIALOG_SUBTITLE = "dialog-subtitle";

    /**
     * Bit value meaning no internal buttons; renderFooterRow then writes no footer at all.
     */
    public static final int NO_BUTTON = 0;

    protected static final String LOCALIZER_BASE_NAME = "com.belbelio.cm.htmlgui.browse.localizer";
    protected static final String ADD_SELECTION_FUNCTION = "npsAddSelectionFromButton";

    protected static final LocalizedString OK =
        new LocalizedMessage("button_ok", LOCALIZER_BASE_NAME);
    protected static final LocalizedString CONTINUE =
        new LocalizedMessage("button_continue", LOCALIZER_BASE_NAME);
    protected static final LocalizedString BACK =
        new LocalizedMessage("button_back", LOCALIZER_BASE_NAME);
    protected static final LocalizedString CANCEL =
        new LocalizedMessage("button_cancel", LOCALIZER_BASE_NAME);
    protected static final LocalizedString CLOSE =
        new LocalizedMessage("button_close", LOCALIZER_BASE_NAME);

    /** errors and warnings are cumulated here*/
    private boolean _hasErrors;
    /**
     * Added as a child component in the constructor and rendered by renderPanel under the
     * subtitle.
     */
    private ErrorBox _errors;
    private boolean _showForm;
    private boolean _isMultipart;
    private int _usedButtons;
    private LocalizedString _title;
    private LocalizedString _subtitle;
    private List _affectedNodes;
    private LocalizedString _xmlapiErrorMessage;

    /**
     * Form to wrap the page if it is shown as top level page and/or
     * <code>disableEditing</code> is <code>false</code>, <code>null</code>
     * otherwise.
     */
    private Form _form;

    private SubmitButton _okButton;
    private SubmitButton _closeButton;
    private SubmitButton _backButton;
    private SubmitButton _continueButton;
    private SubmitButton _cancelButton;

    /**
     * Default layout; subclasses may swap it with setLayout before rendering.
     */
    private Layout _layout = new DialogLayout(false);

    /** XMLAPI errors which should be recognized */
    private Set _xmlapiErrorCodesToDisplay = new HashSet();

    /** onload script for the final html element */
    private String _onLoadScript = null;

    private BasicInputData _data;

    /**
     * Creates a new instance of this class.
     *
     * @param name
     *            name of this page
     */
    protected GuiSubpage(String name) {
        // No form, no buttons and no prefix for multiple errors.
        this(name, false, false, NO_BUTTON, null);
    }

    protected boolean useTableForFields() {
        return false;
    }

    /**
     * Creates a new instance of this class, with no prefix for multiple errors.
     *
     * @see #GuiSubpage(String, boolean, boolean, int, LocalizedString)
     */
    protected GuiSubpage(String name, boolean showForm, boolean isMultipart, int usedButtons) {
        this(name, showForm, isMultipart, usedButtons, null);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param name
     *            name of this page
     * @param showForm
     *            prepare and use an html form in root page if
     *            <code>topLevel</code> is <code>true</code> or
     *            <code>disableInput</code> is <code>false</code>
     * @param isMultipart
     *            multipart form possible
     * @param usedButtons
     *            combination of button constants that are used on this page
     */
    protected GuiSubpage(String name, boolean showForm, boolean isMultipart,
            int usedButtons, LocalizedString multipleErrorsPrefix) {
        super(name);
        _errors = new ErrorBox("error", multipleErrorsPrefix);
        // The error box is registered as a child before any buttons or form exist.
        add(_errors);
        _showForm = showForm;
        _isMultipart = isMultipart;
        setButtons(usedButtons);
        // Starts out empty so getTopPanelClass and getAffectedNode work before entered has run.
        _affectedNodes = Collections.EMPTY_LIST;
        _xmlapiErrorMessage = null;
    }

    /**
     * <p>Use this to set on which of the possible INTERNAL buttons you want the
     * page to have. The buttons may be OR-ed together to choose any
     * combination of available buttons. Use {@link
     * #getButton(int)} to get a reference to the internal buttons for which
     * you might add action listeners.</p>
     *
     * <p>There may also be additional external buttons, you can specify those
     * by overriding {@link #renderOtherButtons(RequestContext, HtmlWriter)}.</p>
     *
     * @param usedButtons internal buttons to use
     */
    protected void setButtons(int usedButtons) {
        // OTHER_BUTTONS is read only by renderSubmitButtons. For example OK_BUTTON | CANCEL_BUTTON
        // gives OK and Cancel. All buttons are reset to null first, so a later call with fewer bits
        // drops the others. The buttons join the form
        // only in initForm, so changing them after entered needs initForm again.
        _usedButtons = usedButtons;
        _okButton = null;
        _closeButton = null;
        _backButton = null;
        _continueButton = null;
        _cancelButton = null;
        if (((_usedButtons & CONTINUE_BUTTON) != 0)) {
            _continueButton = new SubmitButton("continueButton");
            _continueButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
                    handleContinueButton(event.getContext());
                }

            });
        }
        if (((_usedButtons & BACK_BUTTON) != 0)) {
            _backButton = new SubmitButton("backButton");
            _backButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
                    handleBackButton(event.getContext());
                }
            });
        }
        if (((_usedButtons & OK_BUTTON) != 0)) {
            _okButton = new SubmitButton("okButton");
            _okButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
                    handleOkButton(event.getContext());
                }
            });
        }
        if (((_usedButtons & CLOSE_BUTTON) != 0)) {
            _closeButton = new SubmitButton("closeButton");
            _closeButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
                    handleCloseButton(event.getContext());
                }
            });
        }
        if (((_usedButtons & CANCEL_BUTTON) != 0)) {
            _cancelButton = new SubmitButton("cancelButton");
            _cancelButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
                    handleCancelButton(event.getContext());
                }
            });
        }
    }

    protected final void render(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        // The form is handed to the layout only when _showForm is set; it stays null until entered
        // has called initForm.
        Layout.renderBegin(context, out, _layout, _title, 1, null, _onLoadScript,
                getMenuBar(), (_showForm ? _form : null));
        out.write("<tr><td");
        Html.renderParam(out, "class", getTopPanelClass());
        out.write(">");
        // Written first so it precedes the visible buttons inside the form; browsers submit with
        // the first submit button in the form when Enter is pressed.
        renderInvisibleOkButton(context, out);
        renderTopPanel(context, out);
        out.write("</td></tr>\n");
        out.write("<tr><td");
        Html.renderParam(out, "class", getPanelClass());
        out.write(">");
        renderPanel(context, out);
        out.write("</td></tr>\n");
        renderMainPart(context, out);
        // Without a page-wide form there is no footer, so the buttons are not rendered at all.
        if (_showForm) {
            renderFooterRow(context, out);
        }
        Layout.renderEnd(context, out, _layout, 1, null, (_showForm ? _form : null));
    }

    protected final void renderFooterRow(RequestContext context, HtmlWriter out)
            throws IOException {
        if (_usedButtons != NO_BUTTON) {
            _layout.renderFooterRowBegin(out);
            _layout.renderOnlineHelp(context, out);
            renderSubmitButtons(context, out);
            _layout.renderFooterRowEnd(out);
        }
    }

    protected String getTopPanelClass() {
        // The path class is set only when there are affected nodes to show.
        return (_affectedNodes.size() == 0) ? null : "dialogpath";
    }

    protected String getPanelClass() {
        return (_subtitle != null) ? CSS_DIALOG_SUBTITLE : null;
    }

    protected MenuBar getMenuBar() {
        return null;
    }

    protected boolean hasErrors() {
        return _hasErrors;
    }

    protected void renderTopPanel(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        renderAffectedNodes(context, out);
    }

    protected void renderPanel(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        renderSubtitle(context, out);
        _errors.render(context, out);
    }

    public void returningFromFieldSubpage(RequestContext context,
            SubpageField field, boolean committed) throws IOException,
            PageException {
        // Only a committed field resets the box and revalidates; a cancelled field subpage keeps
        // the current errors.
        if (committed) {
            clearErrorBox();
            if (!field.validateInput()) {
                _hasErrors = true;
            }
        }
    }

    protected final void setLayout(Layout layout) {
        _layout = layout;
    }

    protected final Layout getLayout() {
        return _layout;
    }

    /**
     * Clears the whole onLoadScript.
     */
    protected final void clearOnLoadScript() {
        _onLoadScript = null;
    }

    /**
     * Adds a script (method call) to the onLoadScript. Will be called when page
     * is loaded by the browser.
     *
     * @param script
     *            script to call
     */
    protected final void addToOnLoadScript( String script ) {
        // A null script is ignored. Each script is prefixed with a space: adding "a()" and then
        // "b()" gives " a() b()".
        if ( script != null ) {
            if ( _onLoadScript == null )
                _onLoadScript = "";
            _onLoadScript = _onLoadScript + " " + script;
        }
    }

    /**
     * Convenience method adding the auto focus script to the onLoadScript.
     */
    protected final void addAutoFocusScript() {
        addToOnLoadScript(CommonScriptPage.getAutoFocusScript());
    }

    protected void init() throws IOException, ServletException {
        super.init();
    }

    /**
     * Sets whether the page should be displayed within an HTML form tag or only
     * those parts marked as form areas.
     *
     * @param show
     *            whether the page should be shown in a form
     */
    protected final void setShowForm(boolean show) {
        _showForm = show;
    }

    /**
     * Returns the form created for this page.
     *
     * @return this pages form or <code>null</code> if no form used
     */
    public final Form getForm() {
        return _form;
    }

    /**
     * Returns the error box used by this class to display errors.
     *
     * @return this pages error box
     */
    protected ErrorBox getErrors() {
        return _errors;
    }

    /**
     * Returns the submit button specified by the <code>button_...</code>
     * arguments.
     *
     * @param button
     *            one of the button constants (should be
     *            passed to setButtons before)
     *
     * @return the corresponding submit button, if there is any
     */
    public SubmitButton getButton(int button) {
        // Takes a single bit value as used by setButtons. A combined value such as
        // OK_BUTTON | CANCEL_BUTTON, or a button not enabled, yields null.
        switch (button) {
        case OK_BUTTON:
            return _okButton;
        case CANCEL_BUTTON:
            return _cancelButton;
        case CLOSE_BUTTON:
            return _closeButton;
        case BACK_BUTTON:
            return _backButton;
        case CONTINUE_BUTTON:
            return _continueButton;
        }
        return null;
    }

    protected final void setTitle(LocalizedString title) {
        _title = title;
    }

    protected final LocalizedString getTitle() {
        return _title;
    }

    /**
     * Sets the page's subtitle to be displayed in the top area. Subclasses are
     * stongly requested not to construct the subtitle in the overridden
     * {@link #renderPanel(RequestContext, HtmlWriter)}, which is [unfortunately
     * also possible] because tracing affected objects needs to be done by
     * renderAffectedNodes.
     *
     * @param subtitle
     *            localizable subtitle for this page
     */
    protected final void setSubtitle(LocalizedString subtitle) {
        _subtitle = subtitle;
    }

    protected final LocalizedString getSubtitle() {
        return _subtitle;
    }

    /**
     * Sets the GUI object this page is to operate on. Note that you may leave
     * the page by throwing an IllegalArgumentException if the node to be set is
     * not valid, e.g. if this page was opened by a dialog based on a popup
     * menu.
     *
     * @throws IllegalArgumentException
     */
    protected void setAffectedNodes(List nodes) {
        // Callers get a read-only view. A null list is rejected by Collections.unmodifiableList
        // with a NullPointerException.
        _affectedNodes = Collections.unmodifiableList(nodes);
    }

    protected final Node getAffectedNode() {
        // Null unless there is exactly one node, unlike BasicInputData.getAffectedNode, which
        // asserts that count.
        if (_affectedNodes.size() == 1) {
            return (Node) _affectedNodes.get(0);
        }
        return null;
    }

    protected final List getAffectedNodes() {
        return _affectedNodes;
    }

    protected final void setEditErrorMessage(LocalizedString editErrorMessage){
    }

    /**
     * Set the message to be displayed in addition to the concrete xmlapi error.
     */
    protected final void setXmlapiErrorMessage(LocalizedString xmlapiErrorMessage) {
        _xmlapiErrorMessage = xmlapiErrorMessage;
    }

    /**
     * @param context the requesting page's context
     * @throws IOException if an IOException occurs
     * @throws PageException if an PageException occurs
     */
    protected final void handleOkButton(RequestContext context) throws IOException,
            PageException {
        tryToUpdateAndLeave(context);
    }

    /**
     * @param context the requesting page's context.
     * @throws IOException if an IOException occurs
     * @throws PageException if an PageException occurs
     */
    protected final void handleCloseButton(RequestContext context)
            throws IOException, PageException {
        handleCancelButton(context);
    }

    /**
     * This default implementation simply treats it the same as the cancel
     * button.
     */
    protected void handleBackButton(RequestContext context) throws IOException,
            PageException {
        handleCancelButton(context);
    }

    /**
     * This default implementation simply treats it the same as the ok
     * button.
     */
    protected void handleContinueButton(RequestContext context) throws IOException,
            PageException {
        handleOkButton(context);
    }

    /**
     * @param context the requesting page's context.
     * @throws IOException if an IOException occurs
     * @throws PageException if an PageException occurs
     */
    protected void handleCancelButton(RequestContext context) throws IOException,
            PageException {
        leave(context, null, getCancelMustReloadParentFrame());
    }

    /**
     * Tells whether leaving this page via the "Cancel" button must reload the
     * parent frame.
     *
     * @return return value of
     *   {@link BasicInputData#_cancelMustReloadParentFrame}
     */
    protected boolean getCancelMustReloadParentFrame() {
        // _data is set only by prepareEntered, so this must not be called before the page has been
        // entered.
        return _data._cancelMustReloadParentFrame;
    }

    /* not final, so it's possible to re-init the form */
    protected void initForm() throws OifException, PageException {
        _form = new Form("userInput");
        // Only enabled buttons are added, so the usedButtons bits must match the ones that created
        // them in setButtons.
        if ((_usedButtons & OK_BUTTON) != 0) {
            _form.add(_okButton);
        }
        if ((_usedButtons & BACK_BUTTON) != 0) {
            _form.add(_backButton);
        }
        if ((_usedButtons & CONTINUE_BUTTON) != 0) {
            _form.add(_continueButton);
        }
        if ((_usedButtons & CANCEL_BUTTON) != 0) {
            _form.add(_cancelButton);
        }
        if ((_usedButtons & CLOSE_BUTTON) != 0) {
            _form.add(_closeButton);
        }
        _form.setSequenceRestriction(Control.PAGE);
        _form.setRequiresMultipartRequest(_isMultipart);
        // addOrReplace lets a repeated initForm replace the earlier form.
        addOrReplace(_form);
    }

    protected final void prepareEntered(RequestContext context, Object dataObject) throws IOException,
            PageException {
        /*
         * A view manager may be given or not, of course, so always accept null.
         */
        BasicInputData data;
        // With no data object the page gets no nodes, no errors and no parent reload on cancel.
        if ( dataObject == null )
            data = new BasicInputData(null, Collections.EMPTY_LIST, false, null);
        else
            data = (BasicInputData) dataObject;
        // Cleared first, so if entered leaves early, getForm returns null instead of the previous
        // visit's form.
        _form = null;
        _data = data;
        entered(context, data);
    }

    protected void entered(RequestContext context, BasicInputData data) throws IOException,
            PageException {
        // Errors from earlier edits are dropped, then the errors handed in with the data are added
        // and set _hasErrors.
        clearErrorBox();

        // unpack data
        addErrors(data.getErrors());
        try {
            // Nodes are in place before initForm runs, so an overriding initForm can use them. An
            // IllegalArgumentException from filtering or setting leaves the page without building
            // a form.
            setAffectedNodes(filterAffectedNodes(data.getAffectedNodes()));
        } catch (IllegalArgumentException e) {
            _log.debug("leaving subpage", e);
            leave(context, null, false);
            return;
        }

        try {
            initForm();
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    /**
     * Implement this method to filter the affected nodes.
     *
     * @param affectedNodes the nodes to filter
     *
     * @return filtered nodes
     */
    protected abstract List filterAffectedNodes(List affectedNodes);

    protected void updateAndLeave(RequestContext context)
            throws IOException, PageException {
        // Leaving after a successful update always asks the parent frame to reload.
        leave(context, null, true);
    }

    /* override this instead of updateAndLeave */
    protected void accept(RequestContext context) throws IOException,
            PageException {
    }

    /**
     * This method shall be implemented by subclasses to store modified
     * attributes on the corresponding objects. If creating a new object, it is
     * stored but it is not assigned to a parent object. Pages providing a
     * scheduling dialog for new objects must not save the object, so this place
     * may be safely used to call the scheduling dialog from within the
     * implementing page.
     *
     * @param context the requesting page's context.
     *
     * @throws IOException if thrown by the called methods
     * @throws PageException if thrown by the called methods
     * @throws OifException if thrown by the called methods
     */
    protected void store(RequestContext context) throws OifException,
            IOException, PageException {
    }

    protected final void addXmlapiErrorCodeToDisplay(int code) {
        if (null != _xmlapiErrorCodesToDisplay) {
            _xmlapiErrorCodesToDisplay.add(new Integer(code));
        }
    }

    /**
     * Resets the error box. Do this whenever new editing has taken place,
     * errors and warnings added while editing are thus deleted but errors and
     * warnings received by calling <code>enter</code> stay the same to
     * prevent from double displays at subsequent incorrect edits.
     */
    protected final void clearErrorBox() {
        _hasErrors = false;
        _errors.clear();
    }

    /**
     * Calls this page's form's validateInput method if present.
     */
    protected final void validate() {
        clearErrorBox();
        // A page without a form always counts as valid.
        if (getForm() != null && !getForm().validateInput()) {
            _hasErrors = true;
        }
    }

    protected final void apply(RequestContext context) throws IOException, PageException {
        // validate, accept and store run in that order. Each later step is skipped once errors
        // were recorded or the request was redirected; the check is repeated because accept can
        // add errors or redirect.
        validate();
        if ( !_hasErrors && !context.isRedirectedAway() )
            accept(context);
        if ( !_hasErrors && !context.isRedirectedAway() ) {
            try {
                store(context);
            } catch (WrappedXMLAPIException e) {
                XMLAPIException apiException = e.getXMLAPIException();
                // Only server answers carrying a registered code are shown in the error box;
                // everything else is rethrown as a PageException.
                if (apiException instanceof XMLAPIServerAnswerException && _xmlapiErrorCodesToDisplay != null) {
                    Iterator i = _xmlapiErrorCodesToDisplay.iterator();
                    while (i.hasNext()) {
                        if (((XMLAPIServerAnswerException) apiException).hasErrorCode((Integer) i.next())) {
                            // The optional general message goes before the concrete error.
                            if (_xmlapiErrorMessage != null) {
                                addError(_xmlapiErrorMessage);
                            }
                            addError(e);
                            // Returns on the first matching code so the error is added only once.
                            return;
                        }
                    }
                }
                throw BrowseUtil.createPageException(context, e);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(context, e);
            }
        }
    }

    /**
     * Does all checks (correctness, completeness etc.) and the update of model
     * data if true, and initiates leaving this page.
     *
     * @param context the requesting page's context.
     *
     * @throws IOException if thrown by the called methods
     * @throws PageException if thrown by the called methods
     */
    protected final void tryToUpdateAndLeave(RequestContext context)
            throws IOException, PageException {
        apply(context);
        // If apply redirected, nothing more is done. With errors the page is refreshed to show the
        // error box; otherwise it leaves.
        if ( !context.isRedirectedAway() ) {
            if ( !_hasErrors ) {
                updateAndLeave(context);
            } else {
                this.refresh(context);
            }
        }
    }

    protected void renderSubtitle(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        if (_subtitle != null) {
            out.write(_subtitle, context.getPreferredLocales());
        }
    }

    protected final void renderAffectedNodes(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        Layout.renderAffectedNodes(context, out, _affectedNodes);
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException, OifException, PageException {
    }

    protected void renderColGroups(RequestContext context, HtmlWriter out)
            throws IOException {
    }

    protected void renderMainPart(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        try {
            out.write("<tr");
            Html.renderParam(out, "class", "main");
            out.write("><td");
            Html.renderParam(out, "class", "main dialog");
            out.write(">\n");

            // When true, column groups are written before the fields inside a table of their own.
            if (useTableForFields()) {
                out.write("<table>");
                renderColGroups(context, out);
                renderFields(context, out);
                out.write("</table>");
            } else {
                renderFields(context, out);
            }
            out.write("\n</td></tr>\n");

            // The bottom row is written even when no fields were rendered.
            renderBottomRow(context, out);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected final void renderBottomRow(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<tr><td");
        Html.renderParam(out, "class", getBottomAreaClass());
        out.write(">");
        renderBottomArea(context, out);
        out.write("</td></tr>\n");
    }

    protected String getBottomAreaClass() {
        return "speznfo";
    }

    protected void renderBottomArea(RequestContext context, HtmlWriter out)
            throws IOException {
    }

    /**
     * @return javascript function call for cancel buttons' onclick attribute
     */
    protected String getCancelButtonOnClickFunction() {
        return null;
    }

    /**
     * @return javascript function call for ok buttons' onclick attribute
     */
    protected String getOkButtonOnClickFunction() {
        return ADD_SELECTION_FUNCTION;
    }

    /**
     * @return the button parameters to be passed in any invocation of
     * <code>Html.renderButton</code> for this page
     */
    protected Map getSubmitButtonParams() {
        return null;
    }

    protected void renderSubmitButtons(RequestContext context, HtmlWriter out) throws IOException {
        // Without a page-wide form the buttons get a form tag of their own, closed at the end of
        // this method.
        if (!showForm()) {
            Html.renderForm(context, out, getForm());
        }

        List locales = context.getPreferredLocales();
        // Back goes first unless there is neither Cancel nor Close, in which case it goes last.
        // For example BACK_BUTTON | OK_BUTTON renders OK, Back; BACK_BUTTON | OK_BUTTON |
        // CANCEL_BUTTON renders Back, OK, Cancel.
        boolean isBackAtEnd = _cancelButton == null && _closeButton == null;

        if (_backButton != null && !isBackAtEnd) {
            Html.renderButton(context, out, _backButton,
                    GuiSubpage.BACK.get(locales),
                    getCancelButtonOnClickFunction(),
                    getSubmitButtonParams());
        }
        // Extra buttons are written only with OTHER_BUTTONS, between Back and Continue.
        if ((_usedButtons & OTHER_BUTTONS) != 0) {
            renderOtherButtons(context, out);
        }

        if (_continueButton != null) {
            // Continue and OK use the OK onclick function; Back, Cancel and Close use the cancel
            // one.
            Html.renderButton(context, out, _continueButton,
                    GuiSubpage.CONTINUE.get(locales),
                    getOkButtonOnClickFunction(),
                    getSubmitButtonParams());
        }
        if (_okButton != null) {
            Html.renderButton(context, out, _okButton,
                    GuiSubpage.OK.get(locales),
                    getOkButtonOnClickFunction(),
                    getSubmitButtonParams());
        }
        if (_cancelButton != null) {
            Html.renderButton(context, out, _cancelButton,
                    GuiSubpage.CANCEL.get(locales),
                    getCancelButtonOnClickFunction(),
                    getSubmitButtonParams());
        }
        if (_closeButton != null) {
            Html.renderButton(context, out, _closeButton,
                    GuiSubpage.CLOSE.get(locales),
                    getCancelButtonOnClickFunction(),
                    getSubmitButtonParams());
        }
        if (_backButton != null && isBackAtEnd) {
            Html.renderButton(context, out, _backButton,
                    GuiSubpage.BACK.get(locales),
                    getCancelButtonOnClickFunction(),
                    getSubmitButtonParams());
        }

        if (!showForm()) {
            out.write("</form>");
        }
    }

    /**
     * You may add additional buttons (i.e. those not internal to this class) to
     * the array of buttons initialised by calling <code>setButtons</code> here.
     * Write the buttons to the passed out on a column basis as for normal
     * Dialog Pages.
     *
     * @param context the requesting page's context.
     *
     * @throws IOException if thrown by the called methods
     */
    protected void renderOtherButtons(RequestContext context, HtmlWriter out)
            throws IOException {
    }

    /**
     * Sets the flag even when the message is already present; duplicates are not added twice.
     */
    protected final void addError(LocalizedString message) {
        _hasErrors = true;
        _errors.addErrorIfNotPresent(message);
    }

    protected final void addError(OifException e) {
        _hasErrors = true;
        _errors.addErrorIfNotPresent(e);
    }

    /**
     * Passes the whole collection on as one call; null or empty leaves the flag unchanged.
     */
    protected final void addError(Collection errors) {
        if (errors != null && !errors.isEmpty()) {
            _hasErrors = true;
            _errors.addErrorIfNotPresent(errors);
        }
    }

    /**
     * Adds element by element, so every element must be a LocalizedString. Null or empty adds
     * nothing and leaves the flag unchanged.
     */
    protected final void addErrors(Collection errors) {
        if (errors != null && !errors.isEmpty()) {
            _hasErrors = true;
            Iterator i = errors.iterator();
            while (i.hasNext()) {
                _errors.addErrorIfNotPresent((LocalizedString) i.next());
            }
        }
    }

    public final BasicInputData getInputData() {
        return _data;
    }

    /**
     * @return true if this is a toplevel subpage or accepts input otherwise
     */
    protected final boolean showForm() {
        return _showForm;
    }

    protected final boolean isSubdialog() {
        // True when the page to return to is itself a subpage rather than a top-level page.
        return getReturnPage() instanceof Subpage;
    }

    /**
     * This method can be used to make a otherwise invisible OK-Button
     * available to, for example, Key-Events with JavaScript. The button has
     * a "tabindex" of 32769, because tabbing reaches the button after
     * everything else on the page, but even "ENTER" won't set the focus to
     * it in Mozilla.
     */
    public final void renderInvisibleOkButton(RequestContext context, HtmlWriter out)
            throws IOException {
        // Rendered only with a page-wide form, since otherwise no form would be there to submit
        // it.
        if (_showForm && _okButton != null) {
            Map params = new HashMap(2);
            params.put("tabindex", "32769");
            params.put("class", "invisible");
            // Default width is switched off only for this copy and switched back afterwards, so
            // the visible OK button keeps it. It is not restored if rendering throws.
            _okButton.setPrefersDefaultWidth(false);
            Html.renderButton(context, out, _okButton,
                    GuiSubpage.OK.get(context.getPreferredLocales()),
                    null, params);
            _okButton.setPrefersDefaultWidth(true);
        }
    }
    
    /**
     * A BasicInputData instance to be passed to subpage's enter method. Its
     * affected node is not only used by top pages triggered by the popup menu
     * but also by pages designed to work on an "extended" affected node, i.e. a
     * node including one or more child nodes for which specific dialog data will
     * be set. You may want to pass the parent page's affected node here.
     */
    public static class BasicInputData {

        private ViewManager _manager;
        private List _affectedNodes;
        private boolean _cancelMustReloadParentFrame;
        /**
         * May be null; addErrors treats null as no errors.
         */
        private final Collection _errors;

        public BasicInputData(ViewManager manager, List affectedNodes,
                boolean cancelMustReloadParentFrame, Collection errors) {
            _manager = manager;
            // Checked only when assertions are enabled; the list is kept as given, not copied.
            assert affectedNodes != null;
            _affectedNodes = affectedNodes;
            _cancelMustReloadParentFrame = cancelMustReloadParentFrame;
            _errors = errors;
        }

        public Collection getErrors() {
            return _errors;
        }
        
        public BasicInputData(ViewManager manager, Node affectedNode,
                boolean cancelMustReloadParentFrame, Collection errors) {
            // The assert must follow this(...) because the constructor call has to come first; a
            // null node still ends up as the single list entry.
            this(manager, Collections.singletonList(affectedNode), cancelMustReloadParentFrame, errors);
            assert affectedNode != null;
        }

        public List getAffectedNodes() {
            return _affectedNodes;
        }

        public Node getAffectedNode() {
            // Without assertions an empty list throws IndexOutOfBoundsException, and a longer list
            // yields its first node.
            assert _affectedNodes.size() == 1;
            return (Node) _affectedNodes.get(0);
        }

        public ViewManager getManager() {
            return _manager;
        }
    }
}
