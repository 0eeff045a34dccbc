package com.belbelio.libs.htmlgui;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * JSPView serves as a proxy for JSP pages to access the corresponding view instance.
 *
 */
public abstract class JSPView implements Localizing,
                                         HttpJspPage
{
  /**
   * The view instance.
   */
  private View _view;

  /**
   * The servlet config
   */
  private ServletConfig _config;

  /**
   * The http request. This is needed for the sake of getImageURL()
   */
  private HttpServletRequest _request;

  /**
   * Get the view for this response.
   * @return the view instance
   */
  public View getView()
  {
    return _view;
  }

  /**
   * Set the view for this response.
   * @param view the view instance
   */
  protected void setView(View view)
  {
    _view = view;
  }

  public void service(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    // The view must be stored under the request attribute "view" before the request reaches this
    // page. Without it nothing is rendered and IllegalArgumentException is thrown.
    View myView = (View)request.getAttribute("view");
    // Kept before the view check, so getImageURL always uses the request of the latest service
    // call.
    _request = (HttpServletRequest) request;
    if (myView != null)
    {
      setView(myView);
      _jspService((HttpServletRequest)request, (HttpServletResponse)response);
    }
    else
    {
      throw new IllegalArgumentException("request must contain a reference to the view");
    }
  }

  /**
   * @see javax.servlet.jsp.JspPage#jspInit
   */
  public void jspInit()
  {
  }

  /**
   * @see javax.servlet.jsp.JspPage#jspDestroy
   */
  public void jspDestroy()
  {
  }

  /**
   * @see javax.servlet.jsp.JspPage#jspDestroy
   */
  public final void destroy()
  {
    // destroy is final and only delegates, so subclasses override jspDestroy instead.
    jspDestroy();
  }

  /**
   * Returns the servlet config passed to init().
   */
  public final ServletConfig getServletConfig()
  {
    // Null until init has been called.
    return _config;
  }

  /**
   * Dummy method to satisfy the Servlet interface.
   */
  public final String getServletInfo()
  {
    return "";
  }

  /**
   * Stores the servlet config and calls jspInit().
   */
  public void init(ServletConfig config)
  {
    // Stored before jspInit so that jspInit can already call getServletConfig.
    _config = config;
    jspInit();
  }


  /**
   * Get a localized version from the specified key. The localization
   * takes the user's locale and the locales of the various overrides into
   * account, including the templates.
   * @see com.belbelio.libs.htmlgui.Localizing#getLocalizedString(String)
   */
  public String getLocalizedString(String key)
  {
      // getView() is null until service has run, so localizing before that throws
      // NullPointerException.
      return getView().getLocalizer().getLocalizedString(key, this);
  }

  /**
   * Get a localized version from the specified key using the supplied arguments.
   * @see com.belbelio.libs.htmlgui.Localizing#getLocalizedString(String, Object[])
   */
  public String getLocalizedString(String key, Object[] params)
  {
      return getView().getLocalizer().getLocalizedString(key, params, this);
  }
  /**
   * Get a list of localized Strings for the specified keys. The localization
   * takes the user's locale and the locales of the various overrides into
   * account, including the templates.
   * @see com.belbelio.libs.htmlgui.Localizing#getLocalizedList(List)
   */
  public List getLocalizedList(List keyList)
  {
      return getView().getLocalizer().getLocalizedList(keyList, this);
  }

  /**
   * Get a list of localized Strings for the specified keys after substituting parameters.
   * Number of keys and parameters must match.
   * The localization
   * takes the user's locale and the locales of the various overrides into
   * account, including the templates.
   * @see com.belbelio.libs.htmlgui.Localizing#getLocalizedList(List, List)
   */
  public List getLocalizedList(List keyList, List paramsList)
  {
      // Both lists must have the same length, one parameter entry per key.
      return getView().getLocalizer().getLocalizedList(keyList, paramsList, this);
  }

  /**
   * Create an URL to an image resource. The returned URL is complete and points to a file
   * relative to the context.
   */
  public HTTPURL getImageURL(String fileName)
  {
    // Uses the request stored by the latest service call; null if service has not run yet.
    return HtmlGUIUtils.getImageURL(fileName, _request);
  }

}
