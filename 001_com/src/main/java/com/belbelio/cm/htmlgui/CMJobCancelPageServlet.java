/*
 * Confirmation page for cancelling a job, built on the job delete page. It keeps the attributes
 * that page fetches, replaces the header texts and turns the delete step into a cancel through
 * CMJobAccessor. The localization methods forward to the page's localizer with this page as
 * context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;

public abstract class CMJobCancelPageServlet
    extends CMJobDeletePageServlet {
  protected static final String LCL_HEADER_TITLE_JOB_CANCEL =
      "header_title_job_cancel";
  protected static final String LCL_HEADER_SUBTITLE_JOB_CANCEL =
      "header_subtitle_job_cancel";

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Object get(String key) {
    // Answers the two header keys with cancel texts. The subtitle inserts the job's "name" display
    // value, where the inherited delete page uses "displayTitle". All other keys go to the delete
    // page.
    if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_JOB_CANCEL);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(
          LCL_HEADER_SUBTITLE_JOB_CANCEL, new String[]{getDisplayValue("name")});
    } else {
      return super.get(key);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void deleteObjectWithObjectId(String objId)
      throws LocalizableException {
    // Runs in place of the delete: builds an accessor from the system info's XML API configuration
    // and client, and asks it to cancel the current job.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc = new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    acc.cancel(getObjectId());
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public String getLocalizedString(String key) {
    return getLocalizer().getLocalizedString(key, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public String getLocalizedString(String key, Object[] args) {
    return getLocalizer().getLocalizedString(key, args, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public List getLocalizedList(List keys) {
    return getLocalizer().getLocalizedList(keys, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public List getLocalizedList(List keys, List argLists) {
    return getLocalizer().getLocalizedList(keys, argLists, this);
  }
}
