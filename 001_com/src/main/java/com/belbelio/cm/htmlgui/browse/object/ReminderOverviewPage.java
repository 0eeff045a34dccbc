/*
 * Lists reminders as selectable rows on a result page, filtered either to the current user's
 * reminders that are due now or by a recipient, a range for the reminder's from date and an
 * object, all chosen in a search panel. entered creates the four filter fields that initForm,
 * renderPanel and computeBasicHandles use, so entered must run before those calls.
 * computeBasicHandles passes the field values to the ReminderEditPage accessor, turns each
 * returned map into a CMReminder, and createNodes wraps each one in a ReminderNode. Edit and
 * delete act on the selected rows, and returning from either subpage reloads the results.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.QuestionPage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.DateField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.search.BrowseListView;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
import com.belbelio.cm.htmlgui.browse.search.SearchPage;
import com.belbelio.cm.htmlgui.browse.userman.PeopleField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMReminder;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own PageReturnListener, so the edit subpage and the delete question both return to
 * returning, which reloads the list.
 */
public class ReminderOverviewPage extends ResultPage
        implements PageReturnListener {

    private static final LocalizedString EDIT_BUTTON = new LocalizedMessage(
            "button_edit", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString DELETE_BUTTON = new LocalizedMessage(
            "button_delete", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString ERROR_NO_SELECTION =
            new LocalizedMessage(
                "reminder_error_none_selected", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedString LABEL_MY_DUE_REMINDERS =
        new LocalizedMessage("my_due_reminders", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString LABEL_FILTER_REMINDERS =
        new LocalizedMessage("filter_reminders", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedString REMINDER_RECIPIENT =
            new LocalizedMessage(
            "reminder_recipient", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString REMINDER_FROM_DATE_RANGE_START =
            new LocalizedMessage(
            "reminder_from_date_range_start", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString REMINDER_FROM_DATE_RANGE_END =
            new LocalizedMessage(
            "reminder_from_date_range_end", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString REMINDER_LIMIT_TO_SUBTREE =
        new LocalizedMessage(
            "reminder_limit_to_subtree", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * These two keys are the values of the filter selector items below;
     * showDueRemindersForCurrentUser compares the selector value against MY_DUE_REMINDERS.
     */
    private static final String MY_DUE_REMINDERS = "my_due_reminders";
    private static final String FILTER_REMINDERS = "filter_reminders";

    /**
     * Handed to the superclass constructor as the choices of the filter selector; it is filled
     * once, in the static block, before any page is built.
     */
    private static final List FILTER_ITEMS = new ArrayList();
    static {
        FILTER_ITEMS.add(
                new StringSelectionItem(MY_DUE_REMINDERS,
                LABEL_MY_DUE_REMINDERS, null));
        FILTER_ITEMS.add(
                new StringSelectionItem(FILTER_REMINDERS,
                LABEL_FILTER_REMINDERS, null));
    }

    private final SubmitButton _editButton;
    private final SubmitButton _deleteButton;
    private final SubmitButton _searchButton;

    /**
     * These are not final because entered creates new instances on each entry, so they stay null
     * until entered has run.
     */
    private PeopleField _recipientField;
    private DateField _fromField;
    private DateField _untilField;
    private ObjectField _objectField;

    public ReminderOverviewPage(String name) {
        super(name, CLOSE_BUTTON, FILTER_ITEMS, null);

        setTitle(new LocalizedMessage("reminder_overview_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));

        _editButton = new SubmitButton("editButton");
        _editButton.addSubmitButtonListener(new SubmitButtonListener() {
            public void buttonPressed(SubmitButtonEvent event)
                    throws PageException, IOException {
                handleEditButton(event.getContext());
            }
        });
        _deleteButton = new SubmitButton("deleteButton");
        _deleteButton.addSubmitButtonListener(new SubmitButtonListener() {
            public void buttonPressed(SubmitButtonEvent event)
                    throws PageException, IOException {
                handleDeleteButton(event.getContext());
            }
        });
        _searchButton = new SubmitButton("searchButton");
        _searchButton.addSubmitButtonListener(new SubmitButtonListener() {
            public void buttonPressed(SubmitButtonEvent event)
                    throws PageException, IOException {
                // The search button only reruns the query; the field values reach
                // computeBasicHandles through the form.
                refreshResults(event.getContext());
            }
        });
    }

    @Override
    protected void initForm() throws OifException, PageException {
        super.initForm();
        Form form = getForm();
        // The filter fields added here are the ones entered created, so initForm must not run
        // before entered or null components would be added.
        form.addOrReplace(_editButton);
        form.addOrReplace(_deleteButton);
        form.addOrReplace(_recipientField);
        form.addOrReplace(_fromField);
        form.addOrReplace(_untilField);
        form.addOrReplace(_objectField);
        form.addOrReplace(_searchButton);
    }

    @Override
    protected void renderAdditionalSubmitButtons(RequestContext context,
            HtmlWriter out) throws IOException {
        super.renderAdditionalSubmitButtons(context, out);
        Html.renderButton(context, out, _editButton,
                EDIT_BUTTON.get(context.getPreferredLocales()),
                "npsAddSelectionFromButton", null);
        Html.renderButton(context, out, _deleteButton,
                DELETE_BUTTON.get(context.getPreferredLocales()),
                "npsAddSelectionFromButton", null);
    }

    /**
     * getSelection throws IllegalArgumentException when nothing is selected, which turns into the
     * no-selection error instead of opening the editor. The selection is copied into a list for
     * the subpage, and this page is passed as the listener, so returning runs afterwards.
     */
    private void handleEditButton(RequestContext context)
            throws PageException, IOException {
        try {
            final Set selection = getSelection(context);
            GuiSubpage.BasicInputData data = new GuiSubpage.BasicInputData(
                    getResultManager(), new ArrayList(selection), false, null);
            Subpage.enter(context, "EditReminder", data, this);
        } catch (IllegalArgumentException e) {
            addError(ERROR_NO_SELECTION);
        }
    }

    /**
     * Asks for confirmation first. The anonymous listener keeps the selection captured at click
     * time, so the rows that get deleted are the ones shown in the question, even if the list
     * changes in between.
     */
    private void handleDeleteButton(RequestContext context)
            throws PageException, IOException {
        try {
            final Set selection = getSelection(context);
            QuestionPage.enter(context, getTitle(), null,
                    ReminderEditPage.DELETE_QUESTION,
                    new ArrayList(selection), this,
                    new QuestionPage.AnswerListener() {
                public void questionAnswered(PageReturnEvent event,
                        boolean yes) throws IOException, PageException {
                    if (yes) {
                        try {
                            // Each selected node is cast to ReminderNode, and only its object id
                            // is sent, so the accessor deletes the reminders by object id in one
                            // call.
                            List objectIds = new ArrayList(selection.size());
                            for (Iterator i = selection.iterator(); i.hasNext();) {
                                ReminderNode node = (ReminderNode)i.next();
                                objectIds.add(node.getObjectHandle().getObjectId());
                            }
                            ReminderEditPage.getAccessor().deleteReminders(objectIds);
                        } catch (LocalizableException e) {
                            throw BrowseUtil.createPageException(event.getContext(), e);
                        }
                    }
                    // This runs for both answers, so a "no" also clears the error box and reloads
                    // the results.
                    returning(event);
                }
            });
        } catch (IllegalArgumentException e) {
            addError(ERROR_NO_SELECTION);
        }
    }

    /**
     * extractSelection must run before getSelection so that the set reflects the checkboxes sent
     * with this request and not an earlier one. An empty set is reported as
     * IllegalArgumentException, and both button handlers catch it to show ERROR_NO_SELECTION.
     */
    private Set getSelection(RequestContext context) {
        final NodeSet nodeSet = getResultManager().getNodeSet();
        nodeSet.getSelectionManager().extractSelection(context);
        Set selection = nodeSet.getSelection();
        if (selection.isEmpty()) {
            throw new IllegalArgumentException("none selected");
        }
        return selection;
    }

    @Override
    protected void prepareListView(ListViewPage framePage, ViewManager manager) {
        // SELECT mode gives rows that can be chosen, which the edit and delete buttons depend on.
        // The field determiner returns the same four columns for every node.
        ListView view =  new BrowseListView("view", manager, getReturnPage(),
                Navigator.Mode.SELECT, false, true);
        framePage.setView(view);
        framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
            public List determineFields(Node node) {
                List columns = new ArrayList();
                columns.add(ColumnSpecification.PATH);
                columns.add(ReminderNode.RECIPIENTS);
                columns.add(ReminderNode.FROM);
                columns.add(ColumnSpecification.COMMENT);
                return columns;
            }
        });
        view.refineSortOrder(ReminderNode.FROM, true);
    }

    /**
     * The filter is validated first. In the due-reminders mode the field values are then
     * overwritten before they are read, so whatever the user typed into the hidden panel is
     * ignored. XMLAPIException is wrapped in WrappedXMLAPIException because this method may only
     * throw OifException.
     */
    protected List computeBasicHandles(RequestContext context)
            throws OifException {
        try {
            validate();
            // This overwrites the fields themselves, not a copy, so after switching back to the
            // filter mode the panel shows the current user, today as the end date, and empty from
            // and object values.
            if (showDueRemindersForCurrentUser()) {
                setupFieldsForDueRemindersOfCurrentUser();
            }

            final CMObjectManager manager = SessionData.getInstance()
                    .getUserInfo().getObjectManager();
            final CMUserManager userMan = SystemInfo.getInstance()
                    .getUserManager();

            final CMPeopleHandle recipientHandle =
                    (CMPeopleHandle)_recipientField.getFieldValue();
            String user = null;
            String group = null;
            // Only one of user and group is set. A user handle gives its login, a group handle
            // gives its name, and an empty recipient field leaves both null, so no recipient is
            // passed to the accessor.
            if (recipientHandle instanceof CMUserHandle) {
                user = ((CMUserHandle)recipientHandle).getLogin();
            } else if (recipientHandle instanceof CMGroupHandle) {
                group = ((CMGroupHandle)recipientHandle).getName();
            }

            final CMObjectHandle objectHandle =
                    (CMObjectHandle)_objectField.getFieldValue();

            // With no object chosen, the id stays null and is passed as null.
            final String objectId =
                objectHandle != null ? objectHandle.getObjectId() : null;

            final ViewConfig viewConfig = getResultManager().getViewConfig();

            // Each element of the returned list is a map of string keys, which parseReminder
            // reads. The two view-config flags are passed through unchanged.
            final List reminderData = ReminderEditPage.getAccessor().list(
                    user, group,
                    (Date)_fromField.getFieldValue(),
                    (Date)_untilField.getFieldValue(), objectId,
                    viewConfig.preferEditedContents(),
                    viewConfig.preferEditedTemplates());
            List result = new ArrayList(reminderData.size());
            for (Iterator i = reminderData.iterator(); i.hasNext(); ) {
                result.add(parseReminder(manager, userMan, (Map)i.next()));
            }
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * "Due" means from the current user, with an end date of now and no start date or object, so
     * every reminder of that user up to this moment is listed.
     */
    private void setupFieldsForDueRemindersOfCurrentUser() {
        _recipientField.setFieldValue(SessionData.getInstance()
                .getUserInfo().getUser().getHandle());
        _untilField.setFieldValue(new Date());
        _fromField.setFieldValue(null);
        _objectField.setFieldValue(null);
    }

    /**
     * Reads a fixed set of keys from one accessor map. The users and groups lists are iterated
     * directly, so both must be present, even if empty. The logins and group names become handles
     * and are merged into one HashSet, so handles that are equal appear only once. isMirror and
     * isActive arrive as strings and are parsed with XmlUtil.
     */
    private CMReminder parseReminder(
            CMObjectManager manager, CMUserManager userMan, Map data) {
        final String objectId = (String)data.get("objectId");
        final String comment = (String)data.get("comment");
        final String path = (String)data.get("path");
        final CMObjectType objectType =
                CMObjectType.getType((String)data.get("objectType"));
        // The from value is an XMLAPICalendar in the map and is converted to a Date here.
        final Date from = ((XMLAPICalendar)data.get("from")).getDate();
        final Set recipients = new HashSet();
        for (Iterator i = ((List)data.get("users")).iterator(); i.hasNext(); ) {
            String login = (String)i.next();
            recipients.add(userMan.getUserHandle(login));
        }
        for (Iterator i = ((List)data.get("groups")).iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            recipients.add(userMan.getGroupHandle(name));
        }
        final CMReminder result = new CMReminder(
                manager.getObjectHandle(objectId), from, comment,
                objectType, path,
                XmlUtil.parseBoolean((String)data.get("isMirror")),
                XmlUtil.parseBoolean((String)data.get("isActive")), recipients);
        return result;
    }

    /**
     * Keeps the order of the reminder list and wraps each CMReminder in a ReminderNode one by one,
     * so the list must hold only CMReminder objects.
     */
    protected List createNodes(RequestContext context, List reminders)
            throws OifException {
        List result = new ArrayList(reminders.size());
        for (Iterator i = reminders.iterator(); i.hasNext(); ) {
            result.add(new ReminderNode((CMReminder)i.next()));
        }
        return result;
    }

    /**
     * Clearing the error box first removes any earlier no-selection message before the list is
     * reloaded. An OifException from the reload is turned into a PageException for this event's
     * context.
     */
    public void returning(PageReturnEvent event)
            throws IOException, PageException {
        clearErrorBox();
        try {
            updateResult(event.getContext());
        } catch(OifException e) {
            throw BrowseUtil.createPageException(event.getContext(), e);
        }
    }

    @Override
    protected void renderPanel(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        super.renderPanel(context, out);

        // In the due-reminders mode the fieldset is still written, but hidden with display: none,
        // so the fields stay on the page. Only the visible case adds vertical spacing above it.
        Map attrs = null;
        if (showDueRemindersForCurrentUser()) {
            attrs = Collections.singletonMap("style", "display: none;");
        } else {
            Html.renderVerticalSpacing(out);
        }
        final List locales = context.getPreferredLocales();
        Html.renderFieldSetStart(out, locales,
                SearchPage.BUTTON_SEARCH, attrs);

        // Each field was set to render its own table cells, so this method writes only the table
        // and row tags around them.
        out.write("<table style=\"width:100%\">");
        out.write("<tr class=\"input-row\">");
        _recipientField.render(context, out);
        out.write("</tr><tr class=\"input-row\">");
        _fromField.render(context, out);
        out.write("</tr><tr class=\"input-row\">");
        _untilField.render(context, out);
        out.write("</tr><tr class=\"input-row\">");
        // The search button shares the last row with the object field, in an extra cell.
        _objectField.render(context, out);
        out.write("<td>");
        Html.renderButton(context, out, _searchButton,
                SearchPage.BUTTON_SEARCH.get(locales));
        out.write("</td>");
        out.write("</tr>");
        out.write("</table>");
        Html.renderFieldSetEnd(out);
    }

    private boolean showDueRemindersForCurrentUser() {
        // Calling equals on the constant keeps this false, without an exception, when the selector
        // has no value.
        return MY_DUE_REMINDERS.equals(getFilterSelector().getFieldValue());
    }

    /**
     * Builds fresh filter fields on each entry, so earlier filter values do not carry over, and
     * each field reports to this page as its listener. super.entered is called only after all four
     * fields exist, because initForm, renderPanel and computeBasicHandles use them.
     */
    protected void entered(
            RequestContext context, GuiSubpage.BasicInputData data)
            throws IOException, PageException {
        final UserInfo userInfo = SessionData.getInstance().getUserInfo();
        final SimpleDateFormat userDateFormat = userInfo.getUserDateFormat();
        // The recipient field uses the system user manager and the view manager from the input
        // data.
        _recipientField = new PeopleField("recipient", REMINDER_RECIPIENT,
                SystemInfo.getInstance().getUserManager(),
                data.getManager(), context.getPreferredLocales(), true, true);
        _recipientField.setListener(this);
        _recipientField.setWantsTableCellRendering(true);

        // Both date fields parse and show dates in the user's own date format from UserInfo.
        _fromField = new DateField("from",
                REMINDER_FROM_DATE_RANGE_START, userDateFormat);
        _fromField.setListener(this);
        _fromField.setWantsTableCellRendering(true);

        _untilField = new DateField("until",
                REMINDER_FROM_DATE_RANGE_END, userDateFormat);
        _untilField.setListener(this);
        _untilField.setWantsTableCellRendering(true);

        // The same label is passed twice to the object field.
        _objectField = new ObjectField("object", userInfo.getObjectManager(),
                REMINDER_LIMIT_TO_SUBTREE, REMINDER_LIMIT_TO_SUBTREE);
        _objectField.setListener(this);
        _objectField.setWantsTableCellRendering(true);

        super.entered(context, data);
    }
}
