/*
 * Runs a dialog subpage that edits one attribute value with a pluggable editor, chosen from the
 * edit-field spec's type identifier. entered resolves the object class and builds the streaming
 * data, then changeEditor sets up the editor: it initialises it, takes the title, layout and
 * onload script from it, and loads data through reloadEditor. reloadEditor registers the streaming
 * data in the session under its id. accept asks the editor to save, then polls until that session
 * entry has gone, for at most three minutes. A choose-editor subpage reports back through
 * returning, which either swaps the editor by user preference or reloads the current one; leave
 * releases the editor and the streaming data.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditorPage extends ObjectNodeSubpage implements PageReturnListener {

    protected static final Log _log = LogFactory.getLog(EditorPage.class);
    /**
     * Raw map from type identifier to editor class; only createEditor reads it, and the static
     * block below registers the four known identifiers.
     */
    private static final Map _editorForSpecTypeIdentifier = new HashMap();

    /**
     * 180000 ms is 180 seconds; accept gives up waiting after this long, and its message prints it
     * as 180000 / 1000 = 180.
     */
    public static final long UPSTREAM_TIMEOUT = 180000L; // 3 mins

    static {
        _editorForSpecTypeIdentifier.put("internal", InternalEditor.class);
        _editorForSpecTypeIdentifier.put("external", ExternalEditor.class);
        _editorForSpecTypeIdentifier.put("html", EopEditor.class);
        _editorForSpecTypeIdentifier.put("msie", MsieEditor.class);
    }

    /**
     * Looks up the class and instantiates it reflectively through its no-arg constructor, so each
     * call yields a fresh editor. An unknown id throws IllegalArgumentException; a reflective
     * failure is logged and rethrown as IllegalStateException, so callers only ever see unchecked
     * exceptions. For example, "html" gives a new EopEditor.
     */
    private static Editor createEditor(String id) {
        Class editorClass = (Class) _editorForSpecTypeIdentifier.get(id);
        if (editorClass == null) {
            throw new IllegalArgumentException(
                    "Unknown editor: " + id);
        }
        try {
            return (Editor) editorClass.newInstance();
        } catch (InstantiationException e) {
            _log.error("Cannot create editor: " + id, e);
            throw new IllegalStateException(
                    "Editor creation failed: " + id);
        } catch (IllegalAccessException e) {
            _log.error("Cannot create editor: " + id, e);
            throw new IllegalStateException(
                    "Editor creation failed: " + id);
        }
    }

    /**
     * Delegates with the spec's type identifier, so a spec whose identifier is none of the four
     * keys fails with IllegalArgumentException.
     */
    public static Editor createEditor(CMEditFieldSpec spec) {
        return createEditor(spec.getTypeIdentifier());
    }

    /**
     * getButton maps this id to the choose-editor button; any other id falls through to the
     * superclass.
     */
    public static final int CHOOSE_EDITOR_BUTTON = 8;

    private CMObjClassHandle _objClassHandle = null;
    /**
     * Set in entered: true only when the attribute is named "blob" and its object class has more
     * than one body editor; renderBottomArea shows the choose-editor button only when it is true.
     */
    private boolean _hasMoreEditors = false;
    private Editor _editor;
    private SubmitButton _chooseEditorButton = new SubmitButton("chooseEditorButton");
    /**
     * Created in entered, put into the session under its id by reloadEditor and cleared in leave;
     * accept also uses it as the monitor it waits on.
     */
    private StreamingServlet.Data _streamingData;

    public SubmitButton getButton(int button) {
        if (button == CHOOSE_EDITOR_BUTTON) {
            return _chooseEditorButton;
        } else {
            return super.getButton(button);
        }
    }

    public SubmitButton getOkButton() {
        return getButton(OK_BUTTON);
    }

    public SubmitButton getCancelButton() {
        return getButton(CANCEL_BUTTON);
    }

    /**
     * The button flags are combined with bitwise OR, and the listener sends presses of the
     * choose-editor button to handleChooseEditorButton.
     */
    public EditorPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON | OTHER_BUTTONS);

        _chooseEditorButton.addSubmitButtonListener(
                new SubmitButtonListener() {

            public void buttonPressed(SubmitButtonEvent e) throws IOException,
                    PageException {
                handleChooseEditorButton(e.getContext());
            }
        });
    }

    /**
     * Waits only when save returns true; a false save returns at once. OifException is turned into
     * a page exception, but the timeout IOException passes through unchanged.
     */
    protected void accept(RequestContext context) throws IOException,
            PageException {
        try {
            if (_editor.save()) {
                // wait releases this monitor for up to 500 ms per round, so a notify from another
                // thread ends the wait early; either way the loop checks the session entry again.
                synchronized (_streamingData) {
                    _log.debug("editor " + _editor.getId() +
                            " waiting for streaming of " + _streamingData.getId());
                    long timestamp = System.currentTimeMillis();

                    // poll until the streamed data has been removed from the session
                    while (SessionData.getInstance().get(_streamingData.getId()) != null) {
                        try {
                            _streamingData.wait(500L);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        // If waiting started at time t, the first check after t + 180000 ms
                        // throws; until then the loop keeps polling.
                        if (timestamp + UPSTREAM_TIMEOUT < System.currentTimeMillis()) {
                            throw new IOException(
                                    "Waited " +
                                    (UPSTREAM_TIMEOUT / 1000L) + " seconds for the data from the " +
                                    _editor.getId() + " editor, which never arrived. " +
                                    "Giving up in order to unblock this thread.");
                        }
                    }
                }
            }
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected void handleChooseEditorButton(RequestContext context)
            throws IOException, PageException {
        // Applies the current form input before entering the chooser, so edits are kept; this page
        // is passed as the return target.
        apply(context);
        Subpage.enter(context, "ChooseEditor",
                new ChooseEditorPage.InputData(_objClassHandle), this);
    }

    protected void entered(RequestContext context,
            GuiSubpage.BasicInputData dataObject) throws IOException,
            PageException {
        // Order matters here: _streamingData must exist before changeEditor, because reloadEditor
        // registers it in the session and passes it to the editor's load.
        super.entered(context, dataObject);

        InputData data = (InputData) dataObject;
        CMAttributeValue value = data.getAttributeValue();
        String name = value.getName();

        _log.info("edit " + value.getContent().getId() + "." +
                value.getName());
        try {
            _objClassHandle = value.getContent().getObjectHandle().fetchObject(false).
                    getObjClassHandle();
            // Calling equals on the literal handles a null name, and the && short-circuits, so
            // body editors are fetched only for the "blob" attribute.
            _hasMoreEditors = "blob".equals(name) && _objClassHandle.fetchObjClass().
                    getBodyEditors().size() > 1;
            _streamingData = new StreamingServlet.Data(value);
            changeEditor(data.getEditFieldSpec(), null);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
        // With the flag set, the chooser opens straight away with this page as listener, so its
        // result is handled in returning.
        if (data.isChooseEditorFirst()) {
            Subpage.enter(context, "ChooseEditor",
                    new ChooseEditorPage.InputData(_objClassHandle),
                    this, this, null);
        }
    }

    protected boolean influencesMirrors(GuiSubpage.BasicInputData data) {
        return true;
    }

    /**
     * A null editorId means the spec's own type identifier picks the editor class; otherwise
     * editorId picks it and the spec is still passed to init. The old onload script is cleared
     * before the new init script is added so none of it stays behind. The editor's page layout is
     * cast to EditorLayout in renderFields, so each editor must supply one.
     */
    private void changeEditor(CMEditFieldSpec spec, String editorId)
            throws IOException, OifException {
        if (editorId == null) {
            _editor = createEditor(spec);
        } else {
            _editor = createEditor(editorId);
        }
        clearOnLoadScript();
        _editor.init(this, spec);
        setTitle(_editor.getTitle());
        setLayout(_editor.getPageLayout());
        addToOnLoadScript(_editor.getInitScript());
        reloadEditor();
        // force form-tag output if editor does not have one.
        setShowForm(!_editor.hasOwnFormHandling());
    }

    /**
     * The session entry is put in place before load, which receives the same data object. The
     * finally block enables OK only after a successful load; if load returns false or throws, the
     * session entry is removed again and OK stays disabled.
     */
    private void reloadEditor() throws IOException, OifException {
        SessionData.getInstance().put(_streamingData.getId(), _streamingData);
        boolean loaded = false;
        try {
            loaded = _editor.load(_streamingData);
        } finally {
            getButton(OK_BUTTON).setEnabled(loaded);
            if (!loaded) {
                SessionData.getInstance().remove(_streamingData.getId());
            }
        }
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();
        getForm().addOrReplace(_chooseEditorButton);
    }

    protected void leave(RequestContext context, Object result, boolean reloadParentFrame)
            throws IOException, PageException {
        // Exits the editor with the HTTP session, then drops the editor and streaming data before
        // the superclass leave, so this page no longer holds them after it leaves.
        _editor.exit(context.getRequest().getSession());
        _editor = null;
        _log.info("finished editing " + _streamingData);
        _streamingData = null;
        super.leave(context, result, reloadParentFrame);
    }

    /**
     * Leaves with OutputData(true) to tell the caller the value changed, and always reloads the
     * parent frame.
     */
    protected void updateAndLeave(RequestContext context)
            throws IOException, PageException {
        _log.info("save " + _streamingData);
        leave(context, new OutputData(true), true);
    }

    /**
     * Reports an unchanged value; whether the parent frame reloads depends on
     * getCancelMustReloadParentFrame.
     */
    protected void handleCancelButton(RequestContext context) throws IOException, PageException {
        leave(context, new OutputData(false), getCancelMustReloadParentFrame());
    }

    /**
     * The choose-editor button runs the same client function as OK, which is the editor's save
     * function.
     */
    protected String getChooseEditorButtonOnClickFunction() {
        return getOkButtonOnClickFunction();
    }

    protected String getOkButtonOnClickFunction() {
        return _editor.getSaveFunction();
    }

    protected String getCancelButtonOnClickFunction() {
        return _editor.getCancelFunction();
    }

    protected void renderBottomArea(RequestContext context, HtmlWriter out)
            throws IOException {
        // The button appears only when other editors exist; its label is localised for the
        // request's preferred locales.
        if (_chooseEditorButton != null && _hasMoreEditors) {
            List locales = context.getPreferredLocales();

            Html.renderButton(context, out, _chooseEditorButton,
                    CHOOSE_EDITOR.get(locales),
                    getChooseEditorButtonOnClickFunction());
        }
    }

    protected void prepareForRendering(RequestContext context) throws IOException, PageException {
        super.prepareForRendering(context);
        _editor.prepareForRendering(context);
    }

    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        ((EditorLayout)getLayout()).renderAsField(context, out);
    }

    /**
     * On "changededitor" it fetches the blob attribute's edit-field specs for this object class
     * and the user's preferred blob editor. It defaults to the first spec and switches to the one
     * whose identifier matches the preference; for example, with specs [internal, html] and
     * preference "html", the html spec is chosen. get(0) throws on an empty spec list. The
     * preference itself is passed on as the editor id, so a null preference lets the chosen spec
     * decide the editor.
     */
    public void returning(PageReturnEvent event) throws PageException, IOException {
        if ("changededitor".equals(event.getResult())) {
            try {
                CMAttributeHandle handle;
                CMAttribute attr;
                CMEditFieldSpec blobSpec = null;
                List specs;
                String preferedEditor;

                handle = SystemInfo.getInstance().getRtcManager().
                        getAttributeHandle("blob");
                attr = handle.fetchAttribute(_objClassHandle.fetchObjClass());
                specs = attr.getEditFieldSpecs();

                preferedEditor = SessionData.getInstance().getPreferences().
                        getPreferredBlobEditor(_objClassHandle);

                blobSpec = (CMEditFieldSpec) specs.get(0);
                for (Iterator i = specs.iterator(); i.hasNext(); ) {
                    CMEditFieldSpec spec = (CMEditFieldSpec) i.next();
                    if (spec.getTypeIdentifier().equals(preferedEditor)) {
                        blobSpec = spec;
                        break;
                    }
                }

                initForm(); // delete custom fields from old blob editor
                changeEditor(blobSpec, preferedEditor);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(event.getContext(), e);
            }
        } else {
            // If the chooser was opened before any editing, any other result closes this page as
            // well; otherwise the current editor reloads its data, which registers the streaming
            // data in the session again.
            if (((InputData) getInputData()).isChooseEditorFirst()) {
                leave(event.getContext(), true);
            } else {
                try {
                    reloadEditor();
                } catch (OifException e) {
                    throw BrowseUtil.createPageException(event.getContext(), e);
                }
            }
        }
        ((InputData) getInputData()).setChooseEditorFirst(false);
    }

    protected static final LocalizedString CHOOSE_EDITOR = new LocalizedMessage("choose_editor", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Result handed back on leave: true from updateAndLeave, false from cancel.
     */
    public static class OutputData {

        boolean _valueChanged;

        public OutputData(boolean valueChanged) {
            _valueChanged = valueChanged;
        }

        public boolean hasValueChanged() {
            return _valueChanged;
        }
    }

    /**
     * Carries the attribute value, its edit-field spec and the choose-editor-first flag; only the
     * flag can change, through the package-private setter that returning uses.
     */
    public static class InputData extends GuiSubpage.BasicInputData {

        private final CMAttributeValue _value;
        private final CMEditFieldSpec _spec;
        private boolean _chooseEditorFirst;

        public InputData(ObjectNode node, CMAttributeValue value,
                CMEditFieldSpec spec, boolean chooseEditorFirst, Collection errors) {
            super(null, node, false, errors);
            _value = value;
            _spec = spec;
            _chooseEditorFirst = chooseEditorFirst;
        }

        public CMAttributeValue getAttributeValue() {
            return _value;
        }

        public CMEditFieldSpec getEditFieldSpec() {
            return _spec;
        }

        boolean isChooseEditorFirst() {
            return _chooseEditorFirst;
        }

        void setChooseEditorFirst(boolean chooseEditorFirst) {
            _chooseEditorFirst = chooseEditorFirst;
        }
    }
}
