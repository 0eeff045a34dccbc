/*
 * Edits one link, identified by id, in a LinkField and stores the changed link when the user
 * confirms. On entry it loads the link into a new field and tries to become editor of the link's
 * source object. If that fails, it asks whether to take the source content: consent takes the
 * object and switches the view to edit mode, while refusal sets a flag that makes the next
 * rendering leave the page. store turns the field's data into a modifiable link and saves it.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.QuestionPage;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMLink;
import com.belbelio.libs.oif.cm.CMLinkHandle;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.oif.cm.CMModifiableLink;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class LinkEditPage extends AbstractEditPage {

    private LinkField _field;
    private boolean _aborted;

    public LinkEditPage(String pageName) {
        // OK and Cancel are the only buttons; the three numeric codes are XML API error codes
        // registered for display on this page.
        super(pageName, true, false, OK_BUTTON | CANCEL_BUTTON);

        addAutoFocusScript();
        setTitle(new LocalizedMessage(
                "link_edit_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        addXmlapiErrorCodeToDisplay(60008);
        addXmlapiErrorCodeToDisplay(85007);
        addXmlapiErrorCodeToDisplay(55045);
    }


    @Override
    protected void entered(RequestContext context, GuiSubpage.BasicInputData dataObject) 
    throws IOException, PageException {
        super.entered(context, dataObject);
        Data data = (Data) dataObject;
        CMObjectManager objManager = SessionData.getInstance().getUserInfo().getObjectManager();
        // A new field is built on every entry, so data from an earlier visit is not reused.
        _field = new LinkField(
                "link",
                objManager,
                null,
                LinkField.SELECT_DESTINATION,
                true);
        _field.setRenderCompact(false);

        // Cleared on each entry so that a refusal from an earlier visit does not close the page
        // again.
        _aborted = false;

        try {
            getForm().addOrReplace(_field);

            CMLinkHandle handle = objManager.getLinkHandle(data.getLinkId());
            // The field is filled before the source check, so the answer listener can read the
            // link back from it.
            _field.setFieldValue(new CMModifableLinkData(handle));
            CMLink link = handle.fetchLink();

            // The user is asked only when becoming editor of the source object fails; otherwise
            // editing starts at once.
            if (!AutoEditPage.becomeEditor(link.getSourceObjectHandle(), (BrowseManager) data.getManager())) {
                AutoEditPage.askBeforeTake(
                        context,
                        link.getSourceContentHandle(),
                        getAffectedNodes(),
                        this,
                        new QuestionPage.AnswerListener() {

                            public void questionAnswered(PageReturnEvent event, boolean answer) 
                            throws PageException {
                                if (answer) {
                                    CMModifableLinkData linkData = (CMModifableLinkData) _field.getFieldValue();
                                    try {
                                        CMObjectHandle objectHandle = linkData.fetchLink().getSourceObjectHandle();
                                        // Takes the source object, then switches the browser view
                                        // to edit mode on the object's mini data.
                                        objectHandle.take(null);
                                        BrowseUtil.switchToEditMode(
                                                data.getManager().getViewConfig(),
                                                objectHandle.fetchMiniObject(true));
                                    } catch (OifException e) {
                                        // Failures inside the listener are wrapped with the
                                        // context of the answering request, not the one from
                                        // entry.
                                        throw BrowseUtil.createPageException(event.getContext(), e);
                                    }
                                } else {
                                    // Refusal only records the choice, and prepareForRendering
                                    // acts on it.
                                    _aborted = true;
                                }
                            }

                        });
            }
        } catch (OifException noSource) {
            throw BrowseUtil.createPageException(context, noSource);
        }
    }

    @Override
    protected void prepareForRendering(RequestContext context) throws IOException, PageException {
        if (_aborted) {
            // After a refused take the page is left before anything is drawn.
            leave(context, true);
        } else {
            super.prepareForRendering(context);
        }
    }

    @Override
    protected void store(RequestContext context) throws OifException {
        // Builds the link to save from the field's current data, so the user's edits are what
        // store writes.
        CMModifableLinkData linkData = (CMModifableLinkData) _field.getFieldValue();
        CMModifiableLink link = linkData.createModifiableLink();
        link.store();
    }

    public void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        _field.render(context, out);
    }

    /**
     * Carries the link id on top of the common edit page data; the superclass constructor receives
     * node before manager, the reverse of this constructor's order.
     */
    public static class Data extends AbstractEditPage.Data {

        private String _linkId;

        public Data(BrowseManager manager, ObjectNode node, String linkId, String returnToObjectId) {
            super(node, manager, false, returnToObjectId);
            _linkId = linkId;
        }

        public String getLinkId() {
            return _linkId;
        }
    }
}
