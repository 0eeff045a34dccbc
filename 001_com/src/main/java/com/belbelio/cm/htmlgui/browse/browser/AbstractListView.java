package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodePropertyValues;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Renders a view which shows the meta data of a set of objects in a list.
 */
public abstract class AbstractListView extends AbstractNodeView {

	// constants for parsing list arguments and writing list html code
	private static final String HORIZ_SEPARATOR = "<span class='separator'>\u00a0&ndash;\u00a0</span>";
	private static final String CSS_CLASS_ROW_PRETTY = "list-row-pretty";
	private static final String SORT_LINK = "lstth";
	private static final String SORT_LINK_ACTIVE = "lsttha";
	private static final String ARGUMENT_SORTORDER = "o";
	private static final String ARGUMENT_SORTCOLUMN = "c";
	private static final String ASCENDING = "a";
	private static final String ICON = "lst lst-icon";
	private static final String NORMAL = "lst";
	private static final String ACTIVE = "lsta";
	private static final String HOVER = "lsth";
	private static final String LIST_CELL_CLASS = "lst";
	private static final String LIST_ICON_CELL_CLASS = "lst lst-icon";

	/**
     * Determines the fields to be displayed for a node.
     *
     * @see #setFieldDeterminer(FieldDeterminer)
    */
	public interface FieldDeterminer {

		/**
		 * @return list of {@link ColumnSpecification ColumnSpecifications} to be displayed
		 */
		List determineFields(Node node);
	}

	/**
	 * Set by setFields; the render methods require it to be non-null.
	 */
	private List _fields;
	private NodePropertyValues.SortCriteria _sortField;
	private LinkButton _sortButton;
	private FieldDeterminer _determiner;
	private LocalizedString _emptyMessage;
	// whether to show column with the icons of the objects, or null to decide automatically if it is needed
	private Boolean _hasIconColumn;
	// whether to fetch the missing object data of all nodes at once
	// before reading their display values
	private final boolean _autoFetch;
	// column specifications by key
	private Map _columnSpecs = new HashMap();
	// renders columns into one wide column in a different style
	private final boolean _renderPretty;
	private List _rowValues;
	private boolean _hasFilteredOutChildren;
	private String _redisplayTarget;

	protected void init(RequestContext context) {
		// override with initialization of subclass
	}

	/**
	 * @param myManager
	 * 			manages this view
	 * @param mode	<code>Navigator.Mode</code> of the view
	 * @param renderPretty
	 * 			whether the fields shall be rendered in one column.<br/>
	 * 			When false each field definition yields a column.
	 * @param autoFetchObjects
	 *      whether to fetch the missing object data of all nodes at once
	 *      before reading their display values
	 * @param isNodeList
	 *      passed on to the super class
	 */
	public AbstractListView(String name,
            ViewManager myManager,
            Navigator.Mode mode,
            boolean autoFetchObjects,
            final boolean renderPretty,
            boolean isNodeList) {
		super(name,
                myManager,
                mode,
                isNodeList);
        _renderPretty = renderPretty;
		_autoFetch = autoFetchObjects;
		_redisplayTarget = null;
		_sortButton = new LinkButton("sort");
		_sortButton.addLinkButtonListener(
				new LinkButtonListener() {
					public void buttonPressed(LinkButtonEvent e)
						throws IOException
						{
						RequestContext context = e.getContext();
						// The selection is read from the request before the sort and refresh, so
						// selections made on the page are kept across the reload.
						getNodeSet().getSelectionManager().extractSelection(context);
						RequestParameters parameters = context.getParameters();
						String column = (String)parameters.get(ARGUMENT_SORTCOLUMN);
						ColumnSpecification spec = (ColumnSpecification)_columnSpecs.get(column);
						// Only the value "a" means ascending. Any other value, including a missing
						// parameter, sorts descending.
						refineSortOrder(spec, ASCENDING.equals(parameters.get(ARGUMENT_SORTORDER)));
						context.getPage().refresh(context);
						}
				});
		add(_sortButton);
		_determiner = new FieldDeterminer() {

			/**
			 * Returns all attribute definitions of an object.
			 * Attributes for internal functions are not returned.
			 */
			public List determineFields(final Node node) {
				List properties;
				if(node == null) {
					properties = Collections.EMPTY_LIST;
				}
				else {
					// getDefinedProperties is copied before the internal keys are removed from it.
					properties = new ArrayList(node.getDefinedProperties());	// allow modification
					// do not display internal values
					properties.remove(ColumnSpecification.SHORT_LABEL);
					properties.remove(ColumnSpecification.LONG_LABEL);
					properties.remove(ColumnSpecification.ICON);
					properties.remove(ColumnSpecification.TYPE);

					// hide whichever of name and title is not used as the label
					properties.remove(SessionData.getInstance().getPreferences().getBoolean(
							"browserShowsTitles")
			                            ?
					                            ColumnSpecification.NAME :
							ColumnSpecification.TITLE_CLIPPED);
				}
				return properties;
			}
		};
		_emptyMessage = null;
	}

