/*
 * Contract for named page-tree nodes; an action is a path of names joined by SEPARATOR, routed
 * down through dispatch.
 */
package com.belbelio.libs.page;

import java.io.IOException;
import java.util.List;

public interface Component {
  char SEPARATOR = '.';

  String getName();

  List searchForName(Component c);

  void dispatch(final String action, final RequestContext ctx)
    throws InvalidRequestException, IOException, OutOfSequenceException, PageException;
}
