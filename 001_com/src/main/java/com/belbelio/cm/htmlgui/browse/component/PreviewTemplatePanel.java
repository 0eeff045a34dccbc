/*
 * Custom menu item that shows the configured preview master templates as a drop-down form for the
 * current view. getComponent builds the form once per view manager: a required single-select field
 * named "template" with magic submit. Each render sets the field to the view configuration's
 * current template. buttonPressed writes the validated choice back as the view's template name.
 * Unlike PreviewTemplate, the template elements are read from the configuration on every call
 * rather than cached.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.CustomItem;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreviewTemplatePanel extends CustomItem implements SubmitButtonListener {
    private static final LocalizedMessage TOOLTIP = new LocalizedMessage("view_template", "com.belbelio.cm.htmlgui.browse.localizer");

    public PreviewTemplatePanel() {}

    public boolean isAvailable(ViewManager manager)  {
        // False when the "defaultTemplate" preference is fixed or no template elements are
        // configured.
        return super.isAvailable(manager) &&
               !SessionData.getInstance().getPreferences().isFixed("defaultTemplate") &&
               getTemplateElements().getLength() > 0;
    }

    public Component getComponent(ViewManager manager) {
        Form form = getForm(manager);
        if (form == null) {
            List items = getAvailableTemplates();
            String template = (String) SessionData.getInstance().getPreferences().get("defaultTemplate");
            // When the preference is fixed, only items equal to one built from the preference
            // value are kept. isAvailable is false in that case, so this applies only when the
            // component is requested anyway.
            if (SessionData.getInstance().getPreferences().isFixed("defaultTemplate")) {
                items.retainAll((Collections.singleton(new StringSelectionItem(template))));
            }
            EnumField field = new EnumField("template", null, items);
            field.setRequired(true);
            field.setType(AbstractSelectionField.SELECT_FIELD);
            field.setWantsTableCellRendering(false);
            field.setMagicSubmit(true);
            // Built only when getForm finds no form for this manager; afterwards the stored form
            // is returned.
            form = putForm(manager, field, this);
        }
        return form;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        Form form = getForm();
        EnumField field = (EnumField) form.get("template");
        // Refreshed on each render, so the field shows the view's current template (not in
        // getComponent, which also runs while a submitted form is read, and would undo the choice).
        field.setFieldValue(getManager().getViewConfig().getTemplateName());
        // Opens the form with a localized tooltip as its title attribute.
        Html.renderForm(context, out, form, "a", form.getName(), "_self", Collections.singletonMap("title", TOOLTIP.get(context.getPreferredLocales())));
        field.render(context, out);
        // The submit button is looked up in the form under the name "ok".
        Html.renderMagicButton(context, out, (SubmitButton) form.get("ok"), BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", "button_ok"));
        // Closes the form tag opened by renderForm.
        out.write("</form>");
    }

    public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
        Form form = getForm();
        // If validation fails, the view keeps its current template.
        if (form.validateInput()) {
            getManager().getViewConfig().setTemplateName((String) ((EnumField) form.get("template")).getFieldValue());
        }
    }

    private List getAvailableTemplates() {
        return StringSelectionItem.parseXml(getTemplateElements(), "name");
    }

    private NodeList getTemplateElements() {
        // Read fresh on each call, so isAvailable and the template list follow the current
        // configuration.
        NodeList templateElements =
                ((Element)SystemInfo.getInstance().getSystemPreferences().getConfig("previewMasterTemplates")).getElementsByTagName("template");
        return templateElements;
    }

}
