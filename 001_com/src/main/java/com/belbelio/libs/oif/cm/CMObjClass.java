package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The definition of an object class: its object type, its attributes and attribute groups, the
 * content types and body editors it allows and the template of its body.
 */
public class CMObjClass {

	private final CMRtcManager _manager;
	private final Map _fields;
	private final LocalizedString _displayTitle;
	private List _attributeGroups;
	private Collection _bodyEditors;

	/**
	 * Creates the class from its loaded fields.
	 */
	CMObjClass(CMRtcManager manager, Map fields, LocalizedString displayTitle) {
		_manager = manager;
		_fields = fields;
		_displayTitle = displayTitle;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return CMFieldValues.string(_fields, "name");
	}

	/**
	 * Returns the title in the installed languages; the name where there is none.
	 */
	public LocalizedString getDisplayTitle() {
		return _displayTitle;
	}

	/**
	 * Returns the type of the objects of the class.
	 */
	public CMObjectType getType() {
		return CMObjectType.getType(CMFieldValues.string(_fields, "objType"));
	}

	/**
	 * Returns the handles of the attributes of the class ({@link CMAttributeHandle}), besides
	 * those every object has.
	 */
	public List getAttributes() {
		return _manager.getAttributeHandles(CMFieldValues.list(_fields, "attributes"));
	}

	/**
	 * Returns the handles of the attributes that must have a value ({@link CMAttributeHandle}).
	 */
	public Set getMandatoryAttributes() {
		return new HashSet(_manager.getAttributeHandles(CMFieldValues.list(_fields, "mandatoryAttributes")));
	}

	/**
	 * Returns the attribute groups of the class ({@link CMAttributeGroup}), in their order.
	 */
	public synchronized List getAttributeGroups() throws OifException {
		if (_attributeGroups == null) {
			_attributeGroups = _manager.fetchAttributeGroups(getName());
		}
		return _attributeGroups;
	}

	/**
	 * Returns the attribute group with the given name, or null if the class has none of that
	 * name.
	 */
	public CMAttributeGroup getAttributeGroup(String name) throws OifException {
		for (Iterator i = getAttributeGroups().iterator(); i.hasNext();) {
			CMAttributeGroup group = (CMAttributeGroup) i.next();
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns the specs of the editors of the body ({@link CMEditFieldSpec}) the class offers, in
	 * its order; editors the GUI does not know are left out.
	 */
	public synchronized Collection getBodyEditors() {
		if (_bodyEditors == null) {
			_bodyEditors = new ArrayList();
			for (Iterator i = CMFieldValues.list(_fields, "availableBlobEditors").iterator(); i.hasNext();) {
				CMEditFieldSpec spec = CMRtcManager.createEditFieldSpec(i.next() + "Editor");
				if (spec != null) {
					_bodyEditors.add(spec);
				}
			}
		}
		return _bodyEditors;
	}

	/**
	 * Returns the name of the template that renders the body, or null if the body is edited
	 * directly.
	 */
	public String getBodyTemplateName() {
		return CMFieldValues.string(_fields, "bodyTemplateName");
	}

	/**
	 * Returns the content types (file extensions) the contents may have; empty if any is allowed.
	 */
	public List getContentTypes() {
		return CMFieldValues.list(_fields, "validContentTypes");
	}

	/**
	 * Tells whether the contents may have the given content type (file extension).
	 */
	public boolean isAcceptableContentType(String contentType) {
		return getContentTypes().isEmpty() || getContentTypes().contains(contentType);
	}
}
