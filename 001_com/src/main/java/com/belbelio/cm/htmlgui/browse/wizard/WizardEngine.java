/*
 * Runs a wizard custom command as a series of round trips and turns its output into pages, form
 * fields and browser actions. One attribute map, made of prefixed control keys and plain field
 * names, is sent with the object IDs on every synchronous execution. The output becomes a
 * ConversionResult that later steps read. Before each run the language and tickets are set.
 * Afterwards node refreshes and selection are applied, combo fields are wired and per-round keys
 * are dropped. createForm restores field values from the map, while saveParameters and
 * handleEditor write posted values and streaming tickets back into it. The engine is also the
 * listener for field subpages. saveParameters reads the last result, so a run must produce one
 * before it is called.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.cm.htmlgui.browse.component.ComboField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.object.Editor;
import com.belbelio.cm.htmlgui.browse.object.ObjectField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.jif.cm.CMWizardCustomCommand;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.Streamable;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WizardEngine implements SubpageField.Listener {

    protected final static String BUTTON_INIT = "init";

    /**
     * Seeded by the constructor as both the page and the button value, so the first execution sees
     * the "init" page and button.
     */
    private final static String PAGE_INIT = "init";

    /** Time to wait, until we interrupt waiting for streaming of data. */
    private static final long UPSTREAM_TIMEOUT = 3 * 60 * 1000; // three minutes

    private static Log _log = LogFactory.getLog(WizardEngine.class);

    /**
     * Constructor parameters and the control keys share this prefix: a parameter "mode" is sent as
     * "wizard.mode".
     */
    private final static String PARAM_PREFIX = "wizard.";

    public final static String PARAM_PAGE = PARAM_PREFIX + "page";

    public final static String PARAM_BUTTON = PARAM_PREFIX + "button";

    public final static String PARAM_LANGUAGE = PARAM_PREFIX + "language";

    public final static String PARAM_TICKETS = PARAM_PREFIX + "tickets";

    private final CMWizardCustomCommand _command;

    /**
     * The object IDs given to the command; executeCommand branches on how many there are.
     */
    private final List _objectIds;

    private final WizardPage _page;

    /**
     * Sent to the command on every execution. It holds the prefixed control keys and the values of
     * the form fields under their plain field names.
     */
    private Map _attributes;

    /**
     * The last converted result, or null before the first run or after a run whose output was
     * empty.
     */
    private ConversionResult _result;

    WizardEngine(
        CMWizardCustomCommand command,
        List objectIds,
        Map params,
        WizardPage page) {
        _command = command;
        _objectIds = objectIds;
        _page = page;

        // A fresh mutable map, because the constructor and later steps add and remove keys on
        // every round.
        _attributes = new HashMap();
        _attributes.put(PARAM_PAGE, PAGE_INIT);
        _attributes.put(PARAM_BUTTON, PAGE_INIT);

        // Each caller-supplied parameter is copied under the wizard prefix, which keeps it apart
        // from field names.
        if (params != null) {
            for (Iterator i = params.keySet().iterator(); i.hasNext();) {
                String param = (String)i.next();
                _attributes.put(PARAM_PREFIX + param, params.get(param));
            }
        }
    }

    public void returningFromFieldSubpage(
        RequestContext context,
        SubpageField field,
        boolean committed)
        throws IOException, PageException {
        // A value is stored only when the subpage was committed and its input validates. The page
        // is refreshed in every case, so cancelling still redraws it.
        if (committed && field.validateInput()) {
            setAttribute(field);
        }
        _page.refresh(context, null);
    }

    public void handleEditor(Editor editor, HttpSession session, boolean save)
        throws IOException, OifException {
        if (save) {
            // The streaming entry is chosen by matching the editor's streaming id against the last
            // result.
            StreamingServlet.Data data = getStreamingData(editor);
            _log.error("Saving editor data" + data);
            // The thread waits only when the editor reports a successful save; otherwise the
            // tickets are rebuilt straight away.
            if (editor.save()) {
                synchronized (data) {
                    _log.debug(
                        "Editor "
                            + editor.getId()
                            + " waiting for streaming of "
                            + data.getId());
                    long timestamp = System.currentTimeMillis();
                    // The loop ends once SessionData no longer holds an entry under the data id.
                    // The timed wait means presence is checked at least every half second, even if
                    // nobody calls notify.
                    while (SessionData.getInstance().get(data.getId()) != null) {
                        try {
                            data.wait(500);
                        } catch (InterruptedException e) {
                        }
                        if (timestamp + UPSTREAM_TIMEOUT
                            < System.currentTimeMillis()) {
                            throw new IOException(
                                "Waited "
                                    + UPSTREAM_TIMEOUT
                                    + " milliseconds for the data from the EOP,"
                                    + " which never arrived. Giving up in order"
                                    + " to unblock this thread.");
                        }
                    }
                }
            }
            // Rebuilt after a save so that the next execution sends the ticket ids of the streamed
            // data.
            _attributes.put(PARAM_TICKETS, createTicketMap());
        }
        // The editor is exited whether it was saved or cancelled.
        editor.exit(session);
    }

    public ConversionResult run(
        RequestContext context,
        BrowseManager manager,
        String buttonName)
        throws PageException, IOException {
        // Order matters here: the attributes are prepared, the command is executed, then browser
        // actions are applied and fields wired. The method returns null when the command produced
        // no output.
        _log.debug("refresh for " + buttonName);
        prepareAttributes(context, buttonName);

        try {
            _result = executeCommand(context);
            if (_result != null) {
                // Refreshes and selection are applied only when a manager is supplied.
                if (manager != null) {
                    handleGuiControl(manager);
                }
                // Combo wiring and attribute cleanup happen only for results that draw something.
                if (_result.containsDrawables()) {
                    prepareComboFields(_result.getDrawables());
                    cleanupAttributes();
                }
            }
            return _result;
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        } catch (ParseException e) {
            throw new PageException(e);
        }
    }

    private void handleGuiControl(BrowseManager manager) {
        if (_result.containsRefreshes()) {
            refreshNodes(_result.getRefreshes(), manager);
        }

        if (_result.containsSelection()) {
            setSelection(_result.getSelection(), manager);
        }
    }

    // remove cached form elements, tickets, page and button
    private void cleanupAttributes() {
        // Keys of additional form elements, the tickets, the page and the button are per round.
        // Removing them keeps stale values out of the next execution, which re-adds the tickets
        // and adds a button only when one is named.
        _attributes.keySet().removeAll(_result.getAdditionalFormElements());
        _attributes.remove(PARAM_TICKETS);
        _attributes.remove(PARAM_PAGE);
        _attributes.remove(PARAM_BUTTON);
    }

    private void prepareAttributes(RequestContext context, String buttonName) {
        // The locale's language code, for example "de", is sent on each run.
        _attributes.put(PARAM_LANGUAGE, context.getLocale().getLanguage());
        // Before the first result this is an empty map.
        _attributes.put(PARAM_TICKETS, createTicketMap());
        if (buttonName != null) {
            _attributes.put(PARAM_BUTTON, buttonName);
        }
    }

    private void setAttribute(Field field) {
        Object value = null;
        // Object and upload fields store the object id of their handle rather than the handle.
        // Other fields contribute a value only when they have one.
        if (field instanceof ObjectField || field instanceof FileUploadField) {
            CMObjectHandle handle = (CMObjectHandle)field.getFieldValue();
            value = handle == null ? null : handle.getObjectId();
        } else if (field.hasFieldValue()) {
            value = field.getFieldValue();
        }
        // A null value removes the key, so an old value is not sent again.
        if (value == null) {
            _attributes.remove(field.getName());
        } else {
            _attributes.put(field.getName(), value);
        }
    }

    private void resetAttribute(Field field) {
        // Fields whose value the command output set explicitly are left alone, so the output wins
        // over stored input.
        if (!_result.getFieldsWithExplicitelySetValue().contains(
            field.getName())) {
            Object value = _attributes.get(field.getName());
            // With nothing stored, the field's current value is captured into the map. Otherwise
            // the stored value is pushed back into the field.
            if (value == null) {
                setAttribute(field);
            } else {
                // A stored string is given to object fields as a path and to upload fields as an
                // object id.
                if (field instanceof ObjectField) {
                    ((ObjectField)field).setObjectPath((String)value);
                } else if (field instanceof FileUploadField) {
                    ((FileUploadField)field).setObjectId((String)value);
                } else if (field.hasFieldValue()) {
                    field.setFieldValue(value);
                } else {
                    // A stored value for a field that cannot hold one is treated as an
                    // inconsistent state.
                    throw new IllegalStateException(
                        "value for field without any: " + field.getName());
                }
            }
        }
    }

    private void prepareComboFields(List drawables) {
        final Editor editor = _result.getEditor();
        for (Iterator i = drawables.iterator(); i.hasNext();) {
            Object drawable = i.next();
            if (drawable instanceof ComboField) {
                ComboField field = (ComboField)drawable;
                // The engine becomes the subpage listener and the page hears the combo button. The
                // select function is the editor's save function, or null when the result has no
                // editor.
                field.setListener(this);
                field.getButton().addSubmitButtonListener(_page);
                field.setSelectFunction(
                    editor == null ? null : editor.getSaveFunction());
            }
        }
    }

    private ConversionResult executeCommand(RequestContext context)
        throws OifException, ParseException, IOException {
        final XMLAPIConfig config = SystemInfo.getInstance().getXmlapiConfig();
        final XMLAPIClient client =
            SessionData.getInstance().getUserInfo().getClient();
        String output;
        try {
            // With no IDs the command gets null. With one ID it gets the list as it is. With more,
            // the whole list is wrapped as one element, so ["a","b"] is passed as [["a","b"]].
            switch (_objectIds.size()) {
                case 0:
                    output =
                        _command.executeSynchronously(
                            config,
                            client,
                            _attributes,
                            null);
                    break;
                case 1 :
                    output =
                        _command.executeSynchronously(
                            config,
                            client,
                            _attributes,
                            _objectIds);
                    break;
                default :
                    output =
                        _command.executeSynchronously(
                            config,
                            client,
                            _attributes,
                            Collections.singletonList(_objectIds));
                    break;
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
        // Null or empty output yields a null result, which run returns unchanged.
        if (output == null || output.length() == 0) {
            return null;
        } else {
            _log.debug("Raw tcl wizard output: \n" + output);
            // The first conversion starts from an empty streaming map and field set. Later ones
            // carry over the previous result's streaming data and fields.
            return _result == null
                ? WizardConverter
                    .convert(context, _page, output, Collections.EMPTY_MAP,
                        Collections.EMPTY_SET)
                : WizardConverter.convert(context, _page, output,
                    _result.getStreamingData(), _result.getFields());
        }
    }

    /**
     * Maps each streaming key to its ticket id, with "" where the streamable has no ticket yet.
     */
    private Map createTicketMap() {
        Map result = new HashMap();
        if (_result != null) {
            Iterator i = _result.getStreamingData().entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                Streamable value = ((StreamingServlet.Data)entry.getValue()).getValue();
                result.put(
                    entry.getKey(),
                    value.getTicketId() != null ? value.getTicketId() : "");
            }
        }
        return result;
    }

    /**
     * A linear search over the last result's streaming data. It returns null when there is no
     * result or no entry matches.
     */
    private StreamingServlet.Data getStreamingData(Editor editor) {
        if (_result != null) {
            for (Iterator i =
                _result.getStreamingData().values().iterator();
                i.hasNext();
                ) {
                StreamingServlet.Data data = (StreamingServlet.Data)i.next();
                if (data.getId().equals(editor.getStreamingId())) {
                    return data;
                }
            }
        }
        return null;
    }

    private void refreshNodes(List refreshes, BrowseManager manager) {
        for (Iterator i = refreshes.iterator(); i.hasNext();) {
            RefreshDescriptor refresh = (RefreshDescriptor)i.next();
            ObjectNode node = searchOrFetchFirstNode(refresh.getIdentifier(), manager);
            if (node != null) {
                final String depth = refresh.getDepth();
                _log.debug(
                    "Refreshing node "
                        + node.getIdentifier()
                        + " with depth "
                        + depth);
                final CMObjectManager objectManager =
                    SessionData.getInstance().getUserInfo().getObjectManager();
                // A depth of "node", or no depth, refreshes the node alone (0). "children"
                // refreshes one level and "subtree" refreshes all levels (-1). For both of these
                // the node forgets its children so they are reloaded.
                if (depth == null || "node".equals(depth)) {
                    objectManager.refreshSubtree(node.getObjectHandle(), 0);
                } else if ("children".equals(depth)) {
                    objectManager.refreshSubtree(node.getObjectHandle(), 1);
                    node.forgetChildren();
                } else if ("subtree".equals(depth)) {
                    objectManager.refreshSubtree(node.getObjectHandle(), -1);
                    node.forgetChildren();
                } else {
                    // Any other depth stops processing of the remaining refreshes with an
                    // exception.
                    throw new IllegalArgumentException(
                        "invalid value '"
                            + depth
                            + "' for depth parameter of refresh command");
                }
            } else {
                // A node that cannot be found is only logged, and the loop goes on with the next
                // refresh.
                _log.debug("Node to refresh not found. " + refresh);
            }
        }
    }

    private void setSelection(NodeDescriptor descriptor, BrowseManager manager) {
        ObjectNode node =
            searchOrFetchFirstNode(descriptor.getIdentifier(), manager);

        if (node != null) {
            _log.debug("Selecting node " + node.getIdentifier());
            // The found node becomes the primary selection, with the engine passed as the source.
            manager.setPrimarySelection(this, node, true);

            if (descriptor.getBrowser() != null) {
                // activate browser that is starting with the same character
                char first =
                    Character.toLowerCase(descriptor.getBrowser().charAt(0));
                // Every browser whose name starts with the same letter, ignoring case, is
                // activated. For example "Tree" would activate both "tree" and "table".
                for (Iterator i = manager.getBrowserNames().iterator();
                    i.hasNext();
                    ) {
                    String bn = (String)i.next();
                    if (first == Character.toLowerCase(bn.charAt(0))) {
                        manager.activateBrowser(bn);
                    }
                }
            }
        } else {
            _log.debug("Node to select " + descriptor + " not found.");
        }
    }

    /**
     * Resolves an id through the root publication. It returns null for a null id, a missing node,
     * or an id that raises OifException, logging a warning for the last two.
     */
    public static ObjectNode searchOrFetchFirstNode(
        String id,
        BrowseManager manager) {
        _log.debug("Looking for node with id " + id);
        if (id != null) {
            try {
                ObjectNode node = manager.getRootpub().fetchById(id);
                if (node == null) {
                    _log.warn("Node not found: " + id);
                }
                return node;
            } catch (OifException e) {
                _log.warn("Invalid object ID for affected node: " + id);
            }
        }
        return null;
    }

    public Form createForm(
        WizardPage page,
        String name,
        ConversionResult result) {
        // Only fields and submit buttons are added; other drawables are left for the page to
        // render.
        final Form form = new Form(name);
        // The form is restricted to the current page rendering and posted as multipart, as upload
        // fields require.
        form.setSequenceRestriction(Control.PAGE);
        form.setRequiresMultipartRequest(true);
        for (Iterator i = result.getDrawables().iterator(); i.hasNext();) {
            Drawable drawable = (Drawable)i.next();
            if (drawable instanceof Field) {
                Field field = (Field)drawable;
                form.add(field);
                // restore the field value from the stored attributes
                resetAttribute(field);
            } else if (drawable instanceof SubmitButton) {
                SubmitButton button = (SubmitButton)drawable;
                form.add(button);
                // Submit buttons report to the given page, so pressing one starts the next round.
                button.addSubmitButtonListener(page);
            }
        }
        return form;
    }

    /**
     * Needs a prior result, since the additional form elements and drawables come from it.
     */
    void saveParameters(RequestParameters parameters, boolean storeFields) {
        _log.debug("Saving parameters " + parameters);
        // Additional form elements are dropped first, so elements absent from this request do not
        // keep old values.
        _attributes.keySet().removeAll(_result.getAdditionalFormElements());

        // Every request parameter is stored under its raw name, without the wizard prefix.
        for (Iterator i = parameters.getParameterNames(); i.hasNext();) {
            String name = (String)i.next();
            Object value = normalizeParameter(parameters.getAsArray(name));
            _attributes.put(name, value);
        }

        // overwrite with form content if available
        if (storeFields) {
            for (Iterator i = _result.getDrawables().iterator();
                i.hasNext();
                ) {
                Drawable drawable = (Drawable)i.next();
                if (drawable instanceof Field) {
                    setAttribute((Field)drawable);
                }
            }
        }
    }

    /**
     * A missing parameter becomes "", a single value is stored as it is, and several become a
     * list: ["x","y"] becomes a two-element List.
     */
    private Object normalizeParameter(Object[] values) {
        if (values == null) {
            return "";
        } else if (values.length == 1) {
            return values[0];
        } else {
            return Arrays.asList(values);
        }
    }
}
