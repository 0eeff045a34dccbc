/*
 * A list view of user attributes that draws itself with a fixed JSP page. It builds each row as a
 * UMUserAttributeListRowView and keys rows by their "name" property. It reads the singular and
 * plural object labels from localized strings.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;

public class UMUserAttributeListView extends CMListView
{


/** Lcl Keys */
protected static final java.lang.String LCL_USER_ATTRIBUTE
                                                         = "user_attribute";
protected static final java.lang.String LCL_USER_ATTRIBUTES
                                                         = "user_attributes";
/**
 * The name and type keys are public, so code outside this package can look up these labels, unlike
 * the protected singular and plural keys.
 */
public static final java.lang.String LCL_USER_ATTRIBUTE_NAME
                                                         = "user_attribute_name";
public static final java.lang.String LCL_USER_ATTRIBUTE_TYPE
                                                         = "user_attribute_type";

    /* JSP Views*/
protected static final java.lang.String JSP_VIEW_USER_ATTRIBUTE_VIEW
                 = "UMUserAttributeListJSPView.jsp";


    /**/
    /*Constructor*/
    /************************/

    public UMUserAttributeListView(StatelessPage page)
    {
        super(page);
    }

   
    /**********************/
    /*Base Methods*/
    /*************************/

    protected java.lang.String getJSPViewName()
    {
        return JSP_VIEW_USER_ATTRIBUTE_VIEW;
    }


    protected com.belbelio.libs.htmlgui.views.ListRowView getListRowView()
    {
        // A new row object is returned on each call, so rows never share state through this
        // method.
        return new UMUserAttributeListRowView();
    }

    protected java.lang.String getPrimaryKeyName()
    {
        // Rows are told apart by their "name" property, not by the "type" one.
        return "name";
    }


    /****************************/
    /*Lokalizierungsmethoden Methods*/
    /*************************/

    protected java.lang.String getObjectName()
    {
        // The singular label comes from the "user_attribute" key, and the plural label below comes
        // from "user_attributes".
        return getLocalizedString(LCL_USER_ATTRIBUTE);
    }

    protected java.lang.String getObjectsName()
    {
        return getLocalizedString(LCL_USER_ATTRIBUTES);
    }
}
