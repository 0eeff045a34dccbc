/*
 * Adds localization helpers to the fatal error page servlet: each method hands its key or key
 * list, plus any parameters, to the localizer, passing this servlet as the last argument.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.FatalErrorPageServlet;

import java.util.List;

public abstract class CMFatalErrorPageServlet extends FatalErrorPageServlet {
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    /**
     * Returns the list the localizer builds from keyList, unchanged.
     */
    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }
}
