package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.libs.page.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A dotted path of sub ids whose first element is the root, so a root id has depth 0. Every sub id
 * goes through Util.checkName on the way in.
 */
public class NodeId extends SearchNodeId {

  private NodeId(String[] subIds) {
    super(subIds);
  }

  public NodeId(String id) {
    this(parseId(id));
  }

  public NodeId(NodeId parentId, String subId) {
    super(appendSubId(parentId.getSubIds(), subId));
  }

  /**
   * Only strict ancestors count: "a.b" is the parent id of "a.b.c" but not of "a.b" itself or of
   * "a.bc".
   */
  public boolean isParentIdOf(NodeId childId) {
    if (childId.getSubIds().length > getSubIds().length) {
      String[] csi = getSubIds(childId.getSubIds(), 0, getSubIds().length);
      return Arrays.equals(csi, getSubIds());
    }
    return false;
  }

  public NodeId getParentId() {
    // A root id has no parent, so null is returned.
    return getSubIds().length == 1 ? null : new NodeId(getSubIds(getSubIds(), 0, getSubIds().length - 1));
  }

  public int getDepth() {
    return getSubIds().length - 1;
  }

  /**
   * Computes the first node id, whose tree contains both passed node ids. Both ids are brought
   * to the same depth and then walked up until they match; null is returned if the roots differ.
   */
  public static NodeId computeCommonRootId(NodeId id1, NodeId id2) {
    for (; id1.getDepth() > id2.getDepth(); id1 = id1.getParentId()) {
    }
    for (; id2.getDepth() > id1.getDepth(); id2 = id2.getParentId()) {
    }
    // With equal depths the whole ids are compared, and the walk stops at the first match.
    for (; id1 != null && !Arrays.equals(id1.getSubIds(), id2.getSubIds()); id1 = id1.getParentId(), id2 = id2.getParentId()) {
    }
    return id1;
  }

  private static String[] parseId(String id) {
    List result = new ArrayList();
    // StringTokenizer skips empty tokens, so "a..b" parses as two sub ids. Input without any token
    // is rejected by the SearchNodeId constructor.
    StringTokenizer tokens = new StringTokenizer(id, SEPARATOR);
    while (tokens.hasMoreTokens()) {
      String subId = tokens.nextToken();
      Util.checkName(subId);
      result.add(subId);
    }
    String[] subids = new String[result.size()];
    result.toArray(subids);
    return subids;
  }

  private static String[] appendSubId(String[] subIds, String subId) {
    Util.checkName(subId);
    String[] result = new String[subIds.length + 1];
    System.arraycopy(subIds, 0, result, 0, subIds.length);
    result[result.length - 1] = subId;
    return result;
  }

}
