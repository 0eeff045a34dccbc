/*
 * Renders a query-builder form in which each line picks a field, an operator and a value, and
 * turns the posted lines back into the fragments of a GenericQuery whose matches the inherited
 * result list shows. entered takes the query from InputData, and determineOrder fixes the order of
 * fields, operators and enum values. That order is the shared index space between the JavaScript
 * arrays written by renderFieldsAsScript and renderQueryAsScript and the integer parameters parsed
 * by extractQuery. The browser script builds the lines from those arrays and keeps a hidden
 * position field that maps each line number to its place in the query. The search button calls
 * buttonPressed, which rebuilds the query and refreshes the result through computeBasicHandles and
 * createNodes. A click on a date line's button is caught by dispatchComboButton, which opens the
 * shared DateField subpage and writes the chosen date back through FragmentListener.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.component.DateField;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.component.select.SelectPage;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.search.AbstractField;
import com.belbelio.libs.oif.search.GenericQuery;
import com.belbelio.libs.oif.search.Operator;
import com.belbelio.libs.oif.search.QueryFragment;
import com.belbelio.libs.oif.search.RelativeDateValueContainer;
import com.belbelio.libs.oif.search.SESObjectQuery;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.OutOfSequenceException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;
import java.io.StringWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the listener of its own search button; the query, the ordered lookup tables and the date
 * field live in instance fields that outlast a single request, and dispatch is synchronized on the
 * page.
 */
public class SearchPage extends ResultPage implements SubmitButtonListener {
  public static final String WINDOW_NAME = "nps_search_page";

  /**
   * Request parameter prefixes for one search line; the script appends the line's number, giving
   * for example searchSubj_3, and its varName variables hold the same strings, so both must change
   * together.
   */
  private static final String PREFIX_FIELD = "searchSubj_";
  private static final String PREFIX_OPERATOR = "searchPra_";
  private static final String PREFIX_VALUE = "searchObj_";
  private static final String PREFIX_MULTI_VALUE = "searchObjCheck_";

  /**
   * Hidden field that the script's sortPos fills with one 'lineNumber-position' pair per line,
   * joined by LINE_SEPARATOR, for example '0-0.2-1'.
   */
  private static final String PARAM_ORDER = "position";
  private static final String POS_SEPARATOR = "-";
  /**
   * Passed to String.split, which takes a regular expression, so getOrder escapes it.
   */
  private static final String LINE_SEPARATOR = ".";

  private static final LocalizedString TITLE = new LocalizedMessage(
      "searchpage_title", "com.belbelio.cm.htmlgui.browse.search.localizer");
  private static final LocalizedString SUBTITLE_EMPTY = new LocalizedMessage(
      "searchpage_subtitle_empty",
      "com.belbelio.cm.htmlgui.browse.search.localizer");
  private static final LocalizedString DO_SEARCH = new LocalizedMessage(
      "searchpage_search", "com.belbelio.cm.htmlgui.browse.search.localizer");
  /** The search button's label, also used by the reminder overview's search form. */
  public static final LocalizedString BUTTON_SEARCH = DO_SEARCH;

  private SubmitButton _searchButton;
  private DateField _dateField;
  private MenuBar _menubar;
  /**
   * Query being edited; set in entered and changed in place by extractQuery and by
   * FragmentListener.
   */
  private GenericQuery _query;
  /**
   * Fields that have at least one operator, sorted by determineOrder; a field's position here is
   * the subject index used by the script and posted in the searchSubj_ parameters.
   */
  private List _orderedFields;
  /**
   * Maps each field in _orderedFields to its operators sorted by label; positions in that list are
   * the posted operator indices.
   */
  private Map _orderedOperators;
  /**
   * Maps the value map returned by Operator.getValues to a LinkedHashMap copy, so the option order
   * written to the script is the order used to turn posted indices back into keys; a null value
   * map maps to null.
   */
  private Map _orderedValues;

  /**
   * On load the page runs init(), which builds the search lines from the script arrays, then
   * starts the menus and schedules the auto-focus script 50 ms later.
   */
  public SearchPage(String name) {
    super(name, OTHER_BUTTONS, null);
    setTitle(getPageTitle());
    setShowForm(false);
    addToOnLoadScript("init();");
    addToOnLoadScript("npsInitMenus(true);");
    addToOnLoadScript(
      "setTimeout('" + CommonScriptPage.getAutoFocusScript() + "',50);");
  }

  protected MenuBar getMenuBar() {
    return _menubar;
  }

  /**
   * Creates the search button with a localized label, takes the query from the input data,
   * prepares SES queries, enters the superclass, builds the menu bar and finally computes the
   * field order that rendering and parsing rely on.
   */
  protected void entered(RequestContext context, GuiSubpage.BasicInputData data)
      throws IOException, PageException {
    _searchButton = new SubmitButton("search", DO_SEARCH.get(
        context.getPreferredLocales()));

    // The input data has to be a SearchPage.InputData; any other type fails with a
    // ClassCastException.
    _query = ((InputData) data).getQuery();
    // For SES object queries the searchable attributes are registered, and relative date values
    // are computed with a calendar in the user's preferred time zone and the system locale.
    if (_query instanceof SESObjectQuery) {
      SearchRegistry.getInstance().registerSearchableAttributes(
          CMSystemInfo.getInstance().getRtcManager());
      _query.setDynamicValues(new RelativeDateValueContainer(
        Calendar.getInstance(TimeZone.getTimeZone(
            (String) SessionData.getInstance().getPreferences().get("timeZone")),
            CMSystemInfo.getInstance().getLocale())));
    }
    super.entered(context, data);

    try {
      _menubar = SystemInfo.getInstance().getMenuRegistry().createMenuBar(getResultManager());
      addOrReplace(_menubar);
      setLayout(new SearchLayout());
    } catch (ParseException e) {
      throw new PageException(e);
    }
    // Runs last, after _query is set, because it reads the query's valid fields and their
    // operators.
    determineOrder(context.getPreferredLocales());
  }

  /**
   * Rebuilds all three lookup tables from scratch on every entry, collating with the first
   * preferred locale and resolving titles with the whole list; an empty locale list fails at
   * get(0).
   */
  private void determineOrder(final List<Locale> locales) {
    _orderedOperators = new HashMap();
    _orderedValues = new HashMap();
    _orderedFields = new ArrayList(_query.getValidFields());

    final Collator collator = Collator.getInstance(locales.get(0));

    // fields valid for the query's entity first, then by title
    Collections.sort(_orderedFields, new Comparator() {
      public int compare(Object o1, Object o2) {
        boolean v1 = ((AbstractField) o1).isValidFor(_query.getEntityName());
        boolean v2 = ((AbstractField) o2).isValidFor(_query.getEntityName());
        // XOR is true only when exactly one field is valid for the entity, which then sorts first;
        // a valid 'Zeta' precedes an invalid 'Alpha', while two valid or two invalid fields
        // compare by collated title.
        if (v1 ^ v2) {
          return(v1) ? -1 : 1;
        } else {
          return collator.compare(((AbstractField) o1).getTitle().get(locales),
                                  ((AbstractField) o2).getTitle().get(locales));
        }
      }
    });

    // Fields without operators are removed through the iterator, so they get no index and no
    // script entry.
    for (Iterator i = _orderedFields.iterator(); i.hasNext(); ) {
      final AbstractField field = (AbstractField) i.next();
      List ops = new ArrayList(_query.getAvailableOperatorsFor(field));
      if (ops.isEmpty()) {
        i.remove();
      } else {
        // Operators are sorted by collated label, so an operator's index depends on the locale of
        // the request that entered the page.
        Collections.sort(ops, new Comparator() {
          public int compare(Object o1, Object o2) {
            return collator.compare(((Operator)o1).getLabel().get(locales),
                                    ((Operator)o2).getLabel().get(locales));
          }
        });
        _orderedOperators.put(field, ops);

        for (Iterator ts = ops.iterator(); ts.hasNext(); ) {
          Operator op = (Operator) ts.next();

          // Each operator's value map, possibly null, gets one ordered copy; operators returning
          // the same map share an entry, and a later put replaces it with an equal copy.
          Map values = op.getValues(field);
          _orderedValues.put(values,
              values == null ? null : new LinkedHashMap(values));
        }
      }
    }
  }

