/*
 * Renders a job schedule as a form with edit and delete buttons for each entry and one add button.
 * When the schedule is null or empty, it shows a single create button instead. Button field names
 * are the KEY constants passed through getFullQualifiedFieldName, with the entry index appended
 * for per-entry buttons. getSubmitButtonNames and the make methods build their names through the
 * same private helpers, so the listed names match the rendered buttons.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.jif.cm.JobSchedule;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Displays a job schedule with buttons to edit and delete schedule
 * entries.      
 */
public class CMJobScheduleEditView extends CMJobScheduleView
{
  /**
   * Unqualified base names for the submit buttons; each paired LCL key selects the localized label
   * for that button.
   */
  public static final String KEY_BUTTON_ADD_SCHEDULE_ENTRY =
    "buttonAddScheduleEntry";
    
  private static final String LCL_BUTTON_ADD_SCHEDULE_ENTRY  =
    "schedule_entry_add";

  public static final String KEY_BUTTON_DELETE_SCHEDULE_ENTRY =
    "buttonDeleteScheduleEntry";

  private static final String LCL_BUTTON_DELETE_SCHEDULE_ENTRY =
    "schedule_entry_delete";

  public static final String KEY_BUTTON_EDIT_SCHEDULE_ENTRY =
    "buttonEditScheduleEntry";

  private static final String LCL_BUTTON_EDIT_SCHEDULE_ENTRY =
    "schedule_entry_edit";

  public static final String KEY_BUTTON_CREATE_SCHEDULE =
    "buttonCreateSchedule";

  private static final String LCL_BUTTON_CREATE_SCHEDULE =
    "schedule_create";

  public CMJobScheduleEditView(String key)
  {
   super(key);
 }

 protected String getJSPViewName()
 {
   return("CMJobScheduleEditJSPView.jsp");
 }

  /**
   * Stores the view's current schedule in the dataSource; the request
   * parameters are not read.
   *
   * @param   requestParameters
   * @param   dataSource
   *              dataSource to be updated
   */
  public void updateFromRequest(RequestParameters requestParameters,
   Map dataSource)
 {
   dataSource.put(this.getKey(), getValue());
 }

 public List
   getSubmitButtonNames()
 {
   LinkedList list = new LinkedList();

    JobSchedule sch = (JobSchedule) getValue();
    int n;

   // n is assigned only when sch is non-null. A schedule of size 2 yields edit_0, delete_0,
   // edit_1, delete_1 and then add, while a null or empty schedule yields only create.
   if(sch != null && (n = sch.size()) > 0)
   {
     for(int i = 0; i < n; i++)
     {
       list.add
       (
         getEditButtonName(i)
       );

       list.add
       (
         getDeleteButtonName(i)
       );
     }

     list.add(getAddButtonName());
   }
   else
   {
     list.add(getCreateButtonName());
   }

   return(list);
 }

 public String makeButtonForAddScheduleEntry()
 {
   return
   (
     HtmlGUIUtils.getSubmitButtonAsHTML
     (
       getAddButtonName(),
       getLocalizedString(LCL_BUTTON_ADD_SCHEDULE_ENTRY)
     )
   );
 }

 public String makeButtonForCreateSchedule()
 {
   return
   (
     HtmlGUIUtils.getSubmitButtonAsHTML
     (
       getCreateButtonName(),
       getLocalizedString(LCL_BUTTON_CREATE_SCHEDULE)
     )
   );
 }

  /**
   * Appends the entry index after an underscore before qualifying, so i = 2 gives
   * buttonDeleteScheduleEntry_2.
   */
  private String
    getDeleteButtonName(
      int i
    )
  {
    return
    (
      getFullQualifiedFieldName
      (
        KEY_BUTTON_DELETE_SCHEDULE_ENTRY + "_" + i
      )
    );
  }

  private String
    getEditButtonName(
      int i
    )
  {
    return
    (
      getFullQualifiedFieldName
      (
        KEY_BUTTON_EDIT_SCHEDULE_ENTRY + "_" + i
      )
    );
  }

  private String
    getCreateButtonName()
  {
    return(getFullQualifiedFieldName(KEY_BUTTON_CREATE_SCHEDULE));
  }

  private String
    getAddButtonName()
  {
    return
    (
      getFullQualifiedFieldName(KEY_BUTTON_ADD_SCHEDULE_ENTRY)
    );
  }

  /**
   * For the name to appear in getSubmitButtonNames, i must lie between 0 and the schedule size
   * minus one.
   */
  public String
    makeButtonForDeleteSchedule(
      int i
    )
 {
   return
   (
     HtmlGUIUtils.getSubmitButtonAsHTML
     (
       getDeleteButtonName(i),
       getLocalizedString(LCL_BUTTON_DELETE_SCHEDULE_ENTRY)
     )
   );

 }

  public String
   makeButtonForEditSchedule(int i)
 {
   return
   (
     HtmlGUIUtils.getSubmitButtonAsHTML
     (
       getEditButtonName(i),
       getLocalizedString(LCL_BUTTON_EDIT_SCHEDULE_ENTRY)
     )
   );
  }

}
