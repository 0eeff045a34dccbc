package cmstub;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The content service: path based access to the files of the objects' edited and released
 * contents (see {@link ObjectLookup}). Files travel by ticket.
 */
public class ContentServiceEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public ContentServiceEntity(String name) {
		super(name, null, null);
	}

	/**
	 * The actions index(released) (the paths, one per line), fetch(path, released) (a ticket),
	 * putEdited(path, blob, contentType) and deactivate(path).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("index")) {
			StringBuffer index = new StringBuffer();
			boolean released = Boolean.TRUE.equals(param(request, "released", Codec.BOOLEAN, false));
			for (Iterator i = ObjectLookup.paths(ctx, released).iterator(); i.hasNext();) {
				index.append(i.next()).append('\n');
			}
			return index.toString();
		}
		String path = (String)param(request, "path", Codec.STRING, true);
		if (verb.equals("fetch")) {
			boolean released = Boolean.TRUE.equals(param(request, "released", Codec.BOOLEAN, false));
			Object[] file = ObjectLookup.file(ctx, path, released);
			return new Ticket(ctx.store().putStream((byte[])file[0], (String)file[1]));
		} else if (verb.equals("putEdited")) {
			Object blob = param(request, "blob", null, true);
			Object[] stream = blob instanceof Ticket ? ctx.store().getStream(((Ticket)blob).getId()) : null;
			if (stream == null) {
				throw new ApiException(ApiException.NO_ENTRY, "no stream for the file at " + path);
			}
			ObjectLookup.putEdited(ctx, path, (byte[])stream[0]);
			return null;
		} else if (verb.equals("deactivate")) {
			ObjectLookup.deactivate(ctx, path);
			return null;
		}
		return super.action(ctx, verb, record, request);
	}
}
