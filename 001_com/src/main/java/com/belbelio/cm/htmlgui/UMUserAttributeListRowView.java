/*
 * A list row for one user attribute, drawn by a fixed JSP page. It shows the row's "type" property
 * as an HTML display value and uses a fixed icon for the view page link. Rows are ordered by their
 * view page link text with case ignored. The row's data comes from the property map that
 * ListRowView supplies.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class UMUserAttributeListRowView extends ListRowView implements Comparable
{


    /* JSP Views*/
protected static final java.lang.String JSP_VIEW_USER_ATTRIBUTE_LIST_ROW_VIEW
                 = "UMUserAttributeListRowJSPView.jsp";


    /**********************/
    /*Base Methods*/
    /*************************/

    protected java.lang.String getJSPViewName()
    {
        return JSP_VIEW_USER_ATTRIBUTE_LIST_ROW_VIEW;
    }


    /**********************/
    /*Application Methods*/
    /*************************/

    public java.lang.String getType()
    {
        // The cast assumes the "type" entry holds a String; any other value type throws
        // ClassCastException here.
        java.lang.String result = (java.lang.String)
            getObjectProperties().get("type");
        return HtmlDisplayValue.htmlDisplayValue(result);
    }


    /**********************/
    /*View Object Methods*/
    /**********************/

    public java.lang.String getIconNameForViewPageLink()
    {
        // Every user attribute row gets the same icon, whatever its type.
        return "userAttribute.gif";
    }

    /**
     * Rows without link text sort before rows with link text and equal to each other.
     * Returns 0 when the other object is not a row of this class.
     */
    public int compareTo(java.lang.Object o)
    {
        try
        {
            UMUserAttributeListRowView
                otherUserAttributesContextViewListRowView
                = (UMUserAttributeListRowView)o;
            java.lang.String viewPageTextLink = getViewPageTextLink();
            java.lang.String otherViewPageTextLink = otherUserAttributesContextViewListRowView.getViewPageTextLink();
            if (viewPageTextLink == null)
            {
                return otherViewPageTextLink == null ? 0 : -1;
            }
            else if (otherViewPageTextLink == null)
            {
                return 1;
            }
            else
            {
                // Ignoring case changes the order: "alpha" against "Beta" gives a negative result,
                // so alpha sorts first, while a plain compareTo would put "Beta" first because 'B'
                // is 66 and 'a' is 97.
                return viewPageTextLink.compareToIgnoreCase(otherViewPageTextLink);
            }
        }
        catch(ClassCastException cce)
        {
            return 0;
        }
    }
}