	/**
	 * Sets the <code>{@link FieldDeterminer}</code> used by this list.
	 * For non-anonymous sub classes this can be done directly in the constructor.
	 */
	public void setFieldDeterminer(FieldDeterminer determiner) {
		_determiner = determiner;
		// resetFields lets the subclass rebuild its columns from the new determiner.
		reset();
		}

	/**
	 * Sets the message shown in place of the rows when there is no row to view; null shows
	 * nothing.
	 */
	public void setEmptyMessage(LocalizedString emptyMessage) {
		_emptyMessage = emptyMessage;
	}

	/**
	 * Provides the column presentation specifications for the list.
	 * Subclasses have to override this method for an
	 * initialization with user defined presentation information.
	 */
	abstract protected void resetFields();
    
	/**
	 * Makes the given property the primary sort criterion,
	 * keeping the previous sort criteria as secondary ones.
	 * 
	 * @param property
	 * 			according <code>{@link ColumnSpecification}</code> of property
	 * @param ascendingOrder
	 * 			whether the list is sorted
	 * 			with ascending (true) or descending (false) values
	 *
	 * @throws IllegalArgumentException if the property is not comparable
	 */
	public void refineSortOrder(ColumnSpecification property, boolean ascendingOrder) {
		if (!property.isComparable())
            throw new IllegalArgumentException("Property " + property.getKey()+ " is not comparable!");
		// The current criteria become the secondary ones, so each click adds a new primary key on
		// top of the earlier ones.
		refineSortOrder(property, ascendingOrder, _sortField);
		}

	/**
	 * Sets the sort criteria to the given property.
	 * 
	 * @param property
	 * 			according <code>{@link ColumnSpecification}</code> to sort by
	 * @param ascendingOrder
	 * 			whether the list is sorted
	 * 			with ascending (true) or descending (false) values
	 * 
	 * @param secondary
	 * 			existing sort criteria as secondary sorting property,
	 * 			or null
	 */	
	private void refineSortOrder(ColumnSpecification property, boolean ascendingOrder,
				NodePropertyValues.SortCriteria secondary) {
		_sortField = property.createSortCriteria(ascendingOrder, secondary);
	}

	/**
	 * Tells where to display after user input.
	 * @param target the target window name, or <code>null</code>
	 */
	public void setRedisplayWindow(String target) {
		_redisplayTarget = target;
	}

	/**
	 * Sets whether a column with single node icons and selection active functions are shown on a list.
	 * Overrides of the renderer choice.
	 *  
	 * @param renderIconColumn
	 * 			whether rendering an icon column and selection control
	 */
	public final void setRenderIconColumn(Boolean renderIconColumn) {
		_hasIconColumn = renderIconColumn;
	}

