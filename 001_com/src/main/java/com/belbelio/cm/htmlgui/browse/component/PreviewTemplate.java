/*
 * Menu inset that offers one entry per template element in the "previewMasterTemplates" system
 * configuration. Running an entry stores its template name as the session's "defaultTemplate"
 * preference, and an entry shows as checked when it equals that preference. The inset is
 * unavailable when the preference is fixed or no templates are configured. The template elements
 * and the parsed items are loaded on first use and then cached for the life of the instance.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.ActionEntry;
import com.belbelio.cm.htmlgui.browse.menu.Context;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.EntryBar;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuItem;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreviewTemplate extends AbstractItem implements MenuItem, InsetItem {
    private NodeList _templateElements = null;
    private List _items = null;

    public PreviewTemplate() {}

    public boolean isAvailable(ViewManager manager)  {
        // The fixed-preference test comes first, so the configuration is not read when the user
        // may not switch templates.
        if (SessionData.getInstance().getPreferences().isFixed("defaultTemplate")) return false;
        return super.isAvailable(manager) && getTemplateElements().getLength() > 0;
    }

    public List getEntries(Entry creator, ViewManager manager) {
        List items = getItems();
        List subentries = new ArrayList(items.size());
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            StringSelectionItem item = (StringSelectionItem)i.next();
            // Each entry's id is the creator id followed by the template value; for example,
            // creator "view" and template "news" give "viewnews".
            subentries.add(new SwitchTemplateEntry(creator.getId(),
                                                   item.getValue(),
                                                   item.getLabel()));
        }
        return subentries;
    }

    private List getItems() {
        if (_items == null) {
            // Cached after the first call, so a later change to the configuration is not seen by
            // this instance.
            _items = StringSelectionItem.parseXml(getTemplateElements(), "name");
        }
        return _items;
    }

    private NodeList getTemplateElements() {
        if (_templateElements == null) {
            // The configuration value is cast to a DOM Element; any other type throws
            // ClassCastException.
            _templateElements = ((Element)SystemInfo.getInstance().getSystemPreferences().getConfig("previewMasterTemplates")).getElementsByTagName("template");
        }
        return _templateElements;
    }

    /**
     * Menu action for one template; every entry it creates is visible, available and has no
     * subentries.
     */
    private static class SwitchTemplateEntry implements ActionEntry {

        private final String _id;
        private final String _template;
        private final LocalizedString _title;

        public SwitchTemplateEntry(String creatorId, String template, LocalizedString title) {
            _id = creatorId + template;
            _template = template;
            _title = title;
        }

        public LocalizedString getTitle() {
            return _title;
        }

        public boolean isAvailable(Context context, ViewManager manager) {
            return true;
        }

        public boolean isChecked(ViewManager manager) {
            // Calling equals on the template avoids a null check; an unset preference just leaves
            // the entry unchecked.
            return _template.equals(SessionData.getInstance().getPreferences().get("defaultTemplate"));
        }

        public boolean isExclusive() {
            return true;
        }

        public String getIcon(ViewManager manager) {
            return null;
        }

        public void execute(ViewManager manager, RequestContext context) throws IOException, PageException {
            // After this, isChecked is true for this entry and false for the others with different
            // names.
            SessionData.getInstance().getPreferences().set("defaultTemplate", _template);
        }

        public String getDesiredWindow() {
            return null;
        }

        public String getDesiredWindowType() {
            return null;
        }

        public String getId() {
            return _id;
        }

        public String getName() {
            return _template;
        }

        public boolean isSeparated() {
            return false;
        }

        public boolean isVisible(Role currentRole, Context context) {
            return true;
        }

        public List getSubentries(ViewManager manager) {
            return null;
        }

        public boolean isReplacedBySubentries() {
            return false;
        }

        public boolean isMainMenu() {
            return false;
        }

        public void merge(Entry entry, EntryBar bar) {
            // Entries made by the inset cannot be merged into an entry bar.
            throw new UnsupportedOperationException("merge not allowed on entry created by inset");
        }
    }
}
