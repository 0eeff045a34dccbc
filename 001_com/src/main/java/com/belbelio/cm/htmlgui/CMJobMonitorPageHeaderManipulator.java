package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HeaderManipulator;
import com.belbelio.libs.htmlgui.HtmlDisplayValue;

/**
 * A header manipulator that inserts a META tag that results in a browser
 * refresh after a certain timespan.
 */
public class CMJobMonitorPageHeaderManipulator implements HeaderManipulator
{

  String _url;
  int _delay;

  public CMJobMonitorPageHeaderManipulator(String url, int delay)
  {
    _url = url;
    _delay = delay;
  }

  public String getAdditionalHTMLElementAttributes()
  {
    return "";
  }

  public String getAdditionalBODYElementAttributes()
  {
    return "";
  }

  /**
   * The delay is in seconds, so 60 yields Content="60; URL=...". The URL is escaped because it
   * sits inside an attribute value.
   */
  public String getAdditionalHEADElementContent()
  {
    return
    (
      "<META HTTP-EQUIV=\"Refresh\" Content=\"" + _delay + "; URL=" 
        + HtmlDisplayValue.htmlDisplayValue(_url) + "\">\n"
    );
  }

  public String getAdditionalHTMLElementContent()
  {
    return "";
  }

}
