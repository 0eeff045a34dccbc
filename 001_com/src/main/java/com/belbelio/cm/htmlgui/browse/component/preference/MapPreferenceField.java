/*
 * Preference field that edits a Map-valued preference as one text input per selection item, keyed
 * by each item's value. createInputFields builds the text fields and indexes them by key. render
 * lays them out in a scrollable two-column table, and getFieldValue and setFieldValue copy values
 * between that index and a map. createInputFields must run before render or either value method,
 * because those look up fields in _inputFieldByKey.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapPreferenceField extends SinglePreferenceField {

    /**
     * The items define both the rows and their order; each item's value is the map key and its
     * label is the row label.
     */
    protected List _items;
    /**
     * Filled by createInputFields with one TextField per key.
     */
    private Map _inputFieldByKey;

    public MapPreferenceField(UserPreferences preferences, String preferenceName,
            String localizerBaseName, List items) {
        super(preferences, preferenceName, localizerBaseName);
        _items = items;
        _inputFieldByKey = new HashMap(_items.size());
    }

    @Override
    public void render(RequestContext context, HtmlWriter out) throws IOException {
        if (isVisible()) {
            List locales = context.getPreferredLocales();
            out.write("<td colspan=\"2\">");
            Html.renderScrollableArea(out, true);
            out.write("<table>");
            // A header row is written only when a localizer base name is set, using the keys
            // name_key_label and name_value_label, for example externalEditors_key_label.
            if (_localizerBaseName != null) {
                out.write("<tr>" // independent of use tables
                        + "<th class=\"input-label-cell margin\">"); // independent of use tables
                out.write(
                        new LocalizedMessage(
                                new StringBuffer()
                                        .append(_preferenceName)
                                        .append("_key_label")
                                        .toString(),
                                _localizerBaseName),
                        locales);
                out.write("</th>" // independent of use tables
                        + "<th class=\"input-label-cell margin\">");// independent of use tables
                out.write(
                        new LocalizedMessage(
                                new StringBuffer()
                                        .append(_preferenceName)
                                        .append("_value_label")
                                        .toString(),
                                _localizerBaseName),
                        locales);
                out.write("</th></tr>\n"); // independent of use tables
            }
            Iterator i = _items.iterator();
            while (i.hasNext()) {
                StringSelectionItem item = (StringSelectionItem) i.next();
                // Each row holds the item label followed by a colon, then the key's text field,
                // which writes its own cell.
                out.write("<tr><td class=\"input-label-cell margin\">");// independent of use tables
                out.write(item.getLabel(), locales);
                out.write(":</td>");// independent of use tables
                ((TextField) _inputFieldByKey.get(item.getValue())).render(context, out);
                out.write("</tr>\n");// independent of use tables
            }
            out.write("</table>");
            Html.renderScrollableArea(out, false);
            out.write("</td>");
        }
    }

    protected Field createInputField(Preference preference, String localizerBaseName) {
        // No single input exists for this field; the per-key inputs come from createInputFields.
        return null;
    }

    protected List createInputFields(Preference preference, String localizerBaseName) {
        // A preference type is accepted only if it is Map or a supertype such as Object; any other
        // type throws IllegalArgumentException.
        if (!preference.getType().isAssignableFrom(Map.class)) {
            throw new IllegalArgumentException("The preference '" + preference
                    + "' is not of type 'Map'.");
        }

        List result = new ArrayList(_items.size());
        Iterator i = _items.iterator();
        while (i.hasNext()) {
            String key = ((StringSelectionItem) i.next()).getValue();
            // The field name is the preference name, an underscore and the key; for example, key
            // text/plain under externalEditors gives externalEditors_text/plain.
            TextField field = new TextField(preference.getName() + "_" + key, null, null, 50, -1);
            field.setWantsTableCellRendering(true);
            // Duplicate item values would replace the earlier field in the index, while both
            // fields stay in the returned list.
            _inputFieldByKey.put(key, field);
            result.add(field);
        }
        return result;
    }

    protected Object getFieldValue() {
        // A new map is built on each call from the current text values.
        HashMap result = new HashMap();
        Iterator i = _items.iterator();
        while (i.hasNext()) {
            String key = ((StringSelectionItem) i.next()).getValue();
            Object value = ((TextField) _inputFieldByKey.get(key)).getFieldValue();
            // Null or empty inputs are left out, so clearing a text field removes that key from
            // the stored map.
            if (value != null && !"".equals(value)) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Keys missing from the map set their field to null, and map entries whose key matches no item
     * are ignored.
     */
    protected void setFieldValue(Object preferenceValue) {
        Iterator i = _items.iterator();
        while (i.hasNext()) {
            String key = ((StringSelectionItem) i.next()).getValue();
            ((TextField) _inputFieldByKey.get(key)).setFieldValue(((Map) preferenceValue).get(key));
        }
    }

}
