/*
 * Configures the generic list view for jobs. Each row is rendered by a CMJobListRowView, rows are
 * keyed by the job's name property, and the object labels come from the localized job and jobs
 * keys.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

/**
 * Displays a list of jobs.
 */
public class CMJobListView extends CMListView
{

  protected static final String JSP_VIEW_JOB_VIEW = "CMJobListJSPView.jsp";

  protected static final String LCL_JOB = "job";
  protected static final String LCL_JOBS = "jobs";

  // labels for table header columns

  public static final String LCL_JOB_NAME = "job_name";
  public static final String LCL_JOB_TITLE = "job_title";
  public static final String LCL_JOB_EXEC_LOGIN = "job_execution_login";
  public static final String LCL_JOB_STATE = "job_state";

  public static final String LCL_JOB_POS = "job_pos";
  public static final String LCL_JOB_LAST_EXEC_START = "last_exec_start";

  public
    CMJobListView(
      StatelessPage page
    )
  {
    super(page);
  }

  protected ListRowView getListRowView()
  {
    // A new row view is returned on each call.
    return(new CMJobListRowView());
  }

  protected String getPrimaryKeyName()
  {
    // Same name property that CMJobListRowView uses as its link text.
    return("name");
  }

  protected String getJSPViewName()
  {
    return(JSP_VIEW_JOB_VIEW);
  }

  protected String getObjectName()
  {
    return(getLocalizedString(LCL_JOB));
  }

  protected String getObjectsName()
  {
    return(getLocalizedString(LCL_JOBS));
  }

}
