package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

/**
 * One row of the user attribute list. Rows are ordered by their view link text, ignoring case.
 */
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
        java.lang.String result = (java.lang.String)
            getObjectProperties().get("type");
        // The type is escaped for HTML output before display.
        return HtmlDisplayValue.htmlDisplayValue(result);
    }


    /**********************/
    /*View Object Methods*/
    /**********************/

    public java.lang.String getIconNameForViewPageLink()
    {
        return "userAttribute.gif";
    }

    /**
     * Returns 0 when this row has no link text or the other object is not a row of this class.
     * Such rows compare as equal to any row.
     */
    public int compareTo(java.lang.Object o)
    {
        try
        {
            UMUserAttributeListRowView
                otherUserAttributesContextViewListRowView
                = (UMUserAttributeListRowView)o;
            java.lang.String viewPageTextLink = getViewPageTextLink();
            if (viewPageTextLink == null)
            {
                return 0;
            }
            else
            {
                return viewPageTextLink.compareToIgnoreCase(otherUserAttributesContextViewListRowView.getViewPageTextLink());
            }
        }
        catch(ClassCastException cce)
        {
            return 0;
        }
    }
}
