/*
 * Menu item that lists the configured roles the current user may take and switches the session's
 * current role when one is chosen. It is unavailable when the currentRole preference is fixed or
 * when the system defines no roles. getEntries builds one SwitchToRoleEntry for each role
 * available to the user. Executing an entry stores that role in the session preferences, resets
 * the view, reloads it from preferences and refreshes the page.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.ActionEntry;
import com.belbelio.cm.htmlgui.browse.menu.Context;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.EntryBar;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuItem;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Renders the menu for role-switching for the current user.
 *
 */
public class SwitchRole extends AbstractItem implements MenuItem, InsetItem
{


    /**
     * Filled from the system preferences on the first getRoles call and not fetched again for the
     * lifetime of this item.
     */
    private List _roles = null;

    public boolean isAvailable(ViewManager viewManager)
    {
        // switch only if role not fixed
        if (SessionData.getInstance().getPreferences().isFixed("currentRole")) {
            return false;
        }
        // Checks the full system role list, not only the roles the current user may take; the
        // per-user filtering happens in getEntries.
        return super.isAvailable(viewManager) && !getRoles().isEmpty();
    }

    public List getEntries(Entry anchor, ViewManager viewManager)
    {
        CMUser currentUser = SessionData.getInstance().getUserInfo().getUser();
        List roles = getRoles();
        List subentries = new ArrayList(roles.size());
        Iterator i = roles.iterator();
        while (i.hasNext()) {
            Role r = (Role)i.next();
            // A role the current user cannot take gets no entry.
            if (r.isAvailableFor(currentUser)) {
                subentries.add(new SwitchToRoleEntry(anchor.getId(), r));
            }
        }

        return subentries;
    }

    private List getRoles()
    {
        if (_roles == null) {
            _roles = SystemInfo.getInstance().getSystemPreferences().getAllRoles();
        }
        return _roles;
    }

    // entry for one role
    private static class SwitchToRoleEntry implements ActionEntry
    {

        private final String _id;
        private final Role _role;

        public SwitchToRoleEntry(String anchorId, Role role)
        {
            // The entry id is the anchor id with the role name appended; for example, anchor
            // "roles" and role "editor" give "roleseditor", which distinguishes the roles under
            // one anchor.
            _id = new StringBuffer().append(anchorId).append(role.getName()).toString();
            _role = role;
        }

        public LocalizedString getTitle()
        {
            return _role.getTitle();
        }

        public boolean isAvailable(Context context, ViewManager viewManager)
        {
            return true;
        }

        /**
         * Compares the session's current role with this entry's role, so exactly the active role's
         * entry is checked when it is among the entries.
         */
        public boolean isChecked(ViewManager viewManager)
        {
            return SessionData.getInstance().getPreferences().getCurrentRole().equals(_role);
        }

        public boolean isExclusive()
        {
            return true;
        }

        public String getIcon(ViewManager viewManager)
        {
            return null;
        }

        /**
         * The role is stored before reset and refreshFromPreferences, so the view is rebuilt for
         * the new role; the page refresh then runs last to show it. The cast requires a
         * BrowseManager.
         */
        public void execute(ViewManager viewManager, RequestContext context) throws IOException
        {
            SessionData.getInstance().getPreferences().setCurrentRole(_role);
            viewManager.reset();
            ((BrowseManager)viewManager).refreshFromPreferences();
            context.getPage().refresh(context);
        }

        public String getDesiredWindow()
        {
            return null;
        }

        public String getDesiredWindowType()
        {
            return null;
        }

        public String getId()
        {
            return _id;
        }

        public String getName()
        {
            return _role.getName();
        }

        public boolean isSeparated()
        {
            return false;
        }

        public boolean isVisible(Role role, Context context)
        {
            return true;
        }

        public List getSubentries(ViewManager viewManager)
        {
            return null;
        }

        public boolean isReplacedBySubentries()
        {
            return false;
        }

        public boolean isMainMenu()
        {
            return false;
        }

        public void merge(Entry entry, EntryBar creatorBar)
        {
            // Entries this inset creates on the fly cannot be merged with other menu entries.
            throw new UnsupportedOperationException("merge not allowed on entry created by inset");
        }

    }
}
