/*
 * A dialog subpage for content display settings: it lets the user pick a view mode (edited or
 * released contents combined with edited or released templates), a preview master template, edit
 * markers when editing is enabled, and whether to save the choices as user preferences. entered
 * fills _availableModes from the Data input, and initForm builds its view mode field from that
 * map, narrowed by any fixed preferences, seeding every field from the manager's ViewConfig.
 * renderFields and renderBottomArea write the fields out. store copies the submitted values back
 * into ViewConfig and, if the checkbox is ticked, into the user's stored preferences.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.AbstractSelectionField;
import com.belbelio.cm.htmlgui.browse.component.BooleanField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provide settings for content display.
 */
public class ViewModePreferencesPage extends GuiSubpage {
    /**
     * The first argument of getMode tracks edited contents and the second edited templates, as
     * isEditedContents and isEditedTemplates read them back; the four constants are the mode
     * numbers as strings, matching the keys of _availableModes.
     */
    private static final String VIEW_MODE_EDITORIAL =
        String.valueOf(ViewConfig.getMode(true, false));
    private static final String VIEW_MODE_CONCEPT =
        String.valueOf(ViewConfig.getMode(true, true));
    private static final String VIEW_MODE_LAYOUT =
        String.valueOf(ViewConfig.getMode(false, true));
    private static final String VIEW_MODE_LIVE =
        String.valueOf(ViewConfig.getMode(false, false));

    private BooleanField _storeInPreferences;
    private EnumField _viewMode;
    private EnumField _template;
    private BooleanField _editMarker;
    /**
     * Mode string to selection item, in the order the modes arrive from Data; rebuilt on every
     * entry and never narrowed directly.
     */
    private Map _availableModes;


