/*
 * Holds a component's named children and routes dotted action strings down the tree. dispatch
 * takes the text before the first SEPARATOR as a child name and hands the rest to that child, so
 * "form.ok" reaches child "form" with "ok". update, validateInput and dispatchSubmitButtons fan
 * out to the children that are FormComponents. searchForName builds the chain of names from this
 * container down to a given component. Every method touching the children map is synchronized on
 * the container, and children sit in a HashMap, so their visiting order is not fixed.
 */
package com.belbelio.libs.page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractContainer implements Component {
  private final String _name;

  /**
   * Maps each child's name to the child; a name appears at most once per container.
   */
  private final Map    _children;

  protected AbstractContainer(final String name) {
    Util.checkName(name);

    _children = new HashMap();

    _name = name;
  }

  public final String getName() {
    return _name;
  }

  /**
   * A second child with an existing name is rejected with IllegalArgumentException; addOrReplace
   * skips this check and overwrites.
   */
  protected synchronized void add(final Component c)
    throws IllegalArgumentException
  {
    final String name = c.getName();

    if (_children.containsKey(name)) {
      throw new IllegalArgumentException(
        "Component name already used: " + name
      );
    }

    addOrReplace(c);
  }

  protected synchronized void addOrReplace(final Component c) {
    _children.put(c.getName(), c);
  }

  protected synchronized void remove(final String name) {
    if (_children != null) {
      _children.remove(name);
    }
  }

  /**
   * A null action is ignored. An unknown first segment raises InvalidRequestException; a known
   * child gets the remainder, or null when there is none.
   */
  public synchronized void dispatch(
    final String         action,
    final RequestContext ctx
  ) throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    if (action == null) {
      return;
    }

    final String[] splittedAction = splitAction(action);

    final Component c = (Component) _children.get(splittedAction[0]);

    if (c == null) {
      throw new InvalidRequestException(
        "The requested component is unknown: " + action + " - " + splittedAction[0] + " in not found in " + _name
      );
    }

    c.dispatch(splittedAction[1], ctx);
  }

  /**
   * Splits at the first separator only: "a.b.c" gives ["a", "b.c"], while "a." and "a" both give
   * ["a", null].
   */
  private String[] splitAction(String action) {
    String[] result = new String[2];

    int i = action.indexOf(SEPARATOR);

    if (i == -1) {
      result[0] = action;
    }
    else {
      result[0] = action.substring(0, i);

      String remaining = action.substring(i + 1);

      if(remaining.length() > 0) {
        result[1] = remaining;
      }
    }

    return result;
  }

  protected synchronized void update(final RequestContext ctx)
    throws InvalidRequestException, IOException
  {
    if (_children != null) {
      for (Iterator i = _children.values().iterator(); i.hasNext(); ) {
        final Object component = i.next();
        if (component instanceof FormComponent) {
          ((FormComponent)component).update(ctx);
        }
      }
    }
  }

  protected final Map getChildren() {
    return _children;
  }

  /**
   * Depth-first search returning this container's name followed by the names down to c, for
   * example ["page", "form", "ok"], or null if c is not below it. Lists returned for this
   * container or a direct child are fixed-size.
   */
  public synchronized List searchForName(Component c) {
    if (c == this) {
      return Collections.singletonList(_name);
    }

    for (Iterator i = _children.values().iterator(); i.hasNext(); ) {
      final Component child = (Component)i.next();

      if (c == child) {
        return Arrays.asList(new String[] { _name, child.getName() });
      }

      List subResult = child.searchForName(c);

      if (subResult != null) {
        List result = new ArrayList();

        result.add(_name);
        result.addAll(subResult);

        return result;
      }
    }

    return null;
  }

  /**
   * Calls validateInput on every FormComponent child even after one fails, and returns true only
   * if none failed; with no such children it returns true.
   */
  protected synchronized boolean validateInput() {
    boolean allValid = true;
    if (_children != null) {
      for (Iterator i = _children.values().iterator(); i.hasNext(); ) {
        final Object child = i.next();
        if ((child instanceof FormComponent) 
          && !((FormComponent)child).validateInput()) 
        {
          allValid = false;
        }
      }
    }
    return allValid;
  }
  
  protected synchronized void dispatchSubmitButtons(final RequestContext ctx) 
    throws InvalidRequestException, IOException, OutOfSequenceException, PageException{
    if (_children != null) {

      // Iterate over a copy, dispatching may modify the children
      final List saveChildren = new ArrayList(_children.values());

      for (Iterator i = saveChildren.iterator(); i.hasNext(); ) {
        final Object component = i.next();
        if (component instanceof FormComponent) {
          ((FormComponent)component).dispatchSubmitButtons(ctx);
        }
      }
    }
  }

  public synchronized String toString() {
    return "{ name = '" + _name + "', children = " + _children + " }";
  }
}
