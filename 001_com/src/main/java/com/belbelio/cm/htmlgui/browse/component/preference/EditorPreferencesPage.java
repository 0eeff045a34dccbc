/*
 * Preferences page for external editors. One field maps each configured MIME type to a text value
 * stored in the externalEditors preference, and the other picks the text encoding. createFields
 * builds both fields, editors first, and the base rendering runs inside a wrapping div. The
 * MIME-type list is read from the system configuration through the XML API using the session
 * user's client. The encoding list comes from the charsets the Java runtime provides.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EditorPreferencesPage extends AbstractPreferencesPage {

    private PreferenceField _encodingField;
    private PreferenceField _editorsField;

    public EditorPreferencesPage(String name) {
        super(name, false, true);
        setTitle(
                new LocalizedMessage(
                        "preferences_editors_title",
                        "com.belbelio.cm.htmlgui.browse.localizer"));
        setLayout(new DialogLayout(true));
    }

    @Override
    protected void createFields(RequestContext context) throws PageException {
        initEditorsField(context);
        initEncodingField(context);
    }

    @Override
    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException,
            PageException {
        // Wraps the base field rendering in a div carrying the page's CSS class.
        out.write("<div class='preferences-external-editors'>");
        super.renderFields(context, out);
        out.write("</div>");
    }

    private void initEditorsField(RequestContext context) throws PageException {
        List items;
        try {
            SystemConfigAccessor accessor =
                    new SystemConfigAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                            SessionData
                                    .getInstance()
                                    .getUserInfo()
                                    .getClient());
            // The keys of content.mimeTypes become the rows of the map field, and each key's
            // configured value appears in its label.
            XmlConfig contentTypes = accessor.getElements("content.mimeTypes");
            @SuppressWarnings("unchecked")
            List<String> keys = contentTypes.getKeys();
            // Sorted so that the rows appear in alphabetical order of MIME key.
            Collections.sort(keys);
            items = new ArrayList(keys.size());
            for (String value : keys) {
                // The label gets the key and its configured value as arguments; the key itself is
                // the item value and therefore the map key stored in the preference.
                LocalizedString label =
                        new LocalizedMessage(
                                "mime_type_label",
                                "com.belbelio.cm.htmlgui.browse.localizer",
                                true,
                                new Object[]{value, contentTypes.getValue(value)});
                items.add(new StringSelectionItem(value, label, null));
            }
        } catch (LocalizableException e) {
            // A failure while reading the configuration becomes a PageException for this request,
            // and the editors field is then not added.
            throw BrowseUtil.createPageException(context, e);
        }

        _editorsField =
                new MapPreferenceField(
                        getPreferences(),
                        "externalEditors",
                        "com.belbelio.cm.htmlgui.browse.localizer",
                        items);
        addField(_editorsField, "external_editors");
    }

    private void initEncodingField(RequestContext context) {
        // availableCharsets returns a map sorted by canonical charset name, so the items follow
        // that order.
        Map values = Charset.availableCharsets();
        List items = new ArrayList(values.size());
        Iterator iter = values.keySet().iterator();
        while (iter.hasNext()) {
            String value = (String) iter.next();
            LocalizedString label =
                    new LocalizedMessage(
                            new StringBuffer().append("encoding_").append(value.toLowerCase())
                                    .toString(),
                            "com.belbelio.cm.htmlgui.browse.localizer");
            // If no translation exists for any preferred locale, the charset's own display name in
            // the request locale is used instead.
            if (!label.isAvailable(context.getPreferredLocales())) {
                Charset charset = (Charset) values.get(value);
                label = new LocalizedText(charset.displayName(context.getLocale()));
            }
            items.add(new StringSelectionItem(value, label, null));
        }
        // MacRoman is appended after all runtime charsets with its own message, whatever the
        // runtime list contains.
        items.add(
                new StringSelectionItem(
                        "MacRoman",
                        new LocalizedMessage(
                                "encoding_mac_roman",
                                "com.belbelio.cm.htmlgui.browse.localizer"),
                        null));

        // The chosen charset name is stored in the externalEditorEncoding preference.
        _encodingField =
                new StringPreferenceField(
                        getPreferences(),
                        "externalEditorEncoding",
                        "com.belbelio.cm.htmlgui.browse.localizer",
                        items);
        addField(_encodingField, "encoding");
    }

}