	/**
	 * Sets the columns of the list body to be displayed.
	 * 
	 * @param fields
	 * 			a list of {@link ColumnSpecification}s, not null
	 */
	protected final void setFields(List fields) {
        assert fields != null;
		_fields = fields;
		
		// The map is replaced on every call so the sort button cannot resolve a key from the
		// previous field list.
		_columnSpecs = new HashMap();
		if (fields.isEmpty()) {  // the current one specifies no columns
			// An empty field list has no sort field. The header checks _fields.isEmpty before it
			// reads _sortField.
			_sortField = null;
		}
		else {
			Iterator i = fields.iterator();		
			while (i.hasNext()) {
				ColumnSpecification spec = (ColumnSpecification)i.next();
				_columnSpecs.put(spec.getKey(), spec);
			}
			// make sure we do not refer to non existing properties after a change in the list view
			if (_sortField != null) {
				ColumnSpecification specForSameProperty = (ColumnSpecification)
                        _columnSpecs.get(_sortField.getPropertyKey());
				if (specForSameProperty == null) {
					_sortField = null;
				}
			}
			// The default sorts ascending by the first column.
			if (_sortField == null) {
				// default sort field is first shown column
				_sortField = ((ColumnSpecification)fields.get(0)).createSortCriterion(true);			
			}
		}
	}


	/**
	 * Returns the criteria the rows are sorted by, or null to keep the order of the node set.
	 */
	public NodePropertyValues.SortCriteria getSortField() {
		return _sortField;
	}

	/**
	 * @param unfilteredDisplayValues the values to be sorted in place, or null
	 */
	private void sortDisplayValues(List unfilteredDisplayValues) {
		// With no sort field the rows keep the order in which the node set returned them.
		if (unfilteredDisplayValues != null && getSortField() != null) {	
			Iterator i = unfilteredDisplayValues.iterator();
			while (i.hasNext()) {
				NodePropertyValues values = (NodePropertyValues)i.next();
				// NodePropertyValues compares by the sort property stored in each element, so
				// every element needs it before Collections.sort.
				values.setSortProperty(getSortField());
			}			
			Collections.sort(unfilteredDisplayValues);
		}
	}

	/**
	 * Resets the fields needed to render the list.
	 **/
	public void reset() {
		resetFields();
		}

	private final void renderFieldNamesRow(RequestContext context, HtmlWriter out)
			throws IOException {
		// sorting arguments are put into the field header to be passed back if clicked
		Map args = new HashMap();
		out.write("<tr");
		Html.renderParam(out, "class", _renderPretty ? CSS_CLASS_ROW_PRETTY : "");
		out.write(">");
		if (hasIconColumn()) {
			out.write("<th");
			Html.renderParam(out, "class", LIST_ICON_CELL_CLASS);
		    out.write(">");
			// select-all control for multiple selection
			if (getMode().getAllowsMultipleSelection() && _rowValues.size() > 0) {
				out.write("<a href='javascript:;' class='" + SORT_LINK + "'>");
				getNodeSet().getSelectionManager().renderSelectAllElement(context, out);
				out.write("</a>");
			}
			out.write("</th>");
		}
		if (_fields.isEmpty()) {
			out.write("<th");
			Html.renderParam(out, "class", LIST_CELL_CLASS);			
			out.write(">");
			LocalizedString emptyHeader = getEmptyFieldHeader();
			if(emptyHeader != null)
				out.write(emptyHeader, context.getPreferredLocales());
			out.write("</th>");
		} else {
			// In column mode every field gets its own th. In pretty mode all labels share a single
			// "lst header" th, which is closed after the loop.
			boolean wantsSeparateColumns = !_renderPretty;
			boolean isCellOpen = false;
			Iterator i = _fields.iterator();
			while (i.hasNext()) {
				ColumnSpecification property = (ColumnSpecification)i.next();				
				// _sortField is non-null here because setFields always sets it when the field list
				// is non-empty.
				boolean isActive = property.getKey().equals(_sortField.getPropertyKey());
				if (wantsSeparateColumns && isCellOpen) {
					out.write("</th>");
				}
				if (wantsSeparateColumns) {
					out.write("<th");
					Html.renderParam(out, "class", isActive ? ACTIVE : NORMAL);
					out.write(">");
				} else if (!isCellOpen) {
					out.write("<th");
					Html.renderParam(out, "class", "lst header");
					out.write(">");
				}
				isCellOpen = true;
				renderColumnLabel(context, out, property, isActive, args);
				if (wantsSeparateColumns) {
					out.write("</th>");
					isCellOpen = false;
				}
			}
			if (isCellOpen) {
				out.write("</th>");
			}
		}
		out.write("</tr>\n");
	}