  /**
   * Registers this page as the search button's listener and adds a DateField in the user's date
   * format; this one date field is rendered for every date line.
   */
  protected void initForm() throws OifException, PageException {
    super.initForm();
    _searchButton.addSubmitButtonListener(this);
    getForm().addOrReplace(_searchButton);
    try {
      _dateField = new DateField("date_field", null,
                                 CMSystemInfo.getInstance().getUserDateFormat());
    } catch (FatalErrorException e) {
      throw new PageException(e);
    }
    getForm().addOrReplace(_dateField);
  }

  /**
   * After the superclass has prepared, the entry named after the date field is taken out of the
   * page's children, so it is not dispatched as a child of this page; its button is handled in
   * dispatchComboButton.
   */
  public void prepareForDispatching(RequestContext context)
      throws IOException, PageException {
    super.prepareForDispatching(context);
    if (getChildren() != null) {
      getChildren().remove(_dateField.getName());
    }
  }

  /**
   * Handles a click on the select button of a date line. The posted name is the form name, the
   * date field name and the encoded button name, then the line number that doChkObjectNames
   * appended, possibly followed by a dot and more; for example prefix plus '3.x' gives suffix '3',
   * and an order entry '3-1' gives query index 1.
   */
  private void dispatchComboButton(String action, RequestContext context)
      throws IOException, PageException {
    String prefix = getForm().getName() + '.' + _dateField.getName() + '.'
        + _dateField.getButton().getValueEncodedName(
            context, _dateField.getSelectButtonLabel(), false);
    RequestParameters params = context.getParameters();
    for (Iterator i = params.getParameterNames(); i.hasNext(); ) {
      String key = (String) i.next();
      if (key.startsWith(prefix)) {
        params.remove(key);
        String suffix = key.substring(prefix.length());
        if (suffix.indexOf('.') != -1) {
          suffix = suffix.substring(0, suffix.indexOf('.'));
        }
        int index = getIndexForSuffix(getOrder(params), suffix);
        if (index >= 0) {
          // The whole query is extracted first, so the fragment for the clicked line exists and
          // the other lines keep the values typed before the click.
          extractQuery(params);
          // extractQuery skips lines with invalid field or operator indices, so the index may lie
          // beyond the query's end.
          if (index < _query.size()) {
            QueryFragment fragment = _query.getFragment(index);
            _dateField.setFieldValue(fragment.getValue());
            _dateField.setListener(new FragmentListener(fragment));
            // The subpage opens prefilled with the fragment's current value, and FragmentListener
            // writes the chosen date back to that same fragment.
            _dateField.enterSubpage(context, this, true, null);
          }
          // The first matching key that maps to a position ends the loop; keys without a position
          // are passed over.
          return;
        }
      }
    }
  }

  /**
   * Scans the 'suffix-index' pairs for a matching line number and returns its position, or -1 when
   * there is no order or no match; order {'0-0', '3-1'} with suffix '3' gives 1.
   */
  private int getIndexForSuffix(String[] order, String suffix) {
    for (int o = 0; order != null && o < order.length; o++) {
      List suffixAndIndex = StringUtils.split(order[o], POS_SEPARATOR);
      if (suffix.equals(suffixAndIndex.get(0))) {
        return Integer.parseInt((String) suffixAndIndex.get(1));
      }
    }
    return -1;
  }

  /**
   * The date field is detached from the form while the superclass dispatches, then the date button
   * is looked for, then the field is put back so it is part of the form again for rendering.
   */
  public synchronized void dispatch(String action, RequestContext context)
      throws InvalidRequestException, IOException, OutOfSequenceException,
             PageException {
    getForm().remove(_dateField.getName());
    super.dispatch(action, context);
    dispatchComboButton(action, context);
    getForm().add(_dateField);
  }

  protected LocalizedString getPageTitle() {
    return TITLE;
  }

  protected LocalizedString getSubtitleNonEmpty() {
    return null;
  }

  /**
   * The empty-result subtitle is offered only once a query has been set; before that the subtitle
   * is null.
   */
  protected LocalizedString getSubtitleEmpty() {
    return _query.isSet() ? SUBTITLE_EMPTY : null;
  }

  /**
   * Writes the form in the order the script expects: the form start, the empty div 'form1' that
   * receives the search lines, the hidden position field with id 'positionen' that sortPos fills,
   * the search button, the closing tag written by hand, then the script.
   */
  private void renderSearchPanel(final RequestContext context,
                                 HtmlWriter out) throws IOException {

    Html.renderForm(context, out, getForm(), "search", null, null, null);

    // The script's formName variable names this div; createNextInputLine adds the lines to it and
    // reaches the form through its parentNode.
    out.write("\n<div id='form1'></div>\n");

    // Starts empty; sortPos overwrites it as soon as the first line is built.
    Html.renderHidden(context, out, PARAM_ORDER, "",
        Collections.singletonMap("id", "positionen"));

    out.write("<div class='bottomLine'");
    Html.renderParam(out, "style", "display:table;height:100%;"
                                   + "width:100%;padding-bottom:1px;");
    out.write(">");

    Html.renderButton(context, out, _searchButton,  _searchButton.getValue());
    out.write("</div>");

    out.write("</form>");

    // Suchscripts
    renderScript(context, out);
  }

  protected String getTopPanelClass() {
    return null;
  }

  protected void renderTopPanel(RequestContext context, HtmlWriter out)
      throws IOException, PageException {
  }

  protected String getPanelClass() {
    return null;
  }

  /**
   * Wraps the title, any errors and the search form in a div with class 'panel'.
   */
  protected void renderPanel(RequestContext context, HtmlWriter out)
      throws IOException {
    out.write("<div");
    Html.renderParam(out, "class", "panel");
    out.write("><h1>");
    out.write(getTitle(), context.getPreferredLocales());
    out.write("</h1>\n");
    getErrors().render(context, out);
    renderSearchPanel(context, out);
    out.write("</div>\n");
  }

  protected void renderHeaderRow(RequestContext context, HtmlWriter out) {
  }

