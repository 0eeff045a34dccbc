package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.component.ComboField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.IllegalInputException;

import java.util.Iterator;

/**
 * Component for entering an object. Input may be either the path or the ID of the object.
 *
 */
public class ObjectField extends ComboField {

    protected final CMObjectManager _manager;
    
	// this filter is deliberately made accessible to deriving classes 
	protected ObjectNodeFilter _filter;

	/** If set, this handle shall be used as the current object at the entry of the select page (as opposed to the one derived from field contents). **/
	private CMObjectHandle _initialObjHandleForSelect;
	
	private LocalizedString _selectMessage;

	public ObjectField(final String name, final CMObjectManager objManager, final LocalizedString label, final LocalizedString selectMessage) {
        super(name, label, "ObjectSelection", -1, -1);
		assert selectMessage != null;
		_selectMessage = selectMessage;
        _manager = objManager;
        _filter = new ObjectNodeFilter(true, false);
    }

	/** returns an object handle, based on the input string */
	public CMObjectHandle determineObjectHandle(String rawId) {
		if (rawId == null) return null;
		rawId = rawId.trim();
		if ("".equals(rawId)) return null;
		CMObjectHandle result;
		try {
			// The parsed value is discarded; parsing only decides between ID and path.
			Integer.parseInt(rawId);
			result = _manager.getObjectHandle(rawId);
		} catch (NumberFormatException e) {
			// not an int, then simply try to fetch handle by path
			try {
				result = _manager.fetchObjectHandleByPath(rawId, false);
			} catch (ObjectDoesNotExistException ofne) {
				result = null;
			} catch (OifException e1) {
				throw new RuntimeException(e1);
			}
		}
		return result;
	}

	public void setFilter(ObjectNodeFilter filter) {
		_filter = filter;
	}

	public ObjectNodeFilter getFilter() {
		return _filter;
	}
	
	/** Set the object handle to be preselected for any object selection.
	 * If unset (which is default), the field value will be used for  preselection. */
	public void setInitialObjectHandleForSelect(CMObjectHandle objHandle) {
		_initialObjHandleForSelect = objHandle;
	}	

	protected String getSelectButtonImageName() {
		return "btn_browse.png";
	}

	/** Convert the given object handle to its path, or to its object id if the path cannot be fetched. */
	protected String computeRawValue( final Object value) {
		assert value != null;
		if (value instanceof CMObjectHandle) {
			final CMObjectHandle handle = (CMObjectHandle) value;
			String rawValue;
			try {
               final CMMicroObject obj = handle.fetchMiniObject(true);
               rawValue = obj.getPath();
			} catch (OifException e) {
				rawValue = handle.getObjectId();
            }
            return rawValue;
        }

		// Otherwise:
        throw new IllegalArgumentException(new StringBuffer().append("Unsupported value type ")
        		.append(value.getClass().getName()).toString());
	}

	public void setObjectPath(final String path) {
		setFieldValue(determineObjectHandle(path));
	}
	
	public CMMicroObject getObject() throws OifException {
		final CMObjectHandle val = (CMObjectHandle) getFieldValue();
		return (val == null ? null : val.fetchMiniObject(true));
	}

	/** convert the rawValue of the field to an object handle */
	protected Object processInput() throws IllegalInputException {
		final String rawValue = getRawValue();
		Object result;
		// Empty input is handled by the superclass. Non-empty input that resolves to no object is
		// an input error, never a silent null.
		if (rawValue == null || rawValue.length() == 0) {
			result = super.processInput();
		} else {
			result = determineObjectHandle(rawValue);
			if (result == null) {
				throw new IllegalInputException(new LocalizedMessage("object_invalid", "com.belbelio.cm.htmlgui.browse.localizer"));
			}
		}
		return result;
	}
	
	/** Return the data for the object select page. */
	protected Object createSubpageData() {
		// "ib" is passed only when the filter's first accepted type is the image type.
		final String mode = isImageSelection() ? "ib" : null;
		// The typed value takes precedence. The initial handle is used only when the text is blank
		// or resolves to nothing.
		CMObjectHandle handle = determineObjectHandle(getRawValue());
		// if there was none determined, use _initialHandle as backup:
		if (handle == null)
			handle = _initialObjHandleForSelect;
		if (handle != null) {
			String id = handle.getObjectId();
			return new ObjectSelectPage.Data(_selectMessage, id, _filter, mode);
		} else {
			return new ObjectSelectPage.Data(_selectMessage, null, _filter, mode);
		}
	}

	/** Check whether an image can be selected: true if the first object type
	 * accepted by the filter is the image type. */
	protected boolean isImageSelection() {
		final Iterator i = CMObjectType.getTypes().iterator();
		while (i.hasNext()) {
			final CMObjectType type = (CMObjectType) i.next();
			if (_filter.isAcceptable(type)) return type == CMObjectType.IMAGE;
		}
		return false;
	}
	
}