	private void renderColumnLabel(RequestContext context, HtmlWriter out,
			ColumnSpecification property, boolean isActive, Map linkArgs)
			throws IOException
	{
		// In pretty mode the header lists only sortable columns; other labels are omitted
		// completely.
		if (_renderPretty && !property.isComparable()) 
			return;
		if (property.isComparable()) {
			linkArgs.put(ARGUMENT_SORTCOLUMN, property.getKey());
			// Clicking the active ascending column asks for descending; every other column asks
			// for ascending. The args map is shared across columns, but each sortable column
			// overwrites both keys.
			if (isActive && _sortField.isAscending())
				linkArgs.put(ARGUMENT_SORTORDER, "d");
			else
				linkArgs.put(ARGUMENT_SORTORDER, ASCENDING);
			Html.renderAnchor(context, out, _sortButton, linkArgs,
			    _redisplayTarget, null, null,
			    Collections.singletonMap("class", isActive ? SORT_LINK_ACTIVE : SORT_LINK));
		}

		// render name of column
		out.write(property.getTitle(), context.getPreferredLocales());

		// sorting imagery
		if (property.isComparable()) {
			if (isActive) {
				String icon;
				String alt;
				if (_sortField.isAscending()) {
				    icon = "ico_srtdwn.png";
					alt = "\\/";
				}
				else {
					icon = "ico_srtup.png";
					alt = "/\\";
				}
				out.write("<span style='margin-left:1ex'>\u00a0");
				Html.renderImage(out, icon, new LocalizedText(alt), context.getPreferredLocales());
				out.write("</span>");
			}
			// Closes the anchor opened by renderAnchor above; it is written only for comparable
			// columns, matching that anchor.
			out.write("</a>");
		}
	}

	/**
	 * Gives the header string shown when the list has no fields.
	 * 
	 * @return the <code>{@link LocalizedString}</code> to be shown as column head
	 * 			(default: <code>null</code>)
	 */
	protected LocalizedString getEmptyFieldHeader() {
		return null;
	}

	/**
	 * Provides the fields for an object class from the determiner.
	 *
	 * @param node null marks that the "null node" is selected
	 */
	protected List determineFields(Node node) {
		// A null node gives an empty field list without asking the determiner.
		return node == null ? Collections.EMPTY_LIST : _determiner.determineFields(node);
	}

	/**
	 * Gets the name of the window into which to paint the objects.
	 */
	protected String getTargetWindow(){
		return "_npsNa";
	}
    
	/**
	 * Renders one row of display values.
     * Renders the meta data of the properties in one cell,
     * separating fields on the same line by a dash.
	 */
	private void renderRowAsPretty(RequestContext context, HtmlWriter out,
			NodePropertyValues values, String rowClass, String hoverRowClass,
			Node node, boolean isLinked, Map args)
		throws IOException
	{
		out.write("<tr");
		Html.renderParam(out, "class", rowClass);
		out.write(">");
        Iterator i;

        // render selection control
		if (hasIconColumn()) {
			renderIconCell(context, out, rowClass, hoverRowClass, node, isLinked, args, getTargetWindow());
		}

        String targetWindow = getTargetWindow();
		out.write("<td");		
        renderCellClassParams(out, rowClass, hoverRowClass, LIST_CELL_CLASS);
		renderOnClick(context, out, targetWindow, args, isLinked);
		out.write("><div class='details'>");
		List locales = context.getPreferredLocales();
		// The 1-based index counts every field, including empty ones, so the field-N class stays
		// tied to the column position. With fields A, B, C and B empty, the divs get field-1 and
		// field-3.
		int fieldIndex = 1;
		boolean continueOnSameLine = false;
		boolean isTagOpen = false;
        i = _fields.iterator();
        while (i.hasNext()) {
            ColumnSpecification column = (ColumnSpecification) i.next();
			Object value = values.getValue(column);
			// An empty value writes no div and leaves continueOnSameLine unchanged, so the
			// neighbours on either side are still joined by the dash.
			boolean isEmpty = (value == null) || ("".equals(value.toString()));
			if (isEmpty) {
				// leave next one on same line
			} else {
				boolean renderFullWidth = column.prefersFullWidth();
				if (isTagOpen) {
					// The dash separator goes inside the previous field's div before it is closed,
					// and only when that field was same-line and the current one is not
					// full-width. For example, with name and size both same-line, the output is
					// "name –" followed by size; a full-width field after them starts a new div
					// with no dash.
					if (!renderFullWidth && continueOnSameLine)
						out.write(HORIZ_SEPARATOR);
					out.write("</div>\n");
				}
				// render meta data of the property into pretty detail area of the element
				out.write("<div");
				isTagOpen = true;
				Html.renderParam(out, "class",
                    "section-" + column.getKey()
                            + " field-" + fieldIndex
                            + (renderFullWidth ? " full-width" : " same-line"));
				out.write(">");
				if(column.prefersValueWithPrependedTitle()) {
					Html.renderWithColon(locales, out, column.getTitle());
					Html.renderSpace(out);
				}
				renderPropertyValue(out, locales, column, value);
                continueOnSameLine = !renderFullWidth;
			}
			fieldIndex++;
		}
		if (isTagOpen)
			out.write("</div>\n");
		out.write("</div></td></tr>\n\n");
	}
	
