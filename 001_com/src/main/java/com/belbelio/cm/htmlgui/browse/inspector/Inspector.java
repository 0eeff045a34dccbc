/*
 * Configured bean that describes what to show for a content object: an overview view that must be
 * set and an optional ordered list of detail views. It can be limited to a set of object class
 * names or to one object type, and also to a set of role names. afterPropertiesSet checks that the
 * overview is set and that at most one of objType and objClasses is set. InspectorRegistry uses
 * the restriction checks and isValid to choose among the inspectors.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

public class Inspector extends AbstractBean
        implements InspectorConfig, InitializingBean {

	private View _overview;
	private String _objType;
	private Set _objClasses;
	private Set _roles;
	private List _details;


	View getOverview() {
		return _overview;
	}


	public void setOverview(View view) {
		_overview = view;
	}

	public List getDetails() {
		return _details;
	}

	public void setDetails(List details) {
		_details = details;
	}

	public void setObjType(String objType) {
		_objType = objType;
	}

	public void setObjClasses(Set objClasses) {
		_objClasses = objClasses;
	}

	public void setRoles(Set roles) {
		_roles = roles;
	}

	/**
	 * A null set places no restriction. A non-null role set rejects a null role. objClassHandle
	 * must be non-null when class names are configured.
	 */
	boolean isValid(CMObjClassHandle objClassHandle, Role role) {
		return (_objClasses == null
					|| _objClasses.contains(objClassHandle.getName()))
				&& (_roles == null
					|| (role != null && _roles.contains(role.getName())));
	}

	/**
	 * A null _objType matches any type. objType must be non-null when a type is configured.
	 */
	boolean isValid(CMObjectType objType, Role role) {
		return (_objType == null || _objType.equals(objType.getName()))
				&& (_roles == null
					|| (role != null && _roles.contains(role.getName())));
	}

	public void afterPropertiesSet() throws Exception {
		if (_overview == null) {
			throw new IllegalStateException(
					"The property 'overview' is not set.");
		}
		// The two restrictions exclude each other, so an inspector is searched either by class or
		// by type.
		if (_objType != null && _objClasses != null) {
			throw     new IllegalStateException(
					"Both properties 'objType' and 'objClasses' are set.");
		}
	}

	public boolean hasObjClassRestriction() {
		return _objClasses != null;
	}

	public boolean hasObjTypeRestriction() {
		return _objType != null;
	}


	/**
	 * The list order decides which view is first; DetailBrowser falls back to it.
	 */
	public View getFirstDetailView() throws NoSuchViewException {
		checkForDetailViews();
		return (View) _details.get(0);
	}

	public boolean hasDetailViews() {
		return _details != null && !_details.isEmpty();
	}

	/**
	 * The first view with a matching name wins, so a later duplicate name is never returned.
	 */
	public View getDetailView(String name) throws NoSuchViewException {
		checkForDetailViews();
		for (Iterator i = _details.iterator(); i.hasNext();) {
			View view = (View) i.next();
			if (view.getName().equals(name)) {
				return view;
			}
		}
		throw new NoSuchViewException("There is no details view named '"
				+ name + "' configured for the inspector '" + getId() + "'");
	}


	private void checkForDetailViews() throws NoSuchViewException {
		if (!hasDetailViews()) {
			throw new NoSuchViewException(
					"There is no details view configured "
					+ "for the inspector '" + getId() + "'");
		}
	}

}
