/*
 * Base for iframe pages whose body is a single BrowseComponent supplied by a subclass. init must
 * store a ViewManager before dispatching when the page was built as requiring one;
 * prepareForDispatching enforces this. Before rendering, the component is attached to the page and
 * prepared. The main part and the onload script are then delegated to it. Path info carries
 * encoded state only when the manager is a BrowseManager.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseComponent;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.IframePage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class IframeComponentPage extends IframePage {
  private ViewManager _manager;
  private boolean _isManagerRequired; 

  protected IframeComponentPage(String name, boolean isManagerRequired)
      throws IllegalArgumentException {
    super(name);
    _isManagerRequired = isManagerRequired;
    _manager = null;
  }
  
  public void init(ViewManager manager, Page topLevelPage) {
    // The manager is assigned before the check, so a rejected null still overwrites any earlier
    // manager, and super.init is then skipped.
    _manager = manager;
    
    if (manager == null && _isManagerRequired) {
      throw new IllegalArgumentException("ViewManager is null.");
    }
    
    super.init(topLevelPage);
  }
  
  public final ViewManager getViewManager() {
    return _manager;
  }
  
  protected abstract BrowseComponent getComponent();
  
  public void prepareForDispatching(RequestContext context)
  throws PageException {
    // A null manager serves as the marker for init not having been called. For pages that do not
    // require a manager this check never fails.
    if (_manager == null && _isManagerRequired) {
      throw new IllegalStateException("'init' has not been called yet.");
    }  
  }
  
  protected void prepareForRendering(RequestContext context)
      throws IOException, PageException {
    BrowseComponent component = getComponent();
    // A missing component is an error only here. getOnLoadScript and renderMainPart treat null as
    // "nothing to render".
    if (component == null) {
      throw new IllegalStateException("The inner component is not set.");
    }
    
    addOrReplace(component);
    component.prepareForRendering(context);
  }
  
  protected String getPathInfo() {
    // Any manager other than a BrowseManager, including null, gives null path info.
    return (_manager instanceof BrowseManager ? 
            ((BrowseManager) _manager).encodeStateInPathInfo() : null);
  }
  
  protected String getOnLoadScript() {
    BrowseComponent component = getComponent();
    return (component == null ? null : component.getOnLoadScript());    
  }
  
  protected void renderMainPart(RequestContext context, HtmlWriter out)
      throws IOException, PageException {
    BrowseComponent component = getComponent();
    if (component != null) {
      component.render(context, out);
    }
  }
}
