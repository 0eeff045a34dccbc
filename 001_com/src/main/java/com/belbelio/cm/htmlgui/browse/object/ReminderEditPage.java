/*
 * Builds a form for setting a reminder on one or more selected objects. The form holds recipients,
 * a start date with preset choices, and a comment. entered() creates the three fields as instance
 * state, and initForm(), renderFields() and store() all read them, so entered() has to run first.
 * initForm() adds the fields to the form and pre-fills them from the first affected node's current
 * reminder. store() splits the chosen people into user logins and group names and then makes one
 * defineReminders call for every affected object id.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.PredefinedDateField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.cm.htmlgui.browse.userman.MultiPeopleField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMReminderAccessor;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMReminder;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ReminderEditPage extends GuiSubpage {

    static final LocalizedString DELETE_QUESTION
        = new LocalizedMessage("reminder_delete_question", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedMessage LABEL_FROM = new LocalizedMessage(
        "reminder_from", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedMessage LABEL_COMMENT = new LocalizedMessage(
        "reminder_comment", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedMessage LABEL_RECIPIENTS = new LocalizedMessage(
        "add_recipients", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Null until entered() runs, and replaced each time the page is entered.
     */
    private MultiPeopleField _recipientsField;
    private PredefinedDateField _fromField;
    private TextArea _commentField;

    public ReminderEditPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
        setTitle(new LocalizedMessage("reminder_title", "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    /**
     * Copies the list so the caller's list is left unchanged, and drops every node that is not an
     * ObjectHandler. If the selection holds only non-object nodes, the result is empty and this
     * throws, so no empty form opens.
     */
    protected List filterAffectedNodes(List nodes) {
        List result = new ArrayList(nodes);
        for (Iterator i = result.iterator(); i.hasNext();) {
            if (!(i.next() instanceof ObjectHandler)) {
                i.remove();
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("No objects to operate!");
        }
        return result;
    }

    /**
     * Builds new fields on each entry, so values from an earlier visit are not carried over; all
     * three exist before super.entered is called.
     */
    protected void entered(RequestContext context, BasicInputData data) throws IOException, PageException {
        CMUserManager userManager = SystemInfo.getInstance().getUserManager();
        ViewManager manager = data.getManager();
        _recipientsField = new MultiPeopleField("recipients", null, userManager, manager,
            context.getPreferredLocales(), true, true, 3, 36);
        _recipientsField.setRequired(true);

        // The preset dates are built with the request locale, so week arithmetic follows that
        // locale's calendar.
        List predefined = createPredefinedDateItems(context.getLocale());

        _fromField = new PredefinedDateField("from", null,
            SessionData.getInstance().getUserInfo().getUserDateFormat(), predefined);
        _fromField.setRequired(true);
        _commentField = new TextArea("comment", null, "", 3, 50, false);
        _commentField.setStyle("width: 99%;");
        super.entered(context, data);
    }

    /**
     * Starts from today at midnight and clones this base for each preset, so one preset's changes
     * never affect the next; each result is added as an ISO-formatted value with a localized
     * label.
     */
    private List createPredefinedDateItems(Locale locale) {
        List items = new ArrayList();
        Calendar cal = Calendar.getInstance(locale);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar c;

        c = (Calendar)cal.clone();
        // One week from today; for example, the 10th of a month gives the 17th.
        c.add(Calendar.WEEK_OF_YEAR, 1);
        addItem("predefinedDate_oneWeek", c, items);

        c = (Calendar)cal.clone();
        // Last day of the current month; for example, February in a leap year gives the 29th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        addItem("predefinedDate_endOfMonth", c, items);

        c = (Calendar)cal.clone();
        // Calendar.add clamps to the target month's length, so 31 January gives the last day of
        // February.
        c.add(Calendar.MONTH, 1);
        addItem("predefinedDate_oneMonth", c, items);

        c = (Calendar)cal.clone();
        // start at the first day so the month change cannot roll over into the next month
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Integer division picks the last month of the current quarter; for example, August (index
        // 7) gives 3*(7/3)+2 = 8, which is September, and the next line moves to its 30th.
        c.set(Calendar.MONTH, 3 * (c.get(Calendar.MONTH) / 3) + 2);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        addItem("predefinedDate_endOfQuarter", c, items);

        c = (Calendar)cal.clone();
        // December is set before day 31, and December always has 31 days, so this cannot roll
        // over.
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        addItem("predefinedDate_endOfYear", c, items);
        return items;
    }

    /**
     * The string value is the ISO date; the label is the localized message for the given key.
     */
    private void addItem(String key, Calendar c, List items) {
        String value = new SimpleDateFormat(PredefinedDateField.FORMAT_ISO_DATE).format(c.getTime());
        items.add(new StringSelectionItem(value,
            new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"), null));
    }

    /**
     * Uses addOrReplace so that running this again does not add the fields twice. Pre-filling
     * comes after the fields are on the form.
     */
    protected void initForm() throws OifException, PageException {
        super.initForm();

        Form form = getForm();
        form.addOrReplace(_recipientsField);
        form.addOrReplace(_fromField);
        form.addOrReplace(_commentField);

        getValuesFromReminder(getReminder());
    }

    /**
     * Reads only the single affected node, even when several are selected. A failed fetch returns
     * null, so the form opens blank instead of failing.
     */
    private CMReminder getReminder() {
        ObjectHandler node = (ObjectHandler)getAffectedNode();
        if (node != null) {
            try {
                return node.getObjectHandle().fetchObject(false).getReminder();
            } catch (OifException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A null reminder leaves every field at the default set in entered().
     */
    private void getValuesFromReminder(CMReminder reminder) throws DoesNotExistException, OifException {
        if (reminder != null) {
            _recipientsField.setExtendedFieldValue(reminder.getRecipients());
            _fromField.setFieldValue(reminder.getFrom());
            _commentField.setFieldValue(reminder.getComment());
        }
    }

    /**
     * Draws three field sets in a fixed order (recipients, start date, comment), with vertical
     * spacing between them.
     */
    protected void renderFields(RequestContext context, HtmlWriter out)
        throws IOException, OifException, PageException {

        List locales = context.getPreferredLocales();

        Html.renderFieldSetStart(out, locales, LABEL_RECIPIENTS, null);
        _recipientsField.render(context, out);
        Html.renderFieldSetEnd(out);
        Html.renderVerticalSpacing(out);

        Html.renderFieldSetStart(out, locales, LABEL_FROM, null);
        _fromField.render(context, out);
        Html.renderFieldSetEnd(out);
        Html.renderVerticalSpacing(out);

        Html.renderFieldSetStart(out, locales, LABEL_COMMENT, null);
        _commentField.render(context, out);
        Html.renderFieldSetEnd(out);
    }

    /**
     * Casts the start date to Date and the comment to String. Every affected handle is refreshed
     * while the ids are collected, before the server call.
     */
    protected void store(RequestContext context) throws OifException, IOException, PageException {
        Date from = (Date)_fromField.getFieldValue();
        String comment = (String)_commentField.getFieldValue();
        Set people = _recipientsField.getExtendedFieldValue();
        List objectIds = new ArrayList();
        for (Iterator i = getAffectedNodes().iterator(); i.hasNext();) {
            CMObjectHandle handle = ((ObjectHandler) i.next()).getObjectHandle();
            objectIds.add(handle.getObjectId());
            handle.refresh();
        }

        List userLogins = new ArrayList();
        List groupNames = new ArrayList();
        // Any handle that is not a group is cast to a user handle; any other subtype would throw
        // ClassCastException here.
        for (Iterator i = people.iterator(); i.hasNext();) {
            CMPeopleHandle peopleHandle = ((CMPeopleHandle) i.next());
            if (peopleHandle instanceof CMGroupHandle) {
                groupNames.add(((CMGroupHandle) peopleHandle).getName());
            } else {
                userLogins.add(((CMUserHandle) peopleHandle).getLogin());
            }
        }

        // One call covers all objects and recipients. The XML API exception is wrapped so that it
        // fits this method's declared exceptions.
        try {
            getAccessor().defineReminders(objectIds, from, userLogins, groupNames, comment);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Builds a new accessor on each call from the system XML API configuration and the current
     * session's client.
     */
    static CMReminderAccessor getAccessor() {
        return new CMReminderAccessor(SystemInfo.getInstance().getXmlapiConfig(),
            SessionData.getInstance().getUserInfo().getClient());
    }
}
