/*
 * The base for pages that run a query and show its results in a ListView frame. On entry the
 * shared "ListView" page is wrapped with a new ResultManager. updateResult then takes all handles
 * from computeBasicHandles and decides whether to cut them to RESULT_LIMIT. fetchHandles may
 * preload them, createNodes turns them into nodes and prepareListView sets up the frame. The
 * refresh buttons, the filter selector and the show-all button rerun all or part of this path, and
 * the count and limit state decide which message appears under the list.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.SelectionItem;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ResultPage extends GuiSubpage {

	/**
	 * Created anew on each entry, so nodes from an earlier visit are not carried over.
	 */
	private ResultManager _manager;
	private ListViewPage _framePage;
	private SubmitButton _showAllButton;
	private SubmitButton _refresh;
	private EnumField _filterSelector;
	/**
	 * A hidden button fired by the filter selector's magic submit; it exists only when a non-empty
	 * filter model was given.
	 */
	private SubmitButton _magicRefresh;

	/**
	 * setupData uses the whole handle list when this is true and only the first RESULT_LIMIT
	 * handles when it is false.
	 */
	private boolean _showAllResults = false;
	/**
	 * True when the count exceeded RESULT_LIMIT on a limited page; together with a false
	 * _showAllResults it brings up the show-all button and the limit message.
	 */
	private boolean _hasMoreResults = false;
	/**
	 * The full result of the last computeBasicHandles call; counts and messages use it even when
	 * only part of it is shown.
	 */
	private List _basicHandles;

	/**
	 * With limiting on, a query that returns 250 handles shows the first 200 and reports both
	 * numbers.
	 */
	protected static final int RESULT_LIMIT = 200;
	private static final LocalizedString BUTTON_REFRESH =
			new LocalizedMessage("button_refresh", "com.belbelio.cm.htmlgui.browse.localizer");

	public ResultPage(String label,
					  int buttonLayout,
					  LocalizedString multipleErrorsPrefix)
	{
		this(label, buttonLayout, null, multipleErrorsPrefix);
	}

	public ResultPage(String sname,
					  int buttons,
					  List filterModel,
					  LocalizedString multipleErrorsPrefix) {
		super(sname, true, false, buttons, multipleErrorsPrefix);
		_framePage = null;
		setLayout(new DialogLayout(false));
		// The show-all button is created only with OTHER_BUTTONS, and isResultLimited treats its
		// presence as turning result limiting on.
		if ((buttons & OTHER_BUTTONS) != 0) {
			_showAllButton = new SubmitButton("showAllButton");
			_showAllButton.addSubmitButtonListener(new SubmitButtonListener() {
				public void buttonPressed(SubmitButtonEvent event)
						throws IOException, PageException {
					handleShowAllButton(event.getContext());
				}
			});
		}
		// The filter starts at the first entry of the model, and the field is required.
		if(filterModel != null && !filterModel.isEmpty()) {
			_filterSelector = new EnumField(
					"filter",
					null,
					filterModel);
			_filterSelector.setMagicSubmit(true);
			_filterSelector.setRequired(true);
			_filterSelector.setFieldValue(
					((SelectionItem)(filterModel.get(0))).getValue());
			_magicRefresh = new SubmitButton("magicRefresh");
			_magicRefresh.addSubmitButtonListener(new RefreshButtonListener(true));
		}
		if ((buttons & REFRESH_BUTTON) != 0) {
			_refresh = new SubmitButton("refresh");
			_refresh.addSubmitButtonListener(new RefreshButtonListener(false));
		}

	}

	protected void handleShowAllButton(RequestContext context)
	throws IOException, PageException {
		// Only the node list is rebuilt from the handles already computed, so the query does not
		// run again; renderMainPart then hides the show-all button and the limit message because
		// _showAllResults is true.
		_showAllResults = true;
		try {
			setupData(context);
		}
		catch(OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
		refresh(context);
	}

	protected ViewManager getResultManager() {
		return _manager;
	}

	protected EnumField getFilterSelector() {
		return _filterSelector;
	}

	protected void entered(RequestContext context, BasicInputData input)
			throws IOException, PageException {
		// Looked up once per instance and kept for later entries.
		if (_framePage == null) {
			PageManager pageManager = SystemInfo.getInstance().getPageManager();
			_framePage = (ListViewPage) pageManager.getPage("ListView");
		}
		_manager = new ResultManager(input.getManager(), _framePage);
		super.entered(context, input);
		_framePage.init(_manager, this);
		_showAllResults = ! isResultLimited();
		try {
			updateResult(context);
		}
		catch(OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
	}

	protected final void updateResult(RequestContext context) throws OifException {
		validateFilterSelector();
		_basicHandles = computeBasicHandles(context);
		// On a limited page, 250 handles set _hasMoreResults and show 200; 150 handles, or any
		// count on an unlimited page, show all of them.
		if(isResultLimited() && getResultCount() > RESULT_LIMIT) {
			_hasMoreResults = true;
			_showAllResults = false;
		}
		else {
			_hasMoreResults = false;
			_showAllResults = true;
		}
		setupData(context);
		prepareListView(_framePage, _manager);
	}

	private void validateFilterSelector() {
		if(_filterSelector != null) {
			_filterSelector.validateInput();
		}
	}

	private void setupData(RequestContext context) throws OifException {
		List handles;
		if(_showAllResults) {
			handles = _basicHandles;
		}
		else {
			// Reached only after updateResult found more than RESULT_LIMIT handles, so the end
			// index of subList is in range.
			handles = _basicHandles.subList(0, RESULT_LIMIT);
		}
		// fetchHandles gets exactly the handles that will become nodes, so the hidden rest is not
		// fetched.
		fetchHandles(handles);
		((NodeList) _manager.getNodeSet()).setNodes(createNodes(context, handles));
	}


	/**
	 * A hook for subclasses to load handle data in bulk before nodes are created; it does nothing
	 * by default.
	 */
	protected void fetchHandles(List handles) throws OifException {
	}

	protected abstract void prepareListView(
            ListViewPage framePage, ViewManager manager)
	throws OifException;

	protected void initForm() throws OifException, PageException {
		super.initForm();
		Form form = getForm();
		if(_showAllButton != null) {
			form.addOrReplace(_showAllButton);
		}
		if(_filterSelector != null) {
			form.addOrReplace(_filterSelector);
			form.addOrReplace(_magicRefresh);
		}
		if (_refresh != null) {
			form.addOrReplace(_refresh);
		}
	}

	protected List filterAffectedNodes(List nodes) {
		return Collections.EMPTY_LIST;
	}

	protected void renderPanel(RequestContext context, HtmlWriter writer)
			throws IOException, PageException {
		super.renderPanel(context, writer);
		if(_filterSelector != null) {
			Html.renderVerticalSpacing(writer);
			_filterSelector.render(context, writer);
			Html.renderMagicButton(context, writer, _magicRefresh, null);
		}
	}

	protected void renderShowAllButton(
			RequestContext context,
			HtmlWriter writer) throws IOException {
		writer.write("<span style='margin-right:1em'>");
		Html.renderButton(
				context,
				writer,
				_showAllButton,
				BrowseUtil.getLocalText(context, "button_all_results"));
		writer.write("</span>");
	}

	/**
	 * The arguments are the limit and the full count, e.g. 200 and 250.
	 */
	protected LocalizedString getMoreResultsMessage() {
		return new LocalizedMessage(
				"has_more_results_than_limit",
				"com.belbelio.cm.htmlgui.browse.localizer",
				new Object[] {
				new Integer(RESULT_LIMIT), new Integer(getResultCount())});
	}

	protected LocalizedString getResultsMessage() {
		return new LocalizedMessage(
				"number_of_results_is",
				"com.belbelio.cm.htmlgui.browse.localizer",
				new Object[] { new Integer(getResultCount()) });
	}

	protected int getResultCount() {
		return _basicHandles.size();
	}

	protected abstract List computeBasicHandles(RequestContext context) throws OifException;

	protected abstract List createNodes(RequestContext context, List handles) throws OifException;

	/**
	 * The OK button, or CONTINUE when there is no OK button, is enabled only while the result list
	 * has nodes.
	 */
	protected final void prepareForRendering(RequestContext context) {
		SubmitButton button = getButton(OK_BUTTON);
		if (button == null) {
			button = getButton(CONTINUE_BUTTON);
		}
		if (button != null) {
			Collection nodes = _manager.getNodeSet().getNodes();
			button.setEnabled(! nodes.isEmpty());
		}
	}

	protected final void renderFrame(RequestContext context, HtmlWriter writer,
					  String width, String height) throws IOException {
		URI u = _framePage.getUri(null);
		Html.renderIframe(writer, u, "nps_browser_frame", width, height, null);
	}

	protected void renderAdditionalSubmitButtons(RequestContext context, HtmlWriter writer) throws IOException {
		if ( _refresh != null) {
			Html.renderButton(context, writer, _refresh, BUTTON_REFRESH.get(
					context.getPreferredLocales()));
		}
	}

	protected void renderAdditionalMessages(RequestContext context, HtmlWriter writer) throws IOException {
	}

	protected void renderMainPart(RequestContext context, HtmlWriter writer)
	throws IOException, PageException {
		super.renderMainPart(context, writer);
		writer.write("<tr><td");
		Html.renderParam(writer, "class", "speznfo");
		writer.write(">");

		// When showForm() is false, the form is opened here and closed by the literal </form>
		// below, so the buttons rendered in between submit through it.
		if (! showForm()) {
			Html.renderForm(context, writer, getForm());
		}

		renderAdditionalSubmitButtons(context, writer);
		// The limit message shows only while the list is cut; otherwise renderResultsMessage runs,
		// which renders nothing unless a subclass overrides it.
		if(_hasMoreResults && ! _showAllResults) {
			if(_showAllButton != null) {
				renderShowAllButton(context, writer);
			}
			writer.write(getMoreResultsMessage(), context.getPreferredLocales());
		}
		else {
			renderResultsMessage(context, writer);
		}
		writer.write("\n");
		renderAdditionalMessages(context, writer);

		if (!showForm()) {
			writer.write("</form>");
		}
		writer.write("</td></tr>\n");
	}

	protected void renderResultsMessage(RequestContext context,
										HtmlWriter writer) throws IOException {
	}

	protected void renderFields(RequestContext context, HtmlWriter writer)
	throws IOException {
		renderFrame(context, writer, "100%", "100%");
	}

	/**
	 * Builds object nodes and skips invalid ones. With limitResults it stops once RESULT_LIMIT
	 * valid nodes are collected: with 5 invalid handles among the first 205, the loop breaks after
	 * the 205th with 200 nodes.
	 */
	protected static List createObjectNodes(
		NodeSet nodeSet, List handles, boolean limitResults)
	throws OifException {
		List nodes = new ArrayList(handles.size());
		int counter = 0;
		for (Iterator i = handles.iterator(); i.hasNext(); ) {
			CMObjectHandle handle = (CMObjectHandle) i.next();
			ObjectNode node = new ObjectNode(null, handle);
			if(node.isValid()) {
				nodes.add(node);
				counter++;
				if(limitResults && counter > RESULT_LIMIT - 1) {
					break;
				}
			}
		}
		return nodes;
	}

	protected String getPanelClass() {
		if (_filterSelector != null) {
			return "dialog-subtitle";
		}
		return super.getPanelClass();
	}

	/**
	 * Limiting depends only on whether the show-all button exists.
	 */
	private boolean isResultLimited() {
		return _showAllButton != null;
	}

	/**
	 * Serves both the visible refresh button and the filter's hidden magic button; only the magic
	 * one checks the submitted value.
	 */
	private class RefreshButtonListener implements SubmitButtonListener {
		boolean _isMagic;
		public RefreshButtonListener(boolean isMagic) {
			_isMagic = isMagic;
		}

		public void buttonPressed(SubmitButtonEvent event)
				throws PageException, IOException {
			// a magic submit with the value "go nps" does not refresh the results
			if (!_isMagic || ! "go nps".equals(event.getValue())) {
				refreshResults(event.getContext());
			}
		}
	}

	protected void refreshResults(RequestContext context)
			throws PageException {
		// The form is validated first, and then updateResult runs the whole path again, which
		// recomputes the handles and resets the limit state.
		validate();
		try {
			updateResult(context);
		} catch (OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
	}

	public void returningFromFieldSubpage(RequestContext context, SubpageField subpageField, boolean committed) throws IOException, PageException {
		super.returningFromFieldSubpage(context, subpageField, committed);
		validateFilterSelector();
	}
}