    public ViewModePreferencesPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON | OTHER_BUTTONS, null);
        setTitle(new LocalizedMessage("preferences_contentdisplay_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        setSubtitle(new LocalizedMessage(
                "preferences_contentdisplay_subtitle",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        _availableModes = new LinkedHashMap();
    }

    protected void entered(RequestContext context, BasicInputData data)
            throws IOException, PageException {
        // Each mode must be an integer string, since it is parsed for the icon; anything else
        // throws NumberFormatException here.
        Iterator modeIterator = ((Data)data).getModes().iterator();
        String iconFormat = ((Data)data).getIconFormat();
        // Cleared first so modes from an earlier entry do not linger when the dialog is opened
        // again with a different set.
        _availableModes.clear();
        while (modeIterator.hasNext()) {
            String mode = (String)modeIterator.next();
            _availableModes.put(mode, new StringSelectionItem(mode,
                    new LocalizedMessage("viewMode_" + mode,
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    true), getIcon(iconFormat + ".png",
                    Integer.parseInt(mode))));
        }
        super.entered(context, data);
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();
        BrowseManager browseManager =
            (BrowseManager) getInputData().getManager();
        UserPreferences prefs = SessionData.getInstance().getPreferences();
        // Works on a copy so removing modes for fixed preferences does not shrink _availableModes
        // for the next initForm call.
        Map availableModes = new LinkedHashMap(_availableModes);
        ViewConfig viewConfig = browseManager.getViewConfig();
        // A fixed preference keeps only the modes that agree with the current config; with both
        // fixed, one mode is left, e.g. edited contents and released templates removes LIVE,
        // LAYOUT and CONCEPT, leaving EDITORIAL.
        if (prefs.isFixed("preferEditedContents")) {
            if (viewConfig.preferEditedContents()) {
                availableModes.remove(VIEW_MODE_LIVE);
                availableModes.remove(VIEW_MODE_LAYOUT);
            } else {
                availableModes.remove(VIEW_MODE_EDITORIAL);
                availableModes.remove(VIEW_MODE_CONCEPT);
            }
        }
        if (prefs.isFixed("preferEditedTemplates")) {
            if (viewConfig.preferEditedTemplates()) {
                availableModes.remove(VIEW_MODE_LIVE);
                availableModes.remove(VIEW_MODE_EDITORIAL);
            } else {
                availableModes.remove(VIEW_MODE_CONCEPT);
                availableModes.remove(VIEW_MODE_LAYOUT);
            }
        }
        _viewMode = new EnumField("viewMode", null,
                new ArrayList(availableModes.values()));
        _viewMode.setRequired(true);
        _viewMode.setType(AbstractSelectionField.BUTTONS_VERTICAL);
        _viewMode.setWantsTableCellRendering(false);
        _viewMode.setFieldValue(String.valueOf(viewConfig.getMode()));
        getForm().add(_viewMode);
        List items = getAvailableTemplates();
        String template = (String)prefs.get("defaultTemplate");
        // A fixed default template keeps only items equal to a StringSelectionItem built from that
        // name, so the user cannot pick another.
        if (prefs.isFixed("defaultTemplate")) {
            items.retainAll(Collections.singleton(
                    new StringSelectionItem(template)));
        }
        _template = new EnumField("template", null, items);
        _template.setRequired(true);
        _template.setType(AbstractSelectionField.SELECT_FIELD);
        _template.setWantsTableCellRendering(false);
        _template.setFieldValue(viewConfig.getTemplateName());
        getForm().add(_template);
        // The edit marker field exists only when editing is enabled; a null _editMarker tells
        // renderFields and store to skip it.
        if (browseManager.getEditingEnabled()) {
            _editMarker = new BooleanField("editMarker", null);
            _editMarker.setFieldValue(viewConfig.showEditMarkers());
            getForm().add(_editMarker);
        } else {
            _editMarker = null;
        }
        _storeInPreferences = new BooleanField("storeInPreferences", null);
        getForm().add(_storeInPreferences);
    }

    /**
     * Reads every template element under the system config entry previewMasterTemplates and turns
     * them into selection items through StringSelectionItem.parseXml with the name key; initForm
     * may then trim this list.
     */
    private List getAvailableTemplates() {
        NodeList templateElements =
            ((Element)SystemInfo.getInstance().getSystemPreferences().
            getConfig("previewMasterTemplates")).
            getElementsByTagName("template");
        List items = StringSelectionItem.parseXml(
                templateElements, "name");
        return items;
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        _viewMode.render(context, out);
        Html.renderSmallVerticalSpacing(out);
        out.write(new LocalizedMessage("preferences_contentdisplay_subtitle2",
                "com.belbelio.cm.htmlgui.browse.localizer"),
                context.getPreferredLocales());
        Html.renderSmallVerticalSpacing(out);
        _template.render(context, out);
        if (_editMarker != null) {
            Html.renderVerticalSpacing(out);
            // Wrapping the checkbox and its text in one label lets a click on the text toggle the
            // box.
            out.write("<label>");
            _editMarker.render(context, out);
            out.write(new LocalizedMessage("edit_marker",
                    "com.belbelio.cm.htmlgui.browse.localizer"),
                    context.getPreferredLocales());
            out.write("</label>");
        }
    }

    protected String getBottomAreaClass() {
        return "dialogtxt";
    }

    protected void renderBottomArea(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<label>");
        _storeInPreferences.render(context, out);
        out.write(new LocalizedMessage("store_in_preferences",
                "com.belbelio.cm.htmlgui.browse.localizer"),
                context.getPreferredLocales());
        out.write("</label>");
    }

    protected void store(RequestContext context) throws PageException {
        BrowseManager manager = (BrowseManager)getInputData().getManager();
        ViewConfig viewConfig = manager.getViewConfig();
        viewConfig.setTemplateName((String)_template.getFieldValue());
        String modeString = (String)_viewMode.getFieldValue();
        // The mode string is split back into its two flags with preferEdited: true asks about
        // templates, false about contents.
        int mode = Integer.parseInt(modeString);
        viewConfig.setPreferEditedTemplates(
                ViewConfig.preferEdited(mode, true));
        viewConfig.setPreferEditedContents(
                ViewConfig.preferEdited(mode, false));
        // Edit markers are left unchanged when the field was not built.
        if (_editMarker != null) {
            viewConfig.setShowEditMarkers(
                    (Boolean)_editMarker.getFieldValue());
        }
        // The ViewConfig change applies either way; only the persisted preferences depend on the
        // checkbox.
        if (_storeInPreferences.isChecked()) {
            storeInPreferences(context, modeString,
                    (String)_template.getFieldValue());
        }
    }

    /**
     * Writes the two edited-flags derived from the mode and the template name, skipping any
     * preference that is fixed, then persists them for the session's user, turning a
     * LocalizableException into a PageException.
     */
    static void storeInPreferences(RequestContext context, String mode,
            String template) throws PageException {
        UserPreferences prefs = SessionData.getInstance().getPreferences();
        if (!prefs.isFixed("preferEditedTemplates")) {
            prefs.setBoolean("preferEditedTemplates",
                    isEditedTemplates(mode));
        }
        if (!prefs.isFixed("preferEditedContents")) {
            prefs.setBoolean("preferEditedContents",
                    isEditedContents(mode));
        }
        if (!prefs.isFixed("defaultTemplate")) {
            prefs.set("defaultTemplate", template);
        }
        try {
            prefs.store(SessionData.getInstance().getUserInfo(), null);
        } catch (LocalizableException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    private static boolean isEditedContents(String mode) {
        return mode.equals(VIEW_MODE_EDITORIAL) ||
            mode.equals(VIEW_MODE_CONCEPT);
    }

    private static boolean isEditedTemplates(String mode) {
        return mode.equals(VIEW_MODE_LAYOUT) ||
            mode.equals(VIEW_MODE_CONCEPT);
    }

    protected List filterAffectedNodes(List affectedNodes) {
        // Reports no affected nodes, whatever list is passed in.
        return Collections.EMPTY_LIST;
    }

    /**
     * Fills placeholder 0 with the contents flag and placeholder 1 with the templates flag, E for
     * edited and R for released; for a prefix icon_{0}{1}.png, EDITORIAL mode gives icon_ER.png.
     */
    static String getIcon(String iconPrefix, int mode) {
        return MessageFormat.format(iconPrefix,
                new String[] {
                    ViewConfig.preferEdited(mode, false) ? "E" : "R",
                    ViewConfig.preferEdited(mode, true) ? "E" : "R" });
    }

    /**
     * Input for the dialog: the icon file name pattern without its extension and the mode strings
     * to offer, kept by reference; the base gets an empty list.
     */
    static class Data extends BasicInputData {
        private final String _iconFormat;
        private final Set/*<String>*/ _modes;


        Data(BrowseManager manager, String iconFormat, Set/*<String>*/ modes) {
            super(manager, Collections.EMPTY_LIST, false, null);
            _modes = modes;
            _iconFormat = iconFormat;
        }

        public Set/*<String>*/ getModes() {
            return _modes;
        }

        public String getIconFormat() {
            return _iconFormat;
        }
    }
}
