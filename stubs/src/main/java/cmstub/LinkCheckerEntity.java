package cmstub;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The link checker (table linkChecker, key url): one record per link destination with what the
 * checker found (reachable, httpCode, errorMessage, lastChecked, lastStatusChange), how many
 * links point to it (sourceCount) and, for an internal destination that is an inactive object,
 * its objType. A check goes through the external URLs (those with a scheme) at one URL per
 * second and stops by itself; the stand-in reaches no network, so a check confirms the stored
 * findings and only renews lastChecked.
 */
public class LinkCheckerEntity extends Entity {

	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:");

	private static final long MILLIS_PER_URL = 1000L;

	private boolean _running;

	private Date _startedAt;

	private int _checked;

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public LinkCheckerEntity(String name) {
		super(name, "linkChecker", "url");
		declareType(Codec.DATE, new String[] {"lastChecked", "lastStatusChange"});
		declareType(Codec.BOOLEAN, new String[] {"reachable"});
	}

	private List externalUrls(Context ctx) {
		List result = new ArrayList();
		for (Iterator i = records(ctx).iterator(); i.hasNext();) {
			Map record = (Map)i.next();
			if (SCHEME.matcher((String)record.get("url")).find()) {
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * Lets the running check go as far as the time since its start allows.
	 */
	private void advance(Context ctx) {
		if (!_running) {
			return;
		}
		List urls = externalUrls(ctx);
		long elapsed = System.currentTimeMillis() - _startedAt.getTime();
		int done = (int)Math.min(urls.size(), elapsed / MILLIS_PER_URL);
		for (int i = _checked; i < done; i++) {
			((Map)urls.get(i)).put("lastChecked", new Date(_startedAt.getTime() + (i + 1) * MILLIS_PER_URL));
		}
		_checked = done;
		_running = done < urls.size();
	}

	/**
	 * The actions status, start, stop and unreachableUrls (maps without the unknown values).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		advance(ctx);
		if (verb.equals("status")) {
			Map status = new LinkedHashMap();
			status.put("isRunning", Boolean.valueOf(_running));
			status.put("countOfExternalUrls", new Integer(externalUrls(ctx).size()));
			status.put("countOfCheckedExternalUrls", new Integer(_checked));
			status.put("startedAt", _startedAt);
			return status;
		} else if (verb.equals("start")) {
			_running = true;
			_startedAt = new Date();
			_checked = 0;
			return null;
		} else if (verb.equals("stop")) {
			_running = false;
			return null;
		} else if (verb.equals("unreachableUrls")) {
			List result = new ArrayList();
			String[] keys = {"url", "lastStatusChange", "lastChecked", "sourceCount", "objType",
				"httpCode", "errorMessage"};
			for (Iterator i = records(ctx).iterator(); i.hasNext();) {
				Map url = (Map)i.next();
				if (!Boolean.TRUE.equals(url.get("reachable"))) {
					Map entry = new LinkedHashMap();
					for (int k = 0; k < keys.length; k++) {
						if (url.get(keys[k]) != null) {
							entry.put(keys[k], url.get(keys[k]));
						}
					}
					result.add(entry);
				}
			}
			return result;
		}
		return super.action(ctx, verb, record, request);
	}
}
