package cmstub;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * The licence manager of the stand-in. It holds no licence: every licence check is refused. It
 * answers the licence serial given as data in the seed and ends sessions on logout.
 */
public class LicenseEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public LicenseEntity(String name) {
		super(name, null, null);
	}

	/**
	 * The actions: check(product, version) always fails with NO_LICENSE; serial answers the
	 * seed's licenseSerial; logout ends the payload's session.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("check")) {
			throw new ApiException(ApiException.NO_LICENSE, "no licence for "
					+ param(request, "product", Codec.STRING, false) + " "
					+ param(request, "version", Codec.STRING, false));
		} else if (verb.equals("serial")) {
			return ctx.store().server("licenseSerial");
		} else if (verb.equals("logout")) {
			if (ctx.sessionId() != null) {
				ctx.store().endSession(ctx.sessionId());
			}
			return null;
		}
		return super.action(ctx, verb, record, request);
	}
}
