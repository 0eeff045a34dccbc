/*
 * Builds one text edit field for each language key given at construction and registers each field
 * as a subview for the CMLanguagesJSPView.jsp template. initialize() creates the fields, read-only
 * when requested, and getSubViewKeys() hands the same key list back to the framework.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.Iterator;
import java.util.List;

public class CMLanguagesView extends View {

    protected static final String JSP_LANGUAGES_VIEW = "CMLanguagesJSPView.jsp";

    private List _keysForLanguages;

    private boolean _isReadonly;

    public CMLanguagesView(List keysForLanguages, boolean isReadonly) {
        _keysForLanguages = keysForLanguages;
        _isReadonly = isReadonly;
    }

    /**
     * @see com.belbelio.libs.htmlgui.JSPPage#getJSPViewName()
     */
    protected String getJSPViewName() {
        return JSP_LANGUAGES_VIEW;
    }

    /**
     * @see com.belbelio.libs.htmlgui.View#initialize()
     */
    protected void initialize() {
        if (_keysForLanguages != null) {
            Iterator it = _keysForLanguages.iterator();
            while (it.hasNext()) {
                String lang = (String)it.next();
                TextEditFieldView titleView = new TextEditFieldView(lang);
                // Subview keys swap dots for underscores, so a key such as "title.de" is
                // registered as "title_de", while the field itself keeps the dotted name.
                String viewKey = lang.replace('.', '_');
                if (_isReadonly) {
                    titleView.setIsReadOnly();
                }
                try {
                    registerSubView(titleView, viewKey);
                } catch (NameAlreadyUsedException exception) {
                    // A duplicate key in the list makes registration fail, and the checked
                    // exception is rethrown unchecked with only its string form.
                    throw new RuntimeException(exception.toString());
                }
            }
        }
    }

    /**
     * @see com.belbelio.libs.htmlgui.View#getSubViewKeys()
     */
    public List getSubViewKeys() {
        return _keysForLanguages;
    }

}
