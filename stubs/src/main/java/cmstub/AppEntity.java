package cmstub;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Facts about the server: its time zone (seed fact timeZone) and its current time.
 */
public class AppEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public AppEntity(String name) {
		super(name, null, null);
	}

	/**
	 * The actions serverTimeZone and serverTime.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("serverTimeZone")) {
			return ctx.store().server("timeZone");
		} else if (verb.equals("serverTime")) {
			return new Date();
		}
		return super.action(ctx, verb, record, request);
	}
}
