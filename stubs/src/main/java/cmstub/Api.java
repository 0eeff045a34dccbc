package cmstub;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers request payloads of the XML API: checks the credentials, then runs each request's
 * commands (X-where, X-get, X-set, X-create, X-delete, X-types, X-action) against the entities
 * and writes one response per request with its codes; stores and returns the streams that travel
 * by ticket. See the wire format notes in {@link Codec}.
 */
public class Api {

	private final Store _store;
	private final Map _entities;

	/**
	 * Creates the API over a store.
	 *
	 * @param store the store
	 * @param entities the entities by wire name
	 */
	public Api(Store store, Map entities) {
		_store = store;
		_entities = entities;
	}

	/**
	 * Answers one payload. Payloads are served one at a time.
	 *
	 * @param in the request payload
	 * @return the response payload
	 */
	public Document process(InputStream in) {
		Document answer = Codec.newDocument();
		Element root = answer.createElement("payload");
		answer.appendChild(root);
		synchronized (_store) {
			try {
				Element payload = Codec.parse(in).getDocumentElement();
				if (!payload.getNodeName().equals("payload")) {
					throw new ApiException(ApiException.SYNTAX_ERROR, "root element must be payload");
				}
				copyAttribute(payload, root, "app");
				copyAttribute(payload, root, "api-version");
				Context ctx = authenticate(text(payload, "login"), text(payload, "password"),
						text(payload, "session"));
				for (Iterator i = Codec.children(payload).iterator(); i.hasNext();) {
					Element request = (Element)i.next();
					if (request.getNodeName().equals("request")) {
						runRequest(ctx, request, Codec.append(root, "response", null));
					}
				}
			} catch (ApiException e) {
				while (root.getFirstChild() != null) {
					root.removeChild(root.getFirstChild());
				}
				appendError(root, e).setAttribute("level", "payload");
			}
		}
		return answer;
	}

	/**
	 * Stores an uploaded stream for an authenticated login.
	 *
	 * @param login the login
	 * @param password the password, or null
	 * @param content the bytes
	 * @param contentType their MIME type
	 * @return the ticket id
	 * @throws ApiException if the credentials are refused
	 */
	public String upload(String login, String password, byte[] content, String contentType)
			throws ApiException {
		synchronized (_store) {
			authenticate(login, password, null);
			return _store.putStream(content, contentType);
		}
	}

	/**
	 * Returns a stored stream for an authenticated login.
	 *
	 * @param login the login
	 * @param password the password, or null
	 * @param ticket the ticket id
	 * @return {byte[] content, String contentType}
	 * @throws ApiException if the credentials are refused, NO_ENTRY for an unknown ticket
	 */
	public Object[] download(String login, String password, String ticket) throws ApiException {
		synchronized (_store) {
			authenticate(login, password, null);
			Object[] stream = _store.getStream(ticket);
			if (stream == null) {
				throw new ApiException(ApiException.NO_ENTRY, "no stream " + ticket);
			}
			return stream;
		}
	}

	private static void copyAttribute(Element from, Element to, String name) {
		if (from.hasAttribute(name)) {
			to.setAttribute(name, from.getAttribute(name));
		}
	}

