/*
 * Event passed to link button listeners, with the button as source, its name as read at
 * construction, and the request context of the click.
 */
package com.belbelio.libs.page;

import java.util.EventObject;

public class LinkButtonEvent extends EventObject {
  private static final long serialVersionUID = 1960730963992036586L;
        
  private final String _buttonName;
  private final RequestContext _context;
  
  public LinkButtonEvent(final LinkButton button, final RequestContext context) {
    super(button);
    
    _buttonName = button.getName();
    
    _context = context;
  }

  public RequestContext getContext() {
    return _context;
  }
  
  public String getButtonName() {
    return _buttonName;
  }
  
  public String toString() {
    return getClass().getName() + " " + _buttonName;
  }
}
