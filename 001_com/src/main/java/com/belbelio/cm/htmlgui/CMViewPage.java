package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.ViewPage;

/**
 * Content Manager specific base class for view pages.
 */
public abstract class CMViewPage extends ViewPage {


    /**
     * This method is intended to return the name of the form field that
     * is to be populated with the selected object's ID in the browse page.
     *
     * @return the id of the field in the calling page that is to be populated
     *            with the selected object's id, <code>null</code> by default
     */
    public String getFormFieldForObjectId() {
        // Pages that fill a form field with the selected object's ID override this; null means no
        // such field.
        return null;
    }


}
