/*
 * Confirmation page for deleting a job. It reads the job's name, title and display title through a
 * CMJobAccessor built from the system info, and supplies a header title and a subtitle that names
 * the job. It deletes the job through the same kind of accessor. The cancel and execute pages
 * extend it and replace only the headers and the delete step.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMJobDeletePageServlet
    extends DeletePage {

  protected static final String LCL_HEADER_TITLE_JOB_DELETE =
      "header_title_job_delete";
  protected static final String LCL_HEADER_SUBTITLE_JOB_DELETE =
      "header_subtitle_job_delete";

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Map getValues(List attributeList)
      throws FatalErrorException {
    // Fetches the requested attributes of the current job in one mget call. A LocalizableException
    // is rethrown wrapped in FatalErrorException, the only exception this method declares.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc =
        new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    try {
      return acc.mget(getObjectId(), attributeList);
    }
    catch (LocalizableException exc) {
      throw new FatalErrorException(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected List getFetchKeys() {
    // Builds a new Vector on every call, so a caller may add keys without changing later results;
    // displayTitle feeds the subtitle.
    return new Vector(Arrays.asList(
        new String[]{"name", "title", "displayTitle"}));
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected String getClassNameOfObject() {
    return "job";
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Object get(String key) {
    // The subtitle gets the job's display title as its only argument; keys other than the two
    // header keys fall through to DeletePage.
    if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_JOB_DELETE, new String[]{
          getDisplayValue("displayTitle")});
    } else if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_JOB_DELETE);
    } else {
      return super.get(key);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void deleteObjectWithObjectId(String objId)
      throws LocalizableException {
    // Deletes the current job through a fresh accessor; a LocalizableException from the accessor
    // reaches the caller unchanged.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc = new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    acc.delete(getObjectId());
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
