/*
 * Confirmation page for executing a job, built on the job delete page. It keeps the attributes
 * that page fetches, supplies execute header texts and replaces the delete step with
 * CMJobAccessor.execute. The localization methods forward to the page's localizer with this page
 * as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;

public abstract class CMJobExecPageServlet
    extends CMJobDeletePageServlet {
  protected static final String LCL_HEADER_TITLE_JOB_EXEC =
      "header_title_job_exec";
  protected static final String LCL_HEADER_SUBTITLE_JOB_EXEC =
      "header_subtitle_job_exec";

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Object get(String key) {
    // Answers the two header keys with execute texts, with the subtitle naming the job by its
    // display title; other keys go to the delete page.
    if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_JOB_EXEC);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(
          LCL_HEADER_SUBTITLE_JOB_EXEC, new String[]{
          getDisplayValue("displayTitle")});
    } else {
      return super.get(key);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void deleteObjectWithObjectId(String objId)
      throws LocalizableException {
    // Runs where the delete page would delete: asks a fresh accessor to execute the current job,
    // and a LocalizableException reaches the caller.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc = new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    acc.execute(getObjectId());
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
