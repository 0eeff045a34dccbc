package cmstub;

import java.security.SecureRandom;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The auth code the GUI passes to the online help as version id: an opaque random code, kept for
 * the session (a new one per request without a session).
 */
public class AuthCodeEntity extends Entity {

	private final SecureRandom _random = new SecureRandom();

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public AuthCodeEntity(String name) {
		super(name, null, null);
	}

	/**
	 * The action fetch answers the code.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (!verb.equals("fetch")) {
			return super.action(ctx, verb, record, request);
		}
		String code = ctx.session() == null ? null : (String)ctx.session().get("authCode");
		if (code == null) {
			code = Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
			if (ctx.session() != null) {
				ctx.session().put("authCode", code);
			}
		}
		return code;
	}
}
