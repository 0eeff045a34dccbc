/*
 * Renders a quick-search form and turns its submission into a search page. getComponent creates
 * the form for each manager, with one optional "query" text field. render draws it with an
 * onsubmit script that opens the search window itself. buttonPressed builds a query from the field
 * and enters the "Search" subpage. isAvailable resolves the configured field and operator for the
 * active mode and caches them on first success; buttonPressed reads that cache, so isAvailable
 * must have succeeded before a submission is handled.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.menu.registry.CustomItem;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.search.AbstractField;
import com.belbelio.libs.oif.search.GenericQuery;
import com.belbelio.libs.oif.search.Operator;
import com.belbelio.libs.oif.search.QueryFragment;
import com.belbelio.libs.oif.search.SESObjectQuery;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * Quick search box shown in a menu: a text field plus a submit button. The form of each browse page
 * is built lazily by getComponent and then reused.
 */
public class SearchPanel extends CustomItem
    implements InitializingBean, SubmitButtonListener {

  private String _cmFieldName;
  private String _cmOperatorId;
  private String _sesFieldName;
  private String _sesOperatorId;
  private AbstractField _queryField;
  private Operator _queryOperator;

  public SearchPanel() {
    super();
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.page.Drawable#render(
   *        com.belbelio.libs.page.RequestContext, com.belbelio.libs.page.HtmlWriter
   *      )
   */
  public void render(RequestContext context, HtmlWriter out) throws IOException {
    // getComponent must have run first, because the page has no form until then.
    Form form = getForm();
    TextField field = (TextField) form.get("query");
    String uri = form.getEncodedActionUriString(context);

    // Splits off any fragment so the form's GET parameters go before it: for "/p/x#top" the prefix
    // is "/p/x" and the postfix "#top", giving "/p/x?" + params + "#top"; without a '#' the
    // postfix is empty.
    int hashpos = uri.indexOf('#');
    boolean hasHash = hashpos != -1;
    String uriPrefix = hasHash ? uri.substring(0, hashpos) : uri;
    String uriPostfix = hasHash ? uri.substring(hashpos, uri.length()) : "";

    // The for loop has an empty body, and its condition walks the form's child nodes until it
    // reaches an element node (nodeType 1) named with the field's fully qualified name; that
    // element's value is then trimmed of leading and trailing whitespace. The script ends by
    // calling ow with the built uri and the same window name and type literals SearchAction uses,
    // then returns false so the browser does not submit the form itself.
    String query =
      "var uri = '" + uriPrefix + "?' + npsFormToGetQuery(this) "
      + "+ '" + uriPostfix + "'; "
      // find the query input element among the form's children
      + "var v='', current=null;  for (current= this.firstChild; "
      + "current != null && ( current.nodeType!=" + 1 + " "
      + "|| current.name != '" + field.getFullyQualifiedName(context) + "')  "
      + "; current= current.nextSibling ) {  } "
      + "v = current.value.replace(/^[\\s]+/g,'').replace(/[\\s]+$/g,'');"

      + "  {ow(uri,'"
      + "nps_search_page" + "','"
      + "s" + "'); return false;}";

    Map<String, String> formAttributes = Collections.singletonMap("onsubmit", query);
    Html.renderForm(context, out, form, "a", form.getName(),
                    "_self", formAttributes);
    field.render(context, out);
    SubmitButton button = (SubmitButton) form.get("ok");
    // With an icon, the button is an image input named by the icon plus ".png", with the title as
    // its text; otherwise it is a text button labelled with the localized "button_ok" string.
    if (getIcon(getManager()) != null) {
      Html.renderImageInput(context, out, button, getIcon(getManager()) + ".png", "search", 
                            getTitle(), getTitle(), true,
                            null, null);
    } else {
      Html.renderMagicButton(context, out, button,
                             BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", "button_ok"));
    }
    out.write("</form>");
  }

  public void setCmFieldName(String fieldName) {
    _cmFieldName = fieldName;
  }

  public void setCmOperatorId(String operatorId) {
    _cmOperatorId = operatorId;
  }

  public void setSesFieldName(String fieldName) {
    _sesFieldName = fieldName;
  }

  public void setSesOperatorId(String operatorId) {
    _sesOperatorId = operatorId;
  }

  public boolean isAvailable(ViewManager manager) {
    if (!super.isAvailable(manager)) return false;
    // After one successful validation the cached pair is reused without another registry lookup,
    // though super.isAvailable is still checked on every call.
    if ((_queryField != null) && (_queryOperator != null)) return true;

    final boolean usesSes = SystemInfo.getInstance().usesSes();
    final SearchRegistry searchRegistry = SystemInfo.getInstance().getSearchRegistry();

    // only cache the lookup once it has been validated
    AbstractField queryField = searchRegistry.getField(usesSes ? _sesFieldName : _cmFieldName);
    Operator queryOperator = searchRegistry.getOperator(usesSes ? _sesOperatorId : _cmOperatorId);

    // Each failure returns before the cache is written, so the next call tries the lookup again.
    if (queryField == null) {
      _log.error("Unknown field configured: " + _cmFieldName);
      return false;
    }
    if (queryOperator == null) {
      _log.error("Unknown operator configured: " + _cmOperatorId);
      return false;
    }
    if (!queryOperator.isAvailableFor(queryField, usesSes ? null : "obj")) {
      _log.error("Unsupported operator "
                 + _cmOperatorId
                 + " for field "
                 + _cmFieldName);
      return false;
    }

    _queryField = queryField;
    _queryOperator = queryOperator;
    return true;
  }

  public void buttonPressed(SubmitButtonEvent event)
      throws PageException, IOException {
    TextField field = (TextField) getForm().get("query");
    // An invalid entry ends handling here, before any query is built.
    if (!field.validateInput()) return;

    String queryString = (String) field.getFieldValue();
    GenericQuery query;

    final SearchRegistry searchRegistry = SystemInfo.getInstance().getSearchRegistry();
    final boolean usesSes = SystemInfo.getInstance().usesSes();

    query = usesSes ? new SESObjectQuery(searchRegistry)
                    : new GenericQuery(searchRegistry, "obj");
    QueryFragment fragment = query.addFragment(0, _queryField.getId(), _queryOperator.getId());

    // An empty entry becomes a null value on the fragment: "" gives null, while "abc" is set as
    // "abc".
    if (queryString.length() > 0) {
      fragment.setValue(queryString);
    } else {
      fragment.setValue(null);
    }

    // Only an IllegalArgumentException from this block is caught; it is logged, and the handler
    // returns normally, without a completed entry into the search page.
    try {
      // This check only runs with assertions enabled. The manager is set by getComponent.
      assert(getManager() != null);
      _log.info("object query " + fragment);
      Subpage.enter(event.getContext(), "Search",
                    new SearchPage.InputData(getManager(), query),
                    null, null, null);
    } catch (IllegalArgumentException e) {
      _log.error(e.getMessage());
    }
  }

  /**
   * Checks if all necessary properties are set.
   *
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   * @throws IllegalStateException if one of the necessary properties is not set
   */
  // ===================== InitializingBean Implementation ========================|
  public void afterPropertiesSet() throws IllegalStateException {
    // Only the CM pair is checked at bean initialization; the SES settings are checked later, when
    // isAvailable looks them up.
    if (_cmFieldName == null) {
      throw new IllegalStateException("Property fieldName is not set!");
    }
    if (_cmOperatorId == null) {
      throw new IllegalStateException("Property operatorId is not set!");
    }
  }
  // ===============================================================================

  // ===================== Component Implementation ===============================|
  public Component getComponent(ViewManager manager) {
    // Built once for each browse page, over the page's own manager.
    Form form = getForm(manager);
    // A new form gets one optional text field named "query", the name that render and
    // buttonPressed look up, and this panel is passed to putForm along with it.
    if (form == null) {
      TextField field = new TextField("query", null, "");
      field.setRequired(false);
      form = putForm(manager, field, this);
    }
    return form;
  }
  // ===============================================================================
}
