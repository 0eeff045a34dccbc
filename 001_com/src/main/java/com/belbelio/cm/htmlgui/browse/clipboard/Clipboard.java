package com.belbelio.cm.htmlgui.browse.clipboard;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.htmlgui.SessionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds node ids rather than nodes. The ids are resolved against a NodeSet on each read, so nodes
 * missing from that set are skipped.
 */
@SuppressWarnings("unchecked")
public class Clipboard {
  private final static Log _log = LogFactory.getLog(Clipboard.class);

  public static final Mode COPY = new Mode("copy");
  public static final Mode CUT = new Mode("cut");

  private final List _nodeIds = new ArrayList();
  /**
   * A new clipboard is in COPY mode. Only store changes the mode, and clear keeps it.
   */
  private Mode _mode = COPY;

  /**
   * Created on first use and kept in the session data under the class name, so later calls in the
   * same session get the same instance.
   */
  public static Clipboard getInstance(SessionData sessionData) {
    Clipboard clipboard = (Clipboard) sessionData.get(Clipboard.class.getName());
    if ( clipboard == null ) {
      clipboard = new Clipboard();
      sessionData.put(Clipboard.class.getName(), clipboard);
    }
    return clipboard;
  }

  /**
   * @return true, if there are no valid nodes in the clipboard.
   */
  public boolean isEmpty(NodeSet nodes) {
    // Counts as empty when no stored id resolves in the given set, even if ids are still stored.
    for(Iterator iter = _nodeIds.iterator(); iter.hasNext();) {
      NodeId nodeId = (NodeId) iter.next();
      Node node = nodes.searchNode(nodeId);
      if(node != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true, if clipboard mode is Clipboard.CUT,
   * false otherwise.
   */
  public boolean isCut() {
    return _mode == CUT;
  }

  public void clear() {
    _nodeIds.clear();
  }

  /**
   * @return a new(!) List of all clipboard nodes that can
   * be found in the given node set.
   */
  public List getNodes(NodeSet nodes) {
    ArrayList result = new ArrayList();
    for(Iterator iter = _nodeIds.iterator(); iter.hasNext();) {
      NodeId nodeId = (NodeId) iter.next();
      Node node = nodes.searchNode(nodeId);
      if( node != null ) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * @return a new(!) List of the node ids which were in
   * the clipboard when getNodeIds() was called.
   */
  public List getNodeIds() {
    return new ArrayList(_nodeIds);
  }

  /**
   * Replaces the whole previous content and mode.
   */
  public void store(List nodeIds, Mode cutOrCopy) {
    _log.debug(cutOrCopy + ": " + nodeIds);
    _nodeIds.clear();
    _nodeIds.addAll(nodeIds);
    _mode = cutOrCopy;
  }

  public void remove(Node node) {
    // Matches the stored entry by the node's identifier.
    _nodeIds.remove(node.getIdentifier());
  }

  /**
   * Modes are compared by identity. The private constructor means COPY and CUT are the only
   * instances.
   */
  public static class Mode {
    private String _message;

    private Mode(String message) {
      _message = message;
    }

    public String toString() {
      return _message;
    }
  }

}
