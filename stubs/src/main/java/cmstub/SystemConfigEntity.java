package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * The system configuration: a tree addressed by dotted keys (gui.webDav, export, ...), read
 * whole or as the text of a leaf, plus the installed languages and the valid time zones.
 */
public class SystemConfigEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public SystemConfigEntity(String name) {
		super(name, null, null);
	}

	private static Element element(Context ctx, String key) throws ApiException {
		Element e = ctx.store().config(key);
		if (e == null) {
			throw new ApiException(ApiException.NO_ENTRY, "no system configuration " + key);
		}
		return e;
	}

	/**
	 * The actions: getElements(key) answers the subtree, getTexts(key) the text of a leaf
	 * (NO_ENTRY when the key does not exist), installedLanguages, validTimeZones.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("getElements")) {
			return element(ctx, (String)param(request, "key", Codec.STRING, true));
		} else if (verb.equals("getTexts")) {
			return element(ctx, (String)param(request, "key", Codec.STRING, true)).getTextContent();
		} else if (verb.equals("installedLanguages")) {
			return ctx.store().installedLanguages();
		} else if (verb.equals("validTimeZones")) {
			List zones = new ArrayList(Arrays.asList(TimeZone.getAvailableIDs()));
			Collections.sort(zones);
			return zones;
		}
		return super.action(ctx, verb, record, request);
	}
}
