/*
 * Shows the unreachable link targets reported by the CM link checker, with a status box above the
 * list and a button that starts or stops the checker. prepareListView reads the checker status and
 * builds a single-select list view. computeBasicHandles loads the unreachable URL records, turns
 * each one into an UnreachableLinkDestination and fills three counters, and createNodes wraps
 * those destinations as UnreachableLinkNode rows. The render methods read the cached
 * _linkCheckerStatus and the counters, so the status must be fetched before they run. Selecting a
 * row opens the "LinkSources" subpage for that row.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMLinkCheckerAccessor;
import com.belbelio.libs.jif.cm.LinkCheckerStatus;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnreachableLinkDestinationsPage extends ResultPage implements
    SingleSelectView.SelectionHandler {

  public static final LocalizedString TITLE = new LocalizedMessage(
      "unreachable_links_title","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString BUTTON_START_CHECK = new LocalizedMessage(
      "unreachable_links_button_start_check","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString BUTTON_STOP_CHECK = new LocalizedMessage(
      "unreachable_links_button_stop_check","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_TITLE = new LocalizedMessage(
      "unreachable_links_status_title","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_RUNNING = new LocalizedMessage(
      "unreachable_links_status_running","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_STOPPED = new LocalizedMessage(
      "unreachable_links_status_stopped","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_TOTAL_COUNT = new LocalizedMessage(
      "unreachable_links_status_total_count","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_UNREACHABLE_COUNT = new LocalizedMessage(
      "unreachable_links_status_unreachable_count","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_UNRESOLVED_COUNT = new LocalizedMessage(
      "unreachable_links_status_unresolved_count","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_IS_RUNNING = new LocalizedMessage(
      "unreachable_links_status_is_running","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_STARTED_AT = new LocalizedMessage(
      "unreachable_links_status_started_at","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_PERCENTAGE = new LocalizedMessage(
      "unreachable_links_status_percentage","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString STATUS_INACTIVE_COUNT = new LocalizedMessage(
      "unreachable_links_status_inactive_count","com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString VIEW_DETAILS_MESSAGE = new LocalizedMessage(
      "unreachable_links_show_details","com.belbelio.cm.htmlgui.browse.localizer");

  /**
   * One button serves both actions: its label and what it does depend on the running flag in the
   * last fetched status.
   */
  private final SubmitButton _startStopCheckButton;

  /**
   * Null until fetchCheckerStatus first runs; renderStatus, renderAdditionalSubmitButtons and the
   * button listener all dereference it.
   */
  private LinkCheckerStatus _linkCheckerStatus;
  /**
   * Counters that computeBasicHandles zeroes and then refills. A record with an objType counts as
   * inactive. A record without one counts as unresolved if its URI is internal, and otherwise as
   * an external defect.
   */
  private int _inactiveCount;
  private int _unresolvedCount;
  private int _externalDefectCount;

  public UnreachableLinkDestinationsPage(String name) {
    // The two button flags are combined bitwise, so the result page shows both Close and Refresh.
    super(name, CLOSE_BUTTON | REFRESH_BUTTON, null);
    setTitle(TITLE);
    _startStopCheckButton = new SubmitButton("startStopCheck");
    // The listener is attached once, here; initForm later adds this same button instance to the
    // form, so the listener stays with it.
    addButtonListeners();
  }

  protected void initForm() throws OifException, PageException {
    super.initForm();
    // The same button object is put into the form on every initialisation, keeping the listener
    // from the constructor.
    getForm().addOrReplace(_startStopCheckButton);
  }

  protected String getPanelClass() {
    return "dialog-subtitle"; }

  protected void renderPanel(RequestContext context, HtmlWriter out) throws
      IOException, PageException {
    renderStatus(out, context.getPreferredLocales());
    out.write(VIEW_DETAILS_MESSAGE, context.getPreferredLocales());
  }

  protected void renderAdditionalSubmitButtons(RequestContext context,
      HtmlWriter out) throws IOException {
    super.renderAdditionalSubmitButtons(context, out);
    // The label reflects the status as last fetched, which may lag the checker's real state until
    // the next fetch.
    Html.renderButton(context, out, _startStopCheckButton,
        (_linkCheckerStatus.isRunning() ? BUTTON_STOP_CHECK : BUTTON_START_CHECK)
        .get(context.getPreferredLocales()));
  }

  /**
   * Returns the list unchanged; final, so subclasses cannot filter rows here.
   */
  protected final List filterAffectedNodes(List nodes) {
    return nodes;
  }

  protected void prepareListView(ListViewPage framePage, ViewManager manager)
      throws OifException {
    try {
      // Fetched here so that the panel and the button have a status to render; the XMLAPIException
      // is wrapped to fit the OifException signature.
      fetchCheckerStatus();
    } catch (XMLAPIException e) {
      throw new WrappedXMLAPIException(e);
    }
    SingleSelectView view = new SingleSelectView("view", manager, this,
        true, true) {
      // A row gets a link only if the base view allows it and the target is external, resolved
      // internal, or absolute unresolved internal. Other unresolved internal targets are listed
      // without a link.
      protected boolean isLinked(Node node) {
        UnreachableLinkDestination dest = ((UnreachableLinkNode) node).getUnreachableLinkDestination();
        return super.isLinked(node) && (dest.isExternal()
                || dest.isResolvedInternal() || dest.isAbsoluteUnresolvedInternal());
      }
    };
    view.setRenderIconColumn(Boolean.TRUE);
    framePage.setView(view);
    framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
      public List determineFields(Node node) {
        return Arrays.asList(new ColumnSpecification[] {
            UnreachableLinkNode.PROPERTY_BROKEN_SINCE,
            UnreachableLinkNode.PROPERTY_SOURCES_COUNT,
            UnreachableLinkNode.PROPERTY_LAST_CHECKED,
            UnreachableLinkNode.PROPERTY_TARGET
        });
      }
    });
    view.refineSortOrder(UnreachableLinkNode.PROPERTY_SOURCES_COUNT, false);
    view.refineSortOrder(UnreachableLinkNode.PROPERTY_BROKEN_SINCE, false);
  }

  protected List computeBasicHandles(RequestContext context) throws OifException {
    _inactiveCount = 0;
    _unresolvedCount = 0;
    _externalDefectCount = 0;
    List result = new ArrayList();
    try {
      // Each element is a Map keyed by strings such as "url", "sourceCount" and "objType"; it is
      // cast without checks.
      Iterator it = getAccessor().fetchUnreachableUrls().iterator();
      while (it.hasNext()) {
        Map urlInfo = (Map) it.next();
        PseudoUri uri = new PseudoUri((String) urlInfo.get("url"));
        // A date is taken only when the value is an XMLAPICalendar; any other value, or a missing
        // one, leaves the date null.
        Object anyXmlApiObject = urlInfo.get("lastStatusChange");
        Date brokenSince = null;
        if (anyXmlApiObject instanceof XMLAPICalendar) {
          brokenSince = ((XMLAPICalendar) anyXmlApiObject).getDate();
        }
        anyXmlApiObject = urlInfo.get("lastChecked");
        Date lastChecked = null;
        if (anyXmlApiObject instanceof XMLAPICalendar) {
          lastChecked = ((XMLAPICalendar) anyXmlApiObject).getDate();
        }
        // "sourceCount" must be a numeric string. A missing or non-numeric value makes
        // Integer.parseInt throw, and this method does not catch that.
        int sourceCount = Integer.parseInt((String) urlInfo.get("sourceCount"));
        String type = (String) urlInfo.get("objType");
        // Example: a record with no objType and an internal URI raises _unresolvedCount. With an
        // external URI it raises _externalDefectCount. With any objType it raises _inactiveCount.
        if (type == null) {
          if (uri.isInternal()) {
            _unresolvedCount++;
          } else {
            _externalDefectCount++;
          }
        } else {
          _inactiveCount++;
        }
        String httpCode = (String) urlInfo.get("httpCode");
        String errorMessage = (String) urlInfo.get("errorMessage");
        UnreachableLinkDestination dest = new UnreachableLinkDestination(
            uri, lastChecked, brokenSince, sourceCount, type, httpCode, errorMessage);
        result.add(dest);
      }
      return result;
    } catch (XMLAPIException e) {
      throw new WrappedXMLAPIException(e);
    }
  }

  protected List createNodes(RequestContext context, List handles) throws OifException {
    // Node names are sequential indices "0", "1", … in handle order; every handle must be an
    // UnreachableLinkDestination.
    List nodes = new ArrayList(handles.size());
    int counter = 0;
    for (Iterator i = handles.iterator(); i.hasNext(); ) {
      UnreachableLinkNode node = new UnreachableLinkNode(String.valueOf(counter++),
          (UnreachableLinkDestination) i.next());
      nodes.add(node);
    }
    return nodes;
  }

  private void addButtonListeners() {
    _startStopCheckButton.addSubmitButtonListener(
        new SubmitButtonListener() {
          public void buttonPressed(SubmitButtonEvent event)
              throws PageException, IOException {
            try {
              CMLinkCheckerAccessor accessor = getAccessor();
              // Chooses stop or start from the cached status, not from a fresh read.
              if (_linkCheckerStatus.isRunning()) {
                accessor.stop();
              } else {
                accessor.start();
              }
              // Wait briefly before re-reading the status.
              try {
                // An interrupt cuts the 500 ms pause short and is swallowed, which leaves the
                // thread's interrupt flag cleared.
                Thread.sleep(500);
              } catch (InterruptedException e) {
                // ignore
              }
              // The status is re-read so that the next render shows the new state and the matching
              // button label.
              fetchCheckerStatus();
            } catch (XMLAPIException e) {
              // Turns the XMLAPI failure into a PageException using the event's request context.
              throw BrowseUtil.createPageException(event.getContext(), e);
            }
          }
        });
  }

  private void fetchCheckerStatus() throws XMLAPIException {
    _linkCheckerStatus = getAccessor().getStatus();
  }

  private void renderStatus(HtmlWriter out, List locales) throws IOException {
    // The pattern gives one decimal and at least one integer digit; for example 0.25 formats as
    // "0.3" under half-even rounding, and 30.833 as "30.8".
    DecimalFormat percentageFormat = new DecimalFormat("#0.0");
    renderBoxStart(out, locales);
    renderKeyValuePair(out, locales, STATUS_IS_RUNNING,
        (_linkCheckerStatus.isRunning() ? STATUS_RUNNING : STATUS_STOPPED).get(locales));
    renderKeyValuePair(out, locales, STATUS_STARTED_AT,
        _linkCheckerStatus.getStartedAt());
    renderKeyValuePair(out, locales, STATUS_PERCENTAGE,
       new StringBuffer().append(percentageFormat.format(calcCheckedPercentage())).append("%")
            .toString());
    // The total comes from the checker status, whereas the next three counts come from the list
    // fetched in computeBasicHandles.
    renderKeyValuePair(out, locales, STATUS_TOTAL_COUNT,
        new StringBuffer().append("")
            .append(_linkCheckerStatus.getCountOfExternalUrls()).toString());
    renderKeyValuePair(out, locales, STATUS_UNREACHABLE_COUNT,
        new StringBuffer().append(_externalDefectCount).toString());
    renderKeyValuePair(out, locales, STATUS_UNRESOLVED_COUNT,
        new StringBuffer().append(_unresolvedCount).toString());
    renderKeyValuePair(out, locales, STATUS_INACTIVE_COUNT,
        new StringBuffer().append(_inactiveCount).toString());
    renderBoxEnd(out);
  }

  /**
   * Builds a new accessor on each call from the system XMLAPI configuration and the client of the
   * session's current user.
   */
  private CMLinkCheckerAccessor getAccessor() {
    return new CMLinkCheckerAccessor(
        SystemInfo.getInstance().getXmlapiConfig(),
        SessionData.getInstance().getUserInfo().getClient());
  }

  private double calcCheckedPercentage() {
    // Guards against dividing by zero: with no external URLs the page shows "0.0%".
    if (_linkCheckerStatus.getCountOfExternalUrls() == 0) {
      return 0;
    } else {
      // Example: 45 checked out of 60 gives 100 × 0.75 = 75.0. The double cast keeps integer
      // division from truncating the ratio to 0.
      return 100. * ((double) _linkCheckerStatus.getCountOfCheckedExternalUrls()
          / _linkCheckerStatus.getCountOfExternalUrls());
    }
  }

  private void renderBoxStart(HtmlWriter out, List locales) throws IOException {
    out.write("<fieldset><legend>");
    out.write(STATUS_TITLE, locales);
    out.writeln("</legend>");
    out.writeln("<table class='ov'>");
  }

  private void renderBoxEnd(HtmlWriter out) throws IOException {
    out.writeln("</table>");
    out.writeln("</fieldset>");
    Html.renderVerticalSpacing(out);
  }

  private void renderKeyValuePair(HtmlWriter out, List locales,
      LocalizedString key, String value) throws IOException {
    out.writeln("<tr>");
    out.write("<td class='ov' style='width: 18em;'>");
    out.write(key, locales);
    out.write(":</td>\n<td class='ov'>");
    out.write(value);
    out.writeln("</td>\n</tr>");
  }

  public void handleSelection(RequestContext context, Node selection)
      throws IOException, PageException {
    // Passes the selected node, together with the current view manager, as input for the subpage.
    GuiSubpage.BasicInputData data = new GuiSubpage.BasicInputData(
        getInputData().getManager(), selection, false, null);
    Subpage.enter(context, "LinkSources", data, null, this, Boolean.FALSE);
  }

  /**
   * Returns true, so cancelling from this page reloads the parent frame.
   */
  protected boolean getCancelMustReloadParentFrame() {
    return true;
  }
}
