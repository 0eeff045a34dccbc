package com.belbelio.libs.oif.cm;

import com.belbelio.cm.htmlgui.CMErrorCodes;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

/**
 * Turns the failure of a request that reads an entity into the object model's exception.
 */
final class OifErrors {

	/** An object, by id. */
	static final int OBJECT = 0;
	/** A content, by id. */
	static final int CONTENT = 1;
	/** A link, by id. */
	static final int LINK = 2;
	/** A workflow, by name. */
	static final int WORKFLOW = 3;
	/** An attribute, by name. */
	static final int ATTRIBUTE = 4;
	/** An object class, by name. */
	static final int OBJ_CLASS = 5;
	/** A user, by login. */
	static final int USER = 6;
	/** A group, by name. */
	static final int GROUP = 7;
	/** A task, by id. */
	static final int TASK = 8;

	private OifErrors() {
	}

	/**
	 * Returns the exception for the failure of a request that reads the entity of the given kind
	 * with the given id, name or login: an authentication failure becomes
	 * {@link AuthenticationFailedException}; an answer that the entity was not found becomes the
	 * entity's DoesNotExistException; an answer that the user may not read an object becomes
	 * {@link NoReadPermissionException}; anything else is wrapped in a
	 * {@link WrappedXMLAPIException}.
	 */
	static OifException translate(XMLAPIException e, int kind, String id) {
		if (e instanceof XMLAPIAuthenticationException) {
			return new AuthenticationFailedException(e.getLocalizedMessage(), e);
		}
		if (e instanceof XMLAPIServerAnswerException) {
			XMLAPIServerAnswerException answer = (XMLAPIServerAnswerException) e;
			String message = answer.getCode().getErrorMessage();
			if (message == null) {
				message = answer.getCode().toString();
			}
			switch (answer.getErrorCode()) {
			case CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_ENTRY_FOUND:
			case CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_OBJECT_FOUND:
			case CMErrorCodes.ERROR_REFERENCE_OBJCLASS_NOT_FOUND:
				return doesNotExist(kind, message, id);
			case CMErrorCodes.ERROR_PERMISSION_PERMISSION_DENIED:
			case CMErrorCodes.ERROR_PERMISSION_OBJECT_GET_PERMISSION_DENIED:
				if (kind == OBJECT) {
					return new NoReadPermissionException(message, id);
				}
				break;
			default:
				break;
			}
		}
		return new WrappedXMLAPIException(e);
	}

	private static OifException doesNotExist(int kind, String message, String id) {
		switch (kind) {
		case OBJECT:
			return new ObjectDoesNotExistException(message, id);
		case CONTENT:
			return new ContentDoesNotExistException(message, id);
		case LINK:
			return new LinkDoesNotExistException(message, id);
		case WORKFLOW:
			return new WorkflowDoesNotExistException(message, id);
		case ATTRIBUTE:
			return new AttributeDoesNotExistException(message, id);
		case OBJ_CLASS:
			return new ObjClassDoesNotExistException(message, id);
		case USER:
			return new UserDoesNotExistException(message, id);
		case GROUP:
			return new GroupDoesNotExistException(message, id);
		case TASK:
			return new TaskDoesNotExistException(message, id);
		default:
			throw new IllegalArgumentException("Unknown kind " + kind);
		}
	}
}
