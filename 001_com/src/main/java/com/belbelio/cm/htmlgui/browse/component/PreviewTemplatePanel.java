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

/**
 * Drop-down form for choosing the template of the current view configuration. Unlike
 * PreviewTemplate, it changes the view configuration, not the session preference.
 */
public class PreviewTemplatePanel extends CustomItem implements SubmitButtonListener {
    private static final LocalizedMessage TOOLTIP = new LocalizedMessage("view_template", "com.belbelio.cm.htmlgui.browse.localizer");
    private Form _form;
    private EnumField _field;
    private SubmitButton _button;
    private ViewManager _manager;

    public PreviewTemplatePanel() {}

    public boolean isAvailable(ViewManager manager)  {
        return super.isAvailable(manager) &&
               !SessionData.getInstance().getPreferences().isFixed("defaultTemplate") &&
               getTemplateElements().getLength() > 0;
    }

    public Component getComponent(ViewManager manager) {
        // The form is built on the first call only, and the manager from that call is kept for all
        // later calls.
        if (_form == null) {
            _form = new Form(getId());

            List items = getAvailableTemplates();
            String template = (String) SessionData.getInstance().getPreferences().get("defaultTemplate");
            // When the preference is fixed, retainAll keeps only items equal to one built from the
            // fixed name.
            if (SessionData.getInstance().getPreferences().isFixed("defaultTemplate")) {
                items.retainAll((Collections.singleton(new StringSelectionItem(template))));
            }
            _field = new EnumField("template", null, items);
            _field.setRequired(true);
            _field.setType(AbstractSelectionField.SELECT_FIELD);
            _field.setWantsTableCellRendering(false);
            _field.setMagicSubmit(true);
            _form.add(_field);

            _button = new SubmitButton("ok");
            _button.addSubmitButtonListener(this);
            _form.add(_button);

            _manager = manager;
        }
        // Refreshed on every call, so the field always shows the view's current template.
        _field.setFieldValue(_manager.getViewConfig().getTemplateName());
        return _form;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        // The form carries a localized tooltip as its title.
        Html.renderForm(context, out, _form, "a", _form.getName(), "_self", Collections.singletonMap("title", TOOLTIP.get(context.getPreferredLocales())));
        _field.render(context, out);
        Html.renderMagicButton(context, out, _button, BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", "button_ok"));
        out.write("</form>");
    }

    public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
        // The view configuration changes only when the form's input is valid.
        if (_form.validateInput()) {
            _manager.getViewConfig().setTemplateName((String) _field.getFieldValue());
        }
    }

    private List getAvailableTemplates() {
        return StringSelectionItem.parseXml(getTemplateElements(), "name");
    }

    private NodeList getTemplateElements() {
        // Unlike PreviewTemplate, the configuration is read again on every call.
        NodeList templateElements =
                ((Element)SystemInfo.getInstance().getSystemPreferences().getConfig("previewMasterTemplates")).getElementsByTagName("template");
        return templateElements;
    }

}
