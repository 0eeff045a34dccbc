/*
 * Renders inspector table rows and separator headers, placing an edit-icon link before the value
 * or title whenever both an edit button and an edit parameter map are present. The link is built
 * from the button and the map. An editIcon entry in the map picks a different icon and is removed
 * from a copy before the map is used for the link. Key/value rows put the label and the value in
 * two cells, and boolean values are first turned into text by getBooleanString.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Renderer specifying a special link to be set when rendering a value in edit mode.
 */
public class EditRenderer extends Renderer {
    public static final LocalizedString EDIT_LINK_TITLE =
            new LocalizedMessage(
                    "edit_title",
                    "com.belbelio.cm.htmlgui.browse.localizer");
    public static final String EDIT_ICON = "editAttribute.png";
    public static final String EDIT_RELEASED_ICON = "editReleasedAttribute.png";
    /**
     * Keys read from the edit parameter map: the attribute name supplies the default link title,
     * and the icon key overrides the icon.
     */
    public static final String PARAM_ATTRIBUTE_NAME = "attribute";
    public static final String PARAM_ATTRIBUTE_GROUP_NAME = "attributeGroup";
    public static final String PARAM_OBJ_CLASS_NAME = "objClass";
    public static final String PARAM_ICON_NAME = "editIcon";

    protected final LinkButton _editButton;

    public EditRenderer(LinkButton editButton) {
        _editButton = editButton;
    }

    /**
     * The default title is the raw attribute name from the map; subclasses may override this to
     * give a localized title.
     */
    protected LocalizedString getValueTitle(Map editParams) throws OifException {
        return new LocalizedText((String)editParams.get(PARAM_ATTRIBUTE_NAME));
    }

    /**
     * The method recurses into collections and map values, but every leaf returns false. In this
     * class the result is therefore false for any input, unless a subclass overrides it to
     * recognize leaf values.
     */
    protected boolean hasLink(Object value) {
        if (value instanceof Collection || value instanceof Map) {
            Iterator i;
            if (value instanceof Map) {
                i = ((Map)value).values().iterator();
            } else {
                i = ((Collection)value).iterator();
            }
            while (i.hasNext()) {
                if (hasLink(i.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void renderValue(RequestContext context, HtmlWriter out, List locales,
                               Object value, Map editParams)
            throws ServletException, IOException, OifException {
        // The marker needs both the button and the params. The value itself is always rendered,
        // through the inherited overload with false as its last argument.
        boolean isAnchor = _editButton != null && editParams != null;
        if (isAnchor) renderEditMarker(context, out, editParams);
        renderValue(context, out, locales, value, false);
    }

    public void renderEditMarker(RequestContext context, HtmlWriter out, Map editParams) throws IOException, OifException {
        // The link title is a localized message that takes the value title as its argument.
        LocalizedString title = new LocalizedMessage("attribute_edit_title", "com.belbelio.cm.htmlgui.browse.localizer", new Object[]{getValueTitle(editParams)});
        LocalizedString alt = new LocalizedText("*");
        String iconName = EDIT_ICON;
        if (editParams.containsKey(PARAM_ICON_NAME)) {
            // The map is copied before the icon key is removed, so the caller's map stays
            // unchanged and the icon name is not sent as a link parameter.
            editParams = new HashMap<String, Object>(editParams);
            iconName = (String) editParams.remove(PARAM_ICON_NAME);
        }
        Html.renderAnchor(context, out, _editButton, editParams, "_blank", "s", title, null);
        Html.renderImage(out, iconName, alt, title, context.getPreferredLocales());
        out.write("</a> ");
    }

    public void renderKeyValuePair(RequestContext context, HtmlWriter out,
                                   List locales, LocalizedString key, Object value,
                                   boolean marked, Map editParams)
            throws ServletException, IOException, OifException {
        // The short overloads always render a complete table row.
        renderKeyValuePair(context, out, locales, key, value, marked, editParams, true);
    }

    public void renderKeyValuePair(RequestContext context, HtmlWriter out, List locales,
                                   LocalizedString key, boolean value, boolean marked, Map editParams)
            throws ServletException, IOException, OifException {
        renderKeyValuePair(context, out, locales, key, getBooleanString(value), marked, editParams, true);
    }

    public void renderKeyValuePair(RequestContext context, HtmlWriter out,
                                   List locales, LocalizedString key, Object value,
                                   boolean marked, Map editParams, boolean asRow)
            throws ServletException, IOException, OifException {
        String suffix = key.get(locales);
        if (suffix == null) suffix = " ";
        // With asRow false only the two cells are written, and the caller must supply the
        // enclosing row.
        if (asRow) out.write("<tr>");
        out.write("<td class=\"inspector-th\">");
        renderLabel(locales, out, key, marked);
        out.write("</td>");
        out.write("<td class=\"inspector-td\">");
        renderValue(context, out, locales, value, editParams);
        out.write("</td>\n");
        if (asRow) out.write("</tr>");
    }

    public void renderKeyValueSeparatorWithIcon(
            RequestContext context,
            HtmlWriter out,
            List locales,
            LocalizedString separatorTitle,
            LocalizedString separatorTitleSuffix,
            boolean asRow,
            Map editParams,
            boolean withSpaceAbove)
            throws IOException {
        String title = separatorTitle.get(locales);
        // A missing title renders as empty. A missing suffix, including a null
        // separatorTitleSuffix, also drops the space before it.
        title = title != null ? title : "";
        String suffix = separatorTitleSuffix != null ? separatorTitleSuffix.get(locales) : null;
        if (asRow) {
            // empty row
            if (withSpaceAbove) out.write("<tr><td colspan='2' style='height:7px;border:0px'></td></tr>");
            out.write("<tr>");
        }
        out.write("<th colspan='2' class=\"inspector-th\">");
        boolean isAnchor = _editButton != null && editParams != null;
        if (isAnchor) {
            LocalizedString alt = new LocalizedText("*");
            String iconName = EDIT_ICON;
            if (editParams.containsKey(PARAM_ICON_NAME)) {
                editParams = new HashMap<String, Object>(editParams);
                iconName = (String) editParams.remove(PARAM_ICON_NAME);
            }

            // Separators use the fixed edit title rather than an attribute-specific one, so no
            // attribute name is needed in the map.
            Html.renderAnchor(context, out, _editButton, editParams, "_blank", "s", EDIT_LINK_TITLE, null);
            Html.renderImage(out, iconName, alt, EDIT_LINK_TITLE, locales);
            out.write("</a> ");
            Html.renderSpace(out);
        }
        out.writeEncoded(title);
        if (suffix != null) {
            out.write(' ');
            out.writeEncoded(suffix);
        }
        out.write("</th>\n");
        if (asRow) out.write("</tr>");
    }
}