	private static String text(Element parent, String name) {
		Element e = Codec.child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * Checks the credentials of a payload or stream request: the login must exist and not be
	 * locked; a password, if sent, must match (the GUI is a trusted client and may send the login
	 * alone).
	 *
	 * @param login the login
	 * @param password the password, or null
	 * @param sessionId the session id, or null
	 * @return the context of the request
	 * @throws ApiException UNKNOWN_LOGIN, WRONG_PASSWORD, USER_LOCKED
	 */
	public Context authenticate(String login, String password, String sessionId) throws ApiException {
		Map user = login == null ? null : (Map)_store.table("user").get(login.trim());
		if (user == null) {
			throw new ApiException(ApiException.UNKNOWN_LOGIN, "unknown login '" + login + "'");
		}
		if (password != null && !password.equals(UserEntity.passwordOf(user))) {
			throw new ApiException(ApiException.WRONG_PASSWORD, "wrong password for " + login);
		}
		if (Boolean.TRUE.equals(user.get("userLocked"))) {
			throw new ApiException(ApiException.USER_LOCKED, "user " + login + " is locked");
		}
		String id = sessionId == null ? "" : sessionId.trim();
		Map session = id.length() == 0 ? null : _store.session(id, login.trim());
		return new Context(_store, login.trim(), session == null ? null : id, session);
	}

	/**
	 * Runs the commands of one request in order; a where sets the selection that the following
	 * commands of the same entity work on.
	 */
	private void runRequest(Context ctx, Element request, Element response) {
		List selection = null;
		String selectedEntity = null;
		for (Iterator i = Codec.children(request).iterator(); i.hasNext();) {
			Element command = (Element)i.next();
			Node before = response.getLastChild();
			String name = command.getNodeName();
			int dash = name.indexOf('-');
			Entity entity = dash < 0 ? null : (Entity)_entities.get(name.substring(0, dash));
			String verb = name.substring(dash + 1);
			try {
				if (entity == null) {
					throw new ApiException(ApiException.UNKNOWN_COMMAND, "unknown command " + name);
				}
				if (!entity.getName().equals(selectedEntity)) {
					selection = null;
				}
				if (verb.equals("where")) {
					selection = entity.select(ctx, conditions(command));
					selectedEntity = entity.getName();
				} else if (verb.equals("create")) {
					okWithKey(response, entity, entity.create(ctx, entity.decodeValues(command)));
				} else if (verb.equals("types")) {
					List types = entity.types(ctx);
					Codec.append(ok(response), "types", types);
				} else if (verb.equals("get") || verb.equals("set") || verb.equals("delete")
						|| entity.isPerEntity(verb)) {
					List targets = selection != null ? selection : implicitSelection(ctx, entity, verb, command);
					for (Iterator j = targets.iterator(); j.hasNext();) {
						runOn(ctx, entity, verb, command, j.next(), response);
					}
				} else {
					appendResult(response, entity.action(ctx, verb, null, command));
				}
			} catch (ApiException e) {
				appendError(removeAfter(response, before), e);
			}
		}
	}

	/**
	 * Removes what a failed command appended to the response.
	 */
	private static Element removeAfter(Element response, Node last) {
		while (response.getLastChild() != last) {
			response.removeChild(response.getLastChild());
		}
		return response;
	}

	/**
	 * The selection of a per-entity command without a where: the entity named by the key
	 * parameter.
	 */
	private List implicitSelection(Context ctx, Entity entity, String verb, Element command)
			throws ApiException {
		Element key = entity.getPrimaryKey() == null ? null : Codec.child(command, entity.getPrimaryKey());
		if (key == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, entity.getName() + "-" + verb + " needs a where");
		}
		Map conditions = new LinkedHashMap();
		conditions.put(entity.getPrimaryKey(), Collections.singletonList(Codec.text(key)));
		return entity.select(ctx, conditions);
	}

	private void runOn(Context ctx, Entity entity, String verb, Element command, Object target,
			Element response) {
		Node before = response.getLastChild();
		try {
			if (target instanceof Entity.Missing) {
				throw new ApiException(entity.getNotFoundCode(), target + " not found");
			}
			Map record = (Map)target;
			if (verb.equals("get")) {
				entity.get(ctx, record, command, ok(response));
			} else if (verb.equals("set")) {
				entity.set(ctx, record, entity.decodeValues(command));
				okWithKey(response, entity, record);
			} else if (verb.equals("delete")) {
				entity.delete(ctx, record);
				okWithKey(response, entity, record);
			} else {
				appendResult(response, entity.action(ctx, verb, record, command));
			}
		} catch (ApiException e) {
			appendError(removeAfter(response, before), e);
		}
	}

	private static void okWithKey(Element response, Entity entity, Map record) {
		Element entityElement = Codec.append(ok(response), entity.getName(), null);
		Codec.append(entityElement, entity.getPrimaryKey(), record.get(entity.getPrimaryKey()));
	}

	/**
	 * Reads the conditions of an X-where: name to the texts of its (repeated) children.
	 */
	private static Map conditions(Element where) {
		Map conditions = new LinkedHashMap();
		for (Iterator i = Codec.children(where).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			List values = (List)conditions.get(e.getNodeName());
			if (values == null) {
				values = new ArrayList();
				conditions.put(e.getNodeName(), values);
			}
			values.add(Codec.text(e));
		}
		return conditions;
	}

	/**
	 * Appends the result of an action: a &lt;result&gt; element the action built itself (for a
	 * value with attributes, e.g. a date with its text in the user's format) as it is, any other
	 * value encoded into a new one.
	 */
	private static void appendResult(Element response, Object result) {
		if (result instanceof Element && ((Element)result).getNodeName().equals("result")) {
			ok(response).appendChild(response.getOwnerDocument().importNode((Element)result, true));
		} else {
			Codec.append(ok(response), "result", result);
		}
	}

	private static Element ok(Element response) {
		Element code = Codec.append(response, "code", null);
		code.setAttribute("status", "200");
		return code;
	}

	private static Element appendError(Element parent, ApiException e) {
		Element code = Codec.append(parent, "code", null);
		code.setAttribute("status", String.valueOf(e.getStatus()));
		Codec.append(code, "error", e.getMessage()).setAttribute("status", String.valueOf(e.getStatus()));
		return code;
	}
}