	/**
	 * Renders one row of display values.
     * Renders the meta data of the properties in columns.
	 */
	private void renderRowAsColumns(RequestContext context, HtmlWriter out,
		NodePropertyValues values, String rowClass, String hoverRowClass,
		Node node, boolean isLinked, Map args)
		throws IOException
    {
		out.write("<tr");
		Html.renderParam(out, "class", rowClass);
		out.write(">");
		String targetWindow = getTargetWindow();
        
		// render selection control
		if (hasIconColumn()) {
			renderIconCell(context, out, rowClass, hoverRowClass, node, isLinked, args, targetWindow);
		}

		Iterator i = _fields.iterator();
        while (i.hasNext()) {
            ColumnSpecification column = (ColumnSpecification) i.next();
			out.write("<td");
            renderCellClassParams(out, rowClass, hoverRowClass, LIST_CELL_CLASS);
			renderOnClick(context, out, targetWindow, args, isLinked);
			out.write(">");
			renderPropertyValue(out, context.getPreferredLocales(), column, values.getValue(column));
			// The last column gets a trailing line break.
			if (!i.hasNext()) {
				Html.renderLineBreak(out);
			}
			out.write("</td>");
		}

		out.write("</tr>\n");
	}

	private void renderIconCell(RequestContext context, HtmlWriter out,
			String rowClass, String hoverRowClass,
			Node node, boolean isLinked, Map linkArgs, String linkTarget) throws IOException {
		out.write("<td");
		renderCellClassParams(out, rowClass, hoverRowClass, LIST_ICON_CELL_CLASS);
		// With multiple selection the icon cell holds the selection control and carries no
		// onclick, so clicking it does not follow the row link.
		if (!getMode().getAllowsMultipleSelection())
			renderOnClick(context, out, linkTarget, linkArgs, isLinked);
		out.write("><label>");
		if (getMode().getAllowsMultipleSelection()) {
			getNodeSet().getSelectionManager().renderSelectElementForNode(context, out, node);
		}		
		Html.renderIcon(out, node, false, true, _renderPretty, getViewConfig());
		out.write("</label></td>");	
	}

	/**
	 * The CSS class applied to the cells of a node row
	 * when the cursor hovers over that row, or <code>null</code> if none.
	 */
	private static String getHoverRowClass(Node node,
			boolean isSelected, boolean isLinked, boolean wantPretty, ViewConfig viewConfig) {
        // Only linked, unselected rows hover. A null result makes renderCellClassParams skip the
        // mouse handlers.
        boolean mayHover = isLinked && !isSelected;
        if (!mayHover) return null;
		StringBuffer result = new StringBuffer(HOVER);
		if (node.getRenderingClass(viewConfig) != null) {
		    result.append(' ');
			result.append(node.getRenderingClass(viewConfig));
		}
		if (wantPretty) result.append(' ').append(CSS_CLASS_ROW_PRETTY);
		return result.toString();
	}

