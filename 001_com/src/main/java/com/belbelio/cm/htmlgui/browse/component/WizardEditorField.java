package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.wizard.WizardPage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.cm.CMWizardCustomCommand;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMWizardEditFieldSpec;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>The WizardEditorField allows to edit an attribute of a modifiable content by running the
 * wizard specified in the field spec as a subpage.</p>
 */
public class WizardEditorField extends GeneralEditorField implements Field {
    /**
     * The manager is only handed on to the wizard page data.
     */
    private BrowseManager _manager;

    /**
     * Prepares a wizard editor field. The name is set as the field identifier that can be
     * used to identify this field within the page.
     *
     * @param manager    The corresponding browse manager.
     * @param name       The field identifier that can be used to identify this field within the
     *                   page.
     * @param label
     * @param modifiable The modifiable content whose attribute is edited.
     * @param spec
     */
    public WizardEditorField(BrowseManager manager, String name, String attributeName, LocalizedString label, ObjectNode node,
                             CMModifiableContent modifiable, CMEditFieldSpec spec) {
        // The superclass takes the attribute name after the modifiable content, unlike this
        // constructor's order.
        super(name, label, node, modifiable, attributeName, spec);
        _manager = manager;
    }

    public String getPageName() {
        // The same name is used in enterSubpage to select the subpage.
        return "WizardEngine"; // page name for subpage construction
    }

    public void enterSubpage(RequestContext ctx, Page origin, boolean toMinimize, Collection errors) throws IOException, PageException {
        // The spec must be a CMWizardEditFieldSpec, or a ClassCastException follows.
        String wizard = ((CMWizardEditFieldSpec) getSpec()).getWizard();
        // The wizard action data consists of the attribute name,
        // the content id on each the wizard will be run and an
        // (optional) custom command of the specified wizard.
        Map params = new HashMap();
        // The wizard receives the attribute name and the content id as action data.
        params.put("attributeName", getAttributeName());
        params.put("contentId", getContent().getId());
        // The node's sub id is the single object the wizard runs on. The command is named after
        // the wizard, so wizard "x" gives "x::invoke", and it is labelled "x".
        String objectId = getNode().getSubId();
        // create the sub page and enter it
        Subpage.enter(ctx, getPageName(),
                new WizardPage.Data(_manager,
                        new CMWizardCustomCommand(wizard + "::invoke", new LocalizedText(wizard)),
                        Arrays.asList(new Object[] {objectId}), params, false),
                this, origin, null);
    }
}
