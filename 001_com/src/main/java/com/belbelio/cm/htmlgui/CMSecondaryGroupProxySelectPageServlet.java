/*
 * Specializes the group proxy select page for secondary group proxies: the only behavior
 * overridden here is the choice of accessor, while searching and listing come from the superclass.
 * The four localization methods pass each request to the page localizer with this page as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMGroupProxyAccessor;
import com.belbelio.libs.jif.cm.CMSecondaryGroupProxyAccessor;

import java.util.List;

/**
 * @see  CMGroupProxySelectPageServlet
 *
 * A GroupProxy select page for secondary group proxies.
 *
 */
public abstract class CMSecondaryGroupProxySelectPageServlet
                   extends CMGroupProxySelectPageServlet
{

  /**
   * Returns the "business" accessor to the XML-API.
   */
  protected CMGroupProxyAccessor getAccessor(){
    // A new accessor is built on every call from the system XML-API configuration and the current
    // user's client, so nothing is cached on the page instance between calls.
    return new CMSecondaryGroupProxyAccessor(
                     SystemInfo.getInstance().getXmlapiConfig(),
                     getUserInfo().getClient());
  }

  public String getLocalizedString(String key) {
    return getLocalizer().getLocalizedString(key, this);
  }

  public String getLocalizedString(String key, Object[] params) {
    return getLocalizer().getLocalizedString(key, params, this);
  }

  public List getLocalizedList(List keyList) {
    return getLocalizer().getLocalizedList(keyList, this);
  }


  public List getLocalizedList(List keyList, List paramsList) {
    return getLocalizer().getLocalizedList(keyList, paramsList, this);
  }
}