	/**
     * The CSS class applied to the cells of a node row.
	 * Selected rows are <b>lsta</b>,
	 * selectable ones <b>lst</b>,
	 * and the others get an additional <b>n</b>.
	 */
	private static String getRowClass(boolean odd,
			Node node, boolean isSelected, boolean isLinked, boolean wantPretty, ViewConfig viewConfig) {
		StringBuffer rowClass = new StringBuffer();
		// Examples: a selected linked row gives "lsta"; an unselected, unlinked odd row gives
		// "lstn lst0". The rendering class and the pretty class are appended when present.
		rowClass.append(isSelected ? ACTIVE : "lst");
		rowClass.append(isLinked ? "" : "n");
        // Selected rows get no odd-row striping.
        rowClass.append(odd && !isSelected ? " lst0" : "");
		if (node.getRenderingClass(viewConfig) != null) {
		    rowClass.append(' ');
			rowClass.append(node.getRenderingClass(viewConfig));
		}
		if (wantPretty) rowClass.append(' ').append(CSS_CLASS_ROW_PRETTY);
		return rowClass.toString();
	}

	private void renderPropertyValue(HtmlWriter out, List locales, ColumnSpecification column, Object value)
		throws IOException
	{
		// A null value writes nothing. Dates use the shared format, LocalizedStrings use the
		// preferred locales, and anything else is written as its toString, shortened by the
		// column.
		if (value == null)
			return;
		if (value instanceof Date) {
			out.write(BrowseUtil.getDateFormat().format((Date)value));
			return;
		} else if (value instanceof LocalizedString) {
			out.write((LocalizedString)value, locales);
			return;
		} else {
			String longValue = value.toString();
			String shortenedValue = column.getShortenedValue(longValue);
			if (column.isPath()) {
				renderPathValue(out, longValue, shortenedValue);
			} else {
				out.writeEncoded(shortenedValue);
			}
		}			
	}

	private void renderPathValue(HtmlWriter out, String longValue, String shortenedValue)
			throws IOException {
		// In column mode the full path is shown as a tooltip over the shortened one; pretty mode
		// writes only the shortened path.
		if (!_renderPretty) {
			out.write("<span");
			Html.renderParamEncoded(out, "title", longValue);
			out.write(">");
		}
		out.write(Html.getBreakingPath(shortenedValue));
		if (!_renderPretty) {
			out.write("</span>");
		}
	}

	protected boolean isLinked(Node node) {
		// Folders are linked only inside a NodeTree. Otherwise the link depends on whether the
		// mode allows a primary selection.
		boolean isFolder = node.isFolder() && getNodeSet() instanceof NodeTree;
		return isFolder || getMode().getAllowsPrimarySelection();
	}
	
	/**
	 * tells node is primary selected element of navigator
	 */
	protected boolean isSelected(Node node){
		// This is an identity comparison with the tree's primary selection.
		return (getNodeSet() instanceof NodeTree)
					&& node == ((NodeTree)getNodeSet()).getPrimarySelection();
	}

	/**
	 * Establishes the property values to be inserted into the list.
	 * 
	 * @return a list of <code>{@link NodePropertyValues}</code> of the valid nodes
	 */
	private List fetchDisplayValues(List locales)
		throws OifException
	{
		Collection nodes = getNodeSet().getNodes();
		// Batch-loading the object data first lets getProperties read it without a fetch per node.
		if (_autoFetch)
            fetchMissingHandles(nodes);
		
        List result = new ArrayList(nodes.size());
		Iterator i = nodes.iterator();
        while (i.hasNext()) {
            Node node = (Node) i.next();
            // Invalid nodes are dropped here and do not count as filtered out.
            if (node.isValid())
                result.add(node.getProperties(_fields, locales, getViewConfig()));
        }
		return result;
	}

