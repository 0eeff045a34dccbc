/*
 * Keeps the roles parsed from a roles element in an unmodifiable list, so getRoles callers cannot
 * add or remove roles, and finds a role by name.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class RolesRepository {

    protected RolesRepository(List roles) {
        _roles = Collections.unmodifiableList(roles);
    }

    public String toString() {
        return new StringBuffer()
            .append("RolesRepository{roles=").append(_roles).append("}")
            .toString();
    }

    static RolesRepository createInstance(Element rolesElement) throws ParseException {
        return new RolesRepository(Role.createInstances(rolesElement));
    }

    public List getRoles() {
        return _roles;
    }

    /**
     * Linear scan that returns the first role with an equal name; later duplicates are never
     * reached, and an unknown name yields null.
     */
    public Role getRole(String name) {
        for (Iterator i = _roles.iterator(); i.hasNext();) {
            Role r = (Role) i.next();
            if (r.getName().equals(name)) return r;
        }
        return null;
    }

    private final List _roles;

    public static final String ROLES_ELEMENT_NAME = "roles";
}
