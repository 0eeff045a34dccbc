/*
 * Wraps a group handle as a browse node, keeping the group's member set and whether the current
 * user may edit it. refreshInternal fills the member set, so getMembers returns null until a
 * refresh runs with a handle present.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMUserHandle;

import java.io.IOException;
import java.util.Set;

/**
 * People node representing a group.
 */
public class GroupNode extends PeopleNode {
    /**
     * Null until the first groupIsEditable call; nothing here resets it, so later refreshes keep
     * the first answer.
     */
    private Boolean _isEditable;
    private Set _users;

    public GroupNode(NodeSet nodeSet, Node parent, final CMGroupHandle handle) throws OifException, IOException {
        super(nodeSet, parent, handle);
    }

    public boolean dependsOn(Node other) {
        // A user node whose group handles include this group counts as a dependency; otherwise the
        // parent class decides.
        if (other instanceof UserNode && ((UserNode) other).getGroupHandles().contains(getPeopleHandle())) {
            return true;
        }
        return super.dependsOn(other);
    }

    Set getMembers() {
        return _users;
    }

    public boolean groupIsEditable() throws OifException {
        fetchPermissions();
        return _isEditable.booleanValue();
    }

    protected void refreshInternal() throws OifException {
        super.refreshInternal();
        if (getPeopleHandle() != null) {
            _users = ((CMGroupHandle) getPeopleHandle()).fetchGroup().getMembers();
        }
    }

    private void fetchPermissions() throws OifException {
        if (_isEditable == null) {
            CMUserHandle currentUser = CMSystemInfo.getInstance().getUser().getHandle();
            CMGroupHandle group = (CMGroupHandle) getPeopleHandle();
            // True only when the group allows edits and the current user owns it.
            _isEditable = group.isEditable()
                    ? Boolean.valueOf(currentUser.fetchIsOwnerOf(group))
                    : Boolean.FALSE;
        }
    }

    protected void refreshBackendInternal(int depth) {
        final CMGroupHandle groupHandle = (CMGroupHandle) getPeopleHandle();
        // Drops the user manager's entry for this group by name; depth is not used.
        groupHandle.getUserManager().forgetGroup(groupHandle.getName());
    }
}
