package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.jif.cm.JobSchedule;
import com.belbelio.libs.jif.cm.JobScheduleEntry;
import com.belbelio.libs.util.Localizer;

public class CMJobScheduleView extends View {

	private final String _key;
	
	protected String getKey() {
		return _key;
	}
	
	protected String getJSPViewName() {
		return "CMJobScheduleJSPView.jsp";
	}

	public JobSchedule getValue() {
		return (JobSchedule)getFromTopLevelView(_key);
	}

	public CMJobScheduleView(String key) {
		_key = key;
	}
	
	public static final String LCL_SCHEDULE_ALL 		= "schedule_all";
	public static final String LCL_SCHEDULE_MINUTES 	= "schedule_minutes";
	public static final String LCL_SCHEDULE_HOURS 		= "schedule_hours";
	public static final String LCL_SCHEDULE_WEEKDAYS 	= "schedule_weekdays";
	public static final String LCL_SCHEDULE_DAYS 		= "schedule_days";
	public static final String LCL_SCHEDULE_MONTHS 		= "schedule_months";
	public static final String LCL_SCHEDULE_YEARS 		= "schedule_years";
	
	/**
	 * Formats integer array as string. 
	 * Runs of at least three consecutive values are compressed by using range syntax i - j.
	 * The array must be ascending without containing duplicates.
	 * @param array int array, must be sorted; null stands for all values
	 * @param valuesStartAt value that corresponds to the first entry of names
	 * @param names names for values, or null to display the numbers themselves
	 * @return formatted string
	 */
	protected String formatArray(int[] array, int valuesStartAt, String[] names) {
		// A null array means every value is scheduled, shown as the localized "all" label.
		if (array == null)
			return getLocalizedString(LCL_SCHEDULE_ALL);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			// add comma
			if (i != 0)
				sb.append(", ");
			// find interval of consecutive values
			int v = array[i]+1;
			int j;
			// Extends j while the following entries go up by exactly one. For example, [1,2,3,5,6]
			// gives "1 - 3, 5, 6": the run 1..3 collapses, but 5,6 is too short to collapse.
			for (j = i; j+1 < array.length && array[j+1] == v; j++, v++) {
				; // search 
			}
			// append entry, use range format if interval is large enough
			String from = (names!=null ? names[array[i]-valuesStartAt] : Integer.toString(array[i]));
			if (j-i >= 2) {
				String to =  (names!=null ? names[array[j]-valuesStartAt] : Integer.toString(array[j]));
				sb.append(from + " - " + to);
				// Skips the rest of the run; the loop's i++ then moves to the first value after
				// it.
				i = j;
			}
			else { // too close together
				sb.append(from);
			}
		}
		return sb.toString();
	}
	
	public String formatMinutes(JobScheduleEntry e) {
		int[] minutes = e.getMinutes();
		return formatArray(minutes, 0, null);
	}
	
	public String formatHours(JobScheduleEntry e) {
		int[] hours = e.getHours();
		return formatArray(hours, 0, null);
	}
	
	public String formatWeekdays(JobScheduleEntry e) {
		Localizer localizer = ((StatelessPage)getTopLevelView()).getUserInfo().getLocalizer();
		int[] weekdays = e.getWeekdays();
		// Weekday and month names are indexed by value minus 1, because their values start at 1.
		return formatArray(weekdays, 1, localizer.getShortWeekdays());
	}
	
	public String formatDays(JobScheduleEntry e) {
		int[] days = e.getDays();
		return formatArray(days, 1, null);
	}
	
	public String formatMonths(JobScheduleEntry e) {
		Localizer localizer = ((StatelessPage)getTopLevelView()).getUserInfo().getLocalizer();		
		int[] months = e.getMonths();
		return formatArray(months, 1, localizer.getShortMonths());
	}
	
	public String formatYears(JobScheduleEntry e) {
		int[] years = e.getYears();
		// Years are printed as plain numbers, so the start offset has no effect here.
		return formatArray(years, 0, null);
	}
	
}