	private void fetchMissingHandles(Collection nodes) throws OifException {
		// collect the object handles to fetch them in one call
		List objHandles = new ArrayList(nodes.size());
		Iterator i = nodes.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			if(n instanceof ObjectHandler) {
				CMObjectHandle objectHandle = ((ObjectHandler)n).getObjectHandle();
				// Only ObjectHandler nodes with a non-null handle take part in the batch fetch.
				if(objectHandle != null)
					objHandles.add(objectHandle);
			}
		}
		CMObjectManager objectManager = SessionData.getInstance().getUserInfo().getObjectManager();
		fetchMissingHandles(objHandles, objectManager);
	}

	/**
     * Fetches the missing handles from the manager.
	 * <i>Override</i> to prefetch needed elements, and
     * by this optimize.
	 */
	protected void fetchMissingHandles(List objHandles,
            CMObjectManager objectManager) throws OifException {
		// This default fetches all collected handles in one call. Overrides may fetch more.
		objectManager.fetchMissingMiniObjects(objHandles);
	}

	/**
	 * Removes the values of nodes which shall not be shown
	 * and remembers whether any were removed.
	 * 
	 * @param selection the currently selected node
     *
     * @return a filtered copy of the given values
	 */
	private List filterDisplayValues(List unfilteredDisplayValues, Node selection) {
		// The input list is left unchanged. The flag is reset on every call, so it reflects only
		// the last preparation.
		List filteredDisplayValues = new ArrayList(unfilteredDisplayValues);  // allow modification
		_hasFilteredOutChildren = false;
		Iterator i = filteredDisplayValues.iterator();
		while (i.hasNext()) {
			NodePropertyValues value = (NodePropertyValues)i.next();
			if (!isToBeShown(value.getNode(), selection)) {
				i.remove();	// not shown
				_hasFilteredOutChildren = true;
			}
		}
		return filteredDisplayValues;
	}
	
	/**
	 * Fetches, sorts and filters the values for the rows of the list.
	 * 
	 * @param context the page request context
	 * @param selection the currently selected node
	 * @return a list of values
	 */
	private List getDisplayValues(RequestContext context, Node selection)
		throws OifException
	{
		List unfilteredDisplayValues = fetchDisplayValues(context.getPreferredLocales());
		sortDisplayValues(unfilteredDisplayValues);
		// Sorting runs on the full list and filtering on a copy afterwards, so filtering never
		// disturbs the sort order.
		return filterDisplayValues(unfilteredDisplayValues, selection);
	}
    /**
     * The class applied to the table tag itself.
     */
    protected String getTableClass() {
        return LIST_CELL_CLASS;
    }

    /* (non-Javadoc)
     * @see com.belbelio.cm.htmlgui.browse.browser.AbstractNodeView#renderHeader(com.belbelio.libs.page.RequestContext, com.belbelio.libs.page.HtmlWriter, java.util.List)
     */
    protected final void renderHeader(RequestContext context, HtmlWriter out,
	                List locales) throws IOException {
		renderFieldNamesRow(context, out);		
	}

    /* (non-Javadoc)
     * @see com.belbelio.cm.htmlgui.browse.browser.AbstractNodeView#shouldRenderHeader()
     */
    protected final boolean shouldRenderHeader() {
	    return true;
	}

    /* (non-Javadoc)
     * @see com.belbelio.cm.htmlgui.browse.browser.AbstractNodeView#prepareForRendering(com.belbelio.libs.page.RequestContext, com.belbelio.cm.htmlgui.browse.node.Node)
     */
    public void prepareForRendering(RequestContext context, Node selection)
	    throws PageException, IOException {
		super.prepareForRendering(context, selection);
		try {
			// _rowValues is only set here. hasIconColumn, the header and the body all dereference
			// it, so this must run before rendering.
			_rowValues = getDisplayValues(context, selection);
		}
		catch (OifException e) {
			// OifException is wrapped so callers only see PageException.
			throw BrowseUtil.createPageException(context, e);
		}		
	}

	/**
	 * @return whether nodes were filtered out when the display values
	 * 			were last prepared
	 */
	protected boolean hasFilteredOutChildren() {
		return _hasFilteredOutChildren;
	}

	/* (non-Javadoc)
	 * @see com.belbelio.cm.htmlgui.browse.browser.AbstractNodeView#renderBody(com.belbelio.libs.page.RequestContext, com.belbelio.libs.page.HtmlWriter, java.util.List)
	 */
	protected void renderBody(RequestContext context, HtmlWriter out, List locales)
		throws IOException
	{
		int index = 0;
		// With no rows only the empty message is written; the loop below then does nothing.
		if (_rowValues.size() == 0) {
			renderFieldDataEmptyRow(context, out);
		}
		Iterator i = _rowValues.iterator();
		while (i.hasNext()) {
			NodePropertyValues values = (NodePropertyValues) i.next();
			// index starts at 0, so the second, fourth and later even-numbered rows are odd and
			// get lst0.
			boolean isOdd = (index % 2) != 0;
			Node node = values.getNode();
			boolean isSelected = isSelected(node);
			boolean isLinked = isLinked(node);
            String hoverRowClass = getHoverRowClass(node, isSelected, isLinked, _renderPretty, getViewConfig());
            String rowClass = getRowClass(isOdd, node, isSelected, isLinked, _renderPretty, getViewConfig());
			// save the node info to the link button
			Map linkArgs = new HashMap();
			linkArgs.put("n", node.getIdentifier().toString());
			linkArgs.put("f", "i");
            if (_renderPretty) {
            	renderRowAsPretty(context, out, values, rowClass, hoverRowClass, node, isLinked, linkArgs);
            } else {
            	renderRowAsColumns(context, out, values, rowClass, hoverRowClass, node, isLinked, linkArgs);
            }
			index ++;
		}
	}

	/**
	 * Renders a message that there is no row to view.
	 * Does nothing if no empty message is set.
	 * 
	 * @throws IOException
	 */
	private void renderFieldDataEmptyRow(RequestContext context, HtmlWriter out)
		throws IOException
	{
		if(_emptyMessage != null) {
			out.write("<tr>");
			out.write("<td");
			Html.renderParam(out, "class", "list-empty-message");
			int cols = getColumnCount();
			// colspan is written only when it exceeds 1. On an empty list hasIconColumn is false,
			// so three fields in column mode give colspan 3.
			if(cols > 1) Html.renderParam(out, "colspan", cols);
			out.write(">");
			out.write(_emptyMessage, context.getPreferredLocales());
			out.write("</td>");
			out.write("</tr>");
		}
	}

	/**
	 * Returns the number of table columns.
	 */
	private int getColumnCount() {
		// For example, an icon column plus 4 fields gives 5 in column mode and 2 in pretty mode.
		return (hasIconColumn() ? 1 : 0) + (_renderPretty ? 1 : _fields.size());
	}
	
	/**
	 * "Injects" the JS call to show a detail into the cell tags.
	 */
	private void renderOnClick(RequestContext context, HtmlWriter out, String target,Map args, boolean isLinked)
			throws IOException {
		if (isLinked)
		    Html.renderOnClick(context, out, _browseButton, args, target, null);
	}

	/**
	 * Determines whether a column with single node icons is shown on a list.
	 * 
	 */
	private boolean hasIconColumn() {
		// With no rows there is no icon column. This check also guards the iterator().next() call
		// below. Multiple selection forces the column and overrides any setRenderIconColumn value.
		if (_rowValues.isEmpty()) return false;
		if (getMode().getAllowsMultipleSelection()) return true;
		if (_hasIconColumn != null) return _hasIconColumn.booleanValue();
		// now test icon
		NodePropertyValues sample = (NodePropertyValues)_rowValues.iterator().next();
		// Only the first row is sampled; the other rows are assumed to have icons too.
		return (sample.getNode().getIconName(false) != null);
    }

    private static final void renderCellClassParams(HtmlWriter out,
            String rowClass, String hoverRowClass, String cellClass)
            throws IOException {
        Html.renderParam(out, "class", cellClass);
        if (hoverRowClass != null) {
            // The inline handlers swap the parent row's class between the hover and normal values.
            Html.renderParam(out, "onmouseover", "parentNode.className='"
                    + hoverRowClass + "'");
            Html.renderParam(out, "onmouseout", "parentNode.className='"
                    + rowClass + "'");
        }
    }
}
