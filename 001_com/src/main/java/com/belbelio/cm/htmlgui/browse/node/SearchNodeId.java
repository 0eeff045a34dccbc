/*
 * An id made of one or more sub ids, written as a string joined with ".". The hash is computed
 * once from that string form. Equality also requires the same runtime class, so a SearchNodeId and
 * a NodeId are never equal even with identical sub ids.
 */
package com.belbelio.cm.htmlgui.browse.node;

import java.util.Arrays;

public class SearchNodeId {

  protected static final String SEPARATOR = new String(new char[]{'.'});
  private final String[] _subIds;
  private final int _hashCode;

  protected SearchNodeId(String[] subIds) {
    if (subIds.length == 0) {
      throw new IllegalArgumentException("List of sub ids must not be empty!");
    }
    _subIds = subIds;
    // The hash is cached from the string form; for example, {"a","b"} hashes as "a.b".
    _hashCode = toString().hashCode();
  }

  protected String[] getSubIds() {
    return _subIds;
  }

  String getRootId() {
    return _subIds[0];
  }

  /**
   * Drops the first sub id, so "a.b.c" gives "b.c"; an id with only one sub id gives null.
   */
  SearchNodeId getRelativeId() {
    if (_subIds.length == 1) {
      return null;
    } else {
      return new SearchNodeId(
          getSubIds(_subIds, 1, _subIds.length));
    }
  }

  public String getSubId() {
    return _subIds[_subIds.length - 1];
  }

  public boolean equals(Object obj) {
    // Compares by exact class, not instanceof.
    if (obj.getClass() == getClass()) {
      return Arrays.equals(_subIds, ((SearchNodeId) obj)._subIds);
    }
    return false;
  }

  public int hashCode() {
    return _hashCode;
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < _subIds.length; ++i) {
      if (i > 0) {
        result.append(SEPARATOR);
      }
      result.append(_subIds[i]);
    }
    return result.toString();
  }

  /**
   * Copies the elements from start up to but not including end; for example, start 1 and end 3
   * yield two elements.
   */
  protected static String[] getSubIds(String[] subIds, int start, int end) {
    String[] result = new String[end - start];
    System.arraycopy(subIds, start, result, 0, end - start);
    return result;
  }

}
