/*
 * Builds an edit page for an object class's titles, one per installed language. initSubViews turns
 * the installed languages into per-language title keys, registers a languages view with them and
 * then initializes all views. get supplies the header texts.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.List;

public abstract class CMObjClassLanguageTitleEditPageServlet extends CMObjClassEditPageServlet {
    protected final static String LCL_HEADER_TITLE_OBJ_CLASS_TITLE = "header_title_obj_class_language_title";
    protected final static String LCL_HEADER_SUBTITLE_OBJ_CLASS_TITLE = "header_subtitle_obj_class_language_title";
    
    protected final static String LANGUAGES_VIEW = "languagesView";
    
    /**
     * getInstalledLanguages reads the top-level view, so the installed languages must be stored
     * before this runs. The languages view is registered after the parent's subviews, and
     * initializeAll runs after that registration. A name clash is rethrown unchecked.
     */
    protected void initSubViews() {
        super.initSubViews();
        try {
            List keys = 
                SystemInfo.getKeysForLanguages("title", 
                                               getInstalledLanguages());
            CMLanguagesView subView = new CMLanguagesView(keys, false);
            registerSubView(subView, LANGUAGES_VIEW);
        } catch (NameAlreadyUsedException exc) {
            throw new RuntimeException(exc.toString());
        }
        initializeAll();
    }
    
    /**
     * Neither header takes arguments here, unlike the subtitles of the content setting and delete
     * pages.
     */
    protected Object get(String dataSourceKey) {
        if (dataSourceKey.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_OBJ_CLASS_TITLE);                                        
        } else if (dataSourceKey.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJ_CLASS_TITLE);                                        
        } else {
            return super.get(dataSourceKey);
        }
    }        
    
    /**
     * Each localizer wrapper passes this page to the localizer along with the key and any
     * arguments.
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }
    
    public String getLocalizedString(String key, Object[] args) {
        return getLocalizer().getLocalizedString(key, args, this);
    }
    
    public List getLocalizedList(List keys) {
        return getLocalizer().getLocalizedList(keys, this);
    }
    
    public List getLocalizedList(List values, List keys) {
        return getLocalizer().getLocalizedList(values, keys, this);
    }    
}
