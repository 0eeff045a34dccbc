/*
 * Represents one user in the people browser on top of PeopleNode. refreshInternal loads the user
 * through its handle and caches the groups, email address and owner login that getPropertyValue
 * and getGroupHandles later return. The email wrapper is built lazily on the first EMAIL lookup
 * after each refresh. The two edit flags are fetched together on the first permission query and
 * then kept; refreshInternal does not reset them.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeProperty;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.util.EmailAddressString;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserNode extends PeopleNode {

    private Boolean _prefsEditable;
    private Boolean _userEditable;
    private String _ownerLogin;
    private String _email;
    private EmailAddressString _emailProperty;
    private Set _groups;

    public UserNode(NodeSet nodeSet, Node parent,
                    CMUserHandle userHandle) throws OifException, IOException {
        super(nodeSet, parent, userHandle);
    }

    public boolean dependsOn(Node other) {
        // Any GroupNode whose member set holds this node's handle counts as a dependency; every
        // other node falls back to PeopleNode's rule.
        if ((other instanceof GroupNode) &&
                ((GroupNode)other).getMembers().contains(getPeopleHandle())) {
            return true;
        } else {
            return super.dependsOn(other);
        }
    }

    /**
     * Holds the set from the last refreshInternal, and stays null until a refresh has run with a
     * non-null handle.
     */
    Set getGroupHandles() {
        return _groups;
    }

    public Comparable getPropertyValue(NodeProperty property, List locales) {
        if (property == NodeProperty.OWNER) {
            return _ownerLogin;
        } else if (property == NodeProperty.EMAIL) {
            // Only the first locale in the list is used, so the list must not be empty here; a
            // null address returns null.
            if ((_emailProperty == null) && (_email != null)) {
                _emailProperty = new EmailAddressString(_email, (Locale)locales.get(0));
            }
            return _emailProperty;
        } else {
            return super.getPropertyValue(property, locales);
        }
    }

    public boolean userIsEditable() throws OifException {
        // Fetching first guarantees both flags are non-null before unboxing.
        fetchPermissions();
        return _userEditable.booleanValue();
    }

    public boolean userPreferencesAreEditable() throws OifException {
        fetchPermissions();
        return _prefsEditable.booleanValue();
    }

    protected void refreshInternal() throws OifException {
        super.refreshInternal();
        if (getPeopleHandle() != null) {
            CMUser user = ((CMUserHandle)getPeopleHandle()).fetchUser();
            _groups = user.getGroupHandles();
            _email = user.getEmailAddress();
            // Cleared so the next EMAIL lookup rebuilds the wrapper from the new address.
            _emailProperty = null;
            // A user with no owner yields null for the OWNER property.
            _ownerLogin = (user.getOwner() == null) ? null : user.getOwner().getLogin();
        }
    }

    private void fetchPermissions() throws OifException {
        // A null _prefsEditable is the only sign that nothing was fetched yet; both flags are
        // always set together.
        if (_prefsEditable == null) {
            CMUserHandle currentUser =
                    CMSystemInfo.getInstance().getObjectManager().getCurrentUser();
            CMUserHandle user = (CMUserHandle)getPeopleHandle();
            _prefsEditable = currentUser.fetchIsOwnerOf(user);
            // Editing the user needs both ownership and an editable handle: an owner of a
            // non-editable user gets prefs true but user false.
            _userEditable = (user.isEditable()) ?
                    _prefsEditable : Boolean.FALSE;
        }
    }

    protected void refreshBackendInternal(int depth) {
        CMUserHandle userHandle = (CMUserHandle)getPeopleHandle();
        // Removes the user cached under this login in the user manager, so a later fetch goes back
        // to the backend.
        userHandle.getUserManager().forgetUser(userHandle.getLogin());
    }
}
