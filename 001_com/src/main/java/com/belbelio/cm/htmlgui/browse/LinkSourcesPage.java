/*
 * Lists the objects whose links point at one destination and lets the user move all those links to
 * a new target in one step. The destination comes from the affected node. It is used both for the
 * source search in computeBasicHandles and for the panel drawn above the result list. Pressing
 * apply validates the target, asks the server for edit states and drops objects that cannot be
 * changed, then either repairs at once or first enters a confirmation subpage whose return repairs
 * the ids kept in _pendingObjectIds. After a repair the results are refreshed and the target field
 * stays disabled.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.component.AbstractSingleValuedField;
import com.belbelio.cm.htmlgui.browse.inspector.InspectorUtil;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.LinkListPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.UriField;
import com.belbelio.cm.htmlgui.browse.search.BrowseListView;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.ClippedString;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The page is its own listener, both for the apply button and for the return from the confirmation
 * subpage.
 */
public class LinkSourcesPage extends ResultPage implements
    SubmitButtonListener, PageReturnListener
{
    public static final LocalizedString TITLE =
        new LocalizedMessage(
            "change_link_destination_title",
            "com.belbelio.cm.htmlgui.browse.localizer");
    /**
     * Besides serving as subtitle, NOTE is also appended to the edit section of the confirmation
     * HTML.
     */
    public static final LocalizedString NOTE =
        new LocalizedMessage(
            "change_link_destination_note",
            "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedString SOURCES =
        new LocalizedMessage(
            "link_sources_sources",
            "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString SOURCES_NOT_LISTED =
        new LocalizedMessage(
            "link_sources_not_listed",
            "com.belbelio.cm.htmlgui.browse.localizer");
    /**
     * Added as an error when sources are still found after a repair and refresh.
     */
    private static final LocalizedString REMAINING_SOURCES =
        new LocalizedMessage(
            "link_sources_sources_remaining",
            "com.belbelio.cm.htmlgui.browse.localizer");
    
    private static final LocalizedString MESSAGE_CHOOSE_NEW_DESTINATION = 
        new LocalizedMessage(
            "new_link_destination_select",
            "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString LABEL_NEW_DESTINATION = 
        new LocalizedMessage(
            "new_link_destination",
            "com.belbelio.cm.htmlgui.browse.localizer"); 

    private static final LocalizedString ERRORS_PREFIX =
        new LocalizedMessage(
            "link_repair_error_prefix",
            "com.belbelio.cm.htmlgui.browse.localizer");
    /**
     * Shown when the edit-state filter in buttonPressed leaves no object id at all.
     */
    private static final LocalizedString CANNOT_CHANGE_ANY_LINK =
        new LocalizedMessage(
            "link_repair_no_link_changeable",
            "com.belbelio.cm.htmlgui.browse.localizer");
    
    /**
     * Holds the chosen new target; applyNewLinkDestination reads its value as a PseudoUri.
     */
    private UriField _newLinkDestination;
    private SubmitButton _applyButton;
    /**
     * Set once a repair has run and never reset, so from then on renderPanel keeps the target
     * field disabled.
     */
    private boolean _newLinkDestinationHasBeenApplied = false;
    /**
     * Ids that passed the edit-state filter, kept from entering the confirmation subpage until
     * returning; assigned only on that path.
     */
    private Collection _pendingObjectIds;
    
    public LinkSourcesPage(String name) {
        // The errors prefix given here heads the messages that addError collects on this page.
        super(name, BACK_BUTTON, ERRORS_PREFIX);
        setTitle(TITLE);
        setSubtitle(NOTE);
        
        addAutoFocusScript();
    }
    
    protected void initForm() throws OifException, PageException {
        super.initForm();
        _applyButton = new SubmitButton("apply");
        // Registering the page routes the click to buttonPressed below.
        _applyButton.addSubmitButtonListener(this);
        getForm().addOrReplace(_applyButton);

        // Apply new link destination
        
        CMObjectManager objectManager = 
            SessionData.getInstance().getUserInfo().getObjectManager();
        _newLinkDestination =
            new UriField(
                "newDestination", objectManager, null,
                MESSAGE_CHOOSE_NEW_DESTINATION);
        _newLinkDestination.setWantsTableCellRendering(false);
        _newLinkDestination.setLength(54);
        // The template object type is marked as not showable in the field's filter.
        _newLinkDestination.getFilter().setNonShowable(
            Collections.singleton(CMObjectType.TEMPLATE));
        getForm().addOrReplace(_newLinkDestination);
    }

    /**
     * Derives the destination from the affected node: an UnreachableLinkNode supplies its own
     * destination, and an ObjectNode's path is wrapped as an internal PseudoUri.
     */
    private LinkDestination getLinkDestination() {
        Node affectedNode = getInputData().getAffectedNode();
        
        if (affectedNode instanceof UnreachableLinkNode) {
            return
                ((UnreachableLinkNode)affectedNode).getUnreachableLinkDestination();
        }
        
        if (affectedNode instanceof ObjectNode) {
            return
                new LinkDestination(
                    new PseudoUri(((ObjectNode)affectedNode).getPath()));
        }
        
        // Any other node type is rejected.
        throw new IllegalArgumentException(
            "Unsupported node: " + affectedNode.getClass().getName());
    }

    protected String getPanelClass() {
        return "dialog-subtitle";
    }

    protected void renderPanel(RequestContext context, HtmlWriter out) 
    throws IOException, PageException {
        super.renderPanel(context, out);
        
        // The same lookup feeds computeBasicHandles, so panel and list always describe one
        // destination.
        LinkDestination destination = getLinkDestination();

        Html.renderVerticalSpacing(out);

        out.writeln("<div class='outset' style='padding:0.8em'>");
        out.writeln("<table class='ov'>");
        out.writeln("<col style='width:30ex'><col>");
        renderKeyValuePair(
            out, context, "link_sources_destination",
            new PseudoUri(destination.getLinkUrl()));
        // Only unreachable destinations add a broken-since row, and the error-message row appears
        // only for external ones.
        if (destination instanceof UnreachableLinkDestination) {
            UnreachableLinkDestination ulDest =
                (UnreachableLinkDestination)destination;

            renderKeyValuePair(
                out, context, "link_broken_since", ulDest.getBrokenSince());
            
            if (ulDest.isExternal()) {
                renderKeyValuePair(
                    out, context, "link_break_info", ulDest.getErrorMessage());
            }
        }

        out.write("<tr><td class='dialogList'>");
        Html.renderWithColon(context.getPreferredLocales(), out, LABEL_NEW_DESTINATION);
        out.writeln("</td><td class='dialog'>");
        // With no sources listed there is nothing to repair, so both the field and the apply
        // button are switched off.
        boolean provideEditing = !getResultManager().getNodeSet().getNodes().isEmpty(); 
        // The field also locks once a repair has been applied.
        _newLinkDestination.setEnabled(
            provideEditing && !_newLinkDestinationHasBeenApplied);
        _newLinkDestination.render(context, out);
        
        out.writeln("</td></tr></table>");
        
        out.writeln("<div class='panelButtonArea'>");

        // For example: "Apply links"
        _applyButton.setEnabled(provideEditing);
        Html.renderButton(
            context,
            out,
            _applyButton,
            LinkListPage.TITLE_APPLY_LINK.get(context.getPreferredLocales()));
        
        out.writeln("</div>");
        out.writeln("</div>");
        Html.renderVerticalSpacing(out);
        
        // This label heads the list of sources that the result page renders below the panel.
        Html.renderWithColon(context.getPreferredLocales(), out, SOURCES);
    }

    protected void renderAdditionalMessages(
        RequestContext context, HtmlWriter out)
    throws IOException {
        out.write(SOURCES_NOT_LISTED, context.getPreferredLocales());
    }
    
    /**
     * Writes one two-cell table row. The value decides the rendering: a field renders itself, a
     * Date goes through the browse date format, a PseudoUri gets text plus a follow-link button,
     * any other non-null value is written encoded, and null leaves the cell empty.
     */
    private void renderKeyValuePair(
        HtmlWriter out, RequestContext context, String key, Object value)
    throws IOException {
        // Computed first because a field also needs the spacer row after the closing tag.
        boolean isField = value instanceof AbstractSingleValuedField;

        out.write("<tr><td class='dialogList'>");
        LocalizedString labelString =
            new LocalizedMessage(
                key, "com.belbelio.cm.htmlgui.browse.localizer");
        List locales = context.getPreferredLocales();
        Html.renderWithColon(locales, out, labelString);
        out.write("</td>\n<td class='dialog'>");
        
        if (isField) {
            ((AbstractSingleValuedField)value).render(context, out);
        }
        else if (value instanceof Date) {
            out.writeEncoded(
                BrowseUtil.getDateFormat().format((Date)value));
        }
        else if (value instanceof PseudoUri) {
            PseudoUri uri = (PseudoUri)value;
            // Long URIs are clipped to 100 characters for display; the button below still uses the
            // full value.
            out.write(new ClippedString(uri.toString(), 100), locales);

            Html.renderSpace(out);
            
            String pageUri = 
                ((BrowseManager) getInputData().getManager()).getBrowsePage().getUri(null).toString();
            String target = "_blank";
            String link = uri.getValue();
            // Internal links open through a navigator object request in the "_npsOp" window.
            // External ones open their raw value in a new window.
            if (uri.isInternal()) {
                target = "_npsOp";
                link = Navigator.ObjectRequest.getUrl(pageUri, uri.getInternalPath());
            }
            String buttonLink =
                CommonScriptPage.getOpenWindowScript(link, target, null);
            
            Map attributes = new HashMap();
            attributes.put("onclick", buttonLink);
            attributes.put("class", "follow-link");
            
            Html.renderImage(
                out,
                uri.isInternal() ? "btn_link.png" : "btn_external.png",
                null,
                uri.isInternal()
                    ? InspectorUtil.FOLLOW_THE_LINK
                    : InspectorUtil.FOLLOW_THE_EXTERNAL_LINK,
                null,
                null,
                "middle",
                locales,
                attributes);
        }
        else if (value != null) {
            out.writeEncoded(value.toString());
        }

        out.writeln("</td>\n</tr>");
        // Only field rows get the extra spacer row.
        if (isField) {
            out.write("<tr><td class='dialogP'></td></tr>");
        }
    }
        
    /**
     * Sources show in a single-click browse view. Every node gets the same four columns: title,
     * last modified, object class and path.
     */
    protected void prepareListView(ListViewPage framePage, ViewManager manager)
    {
        framePage.setView(
            new BrowseListView(
                "view", manager, BrowseUtil.getNavigatorPage(this),
                Navigator.Mode.SINGLECLICK, true, true));
        framePage.setFieldDeterminer(
            new AbstractListView.FieldDeterminer() {
                public List determineFields(Node node) {
                    return
                        Arrays.asList(
                            new ColumnSpecification[] {
                                ColumnSpecification.TITLE,
                                ColumnSpecification.LAST_MODIFIED,
                                ObjectNode.OBJECT_CLASS,
                                ColumnSpecification.PATH });
                }
            });
    }

    /**
     * Asks the object manager for the handles of every object linking to the destination URL.
     */
    protected List computeBasicHandles(RequestContext context)
    throws OifException {
        CMObjectManager objectManager =
            SessionData.getInstance().getUserInfo().getObjectManager();
        
        LinkDestination destination = getLinkDestination();

        return 
            objectManager.fetchSourceObjectHandlesForLinkDestination(
                destination.getLinkUrl());
    }

    /**
     * Loads any mini objects the manager does not yet hold for the handles about to be shown.
     */
    protected void fetchHandles(List handles) throws OifException {
        SessionData.getInstance().getUserInfo()
            .getObjectManager().fetchMissingMiniObjects(handles);
    }

    protected List createNodes(RequestContext context, List nodeObjects)
    throws OifException {
        return
            createObjectNodes(
                getResultManager().getNodeSet(), nodeObjects, false);
    }

	/**
	 * Runs the apply step, and does nothing if the chosen target fails validation. Objects that
	 * can be edited, taken or modified stay in the list, and the others are removed. Example: a
	 * take count of 2 always asks first. An edit count of 3 with take count 0 asks only if the
	 * wantWorkflowConfirmation preference is set; otherwise it repairs at once.
	 */
	public void buttonPressed(SubmitButtonEvent event) 
    throws IOException, PageException {
        _newLinkDestination.validateInput();
        if (_newLinkDestination.isErroneous()) {
            return;
        }

        // This is a fresh list, so removals in the loop below never touch the node set.
        Collection objectIds = getObjectIds();
        
        // Find out about the edit states of the objects
        
        CMObjectAccessor objectAccessor =
            new CMObjectAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                SessionData.getInstance().getUserInfo().getClient());
        int editCount = 0;
        int takeCount = 0;
        try {
            Map objectIdsToEditStates = 
                objectAccessor.getEditStates(objectIds);
        
            for (Iterator i = objectIds.iterator(); i.hasNext();) {
                String objectId = (String)i.next();
                Map editState =
                    (Map)objectIdsToEditStates.get(objectId);
                // Ids without an edit state stay in the list, and no counter sees them.
                if (editState == null) {
                    continue;
                }
                
                if (XmlUtil.parseBoolean((String)editState.get("canEdit")))
                {
                    ++editCount;
                }
                else if (
                    XmlUtil.parseBoolean((String)editState.get("canTake")))
                {
                    ++takeCount;
                }
                else if (
                    !XmlUtil.parseBoolean(
                         (String)editState.get("canModify"))) 
                {
                    // This branch is reached only when canEdit, canTake and canModify are all
                    // false.
                    i.remove();
                }
            }
        }
        catch (XMLAPIException e) {
            throw BrowseUtil.createPageException(event.getContext(), e);
        } 
        
        boolean wantsConfirmation =
            SessionData.getInstance().getPreferences().getBoolean(
                "wantWorkflowConfirmation");
        
        // The && binds tighter than ||: any object needing a take forces confirmation, while
        // objects needing only an edit ask only when the preference is on.
        if (objectIds.isEmpty()) {
            addError(CANNOT_CHANGE_ANY_LINK);
        }
        else if (takeCount > 0 || wantsConfirmation && editCount + takeCount > 0) 
        {
            // Get confirmation from user
            
            List locales = event.getContext().getPreferredLocales();            
            String msg = getConfirmationHtml(editCount, takeCount, locales);
            
            // The filtered ids are stored before entering the subpage, since returning reads them
            // from here.
            _pendingObjectIds = objectIds;
            Subpage.enter(
                event.getContext(),
                "Confirm",
                new ConfirmationPage.Data(msg),
                this,
                null,
                Boolean.FALSE);
        }
        else {
            // User does not have to be asked

            applyNewLinkDestination(
                objectAccessor, objectIds, event.getContext());
        }
	}
    
    /**
     * Each node in the result set is cast to ObjectHandler, so the set must hold only such nodes.
     */
    private Collection getObjectIds() {
        List result = new ArrayList();
        for (Iterator i = getResultManager().getNodeSet().getNodes().iterator(); 
            i.hasNext();) 
        {
            ObjectHandler objectHandler = (ObjectHandler)i.next();
            result.add(objectHandler.getObjectHandle().getObjectId());
        }
        return result;
    }

    /**
     * Builds the confirmation text as an HTML string. It has a take section when takeCount is
     * positive and an edit section when editCount is positive. Example: take 2, edit 0 gives only
     * the take heading and remark.
     */
    private static String getConfirmationHtml(
        int editCount, int takeCount, List locales)
    throws IOException {
        StringWriter s = new StringWriter();
        HtmlWriter out = new HtmlWriter(s);

        Html.renderVerticalSpacing(out);
        
        // The take section comes first and is followed by a double vertical spacing.
        if (takeCount > 0) {
            out.writeln("<h2>");
            Object[] args = { new Integer(takeCount) };
            out.write(
                new LocalizedMessage(
                    "link_sources_file_count_for_take",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    args),
                locales);
            out.writeln("</h2>");
            out.write(
                new LocalizedMessage(
                    "workflow_remark_take_for_link_change",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    true,
                    args),
                locales);
            Html.renderVerticalSpacing(out);
            Html.renderVerticalSpacing(out);
        }
        
        if (editCount > 0) {
            out.writeln("<h2>");
            Object[] args = { new Integer(editCount) };
            out.write(
                new LocalizedMessage(
                    "link_sources_file_count_for_edit",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    args),
                locales);
            out.writeln("</h2>");
            out.write(
                new LocalizedMessage(
                    "workflow_remark_edit_for_link_change",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    true,
                    args),
                locales);
            // Only the edit section ends with the NOTE text.
            out.writeln("<br />");
            out.write(NOTE, locales);
        }
        
        out.flush();

        return s.toString();
    }

    /**
     * A non-null result means the user confirmed. The list filtered in buttonPressed is reused
     * here.
     */
    public void returning(PageReturnEvent event) 
    throws IOException, PageException {
        Object result = event.getResult();
        if (result != null) {
            // A new accessor is built because the one from buttonPressed is not kept.
            applyNewLinkDestination(
                new CMObjectAccessor(
                    SystemInfo.getInstance().getXmlapiConfig(),
                    SessionData.getInstance().getUserInfo().getClient()),
                _pendingObjectIds,
                event.getContext());
        }
    }
    
    /**
     * Sends one repair request for all ids, from the current destination to the field's value.
     * Each error collection in the result is added to the page's errors. Ids without an entry are
     * passed to forgetObject, and then the results are refreshed.
     */
    private void applyNewLinkDestination(
        CMObjectAccessor objectAccessor,
        Collection objectIds,
        RequestContext context)
    throws PageException {
        try {
            Map objectIdsToRepairErrors =
                objectAccessor.repairLinks(
                    objectIds,
                    getLinkDestination().getLinkUrl(),
                    ((PseudoUri)_newLinkDestination.getFieldValue()).getValue());
            
            for (Iterator i = objectIdsToRepairErrors.values().iterator();
                i.hasNext();) 
            {
                // Each map value is a collection of errors, added to the page as a whole.
                addError((Collection)i.next());
            }
            
            CMObjectManager objectManager =
                SessionData.getInstance().getUserInfo().getObjectManager();
            for (Iterator i = objectIds.iterator(); i.hasNext();) {
                String objectId = (String)i.next();
                // Only ids without an entry in the error map are forgotten; failed objects are
                // left as the manager holds them.
                if (objectIdsToRepairErrors.get(objectId) == null) {
                    objectManager.forgetObject(objectId);
                }
            }
            
            // The refresh comes before the count check so getResultCount reflects the sources
            // still linking after the repair.
            refreshResults(context);
            
            _newLinkDestinationHasBeenApplied = true;
            
            if (getResultCount() > 0) {
                addError(REMAINING_SOURCES);
            }
        }
        catch (XMLAPIException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }
}
