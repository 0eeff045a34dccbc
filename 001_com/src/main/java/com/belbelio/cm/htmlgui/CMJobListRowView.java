/*
 * Turns one job's property map into display values for a row of the job list. Queue position,
 * state, title and execution login are read from getObjectProperties by key and turned into
 * HTML-escaped or localized text for the row's JSP.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

public class CMJobListRowView extends ListRowView
{

  /**
   * Localization keys for the state and queue-position labels; queue positions themselves are
   * shown as plain numbers.
   */
  private static final String LCL_JOB_ACTIVE = "job_active";
  protected static final String LCL_JOB_RUNNING = "job_running";
  private static final String LCL_JOB_INACTIVE = "job_inactive";
  private static final String LCL_JOB_IS_NOT_IN_QUEUE = "job_is_not_in_queue";

  protected static final String JSP_VIEW_JOB_ROW_VIEW = "CMJobListRowJSPView.jsp";

  protected String getJSPViewName()
  {
    return(JSP_VIEW_JOB_ROW_VIEW);
  }

  public String
    getTextForViewPageLink()
  {
    return
     (
       (String) getObjectProperties().get("name")
     );
  }

  public boolean
    isRunning()
  {
    final int queuePos =
      ((Integer) getObjectProperties().get("queuePos"))
        .intValue();

    // A queue position of 0 marks the job that is currently running.
    return(queuePos == 0);
  }

  public String
    getQueuePosHTML()
  {
    final int queuePos =
      ((Integer) getObjectProperties().get("queuePos"))
        .intValue();

    // Positive positions print as the number, so 3 gives "3". A position of 0 gets the localized
    // running label, and any negative position gets the not-in-queue label.
    if(queuePos > 0)
      return(Integer.toString(queuePos));
    else if(queuePos == 0)
      return(getLocalizedString(LCL_JOB_RUNNING));
    else
      return(getLocalizedString(LCL_JOB_IS_NOT_IN_QUEUE));
  }

  public String
    getTitle()
  {
    final String title = (String) getObjectProperties().get("title");

    return(HtmlDisplayValue.htmlDisplayValue(title));
  }

  public String
    getIsActive()
  {
    final Boolean isActive =
      (Boolean) getObjectProperties().get("isActive");

    // Chooses the localized active or inactive label from the boolean isActive property.
    if(isActive.booleanValue())
      return(getLocalizedString(LCL_JOB_ACTIVE));
    else
      return(getLocalizedString(LCL_JOB_INACTIVE));
  }

  public XMLAPICalendar
    getLastExecStart()
  {
    return
      (
        (XMLAPICalendar) getObjectProperty("lastExecStart")
      );
  }

  public String
    getExecLogin()
  {
    final String execLogin = (String) getObjectProperties().get("execLogin");

    return(HtmlDisplayValue.htmlDisplayValue(execLogin));
  }

  public String
    getIconNameForViewPageLink()
  {
    return("job.gif");
  }

  public boolean
    isSystemJob()
  {
    // True only when the category property equals "system".
    return
    (
      getObjectProperties()
        .get("category")
        .equals("system")
    );
  }

}
