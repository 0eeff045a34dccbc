/*
 * Internal error page servlet whose four localization methods each pass a key or list of keys,
 * with optional arguments, to the page's localizer. Each call also passes this servlet as the
 * context for the lookup.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.InternalErrorPageServlet;

import java.util.List;

/**
 * A <tt>CMInternalErrorPageServlet</tt> is an internal error page servlet
 * that localizes its texts through the page's localizer.
 **/
public abstract class CMInternalErrorPageServlet
    extends InternalErrorPageServlet {
////////////////////////////////////////////////////////////////////////////////////////////////////

  public String getLocalizedString(String key) {
    // Forwards to the localizer with this servlet as context; the overloads differ only in whether
    // arguments or argument lists are passed along.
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
