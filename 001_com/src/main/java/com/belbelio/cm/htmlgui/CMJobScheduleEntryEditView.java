/*
 * Turns a JobScheduleEntry into six multi-select lists (minutes, hours, weekdays, days, months,
 * years) for the JSP view, and reads the submitted selections back into a new entry. The JSP calls
 * the per-field selection methods, each of which passes its value range and optional localized
 * labels to makeSelection. updateFromRequest reads form fields built with the same
 * getFullQualifiedFieldName suffixes, so the field names used on both sides must stay in step.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.EditFieldView;
import com.belbelio.libs.jif.cm.JobScheduleEntry;
import com.belbelio.libs.util.Localizer;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;

public class CMJobScheduleEntryEditView extends EditFieldView {
	
	public CMJobScheduleEntryEditView(String key) {
		super(key);
	}
	
	protected String getJSPViewName() {
		return "CMJobScheduleEntryEditJSPView.jsp";
	}
	
	/**
	 * A null array returns null, which keeps an absent field null in the new entry; one
	 * non-numeric value aborts the whole update with IllegalArgumentException.
	 */
	private static int[] parseArray(String[] values) {
		if (values == null)
			return null;
		int size = values.length;
		int[] result = new int[size];
		for (int i = 0; i < size; i++) {
			try {
				result[i] = Integer.parseInt(values[i]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
					"Could not parse int in response: " + values[i]);
			}
		}
		return result;
	}
	
	/**
	 * Builds a fresh JobScheduleEntry from all six fields and replaces the value stored under this
	 * view's key, rather than modifying the previous entry.
	 */
	public void updateFromRequest(RequestParameters parameters, Map dataSource) {
		
		// minutes
		int[] minutes = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("minutes")));
		
		// hours
		int[] hours = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("hours")));
		
		// weekdays
		int[] weekdays = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("weekdays")));
		
		// days
		int[] days = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("days")));
		
		// months
		int[] months = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("months")));
		
		// years
		int[] years = parseArray(
			(String[]) parameters.getAsArray(getFullQualifiedFieldName("years")));
		
		// create entry object 
		JobScheduleEntry entry = new JobScheduleEntry(
				minutes, hours, weekdays, days, months, years
			);
		
		// update data source
		dataSource.put(getKey(), entry);
	}
	
	/**
	 * Emits one option per value from minValue to maxValue inclusive, with labels indexed from
	 * minValue: weekdays 1..7 read labels[0..6].
	 */
	protected String makeSelection(
			String name, // name of select element 
			int[] selectedValues, // selected values 
			int displayRows, 
			int minValue, int maxValue,
			String[] labels
			) {
		
		if (selectedValues == null)
			selectedValues = new int[]{}; // null stands for all values; nothing is preselected
		
		Select select = new Select(name, displayRows);
		select.setMultiple(true);
		Option[] options = new Option[maxValue-minValue+1];
		for (int i = minValue; i <= maxValue; i++) {
			String label = (labels!=null ? labels[i-minValue] : Integer.toString(i));
			Option option = new Option(Integer.toString(i));
			option.addElement(label);
			int j;
			// Linear search through the selected values; j ends equal to the array length only
			// when i is not among them.
			for (j = 0; j < selectedValues.length && selectedValues[j] != i; j++) {
				; // search
			}
			option.setSelected(j < selectedValues.length);
			options[i-minValue] = option;
		}
		select.addElement(options);
		return select.toString();
	}
	
	public boolean hasJSPView() {
		return true;
	}
	
	public String minutesSelection(JobScheduleEntry e) {
		int[] minutes = e.getMinutes();
		return makeSelection(getFullQualifiedFieldName("minutes"), minutes, 15, 0, 59, null);
	}
	
	public String hoursSelection(JobScheduleEntry e) {
		int[] hours = e.getHours();
		return makeSelection(getFullQualifiedFieldName("hours"), hours, 15, 0, 23, null);
	}
	
	public String weekdaysSelection(JobScheduleEntry e) {
		Localizer localizer = ((StatelessPage)getTopLevelView()).getUserInfo().getLocalizer();
		int[] weekdays = e.getWeekdays();
		return makeSelection(getFullQualifiedFieldName("weekdays"), weekdays, 15, 1, 7, localizer.getWeekdays());
	}
	
	public String daysSelection(JobScheduleEntry e) {
		int[] days = e.getDays();
		return makeSelection(getFullQualifiedFieldName("days"), days, 15, 1, 31, null);
	}
	
	public String monthsSelection(JobScheduleEntry e) {
		Localizer localizer = ((StatelessPage)getTopLevelView()).getUserInfo().getLocalizer();
		int[] months = e.getMonths();
		return makeSelection(getFullQualifiedFieldName("months"), months, 15, 1, 12, localizer.getMonths());
	}
	
	/**
	 * Shows the current year Y through Y+9, widened to cover stored years outside that span: with
	 * stored years {Y-2, Y+3} the list runs from Y-2 to Y+9.
	 */
	public String yearsSelection(JobScheduleEntry e) {
		int[] years = e.getYears();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int minValue = calendar.get(Calendar.YEAR);
		int maxValue = minValue + 9;
		if (years != null) {
			// Only the first and last elements are checked, so the stored years are taken to be in
			// ascending order.
			if (years[0] < minValue)
				minValue = years[0];
			if (years[years.length-1] > maxValue)
				maxValue = years[years.length-1];
		}	
		return makeSelection(getFullQualifiedFieldName("years"), years, 15, minValue, maxValue, null);
	}
	
}
