package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet for displaying the first page of the HTTPGUI (the start page) after login.
 *
 */
public class CMStartPageServlet extends StatelessPage {
  
/*************************************************************************************************
 * Fields
 ************************************************************************************************/
  
  /** Logger of this class. */
  private static Log _log = LogFactory.getLog(CMStartPageServlet.class);

/*************************************************************************************************
 * Methods
 ************************************************************************************************/
  
  /**
   * Does nothing.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) {
  }
  
  /**
   * Returns <code>false</code>
   *
   * @return <code>false</code>
   */
  @Override
  protected boolean wantsHeaderView() {
    // The start page only redirects, so it renders no header.
    return false;
  }

  /**
   * Returns <code>false</code>
   *
   * @return <code>false</code>
   */
  @Override
  protected boolean wantsFooterView() {
    // There is no footer either, as nothing is rendered.
    return false;
  }

  /**
   * Doesn't initialize any subviews.
   */
  @Override
  protected void initSubViews() {
  }

  /**
   * Redirects to the start area defined in the user preferences. If no start area is specified
   * in the user preferences, the browse page is used.
   */
  protected void actionDefaultPage()
    throws RedirectException {
    // Always ends in a redirect; the RedirectException carries the target URL.
    _log.debug("Entering actionDefaultPage");
    String area = (String) SessionData.getInstance().getPreferences().get("startArea");
    // A missing or empty startArea preference falls back to the browse page.
    if (area == null || area.length() == 0) {
      // fall back to the browse page
      area = "browse_page";
    }
    _log.info("starting at area " + area);

    // replace the internal area key by the region specific area key
    CMDeployer deployer = CMDeployer.getDeployer();
    // The internal area key is mapped through the deployer before the page URL is built.
    String mappedStartArea = deployer.mapStartAreaKey(area);

    HTTPURL url = getURLForPage(mappedStartArea);
    _log.debug("Redirecting to Url:  " + url);
    throw new RedirectException(url);
  }
  
    /**
     * Each lookup passes this page to the localizer as context.
     */
    public String getLocalizedString(final String key) {
        return getLocalizer().getLocalizedString(key, this);
    }
    public String getLocalizedString(final String key, final Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }
    public List getLocalizedList(final List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }
    public List getLocalizedList(final List keyList, final List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }
}
