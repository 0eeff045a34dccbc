/*
 * Builds a date-and-time picker subpage: month and year dropdowns with an update button, a
 * calendar grid with one button per day, and hour and minute dropdowns. entered stores the
 * request's time zone before calling the parent, and initForm and rendering read that zone.
 * initForm creates every field from the input Data date, or from the current time when that date
 * is null. Day buttons and the update button store their choice and call updateFields, which
 * copies month and year into the shared CalendarMonth and clamps the selected day. updateAndLeave
 * then leaves with the assembled Date, or with null when no day was picked.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Component to browse for a date.
 */
public class DateSelectPage extends GuiSubpage {
    private static final LocalizedString TITLE =
            new LocalizedMessage(
                "date_title",
                "com.belbelio.cm.htmlgui.browse.localizer");

    private SubmitButton _updateButton;
    /**
     * One button per possible day, indexed by day minus one; shorter months simply render fewer of
     * them.
     */
    private SubmitButton[] _dayButton;
    private YearField _yearField;
    private MonthField _monthField;
    private HourField _hourField;
    private MinuteField _minuteField;
    /**
     * Calendar pinned to the first of the displayed month; it is also the object the final Date is
     * built on.
     */
    private CalendarMonth _selectedMonth;
    /**
     * Day of month from 1 to 31, or -1 while no day has been chosen.
     */
    private int _selectedDay;
    /**
     * Set in entered; the calendars built in initForm and renderFields depend on it.
     */
    private TimeZone _timeZone;

    public DateSelectPage(String name) {
        super(name, true, false, BACK_BUTTON | OK_BUTTON | OTHER_BUTTONS, null);
        setTitle(TITLE);
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();

        // update button and days
        _updateButton = new SubmitButton("updateButton");
        _updateButton.addSubmitButtonListener(
                new SubmitButtonListener() {
                    public void buttonPressed(SubmitButtonEvent event) {
                        updateFields();
                    }
                });
        getForm().addOrReplace(_updateButton);
        _dayButton = new SubmitButton[31];
        for (int i = 0; i < 31; ++i) {
            // The day is copied into a final local so each listener captures its own number; the
            // loop variable could not be captured by the anonymous class.
            final int day = i + 1;
            _dayButton[i] = new SubmitButton("day_" + day, getText(day));
            _dayButton[i].setPrefersDefaultWidth(false);
            _dayButton[i].addSubmitButtonListener(
                    new SubmitButtonListener() {
                        public void buttonPressed(SubmitButtonEvent event) {
                            _selectedDay = day;
                            updateFields();
                        }
                    });
            getForm().addOrReplace(_dayButton[i]);
        }

        // init time
        _hourField = new HourField("hourField");
        getForm().addOrReplace(_hourField);
        _minuteField = new MinuteField("minuteField");
        getForm().addOrReplace(_minuteField);

        // init month/year
        Date initialDate = ((Data)getInputData()).getDate();
        // Without an input date no day is selected and the time starts at 00:00, but the calendar
        // still opens on the current month.
        if (initialDate == null) {
            _selectedDay = -1;
            _hourField.setHour(0);
            _minuteField.setMinute(0);
            initialDate = new Date();
        } else {
            // Day and time are read in the user's time zone, so the fields show the wall-clock
            // values that user sees.
            GregorianCalendar c = new GregorianCalendar(_timeZone);
            c.setTime(initialDate);
            _selectedDay = c.get(Calendar.DAY_OF_MONTH);
            _hourField.setHour(c.get(Calendar.HOUR_OF_DAY));
            _minuteField.setMinute(c.get(Calendar.MINUTE));
        }
        _selectedMonth = new CalendarMonth(_timeZone, initialDate);
        int thisYear = new GregorianCalendar(_timeZone).get(Calendar.YEAR);
        int selectedYear = _selectedMonth.getYear();
        // The list runs from two years before the earlier of this year and the selected year to
        // ten years after the later. If this year were 50 and the selected year 45, it would span
        // 43 to 60, so the selected year is always in the list.
        int minYear = Math.min(thisYear, selectedYear) - 2;
        int maxYear = Math.max(thisYear, selectedYear) + 10;
        // Past 9999 the list collapses to the selected year alone.
        if (selectedYear > 9999) maxYear = minYear = selectedYear;
        _yearField = new YearField("yearField", minYear, maxYear);
        _yearField.setMagicSubmit(true);
        getForm().addOrReplace(_yearField);
        _yearField.setYear(_selectedMonth.getYear());
        _monthField = new MonthField("monthField");
        _monthField.setMagicSubmit(true);
        getForm().addOrReplace(_monthField);
        _monthField.setMonth(_selectedMonth.getMonth());
    }

