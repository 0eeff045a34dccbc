package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StringSelectionItem extends SelectionItem {

    private final LocalizedString _label;
    private final String _icon;

    public StringSelectionItem(String value) {
        // The cast picks the (String, String) constructor; a bare null would be ambiguous between
        // it and the LocalizedString overload.
        this(value, (String)null);
    }

    public StringSelectionItem(String value, LocalizedString label, String icon) {
        super(value);
        // Without a label, the value itself is shown as the label.
        _label = (label != null) ? label : new LocalizedText(value);
        _icon = icon;
    }

    public StringSelectionItem(String value, String label) {
        this(value, new LocalizedText(label), null);
    }

    public LocalizedString getLabel() {
        return _label;
    }

    public void render(RequestContext ctx, HtmlWriter out) throws IOException {
        List locales = ctx.getPreferredLocales();
        if (_icon != null) {
            Html.renderImage(out, _icon);
        }
        String result = _label.get(locales);
        // If there is no label text for these locales, the raw value is shown instead.
        if (result == null || result.length() == 0) {
            out.writeEncoded(getValue());
        } else if (_label.containsMarkup()) {
            out.write(result);
        } else {
            // The label is HTML-encoded and comes after the optional icon.
            out.writeEncoded(result);
        }
    }

    public String getCssClass() {
        return "string-item";
    }

    /**
     * Returns a <code>List</code> of <code>StringSelectionItem</code>s based on the passed message
     * <code>NodeList</code>
     *
     * @param messages The <code>List</code> of messages.
     * @param nameTag The tag name in each message element that contains the text as item
     * @return
     */
    public static List parseXml(NodeList messages, String nameTag) {
        // Each message needs a nameTag element with a child node. If the element is missing or
        // empty, a NullPointerException follows; a name with a double quote throws
        // IllegalArgumentException.
        List items = new ArrayList(messages.getLength());
        for (int i = 0; i < messages.getLength(); i++) {
            // get current message
            Element msg = (Element)messages.item(i);
            // get the element holding the item name
            Element nameElement = (Element)msg.getElementsByTagName(nameTag).item(0);
            String name = nameElement.getFirstChild().getNodeValue();
            LocalizedText title = new LocalizedText(name);
            // parse and add message and its title
            title.parseXml(msg, "title");
            items.add(new StringSelectionItem(name, title, null));
        }
        return items;
    }

}
