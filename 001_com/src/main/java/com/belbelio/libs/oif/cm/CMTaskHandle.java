package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.cm.CMTaskAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The handle of a workflow task, by its id.
 */
public class CMTaskHandle extends CMHandle {

	private static final List TASK_FIELDS = Arrays.asList(new String[] {"id", "objectId", "type",
		"responsible", "comment"});

	private final CMObjectManager _manager;
	private final XMLAPIConfig _config;
	private final XMLAPIClient _client;
	private CMTask _task;

	/**
	 * Creates the handle of the task with the given id.
	 *
	 * @param task the task, or null if it is fetched later
	 */
	CMTaskHandle(CMObjectManager manager, XMLAPIConfig config, XMLAPIClient client, String id, CMTask task) {
		super(id);
		_manager = manager;
		_config = config;
		_client = client;
		_task = task;
	}

	/**
	 * Returns the handles of the tasks of the user of a manager: those for the user and for the
	 * user's groups.
	 */
	static List fetchTaskHandles(CMObjectManager manager, XMLAPIConfig config, XMLAPIClient client)
			throws OifException {
		String login = client.getLogin();
		List responsible = new ArrayList();
		responsible.add(login);
		CMUser user = manager.getUserManager().fetchUser(login);
		for (Iterator i = user.getGroupHandles().iterator(); i.hasNext();) {
			responsible.add(((CMGroupHandle) i.next()).getName());
		}
		Map where = new HashMap();
		where.put("responsible", responsible);
		List records;
		try {
			records = new CMTaskAccessor(config, client).mgetWhere(where, TASK_FIELDS);
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
		List handles = new ArrayList(records.size());
		for (Iterator i = records.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			handles.add(new CMTaskHandle(manager, config, client, CMFieldValues.string(fields, "id"),
					new CMTask(manager, fields)));
		}
		return handles;
	}

	/**
	 * Fetches the task.
	 *
	 * @throws TaskDoesNotExistException if there is no such task (any more)
	 */
	public synchronized CMTask fetchTask() throws OifException {
		if (_task == null) {
			try {
				_task = new CMTask(_manager,
						new CMTaskAccessor(_config, _client).mget(getIdentifier(), TASK_FIELDS));
			} catch (XMLAPIException e) {
				throw OifErrors.translate(e, OifErrors.TASK, getIdentifier());
			}
		}
		return _task;
	}

	/**
	 * Fetches the task.
	 *
	 * @throws TaskDoesNotExistException if there is no such task (any more)
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchTask();
	}
}