    protected void updateAndLeave(RequestContext context) throws IOException, PageException {
        // Nothing happens unless the form validates and updateFields has applied month and year.
        if (updateFields()) {
            if (_selectedDay > 0) {
                // This calendar already carries the chosen year and month, and setting day, hour
                // and minute on it also changes _selectedMonth. Seconds and milliseconds are kept
                // from the initial date, or from the current time when there was none, because
                // CalendarMonth only reset the day.
                GregorianCalendar c = _selectedMonth.getCalendar();
                c.set(Calendar.DAY_OF_MONTH, _selectedDay);
                c.set(Calendar.HOUR_OF_DAY, _hourField.getHour());
                c.set(Calendar.MINUTE, _minuteField.getMinute());
                leave(
                        context,
                        c.getTime(),
                        false);
            } else {
                // With no day picked (_selectedDay is still -1), the page leaves with null instead
                // of a date.
                leave(
                        context,
                        null,
                        true);
            }
        }
    }

    protected void entered(RequestContext context, BasicInputData data)
            throws IOException, PageException {
        _timeZone = BrowseUtil.getTimeZone(context);
        super.entered(context, data);
    }

    public void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        List locales = context.getPreferredLocales();
        // Today is computed in the user's zone so the current-day highlight matches their
        // calendar.
        Calendar now = Calendar.getInstance(_timeZone, context.getLocale());
        Html.renderFieldSetStart(
                out,
                locales,
                getLocalText("date_month_and_year"),
                null);
        renderMonth(context, out, now);
        Html.renderFieldSetEnd(out);
        Html.renderVerticalSpacing(out);
        Html.renderFieldSetStart(
                out,
                locales,
                getLocalText("date_day"),
                null);
        renderDays(context, out, now);
        Html.renderFieldSetEnd(out);
        Html.renderVerticalSpacing(out);
        Html.renderFieldSetStart(
                out,
                locales,
                getLocalText("date_time"),
                null);
        renderTime(context, out, now);
        Html.renderFieldSetEnd(out);
    }

    protected List filterAffectedNodes(List nodes) {
        return nodes;
    }

    private void renderTime(RequestContext context, HtmlWriter out, Calendar now)
            throws IOException {
        _hourField.render(context, out);
        out.write(" : ");
        _minuteField.render(context, out);
    }

    private void renderMonth(RequestContext context, HtmlWriter out, Calendar now)
            throws IOException {
        _monthField.render(context, out);
        _yearField.render(context, out);
        Html.renderMagicButton(
                context,
                out,
                _updateButton,
                getLocalText("button_update").get(context.getPreferredLocales()));
    }

    private void renderDays(RequestContext context, HtmlWriter out, Calendar now)
            throws IOException {
        out.write("<table class='days'>\n");
        out.write("<tr>\n");
        // The columns follow CalendarMonth's weekday numbering, in which 1 is Monday and 7 is
        // Sunday, so only the last column is styled as weekend.
        for (int i = 1; i <= 7; ++i) {
            out.write("<th style='text-align:center'>");
            out.write(i == 7 ? "<span class=\"weekend\">" : "");
            out.write(
                getLocalText("weekday_" + i),
                context.getPreferredLocales());
            out.write(i == 7 ? "</span>" : "");
            out.write("</th>");
        }
        out.write("</tr>\n");
        out.write("<tr>\n");
        int firstWeekday = _selectedMonth.getFirstWeekday();
        // A leading blank cell covers the weekdays before the first day; a month starting on
        // Wednesday (3) gets colspan 2.
        if (firstWeekday > 1) {
            out.write(
                "<td colspan=\""
                        + (firstWeekday - 1)
                        + "\">&nbsp;</td>");
        }
        // The current-day class is used only when the displayed month and year equal today's.
        boolean currentInMonth = _selectedMonth.contains(now);
        int weekday = firstWeekday;
        for (int i = 0; i < _selectedMonth.getDays(); ++i) {
            final int day = i + 1;
            String cssclass = "input-button";
            if (day == _selectedDay) cssclass += " selected";
            if (currentInMonth && day == now.get(Calendar.DAY_OF_MONTH)) {
                cssclass += " current";
            }
            if (weekday == 7) cssclass += " weekend";
            out.write("<td>");
            Html.renderButton(
                    context,
                    out,
                    _dayButton[i],
                    _dayButton[i].getValue(),
                    null,
                    Collections.singletonMap("class", cssclass));
            out.write("</td>\n");
            weekday++;
            // After column 7 the row wraps. A new row opens only if more days follow, so a month
            // ending on a Sunday leaves no empty row before the closing tag.
            if (weekday > 7) {
                weekday = 1;
                if (i + 1 < _selectedMonth.getDays()) {
                    out.write("</tr>\n");
                    out.write("<tr>\n");
                }
            }
        }
        out.write("</tr>\n");
        out.write("</table>\n");
    }

    private boolean updateFields() {
        if (getForm().validateInput()) {
            // Because the calendar sits on day 1, changing month or year can never overflow into
            // the following month. getDays is read after both are set, so February's length
            // reflects the chosen year.
            _selectedMonth.setMonth(_monthField.getMonth());
            _selectedMonth.setYear(_yearField.getYear());
            // Switching from day 31 to a 30-day month leaves day 30 selected; -1 is not changed.
            if (_selectedDay > _selectedMonth.getDays()) {
                _selectedDay = _selectedMonth.getDays();
            }
            return true;
        }
        return false;
    }

    private static String getText(int i) {
        // Zero-pads to two digits: 7 becomes "07", 23 stays "23".
        return (i < 10 ? "0" : "") + i;
    }

    private LocalizedString getLocalText(String key) {
        return new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer");
    }

    /**
     * Input for this page; the date may be null, and the parent input data is given fixed empty
     * arguments.
     */
    public static class Data extends GuiSubpage.BasicInputData {
        private Date _date;
        public Data(Date date) {
            super(
                null,
                Collections.EMPTY_LIST,
                false,
                null);
            _date = date;
        }
        public Date getDate() {
            return _date;
        }
    }

    /**
     * Wraps a calendar fixed to day 1 of the shown month and exposes 1-based months, whereas
     * Calendar.MONTH counts from 0.
     */
    private static class CalendarMonth {
        private GregorianCalendar _calendar;
        public CalendarMonth(TimeZone timezone, Date initialDate) {
            _calendar = new GregorianCalendar(timezone);
            _calendar.setTime(initialDate);
            _calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        public GregorianCalendar getCalendar() {
            return _calendar;
        }
        /**
         * Compares year and 1-based month with c; c's own time zone decides its field values.
         */
        public boolean contains(Calendar c) {
            return getYear() == c.get(Calendar.YEAR)
                    && getMonth() == c.get(Calendar.MONTH) + 1;
        }
        public void setMonth(int month) {
            _calendar.set(Calendar.MONTH, month - 1);
        }
        public int getMonth() {
            return _calendar.get(Calendar.MONTH) + 1;
        }
        public void setYear(int year) {
            _calendar.set(Calendar.YEAR, year);
        }
        public int getYear() {
            return _calendar.get(Calendar.YEAR);
        }
        public int getFirstWeekday() {
            int weekday = _calendar.get(Calendar.DAY_OF_WEEK);
            // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Sunday (1) becomes 7 and
            // Monday (2) becomes 1.
            return weekday == 1 ? 7 : weekday - 1;
        }
        public int getDays() {
            // Actual length of the shown month in its year, e.g. 29 for February in a leap year.
            return _calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
    }

    private static class YearField extends EnumField {
        public YearField(String name, int minYear, int maxYear) {
            super(name, null, computeYears(minYear, maxYear));
            setRequired(true);
        }
        public void setYear(int year) {
            setFieldValue(String.valueOf(year));
        }
        public int getYear() {
            return Integer.parseInt((String)getFieldValue());
        }
        /**
         * One item per year, both ends included; the item value is the year as a string, which
         * getYear parses back.
         */
        private static List computeYears(int minYear, int maxYear) {
            List result = new ArrayList();
            for (int i = minYear; i <= maxYear; ++i) {
                result.add(new StringSelectionItem(String.valueOf(i)));
            }
            return result;
        }
    }

    private static class MonthField extends EnumField {
        /**
         * Built once and shared by every instance: values 1 to 12, labelled by the month_N
         * messages.
         */
        private static List ITEMS = new ArrayList();
        static {
            for (int i = 1; i <= 12; ++i) {
                ITEMS.add(
                        new StringSelectionItem(
                            String.valueOf(i),
                            new LocalizedMessage(
                                    "month_" + i,
                                    "com.belbelio.cm.htmlgui.browse.localizer"),
                            null));
            }
        }
        public MonthField(String name) {
            super(name, null, ITEMS);
            setRequired(true);
        }
        public void setMonth(int month) {
            setFieldValue(String.valueOf(month));
        }
        public int getMonth() {
            return Integer.parseInt((String)getFieldValue());
        }
    }

    private static class HourField extends EnumField {
        /**
         * Shared items 0 to 23 with zero-padded labels such as 05, while the values stay unpadded.
         */
        private static List ITEMS = new ArrayList();
        static {
            for (int i = 0; i <= 23; ++i) {
                ITEMS.add(
                        new StringSelectionItem(
                            String.valueOf(i),
                            new LocalizedText(getText(i)),
                            null));
            }
        }
        public HourField(String name) {
            super(name, null, ITEMS);
            setRequired(true);
        }
        public void setHour(int hour) {
            setFieldValue(String.valueOf(hour));
        }
        public int getHour() {
            return Integer.parseInt((String)getFieldValue());
        }
    }

    private static class MinuteField extends EnumField {
        /**
         * Shared items 0 to 59, labelled and valued like the hours.
         */
        private static List ITEMS = new ArrayList();
        static {
            for (int i = 0; i <= 59; ++i) {
                ITEMS.add(
                        new StringSelectionItem(
                            String.valueOf(i),
                            new LocalizedText(getText(i)),
                            null));
            }
        }
        public MinuteField(String name) {
            super(name, null, ITEMS);
            setRequired(true);
        }
        public void setMinute(int minute) {
            setFieldValue(String.valueOf(minute));
        }
        public int getMinute() {
            return Integer.parseInt((String)getFieldValue());
        }
    }
}
