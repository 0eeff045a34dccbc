package com.belbelio.libs.htmlgui.views;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.View;

import java.util.Map;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;

/**
 * Base class for classes representing one row in a {@link ListView}.
 * 
 * @see ListView
 * @see ListViewSupportPage
 */

public class ListRowView extends View {
    
    public static final String KEY_ID = "id";
    
    private static final String IMAGE_DELETE = "delete.gif";
    
    private static final String LCL_ICON_DELETE_ALT =
        "icon_delete_alt";

    private static final String KEY_OBJ_CLASS_TITLE = "objClassTitle";

    private String _objectId = null;
    private Map    _objectProperties = null;
    private ListView _listView = null;
    private String _sectionName = null;

    /**
     * Returns the name of the section of this view.
     * @return name of the section
     */
    public String getSectionName() {
        return _sectionName;
    }

    /**
     * Sets the name of the section of this view.
     * @param name
     */
    public void setSectionName(String name) {
        _sectionName = name;
    }

    /**
     * Returns the id of this list row's object.
     * @return id
     */
    public String getObjectId() {
        return _objectId;
    }
    
    /**
     * Sets the id of this list row's object.
     * @param objectId
     */
    public void setObjectId(String objectId) {
        _objectId = objectId;
    }

    /**
     * Returns the value of a property of this list row's object.
     * @param propertyName
     * @return value of the property
     */
    public Object getObjectProperty(String propertyName) {
        // Throws NullPointerException if no properties have been set, because the map starts as
        // null.
        return _objectProperties.get(propertyName);
    }

    /**
     * Returns the value of a property of this list row's object.
     * If there is no such property the passed value is used instead.
     * @param propertyName
     * @param defaultValue
     * @return value of the property
     */
    public Object getObjectProperty(String propertyName, Object defaultValue) {
        // A property stored with a null value also yields the default, not only a missing key.
        Object value = getObjectProperty(propertyName);
        return value == null? defaultValue : value;
    }

    /**
     * Returns the properties of this list row's object.
     * @return properties of the object
     */
    public Map getObjectProperties() {
        return _objectProperties;
    }

    /**
     * Sets the properties of this list row's object.
     * @param objectProperties
     */
    public void setObjectProperties(Map objectProperties) {
        _objectProperties = objectProperties;
    }

    
    /**
     * Returns the name of the icon that should be used as link to the
     * view page of this list row's object.
     * @return name of the icon
     */
    public String getIconNameForViewPageLink() {
        // Empty by default; subclasses return a real icon name.
        return "";
    }

    /**
     * Gets the text used for the link to the view page of this list row's 
     * object. 
     * @return text used for the link.
     */
    public String getTextForViewPageLink() {
        return getObjectId();
    }

    /**
     * Returns the html fragment that links to the view page for this list 
     * row's object. The icon in the link is built from the icon name
     * returned by {@link #getIconNameForViewPageLink()}.
     * The returned string is the HTML fragment of an A element,
     * where the image gets wrapped inside.
     * @return HTML fragment containing the link
     */
    public String getViewPageIconLink() {
        return getViewPageIconLink(getIconNameForViewPageLink());
    }

    /**
     * Returns the html fragment that links to the view page for this list 
     * row's object. The icon in the link is constructed from the given 
     * icon name.
     * The returned string is the HTML fragment of an A element, where the 
     * image gets wrapped inside.
     * @param iconName name of the icon used in the link
     * @return HTML fragment containing the link
     */
    public String getViewPageIconLink(String iconName) {
        // The top-level view must be a ListViewSupportPage, otherwise the cast throws
        // ClassCastException.
        ListViewSupportPage page = (ListViewSupportPage)getTopLevelView();
        String viewPageURLString = page.getViewPageURLString(getObjectProperties());
        IMG img = new IMG(page.getImageURL(iconName).toString(), 0);
        // Alt text comes from "objType", falling back to the object class title when that is null
        // or empty. The value found is used as a localization key.
        String altText = (String) _objectProperties.get("objType");
        if (altText == null || altText.equals("")) {
            altText = (String) _objectProperties.get(KEY_OBJ_CLASS_TITLE);
        }
        // With neither property present the alt and title stay empty rather than null.
        if (altText == null) {
            altText = "";
        } else {
            altText = getLocalizedString(altText);
        }
        img.setAlt(altText);
        img.setTitle(altText);
        
        // Without a view page URL only the image is returned, with no link around it.
        if (viewPageURLString != null) {
            A link = new A(viewPageURLString);
            link.addElement(img);
            return link.toString();
        } else {
            return img.toString();
        }
    }

