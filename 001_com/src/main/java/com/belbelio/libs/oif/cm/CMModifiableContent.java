package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A copy of a content whose fields and attribute values may be changed (through
 * {@link CMAttributeValue#setValue(Object)} and the streaming of the body); {@link #store()}
 * sends the changed ones to the CM. Only the working content may be stored, by its editor.
 */
public class CMModifiableContent extends CMDetailedContent {

	/**
	 * Creates the copy from the loaded fields.
	 */
	CMModifiableContent(CMObjectManager manager, CMContentHandle handle, Map fields) {
		super(manager, handle, new HashMap(fields));
	}

	/**
	 * Returns the names of the attributes of the content.
	 */
	public Set getSupportedAttributeNames() {
		return values().keySet();
	}

	/**
	 * Changes the title.
	 */
	public void setTitle(String title) throws OifException {
		getAttributeValue("title").setValue(title);
	}

	/**
	 * Changes the content type (the file extension of the body). If the kind of body (HTML,
	 * text, binary) changes with it, the body becomes empty until it is uploaded.
	 */
	public void setType(String contentType) throws OifException {
		String oldType = string("contentType");
		getAttributeValue("contentType").setValue(contentType);
		getFields().put("contentType", contentType);
		if (isHtmlType(oldType) != isHtmlType(contentType) || isTextType(oldType) != isTextType(contentType)) {
			putValue(createBodyValue(contentType, null));
		}
	}

	/**
	 * Sends the changed values to the CM.
	 */
	public void store() throws OifException {
		Map changes = new HashMap();
		for (Iterator i = values().values().iterator(); i.hasNext();) {
			CMAttributeValue value = (CMAttributeValue) i.next();
			if (value.isChanged()) {
				changes.put(value.getName(), value.getWireValue());
			}
		}
		if (!changes.isEmpty()) {
			getManager().storeContentFields(getId(), string("objectId"), changes);
		}
	}
}
