package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.SearchFormView;

import java.util.List;
import java.util.Vector;

/**
 * View of the basic search form.
 * Specialized to search for an object class, with a choice of the object type.
 */
public class CMObjClassSearchFormView extends SearchFormView {

    // Localization key of the question for the obj type
    public static String KEY_TYPE_QUESTION = "search_question_objclass_type";

    // The name of the JSP view.
    private static final String JSP_VIEW_OBJ_CLASS_SEARCH_FORM_VIEW = "CMObjClassSearchFormJSPView.jsp";

    /**
     * Constructor
     */
    public CMObjClassSearchFormView() {
        super();
        // The popup is registered in the constructor so that initialize() can look it up by
        // "objType".
        initPopupView();
    }

    /**
     * Get the name of the JSP view.
     *
     * @return the name of the JSP view.
     */
    protected String getJSPViewName() {
        return JSP_VIEW_OBJ_CLASS_SEARCH_FORM_VIEW;
    }

    /**
     * init popup view
     */
    protected void initPopupView() {
        //init popup
        try {
            // This key must match the one the list page's performSearch reads from the data
            // source.
            String key = "objType";
            PopupEditFieldView popup = new PopupEditFieldView(key);
            // The view is new, so the key cannot be taken yet. The checked exception is rethrown
            // unchecked.
            registerSubView(popup, key);
        } catch (NameAlreadyUsedException nausex) {
            // since we know the key is not already used;
            throw new RuntimeException(nausex.toString());
        }
    }

    /**
     * initialize to fill the choices in the popupView
     */
    protected void initialize() {
        // set objType choice
        PopupEditFieldView popup = (PopupEditFieldView)getSubView("objType");
        List names = makeObjTypeNames();
        // Titles are localized from the type names themselves, so each type name is also a
        // localization key.
        List titles = getLocalizedList(names);
        popup.setValuesAndTitles(names, titles);
        // Allowing null offers a "no type" choice. With it, no type filter is applied.
        popup.setIsNullAllowed(true);
    }

    /**
     * Creates a list of all possible values of the obj type attribute.
     *
     * @return a list of all possible values of the obj type attribute
     */
    private List makeObjTypeNames() {
        // The fixed set of object types is offered in this order.
        List objTypeNames = new Vector();
        objTypeNames.add("document");
        objTypeNames.add("publication");
        objTypeNames.add("template");
        objTypeNames.add("image");
        objTypeNames.add("generic");
        return objTypeNames;
    }

}
