/*
 * Menu action that opens the search page with a query already holding one configured field and
 * operator. Two field/operator pairs are configured, and SystemInfo.usesSes() picks which one is
 * active. isAvailable looks up the active pair in the SearchRegistry and stores the result in
 * _queryField and _queryOperator. execute builds its query from those stored values, so
 * isAvailable must have run first, under the same usesSes setting.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.search.AbstractField;
import com.belbelio.libs.oif.search.GenericQuery;
import com.belbelio.libs.oif.search.Operator;
import com.belbelio.libs.oif.search.SESObjectQuery;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;

public class SearchAction extends AbstractActionItem
  implements InitializingBean {

  private String _cmFieldName;
  private String _cmOperatorId;
  private String _sesFieldName;
  private String _sesOperatorId;
  private AbstractField _queryField;
  private Operator _queryOperator;


  public SearchAction() {
    super();
    // Each instance passes the same literal here, so all search actions target one singleton
    // window name.
    setSingletonWindowName("nps_search_page");
  }

  public String getDesiredWindowType() {
    return "s";
  }

  public boolean isAvailable(ViewManager manager, Node affectedNode) {
    final boolean usesSes = SystemInfo.getInstance().usesSes();
    final SearchRegistry searchRegistry = SystemInfo.getInstance().getSearchRegistry();

    if (usesSes) {
      // Missing configuration for the active mode makes the action unavailable, instead of failing
      // later in execute.
      if ((_sesFieldName == null) || (_sesOperatorId == null)) return false;
    } else {
      if ((_cmFieldName == null) || (_cmOperatorId == null)) return false;
    }

    // These fields are overwritten on every call and are the values execute reads, even when a
    // later check below returns false.
    _queryField = searchRegistry.getField(usesSes ? _sesFieldName : _cmFieldName);
    _queryOperator = searchRegistry.getOperator(usesSes ? _sesOperatorId : _cmOperatorId);

    if (_queryField == null) return false;
    if (_queryOperator == null) return false;

    // In non-SES mode the operator is checked against the "obj" query type, the same type execute
    // passes to GenericQuery; in SES mode null is passed instead.
    if (!_queryOperator.isAvailableFor(_queryField, usesSes ? null : "obj")) return false;

    return true;
  }

  public void execute(ViewManager manager,
                      RequestContext context,
                      Node affectedNode,
                      boolean tryToKeepSelection)
      throws IOException, PageException {
    GenericQuery query;
    final boolean usesSes = SystemInfo.getInstance().usesSes();
    final SearchRegistry searchRegistry = SystemInfo.getInstance().getSearchRegistry();

    // The query kind follows the same usesSes flag that isAvailable used; the single fragment at
    // index 0 gets the field and operator ids, and no value is set on it here.
    query = usesSes ? new SESObjectQuery(searchRegistry)
                    : new GenericQuery(searchRegistry, "obj");
    query.addFragment(0, _queryField.getId(), _queryOperator.getId());

    Subpage.enter(context, "Search", new SearchPage.InputData(manager, query), null);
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

  /**
   * Checks if all necessary properties are set.
   *
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   * @throws IllegalStateException if one of the necessary properties is not set
   */
  // ===================== InitializingBean Implementation ========================|
  public void afterPropertiesSet() throws IllegalStateException {
    // Only the CM pair is required at startup; a missing SES pair is caught later by isAvailable
    // returning false.
    if (_cmFieldName == null) {
      throw new IllegalStateException("Property fieldName is not set!");
    }
    if (_cmOperatorId == null) {
      throw new IllegalStateException("Property operatorId is not set!");
    }
  }
  // ===============================================================================
}