    /**
     * Returns the html fragment that links to the view page for this list 
     * row's object. The icon in the link is constructed from the given 
     * icon name.
     * The returned string is the HTML fragment of an A element, where the 
     * image gets wrapped inside.
     * @param iconName name of the icon used in the link
     * @param altText the image description for accessibility purposes 
     * @return HTML fragment containing the link
     */
    public String getViewPageIconLink(
        String iconName,
        String altText) 
    {
        ListViewSupportPage page = (ListViewSupportPage)getTopLevelView();
        String viewPageURLString = page.getViewPageURLString(getObjectProperties());
        IMG img = new IMG(page.getImageURL(iconName).toString(), 0);
        // Unlike the one-argument variant, the given alt text is used as is, not localized, for
        // both alt and title.
        img.setAlt(altText);

        img.setTitle(altText);
        
        if (viewPageURLString != null) {
            A link = new A(viewPageURLString);
            link.addElement(img);
            return link.toString();
        } else {
            return img.toString();
        }
    }

    /**
     * Returns a html fragment that links to the view page for this list 
     * row's object with {@link #getTextForViewPageLink()} as link text.
     * The returned string is the HTML fragment of an A element.
     * @return HTML fragment containing the link
     */
    public String getViewPageTextLink() {
        return getViewPageTextLink(getTextForViewPageLink());
    }

    /**
     * Returns a html fragment that links to the view page for this list 
     * row's object with the given <code>linkText</code> as link text.
     * The returned string is the HTML fragment of an A element.
     * @param linkText text to be used in the link
     * @return HTML fragment containing the link
     */
    public String getViewPageTextLink(String linkText) {
        // Passes this row's object id, which becomes the link's second CSS class.
        return getViewPageTextLink(getObjectId(), linkText);
    }

    /**
     * Returns a html fragment that links to the view page for this list 
     * row's object with the given <code>linkText</code> as link text.
     * The link gets a CSS class derived from <code>objectId</code>.
     * The returned string is the HTML fragment of an A element.
     * @param objectId id used for the CSS class of the link
     * @param linkText text to be used in the link
     * @return HTML fragment containing the link
     */
    public String getViewPageTextLink(
        String objectId, 
        String linkText) 
    {
        ListViewSupportPage page = (ListViewSupportPage)getTopLevelView();
        String viewPageURLString = page.getViewPageURLString(getObjectProperties());
        // Without a view page URL the link text is returned alone, with no anchor around it.
        if (viewPageURLString != null) {
            A link = new A(viewPageURLString, linkText);
            // Two classes: a shared "listEntry" logic class and one derived from the object id.
            link.addAttribute("class", Html.getLogicClass("listEntry") + " " +
            		Html.getLogicClass(objectId));
            return link.toString();
        } else {
            return linkText;
        }
    }

    /**
     * Returns a html fragment that links to the delete page for the object 
     * denoted by <code>objectId</code> with the delete icon as link text.
     * The returned string is the HTML fragment of an A element.
     * @param objectId id of the object your link shall point at
     * @return HTML fragment containing the link
     */
    public String getDeletePageLink(String objectId) {
        ListViewSupportPage page = (ListViewSupportPage)getTopLevelView();
        // The delete URL is built from the id argument, which need not be this row's own object
        // id.
        String deletePageURL = page.getURLStringForDeleteAction(objectId);
        
        HTTPURL imageURL = page.getImageURL(IMAGE_DELETE);
        IMG image = new IMG(imageURL.toString(), 0);
        image.setAlt(getLocalizedString(LCL_ICON_DELETE_ALT));
        
        A anchor = new A(deletePageURL, image);
        return anchor.toString();
    }
    
    /**
     * Returns <code>true</code> if the current user has permissions to delete
     * the current object, otherwise <code>false</code>.
     * @return permission to delete the current object
     */
    public boolean userHasDeletePermission() {
        // Delete permission reuses the top-level "userHasEditPermission" flag; if it is absent,
        // deletion is denied.
        Boolean userHasEditPermission = (Boolean)getFromTopLevelView("userHasEditPermission");
        if (userHasEditPermission != null) {
            return userHasEditPermission.booleanValue();
        }
        return false;
    }
    
    /**
     * Returns <code>true</code> if the list based page of this list row 
     * wants to have delete links, <code>false</code> otherwise.
     * @return wants the page a delete link
     */
    public boolean wantsDeletePageLink() {
        ListViewSupportPage page = (ListViewSupportPage)getTopLevelView();
        return page.wantsDeletePageLink();
    }
    
    /**
     * Only stores the reference; this class does not read it back itself.
     */
    public void setListView(ListView listView) {
        _listView = listView;
    }
    
    public ListView getListView() {
        return _listView;
    }
}
