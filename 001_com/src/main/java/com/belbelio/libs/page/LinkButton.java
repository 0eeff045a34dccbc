/*
 * A clickable link that builds an action URI pointing at itself; when that URI is requested, it
 * checks the page count and notifies its listeners.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkButton implements Component {
  private final String _name;

  private final Control _control;

  private final List    _listeners;

  public LinkButton(final String name) throws IllegalArgumentException {
    _name      = name;
    _control   = new Control();
    _listeners = new ArrayList(1);
  }

  public final String getName() {
    return _name;
  }

  public List searchForName(Component c) {
    if (c == this) {
      return Collections.singletonList(_name);
    }
    else {
      return null;
    }
  }

  public String getHrefUri(final Page page) {
    return getHrefUri(page, null);
  }

  /**
   * With restriction PAGE, the current render count is added under "pc". A map passed in receives
   * that entry itself, and a new map is made when it is null. The page then adds the action
   * parameter to a copy, and the whole URI is HTML-encoded.
   */
  public String getHrefUri(final Page page, Map attributes) {
    final int sequenceRestriction = _control.getSequenceRestriction();

    if (sequenceRestriction != Control.NONE) {
      if (attributes == null) {
        attributes = new HashMap(1);
      }

      if (sequenceRestriction == Control.PAGE) {
        attributes.put(Control.PAGE_COUNT, Integer.toString(page.getRenderCount()));
      }
    }

    return StringUtils.encodeAsHtml(page.getActionUri(this, attributes).toString());
  }

  /**
   * Equal listeners are added only once and are notified in the order added.
   */
  public synchronized void addLinkButtonListener(final LinkButtonListener l) {
    if (!_listeners.contains(l)) {
      _listeners.add(l);
    }
  }

  public synchronized void dispatch(
      final String action,
      final RequestContext requestContext
    ) throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    // The action remainder is not used; after the sequence check passes, every listener receives
    // one shared event.
    _control.enforceSequence(requestContext);

    final LinkButtonEvent ev = new LinkButtonEvent(
      this, requestContext
    );

    for (Iterator i = _listeners.iterator(); i.hasNext(); ) {
      final LinkButtonListener l = (LinkButtonListener) i.next();
      l.buttonPressed(ev);
    }
  }

  public String toString() {
    return "{ name=" + _name + "}";
  }
}
