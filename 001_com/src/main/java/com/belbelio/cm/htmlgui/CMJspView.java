/*
 * Gives JSP-backed views localization helpers. Each helper forwards a key, its optional parameters
 * or a key list to the localizer of the view returned by getView(), and passes this JSP view as
 * the context argument.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.JSPView;

import java.util.List;

public abstract class CMJspView extends JSPView {

    public String getLocalizedString(String key) {
        return getView().getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getView().getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList) {
        return getView().getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getView().getLocalizer().getLocalizedList(keyList, paramsList, this);
    }

}
