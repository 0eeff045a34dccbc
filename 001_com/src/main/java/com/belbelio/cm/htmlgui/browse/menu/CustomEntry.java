package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.CustomItem;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.OutOfSequenceException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry which is based on a custom component.
 */
public class CustomEntry extends ItemEntry implements Drawable, Component {

  private final ViewManager _manager;

  /**
   * @param item the custom item which is wrapped by this entry
   * @param manager mandatory for getting the component
   */
  public CustomEntry(CustomItem item, ViewManager manager) {
    super(item);
    _manager = manager;
  }

  public boolean validate() {
    // The item must really be a CustomItem, because getComponent and render cast it without
    // checking.
    return super.validate() && getItem() instanceof CustomItem;
  }

  private Component getComponent() {
    return ((CustomItem)getItem()).getComponent(_manager);
  }

  public void render(RequestContext context, HtmlWriter out) throws IOException {
    getComponent(); // obtains the component for the manager before rendering
    ((Drawable)getItem()).render(context, out);
  }

  public String getName() {
    // The name is always the generated hex ID and ignores any configured name attribute. A
    // configured entry can therefore merge into this one only if its name equals that ID.
    return getId();
  }

  /**
   * Works on a copy, so the component's own list is never changed. The first path element is
   * replaced by this entry's name, for example [x, y] becomes ["1f", y]. A null result is passed
   * through.
   */
  public synchronized List searchForName(Component c) {
    List names = getComponent().searchForName(c);
    if (names != null) {
      names = new ArrayList(names);
      names.set(0, getName());
    }
    return names;
  }

  public void dispatch(String action, RequestContext context)
      throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    getComponent().dispatch(action, context);
  }

}