  /**
   * When the return page is a SelectPage, choosing a result selects it in that page's browse
   * manager and leaves this page; otherwise the results show in a BrowseListView in select mode.
   */
  protected void prepareListView(ListViewPage framePage, ViewManager manager) {
    // Any Throwable raised while building the views, checked or not, is passed on unchanged
    // through rethrow.
    try {
      if (getReturnPage() instanceof SelectPage) {
        framePage.setView(new SingleSelectView("view", manager,
            new SingleSelectView.SelectionHandler() {
              public void handleSelection(RequestContext context, Node selection)
                  throws IOException, PageException {
                BrowseManager selectManager = ((SelectPage)getReturnPage())
                    .getBrowseManager();
                try {
                  // Object trees look up the selection by NPS identifier; other trees look it up
                  // by sub id.
                  if (selectManager.getTree() instanceof Rootpub) {
                    Rootpub root = (Rootpub) selectManager.getTree();
                    selectManager.setPrimarySelection(
                        this, root.fetchById(((ObjectNode) selection)
                        .getNpsIdentifier()), false);
                  } else {
                    selectManager.setPrimarySelection(
                        this, selectManager.getTree().getChildWithSubId(selection.getSubId()), false);
                  }
                  // The selection is set in the select page's browse manager before this page is
                  // left.
                  leave(context, true);
                } catch (OifException e) {
                  throw BrowseUtil.createPageException(context, e);
                }
              }
              }, true, true));
      } else {
        framePage.setView(new BrowseListView(
            "view", manager, getReturnPage(), Navigator.Mode.SELECT, true, true));
      }
      // Object queries get a fixed column set, title, path, last modified and object class, built
      // as a fresh list for each node.
      if ("obj".equals(_query.getEntityName())) {
        framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
          public List determineFields(Node node) {
            List properties = new ArrayList(Arrays.asList(new ColumnSpecification[] {
              ColumnSpecification.TITLE,
              ColumnSpecification.PATH,
              ColumnSpecification.LAST_MODIFIED,
              ObjectNode.OBJECT_CLASS,
            }));
            return properties;
          }
        });
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Throws any Throwable without declaring it: the cast to the type parameter is unchecked and
   * erased, so the compiler accepts it and the runtime does no check. It never returns normally;
   * the RuntimeException return type only lets callers write 'throw rethrow(e)'.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T {
    throw (T) thrown;
  }

  /**
   * Returns an empty list while the query is not set; only the 'obj' entity can be searched, and
   * any other entity name throws IllegalArgumentException.
   */
  protected List computeBasicHandles(RequestContext context)
      throws OifException {
    if (!_query.isSet()) {
      return Collections.EMPTY_LIST;
    }

    CMSystemInfo systemInfo = CMSystemInfo.getInstance();
    if ("obj".equals(_query.getEntityName())) {
      return systemInfo.getObjectManager().fetchObjectHandles(_query);
    } else {
      throw new IllegalArgumentException("unsupported query for "+_query.getEntityName());
    }
  }

  /**
   * The base class already cuts the handles to the result limit unless all results are shown, so
   * no limit is applied here.
   */
  protected List createNodes(RequestContext context, List handles) throws OifException {
    return createNodes(context, handles, false);
  }

  /**
   * Wraps each handle in an ObjectNode without parent and drops nodes that are not valid, which
   * are not counted. With applyLimit the loop stops after the 200th valid node, because the
   * counter is increased before the test and reaches 200 > 199 only then.
   */
  protected List createNodes(RequestContext context, List handlesPage,
                             boolean applyLimit) throws OifException {
    List nodes = new ArrayList(handlesPage.size());
    int counter = 0;
    CMSystemInfo systemInfo = CMSystemInfo.getInstance();
    CMObjectManager manager = systemInfo.getObjectManager();
    NodeSet nodeSet = getResultManager().getNodeSet();
    for (Iterator i = handlesPage.iterator(); i.hasNext(); ) {
      ObjectNode node = new ObjectNode(null, (CMObjectHandle) i.next());
      if (!node.isValid()) {
        continue;
      }
      nodes.add(node);
      if (++counter > 199 && applyLimit) {
        break;
      }
    }
    return nodes;
  }

  protected void renderResultsMessage(RequestContext context, HtmlWriter out)
      throws IOException {
    out.write(getResultsMessage(), context.getPreferredLocales());
  }

  protected LocalizedString getResultsMessage() {
    // A subtitle, when present, replaces the superclass's results message.
    return(getSubtitle() != null) ? getSubtitle() : super.getResultsMessage();
  }

  /**
   * The posted lines replace the query's fragments before the result is recomputed; an
   * OifException from the search becomes a page exception for this request.
   */
  public void buttonPressed(SubmitButtonEvent event)
      throws PageException, IOException {
    RequestContext context = event.getContext();
    extractQuery(context.getParameters());
    try {
      updateResult(context);
    } catch (OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }
  }

  /**
   * Rebuilds the query from the posted lines. All fragments are removed, then each
   * 'lineNumber-position' pair is read: the field and operator indices are looked up in the
   * ordered tables, the fragment at that position is set, and the value comes from the parameter
   * that fits the operator's value type. Each parameter read is removed from the request.
   */
  private void extractQuery(RequestParameters params) {
    int initialSize = _query.size();
    // Fragments are removed from the last index down, so each index stays valid while the query
    // shrinks.
    while (initialSize > 0) {
      _query.removeFragment(--initialSize);
    }
    String[] order = getOrder(params);
    params.remove(PARAM_ORDER);
    for (int pos = 0; order!=null && pos < order.length; pos++) {
      List suffixAndIndex = StringUtils.split(order[pos], POS_SEPARATOR);
      // The line number is parsed as an int, so a non-numeric entry throws NumberFormatException,
      // as do non-numeric field and operator indices below.
      int suffix = Integer.parseInt((String) suffixAndIndex.get(0));
      int index = Integer.parseInt((String) suffixAndIndex.get(1));

      int fieldIndex;
      QueryFragment frag;
      {
        String fieldIndexString = (String) params.get(PREFIX_FIELD + suffix);
        params.remove(PREFIX_FIELD + suffix);
        fieldIndex = Integer.parseInt(fieldIndexString);
        int opIndex = Integer.parseInt(
            (String) params.get(PREFIX_OPERATOR + suffix));
        params.remove(PREFIX_OPERATOR + suffix);

        // A position outside the number of lines or a field index outside _orderedFields skips the
        // line without setting a fragment.
        if (index < 0 || index >= order.length
            || fieldIndex < 0 || fieldIndex >= _orderedFields.size()) {
          continue;
        }
        AbstractField field = (AbstractField) _orderedFields.get(fieldIndex);
        List ops = (List) _orderedOperators.get(field);
        // The operator index is checked against this field's own sorted operator list.
        if (opIndex < 0 || opIndex >= ops.size()) {
          continue;
        }
        Operator op = (Operator) ops.get(opIndex);
        String type = op.getValueType(field);

        // The fragment is set at the line's position, so the query order follows the on-screen
        // order, not the line numbers.
        frag = setFragmentAt(_query, index, field.getId(), op.getId());
        String[] values;
        String key;
        // Date lines post their text input under the form and date field names plus the line
        // number; other types first try the checkbox parameter, which carries several values for
        // multienum lines.
        if ("date".equals(type)) {
          key = getForm().getName() + '.' + _dateField.getName() + suffix;
        } else {
          key = PREFIX_MULTI_VALUE + suffix;
        }
        values = (String []) params.getAsArray(key);
        params.remove(key);
        // Without checkbox or date values, the line's plain value parameter is used.
        if (values == null) {
          key = PREFIX_VALUE + suffix;
          values = (String []) params.getAsArray(key);
          params.remove(key);
        }
        if (values == null || values.length == 0) {
          frag.setValue(null);
        } else {
          // Enum and multienum values arrive as indices into the ordered value keys and are
          // replaced by those keys; with keys [a, b, c] a posted '2' becomes 'c'. One index out of
          // range discards all values of the line.
          if ("multienum".equals(type) || "enum".equals(type)) {
            Map map = (Map) _orderedValues.get(op.getValues(field));
            List keys = new LinkedList(map.keySet());
            for (int i = 0; i < values.length; i++) {
              int valueIndex = Integer.parseInt(values[i]);
              if (valueIndex < 0 || valueIndex >= keys.size()) {
                values = null;
                break;
              }
              values[i] = (String) keys.get(valueIndex);
            }
          }
          // Multienum keeps the whole array, a date is parsed with the field's input format and
          // becomes null if unparsable, other typed values keep the first entry, and without a
          // value type no value is set here.
          if (values == null) {
            frag.setValue(null);
          } else if ("multienum".equals(type)) {
            frag.setValue(values);
          } else if ("date".equals(type)) {
            try {
              Date date = DateField.dateFromString(
                  values[0], _dateField.getInputDateFormat());
              frag.setValue(date);
            } catch (IllegalInputException e) {
              frag.setValue(null);
            }
          } else if (type != null) {
            frag.setValue(values[0]);
          }
        }
      }
    }
  }

  /**
   * Splits the position field at each LINE_SEPARATOR; the backslash makes the regular expression
   * match a literal dot.
   */
  private String[] getOrder(RequestParameters params) {
    String order = (String) params.get(PARAM_ORDER);
    return order.split("\\" + LINE_SEPARATOR);
  }

  /**
   * Pads the query with fragments for this field and operator until an element exists at index,
   * then replaces that element; with size 1 and index 3, three fragments are added and fragment 3
   * is replaced.
   */
  private QueryFragment setFragmentAt(
      GenericQuery query, int index, String field, String op) {
    while (query.size() <= index) {
      query.addFragment(-1, field, op);
    }
    return query.replaceFragment(index, field, op);
  }


  /**
   * Input for entering the page: a view manager and a query that must not be empty; the superclass
   * gets an empty handle list.
   */
  public static class InputData extends GuiSubpage.BasicInputData {
    private final GenericQuery _query;

    public InputData(ViewManager manager, GenericQuery query) {
      super(manager, Collections.EMPTY_LIST, false, null);
      if (query.isEmpty()) {
        throw new IllegalArgumentException("Query must not be empty!");
      }
      _query = query;
    }

    GenericQuery getQuery() {
      return _query;
    }
  }


  /**
   * Writes helpers for the search script: a browser check whose result bw selects the IE and
   * Mozilla paths, a window resize step, a class switch and a checkbox select-all.
   */
  private void renderMainScript(RequestContext context, HtmlWriter out)
      throws IOException {
    out.writeln("//name des Divs, in das dynamisch elemente eingefuegt werden");
    out.writeln("  var formName=\"form1\"");
    out.writeln("");
    out.writeln("");
    out.writeln("//browserabfrage");
    out.writeln("function checkBrowser(){");
    out.writeln("  this.ver=navigator.appVersion");
    out.writeln("  this.name=navigator.appName;");
    out.writeln("  this.agent=navigator.userAgent");
    out.writeln("  this.moz=(this.agent.indexOf(\"Gecko\")>-1)?1:0;");
    out.writeln("  this.ie=(this.ver.indexOf(\"MSIE \")>-1)?1:0;");
    out.writeln("   this.bw=this.ie||this.moz");
    out.writeln("   return this;");
    out.writeln("}");
    out.writeln("//buggfix Moz: groessenanpassung bei dynamischer elementgenierung");
    // Resizes the window by one pixel and back again 50 ms later.
    out.writeln("function resizeBuggFix() {");
    out.writeln("      window.resizeBy(0,1)");
    out.writeln("      setTimeout(\"window.resizeBy(0,-1)\",50)");
    out.writeln("}");
    out.writeln("");
    out.writeln("//stylewechsel");
    out.writeln("function chgClass(obj,klasse) {");
    out.writeln("  obj.className=klasse");
    out.writeln("}");
    out.writeln("");
    out.writeln("//alle checkboxes eines formulars auf checked setzen ");
    out.writeln("function selectAll(formName,thisElement) {");
    out.writeln("thisStatus=(document.forms[formName].elements[thisElement.name][0].checked)?true:false;");
    out.writeln("for(i=0;i<document.forms[formName].elements[thisElement.name].length;i++) {");
    out.writeln("  document.forms[formName].elements[i].checked=document.forms[formName].elements[i].defauldChecked=thisStatus;");
    out.writeln("}");
    out.writeln("}");
  }

  /**
   * Writes the functions that build and edit search lines in the browser. Each line is a div
   * stored in newDiv under a line number, holding a subject select, a predicate div and an object
   * div as child nodes 0, 1 and 2, followed by the minus and plus images; later functions reach
   * the parts through these child positions.
   */
  private void renderSearchScript(RequestContext context, HtmlWriter out)
      throws IOException {
    out.writeln("var");
    out.writeln("brake,bw,checkObj,clickedBtn,clickedLine,count,countObjectList,countSPO,defaultObj,defaultObjectList,defaultPred,defaultSubj,insertAtObject,i,ii,newAdd,newDivElement,newMinus,newObj,newObjText,");
    out.writeln("newObjTextDiv,newOpt,newOptP,newOptPText,newOptText,newPosField,newSel,newSelPred,positionenValue,searchedObject,selectedSubject,spacerImg,subject,thisInputName,thisSelection;");
    // Top-level calls run with this as the window, whose id is set to 'window' here;
    // createNextInputLine uses it to tell start-up lines from lines added by the plus image, whose
    // id is 'plus'.
    out.writeln("this.id=\"window\"");
    out.writeln("");
    out.writeln("//popupwindow oeffnen und speichern, von welcher Linie geclickt wurde");
    out.writeln("function openWindow(clickedId, varName, url) {");
    out.writeln("  clickedBtn=varName+clickedId");
    out.writeln("  f1=window.open(url,\"f1\",\"width=500, height=300\")");
    out.writeln("  f1.focus()");
    out.writeln("}");
    out.writeln("");
    out.writeln("//Suchsaetze konstruieren");
    // Builds the line numbered numberSPO. At start-up it takes subject, predicate and value from
    // defaultSubject, defaultPredicate and defaultObject; from the plus image it marks the new
    // line as a clone, picks the subject after the clicked line's and copies that line's value
    // where the object type allows.
    out.writeln("function createNextInputLine() {");
    out.writeln("      if(this.id==\"plus\")clickedLine=this.lineNumber;");
    out.writeln("      //eingrenzenden div (=eine line) definieren");
    out.writeln("      newDiv[numberSPO]=document.createElement(\"div\");");
    out.writeln("      newDiv[numberSPO].id=\"searchLine_\"+numberSPO;");
    out.writeln("      newDiv[numberSPO].lineNumber=numberSPO;");
    out.writeln("      newDiv[numberSPO].className=lineDivClass");
    out.writeln("      /******* subject *********/");
    out.writeln("      //einfassender Div");
    out.writeln("      newDivElement=  document.createElement(\"div\")");
    out.writeln("      newDivElement.className=inptDivClassSubj");
    out.writeln("      newSel=document.createElement(\"select\");");
    out.writeln("      newSel.lineNumber=numberSPO;");
    out.writeln("      newSel.className=slctClassSub;");
    out.writeln("      //Options subject");
    out.writeln("      for(i=0;i<subject.length;i++) {");
    out.writeln("          newOpt=document.createElement(\"option\");");
    out.writeln("          newOpt.setAttribute('value', i);");
    out.writeln("          newOptText=document.createTextNode(subject[i].name);");
    out.writeln("          newOpt.appendChild(newOptText)");
    out.writeln("          //vorselektiert: bei initialisierung wie in variablen definiert");
    out.writeln("          // bei hinzufuegen durch button so wie reihe, von der ausgesuch wird");
    out.writeln("          if(this.id==\"window\") defaultSubj=defaultSubject[numberSPO]");
    out.writeln("          else {");
    out.writeln("            selectedSubject=parseInt(document.getElementById(formName).parentNode.elements[varNameSubject+this.lineNumber].value);");
    // The next subject wraps to the first at the end: with 5 subjects a clicked subject 2 gives 3,
    // and subject 4 gives 0.
    out.writeln("            defaultSubj=(selectedSubject<document.getElementById(formName).parentNode.elements[varNameSubject+this.lineNumber].length-1)?selectedSubject+1:0;");
    out.writeln("          }");
    out.writeln("          if(i==defaultSubj) newOpt.defaultSelected=newOpt.selected =true;");
    out.writeln("          newSel.appendChild(newOpt)");
    out.writeln("      }");
    // Changing the subject rebuilds the predicate select, which in turn rebuilds the object field.
    out.writeln("      newSel.onchange=changePredicate");
    out.writeln("      newSel.name=newSel.id=varNameSubject+numberSPO");
    out.writeln("      newDivElement.appendChild(newSel)");
    out.writeln("      newDiv[numberSPO].appendChild(newDivElement)");
    out.writeln("      /******* predicate *********/");
    out.writeln("      newDivElement=document.createElement(\"div\")");
    out.writeln("      newDivElement.className=inptDivClassPre");
    out.writeln("      newDivElement.lineNumber=numberSPO;");
    out.writeln("      newDivElement.clone=(this.id==\"window\")?0:1");
    out.writeln("      //zuordnung select-eintraege");
    out.writeln("      newDivElement.createPredicate=doCreatePredicate;");
    out.writeln("      newDivElement.appendChild(newDivElement.createPredicate(1))");
    out.writeln("      newDiv[numberSPO].appendChild(newDivElement)");
    out.writeln("       /******* object (textfelder) *********/");
    // thisSelection is the chosen predicate entry; doCreateObject and the snippet branch below
    // read its objectInputTyp and options.
    out.writeln("      thisSelection=subject[defaultSubj].predicate[defaultPred]");
    out.writeln("      //eingrenzender Div");
    out.writeln("      newDivElement=document.createElement(\"div\")");
    out.writeln("      newDivElement.style.width=objectWidth;");
    out.writeln("      newDivElement.noDefault=0");
    out.writeln("      newDivElement.lineNumber=numberSPO");
    out.writeln("      newDivElement.className=inptDivClassObj");
    out.writeln("      newDivElement.lineNumber=numberSPO;");
    out.writeln("      newDivElement.clone=(this.id==\"window\")?0:1");
    out.writeln("      newDivElement.createObject=doCreateObject;");
    out.writeln("      newDivElement.createObject(1)");
    out.writeln("      newDiv[numberSPO].appendChild(newDivElement)");
    out.writeln("      /*******************************************/");
    out.writeln("      // plus");
    out.writeln("      newAdd=document.createElement(\"img\")");
    out.writeln("      newAdd.src=img_plus");
    out.writeln("      newAdd.id=\"plus\"");
    out.writeln("      newAdd.className=imgPlusClass");
    out.writeln("      newAdd.lineNumber=numberSPO");
    out.writeln("      newAdd.onclick=createNextInputLine");
    out.writeln("      // minus");
    out.writeln("      newMinus=document.createElement(\"img\")");
    out.writeln("      newMinus.src=img_minus");
    out.writeln("      newMinus.className=imgMinusClass");
    out.writeln("      newMinus.lineNumber=numberSPO");
    out.writeln("      newMinus.onclick=deleteThisInputLine;");
    out.writeln("      // hiddenfield position:");
    out.writeln("      if (thisSelection.objectInputTyp==1||thisSelection.objectInputTyp==2) newDivElement.appendChild(newObj)");
    out.writeln("      newDiv[numberSPO].appendChild(newDivElement)");
    out.writeln("      newDiv[numberSPO].appendChild(newMinus)");
    out.writeln("      newDiv[numberSPO].appendChild(newAdd)");
    out.writeln("      //wenn initialisiert= neues obj. hinten einreihen, sonst einfuegen an add-button");
    // From the plus image, the new line goes before the line at the clicked line's position plus
    // one, that is right after it; otherwise, or when the clicked line is last, it is appended.
    out.writeln("      insertAtObject=(this.id==\"plus\")?getElementByAttribute(document.getElementById(formName),\"posNumber\",newDiv[this.lineNumber].posNumber+1):false;");
    out.writeln("      if(!insertAtObject)insertAtObject=document.getElementById(formName).appendChild(newDiv[numberSPO]);");
    out.writeln("      else document.getElementById(formName).insertBefore(newDiv[numberSPO], insertAtObject)");
    out.writeln("      //positionen ermitteln");
    // Each insertion renumbers the positions so the hidden field matches the new order.
    out.writeln("      sortPos()");
    out.writeln("      //wenn objecte aus HTML-Schnipsel (inputTyp 4) kommen");
    out.writeln("      // muss ans Ende der Initialisierung, da OP7 sonst element nicht als Inputfeld interpretiert");
    out.writeln("      if(thisSelection.objectInputTyp==4) {");
    out.writeln("        newDivElement.innerHTML=thisSelection.options;");
    out.writeln("        newDivElement.chkObjectNames=doChkObjectNames");
    // Child 2 is the object div; renaming its snippet inputs with the line number lets
    // extractQuery and dispatchComboButton find this line's date.
    out.writeln("        newDiv[numberSPO].childNodes[2].chkObjectNames();");
    out.writeln("      }");
    out.writeln("");
    out.writeln("      // nummer der suchlinie erhoehen");
    // numberSPO is only increased, so a deleted line's number is not reused; countSPO counts the
    // lines shown and lets deleteThisInputLine keep the last one.
    out.writeln("      numberSPO++");
    out.writeln("      // anzahl vorhandener Linien");
    out.writeln("      countSPO++");
    out.writeln("}");
    out.writeln("");
    // Builds the predicate select for the subject in defaultSubj; option values are indices into
    // the field's sorted operator list. The preset from defaultPredicate is used only when the div
    // is not a clone and a preset exists, else the first operator.
    out.writeln("function doCreatePredicate(newLine) {");
    out.writeln("      newSelPred=document.createElement(\"select\");");
    out.writeln("      newSelPred.className=slctClassPra;");
    out.writeln("      newSelPred.lineNumber=!newLine?this.lineNumber:numberSPO;");
    out.writeln("      defaultPred=(this.clone||typeof defaultPredicate[numberSPO]=='undefined')?0:defaultPredicate[numberSPO]");
    out.writeln("      //Options predicate");
    out.writeln("      for(i=0;i<subject[defaultSubj].predicate.length;i++) {");
    out.writeln("          newOptP=document.createElement(\"option\");");
    out.writeln("          //Optionwert f.Predicate");
    out.writeln("          newOptP.setAttribute('value', i);");
    out.writeln("          newOptPText=document.createTextNode(subject[defaultSubj].predicate[i].name);");
    out.writeln("          newOptP.appendChild(newOptPText)");
    out.writeln("          if(i==defaultPred)newOptP.defaultSelected = newOptP.selected =true;");
    out.writeln("          newSelPred.appendChild(newOptP)");
    out.writeln("      }");
    // Choosing another predicate rebuilds the object field.
    out.writeln("      newSelPred.onchange=changeObject");
    out.writeln("      newSelPred.name=newSelPred.id=!newLine?varNamePredicate+newSelPred.lineNumber:varNamePredicate+numberSPO");
    out.writeln("      return newSelPred;");
    out.writeln("}");
    out.writeln("");
    // Builds the value input for thisSelection by objectInputTyp: 0 a spacer image, 1 a text
    // field, 2 a select whose option values are indices, 3 one checkbox per option, 4 the date
    // field's HTML snippet. newLine decides whether names use numberSPO for a line being built or
    // the div's own lineNumber for a line being rebuilt.
    out.writeln("function doCreateObject(newLine) {");
    out.writeln("        //wenn Objectfeld angezeigt werden soll");
    out.writeln("        if(thisSelection.objectInputTyp) {");
    out.writeln("          //objectfeld aus html-schnipsel bilden");
    out.writeln("          if(thisSelection.objectInputTyp!=4) {");
    out.writeln("              // objecttyp nach auswahl d. predicates");
    out.writeln("                thisInputName=inputName[thisSelection.objectInputTyp]");
    out.writeln("              //element bilden, (wenn checkbox (objectInputTyp=3), dann gesonderte objectbildung)");
    out.writeln("              if(thisSelection.objectInputTyp!=3) {");
    out.writeln("                newObj=document.createElement(thisInputName);");
    out.writeln("                newObj.name=newObj.id=!newLine?varNameObject+this.lineNumber:varNameObject+numberSPO");
    out.writeln("              }");
    out.writeln("              //select");
    out.writeln("              if(thisSelection.objectInputTyp==2) {");
    out.writeln("                newObj.className=slctClassObj");
    // Preset for a select: none after a predicate change (noDefault), the clicked line's current
    // value for a clone, else the server's default.
    out.writeln("                defaultObj=this.noDefault?false:(this.clone&&typeof(document.getElementById(formName).parentNode.elements[varNameObject+clickedLine])!='undefined')?document.getElementById(formName).parentNode.elements[varNameObject+clickedLine].value:defaultObject[numberSPO];");
    out.writeln("                for(i=0;i<thisSelection.options.length;i++) {");
    out.writeln("                    newOpt=document.createElement(\"option\");");
    out.writeln("                    //Optionwert f.Object");
    out.writeln("                    newOpt.setAttribute('value', i);");
    out.writeln("                    newOptText=document.createTextNode(thisSelection.options[i].name);");
    out.writeln("                    newOpt.appendChild(newOptText)");
    out.writeln("                    if(i==defaultObj)newOpt.defaultSelected =newOpt.selected=true;");
    out.writeln("                    newObj.appendChild(newOpt)");
    out.writeln("                    this.appendChild(newObj)");
    out.writeln("                }");
    out.writeln("              //checkbox");
    out.writeln("              } else if (thisSelection.objectInputTyp==3) {");
    out.writeln("                  //vorauswahl");
    out.writeln("                  defaultObjectList=new Array()");
    out.writeln("                  if(this.noDefault) {");
    out.writeln("                    defaultObjectList=false;");
    out.writeln("                  } else if (!this.clone) {");
    // Start-up checkbox presets come as '|'-separated option indices, for example '0|2'.
    out.writeln("                    defaultObjectList=defaultObject[numberSPO].split(\"|\")");
    out.writeln("                  }  else {");
    out.writeln("                    checkObj=document.getElementsByName(varNameObjectCheckboxes+clickedLine)");
    out.writeln("                    for(i=0;i<checkObj.length;i++){");
    out.writeln("                      if(checkObj[i].checked==true) defaultObjectList[defaultObjectList.length]=i");
    out.writeln("                    }");
    out.writeln("                  }");
    out.writeln("                  countObjectList=0");
    out.writeln("                  for(i=0;i<thisSelection.options.length;i++) {");
    out.writeln("                    brake=document.createElement(\"br\")");
    out.writeln("                    newObj=document.createElement(\"input\")");
    out.writeln("                    newObj.type=\"checkbox\"");
    out.writeln("                    newObj.className=checkboxClass");
    out.writeln("                    //Optionwert f.Object");
    out.writeln("                    newObj.setAttribute('value', i);");
    out.writeln("                    newObj.name=newObj.id=!newLine?varNameObjectCheckboxes+this.lineNumber:varNameObjectCheckboxes+numberSPO");
    out.writeln("                    newObjTextDiv=document.createElement(\"div\")");
    out.writeln("                    newObjTextDiv.className=checkBoxDiv");
    out.writeln("                    newObjText=document.createTextNode(thisSelection.options[i].name);");
    out.writeln("                    newObjTextDiv.appendChild(newObjText)");
    out.writeln("                    //newDivElement.appendChild(newObj)");
    out.writeln("                    if(!this.noDefault) {");
    // One cursor walks the preset list while the options are created in order, so '0|2' checks
    // options 0 and 2.
    out.writeln("                      if(countObjectList<defaultObjectList.length&&defaultObjectList[countObjectList]==i){");
    out.writeln("                        newObj.checked=newObj.defaultChecked=true;");
    out.writeln("                        countObjectList++");
    out.writeln("                      }");
    out.writeln("                    }");
    out.writeln("                    this.appendChild(newObj)");
    out.writeln("                    this.appendChild(newObjTextDiv)");
    out.writeln("                    if((i%2))this.appendChild(brake)");
    out.writeln("                    }");
    out.writeln("              }");
    out.writeln("              //einfaches inputfeld");
    out.writeln("              else {");
    // Clones get no preset text; other lines take defaultObject for numberSPO when it is defined.
    out.writeln("                defaultObj=(!this.clone&&typeof defaultObject[numberSPO]!='undefined')?defaultObject[numberSPO]:false;");
    out.writeln("                newObj.className=inptClassObj");
    out.writeln("                if(defaultObj)newObj.value=defaultObj;");
    out.writeln("                //umschiffen ie6 formatierungsbugg");
    // In IE a zero-width spacer image is placed before the text field.
    out.writeln("                if(bw.ie) {");
    out.writeln("                  nO=spacerImg.cloneNode(true);");
    out.writeln("                  nO.width=0");
    out.writeln("                  this.appendChild(nO)");
    out.writeln("                }");
    out.writeln("                this.appendChild(newObj)");
    out.writeln("              }");
    out.writeln("          //newObj.lineNumber=numberSPO;");
    out.writeln("          } else {");
    out.writeln("          this.innerHTML=thisSelection.options;");
    out.writeln("          this.chkObjectNames=doChkObjectNames");
    out.writeln("          defaultObj=(!this.clone&&typeof defaultObject[numberSPO]!='undefined')?defaultObject[numberSPO]:false;");
    out.writeln("          this.chkObjectNames();");
    out.writeln("          newObj=false");
    out.writeln("          }");
    out.writeln("      } else {");
    out.writeln("          //wenn kein inputfeld, dann textnode noetig um divbreite zu erzielen");
    // With no value type, a spacer image keeps the div's width.
    out.writeln("          newObj=spacerImg.cloneNode(true);");
    out.writeln("          this.appendChild(newObj)");
    out.writeln("      }");
    out.writeln("      if(bw.moz)resizeBuggFix()");
    // Returns the created element; for a snippet newObj is false and nothing is returned.
    out.writeln("      if(newObj)return newObj;");
    out.writeln("}");
    out.writeln("");
    out.writeln("");
    out.writeln("// suchlinie loeschen");
    // Removes a line's div from the form and renumbers positions while more than one line is
    // shown; the newDiv entry stays, so the other lines keep their numbers.
    out.writeln("function deleteThisInputLine() {");
    out.writeln("if(countSPO>1) {");
    out.writeln("    document.getElementById(formName).removeChild(newDiv[this.lineNumber]);");
    out.writeln("    sortPos()");
    out.writeln("    countSPO--;");
    out.writeln("    if(bw.moz)resizeBuggFix()");
    out.writeln("    }");
    out.writeln("}");
    out.writeln("");
    out.writeln("//element ueber attributewert ermitteln");
    // Returns the first direct child whose named property equals the value, reading the property
    // through eval, or false when none matches.
    out.writeln("function getElementByAttribute(object,attribut,thisValue) {");
    out.writeln("  searchedObject=false;");
    out.writeln("  for(i=0;i<object.childNodes.length;i++) {");
    out.writeln("      if(eval(\"object.childNodes[i].\"+attribut)==thisValue) {");
    out.writeln("      searchedObject=object.childNodes[i];");
    out.writeln("      break;");
    out.writeln("      }");
    out.writeln("  }");
    out.writeln("  return searchedObject");
    out.writeln("}");
    out.writeln("");
    out.writeln("//positionen nach einfuegen von object neu durchnummerieren");
    out.writeln("function sortPos() {");
    out.writeln("var counter=0");
    out.writeln("positionenValue=new Array()");
    out.writeln("document.getElementById(\"positionen\").value=\"\";");
    out.writeln("  for(i=0;i<document.getElementById(formName).childNodes.length;i++) {");
    out.writeln("    if(typeof document.getElementById(formName).childNodes[i].id !='undefined'&&document.getElementById(formName).childNodes[i].id.indexOf(\"searchLine\")!=-1){");
    out.writeln("      document.getElementById(formName).childNodes[i].posNumber=counter;");
    out.writeln("      positionenValue[positionenValue.length]=document.getElementById(formName).childNodes[i].lineNumber+\"-\"+counter;");
    out.writeln("      counter++");
    out.writeln("    }");
    out.writeln("  }");
    out.writeln("document.getElementById(\"positionen\").value=positionenValue.join(\".\");");
    out.writeln("}");
    out.writeln("");
    out.writeln("//objecte, die per innerHTML eingefuegt wurden, Bennenen nach 'Linien'zuordnung");
    // Appends the div's line number to the name of each named child of a snippet, and fills input
    // elements in order from defaultObj; a date preset holds the formatted date and then the
    // button label.
    out.writeln("function doChkObjectNames() {");
    out.writeln("  count=0");
    out.writeln("  for(i=0;i<this.childNodes.length;i++){");
    out.writeln("    if(typeof this.childNodes[i].name!='undefined') {");
    out.writeln("      this.childNodes[i].id=this.childNodes[i].name=this.childNodes[i].name+this.lineNumber");
    out.writeln("      //defaultValue zuordnen");
    out.writeln("      if(defaultObj&&this.childNodes[i].tagName.toLowerCase()=='input'&&typeof defaultObj[count]!='undefined') {");
    out.writeln("          this.childNodes[i].value=defaultObj[count]");
    out.writeln("          count++");
    out.writeln("        }");
    out.writeln("    }");
    out.writeln("    if(typeof this.childNodes[i].id!='undefined') this.childNodes[i].id=this.lineNumber");
    out.writeln("    ");
    out.writeln("");
    out.writeln("  }");
    out.writeln("}");
    out.writeln("");
    out.writeln("//predicate aendern bei aenderung des subjects");
    // On a subject change the old predicate select is removed, a new one is built for the chosen
    // subject, and its onchange is fired so the object field follows.
    out.writeln("function changePredicate() {");
    out.writeln("  newDiv[this.lineNumber].childNodes[1].removeChild(newDiv[this.lineNumber].childNodes[1].firstChild);");
    out.writeln("  defaultSubj=this.value;");
    out.writeln("  newDiv[this.lineNumber].childNodes[1].clone=0");
    out.writeln("  newDiv[this.lineNumber].childNodes[1].appendChild(newDiv[this.lineNumber].childNodes[1].createPredicate())");
    out.writeln("  newDiv[this.lineNumber].childNodes[1].firstChild.onchange()");
    out.writeln("}");
    // noDefault makes rebuilt fields start without presets. The object field is rebuilt unless the
    // new type is a text field and the line's current value element is a text input, so typed text
    // survives a switch between text operators.
    out.writeln("function changeObject() {");
    out.writeln("  newDiv[this.lineNumber].childNodes[2].noDefault=1;");
    out.writeln("  var selectedSubject=newDiv[this.lineNumber].childNodes[0].firstChild.value;");
    out.writeln("  var selectedPredicate=newDiv[this.lineNumber].childNodes[1].firstChild.value;");
    out.writeln("  thisSelection=subject[selectedSubject].predicate[selectedPredicate];");
    out.writeln("  if (thisSelection.objectInputTyp!=1||(typeof document.getElementById(formName).parentNode[\"searchObj_\"+this.lineNumber]=='undefined')||document.getElementById(formName).parentNode[\"searchObj_\"+this.lineNumber].tagName.toLowerCase()!=\"input\"||document.getElementById(formName).parentNode[\"searchObj_\"+this.lineNumber].type.toLowerCase()!=\"text\") {");
    out.writeln("      newDiv[this.lineNumber].childNodes[2].clone=0");
    out.writeln("      newDiv[this.lineNumber].childNodes[2].innerHTML=\"\"");
    out.writeln("      var nObj=newDiv[this.lineNumber].childNodes[2].createObject()");
    out.writeln("  }");
    out.writeln("}");

  }

  /**
   * Writes a deferred script with the query presets, the field arrays, the helpers, the line
   * functions and then the global settings, all inside a try block whose catch ignores errors;
   * init(), run on load, builds one line per query fragment.
   */
  private void renderScript(RequestContext context, HtmlWriter out)
      throws IOException {
    out.writeln("<script language='JavaScript' type='text/javascript' defer='defer'>");
    out.writeln("try {");

    renderQueryAsScript(context, out);
    renderFieldsAsScript(context, out);
    renderMainScript(context, out);
    renderSearchScript(context, out);

    out.writeln("bw=new checkBrowser();");
    out.writeln("");
    out.writeln("// Variablen Suche");
    out.writeln("");
    // Line numbering and the line count start at zero for each rendered page.
    out.writeln("  var numberSPO=countSPO=0;");
    out.writeln("");
    out.writeln("");
    out.writeln("//bilder");
    out.writeln("  var img_minus=\"" + BrowseUtil.getImageUri("btn_mns.png") + "\";");
    out.writeln("  var img_plus=\"" + BrowseUtil.getImageUri("btn_pls.png") + "\";");
    out.writeln("  var img_spacer=\"" + BrowseUtil.getImageUri("pxl_tns.png") + "\";");
    out.writeln("//spacer-img generieren");
    out.writeln("  spacerImg=document.createElement(\"img\");");
    out.writeln("  spacerImg.src=img_spacer;");
    out.writeln("");
    out.writeln("");
    // Object divs are 264 pixels wide in IE and 36ex elsewhere.
    out.writeln("  var objectWidth=bw.ie?264:\"36ex\"");
    out.writeln("  var defaultPadding=10 // abstand zw. den elementen, wird f. spacer-bildbreite benoetigt");
    out.writeln("// css klassen");
    out.writeln("  var slctClassSub=\"slctSubj\"");
    out.writeln("  var slctClassPra=\"slctPra\"");
    out.writeln("  var slctClassObj=\"slctObj\"");
    out.writeln("  var inptClassObj=\"txtfldSuche\"");
    out.writeln("  var  imgPlusClass=\"imgPlus\"");
    out.writeln("  var  imgMinusClass=\"imgPlus\"");
    out.writeln("  var checkboxClass=\"chkBx\" //Klassenname CSS checkbox-feld");
    out.writeln("  var inptDivClassSubj=\"txtfldDivSubj\"; //Klassenname div um inputfelder");
    out.writeln("  var inptDivClassPre=\"txtfldDivPra\"; //Klassenname div um checkboxen");
    out.writeln("  var inptDivClassObj=\"txtfldDivObj\"; //Klassenname div um checkboxen");
    out.writeln("  var lineDivClass=\"lineDiv\"");
    out.writeln("  var checkBoxDiv=\"chkBxDiv\";");
    out.writeln("  // zuordnung InputtypNummer -> InputTypName");
    // Indexed by objectInputTyp: types 1 and 3 create input elements and 2 a select; 0 and 4 take
    // no element name from here.
    out.writeln("  var inputName=new Array(\"\",\"input\",\"select\",\"input\",\"\",\"input\")");
    // These names must equal the PREFIX_ constants that extractQuery reads.
    out.writeln("  var varNameSubject=\"searchSubj_\"");
    out.writeln("  var varNamePredicate=\"searchPra_\"");
    out.writeln("  var varNameObject=\"searchObj_\"");
    out.writeln("  var varNameObjectCheckboxes=\"searchObjCheck_\"");
    out.writeln("  var newDiv=new Array() //in newDiv werden alle 'Suchlinien' gespeichert");
    out.writeln("");
    out.writeln("");
    out.writeln("");
    out.writeln("");
    out.writeln("function init() {");
    out.writeln("    for(i=0;i<defaultLineNumber;i++) {");
    out.writeln("        setTimeout(\"createNextInputLine()\",10)");
    out.writeln("    }");
    out.writeln("    if(bw.moz) resizeBuggFix()");
    out.writeln("}");
    out.writeln("} catch (e) {}");
    out.writeln("</script>");
  }

  /**
   * Writes the current query's presets: for each fragment the field's index in _orderedFields, the
   * operator's index in its sorted list, and the value in the form the script expects for its
   * type.
   */
  private void renderQueryAsScript(RequestContext context, HtmlWriter out)
      throws IOException {
    String ENUM_SEPARATOR = "|";
    out.writeln("    var defaultSubject=new Array();");
    out.writeln("    var defaultPredicate=new Array();");
    out.writeln("    var defaultObject=new Array();");
    out.writeln("    var defaultLineNumber=" + _query.size());
    for (int f = 0; f < _query.size(); f++) {
      QueryFragment frag = _query.getFragment(f);
      List ops = (List) _orderedOperators.get(frag.getField());
      Map values = (Map) _orderedValues.get(frag.getValues());
      out.writeln( "     defaultSubject[" + f + "]="
          + _orderedFields.indexOf(frag.getField()));
      out.writeln( "     defaultPredicate[" + f + "]="
          + ops.indexOf(frag.getOperator()));
      out.write(   "     defaultObject[" + f + "]=");
      Object value = frag.getValue();
      // A single enum value is wrapped in an array so it takes the index branch, like multienum.
      if("enum".equals(frag.getValueType())) {
        value = new String[] { (String) value };
      }
      if (value instanceof String) {
        out.write("\"");
        out.write(StringUtils.escape(value.toString()));
        out.write("\"");
      } else if (value instanceof String[] && values != null) {
        List keys = new LinkedList(values.keySet());
        String[] selected = (String []) value;
        out.write("\"");
        for (int i = 0; i < selected.length; i++) {
          out.write(i == 0 ? "" : ENUM_SEPARATOR);
          out.write(Integer.toString(keys.indexOf(selected[i])));
        }
        out.write("\"");
      } else if (value instanceof Date) {
        out.write("new Array(\"");
        out.write(StringUtils.escape(_dateField.formatDate((Date) value)));
        out.write("\",\"");
        out.write(StringUtils.escape(_dateField.getButton().getValue()));
        out.write("\")");
      } else {
        // Any other value, including null, is written as an empty string.
        out.write("\"\"");
      }
      out.write("\n");
    }
  }

  /**
   * Writes the subject array: one entry per ordered field with its localized title and, per sorted
   * operator, the label, a value-type code and the options, in the same order extractQuery uses to
   * read posted indices back.
   */
  private void renderFieldsAsScript(RequestContext context, HtmlWriter out)
      throws IOException {
    out.writeln("subject=new Array()");
    List locales = context.getPreferredLocales();
    for (int i = 0, ii = _orderedFields.size(); i < ii; i++) {
      AbstractField field = (AbstractField) _orderedFields.get(i);
      List ops = (List) _orderedOperators.get(field);
      out.write("subject[" + i + "]={name:\"");
      out.write(field.getTitle(), locales);
      out.write("\", predicate:new Array(");

      int operatorIndex = 0;
      for (Iterator ts = ops.iterator(); ts.hasNext(); operatorIndex++) {
        Operator op = (Operator) ts.next();
        String type = op.getValueType(field);
        // Value types map to codes the script switches on: none 0, string and text 1, enum 2,
        // multienum 3, date 4; an unknown type also gives 0.
        int typeId = 0;
        if (type == null) {
          typeId = 0;
        } else if ("string".equals(type)) {
          typeId = 1;
        } else if ("text".equals(type)) {
          typeId = 1;
        } else if ("enum".equals(type)) {
          typeId = 2;
        } else if ("multienum".equals(type)) {
          typeId = 3;
        } else if ("date".equals(type)) {
          typeId = 4;
        }

        out.write(operatorIndex == 0 ? "" : ",");
        out.write("{name:\"");
        out.write(op.getLabel(), locales);
        out.write("\", objectInputTyp:" + typeId);

        Map values = (Map) _orderedValues.get(op.getValues(field));

        if (typeId == 4 && "date".equals(type)) {
          // the date field's HTML is passed to the script as a string
          StringWriter writer = new StringWriter();
          HtmlWriter htmlWriter = new HtmlWriter(writer);
          // The shared DateField is rendered for each date operator; the script renames each
          // copy's inputs per line.
          renderDateField(context, htmlWriter);
          htmlWriter.close();
          out.write(",options:\"");
          // Escaped so the HTML fits into a JavaScript string literal.
          out.write(StringUtils.escape(writer.toString()));
          out.write("\"");
        }

        // Options follow the LinkedHashMap order, so an option's position is the index the script
        // posts; LocalizedString values are written in the preferred locales, others through
        // toString.
        if (values != null) {
          out.write(",options: new Array(");
          for (Iterator opt = values.values().iterator(); opt.hasNext(); ) {
            out.write("{name:\"");
            Object optionValue = opt.next();
            if (optionValue instanceof LocalizedString) {
              out.write((LocalizedString) optionValue, locales);
            } else {
              out.write(optionValue.toString());
            }
            out.write("\"}");
            out.write(opt.hasNext() ? "," : "");
          }
          out.write(")");
        }
        out.write("}");
      }
      out.writeln(")}");
    }
  }

  private void renderDateField(RequestContext context, HtmlWriter out)
      throws IOException {
    _dateField.render(context, out);
  }

  /**
   * Ties a DateField subpage to one query fragment: a committed date is stored in that fragment,
   * and the listener is removed from the field either way, so the shared date field does not later
   * write into a stale fragment.
   */
  static class FragmentListener implements SubpageField.Listener {
    private QueryFragment _fragment;

    FragmentListener(QueryFragment fragment) {
      _fragment = fragment;
    }

    public void returningFromFieldSubpage(RequestContext context,
                                          SubpageField field, boolean committed) {
      if (committed) {
        _fragment.setValue(field.getFieldValue());
      }
      field.setListener(null);
    }
  }

}
