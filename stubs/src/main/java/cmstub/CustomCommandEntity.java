package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Custom commands (table customCommand, key name): each names the built-in program it runs and
 * optionally the global permission it needs (execPerm). Programs:
 * <ul>
 * <li>echo: answers its arguments, one per line (lists are flattened);</li>
 * <li>describeObjects: answers path and type of each object whose id is an argument;</li>
 * <li>echoWizard: a wizard of two pages: it asks for a text, then shows it with the objects it
 * was started on (wizard tags npsPage, npsField, npsButton); close or cancel end it.</li>
 * </ul>
 */
public class CustomCommandEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public CustomCommandEntity(String name) {
		super(name, "customCommand", "name");
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("execute");
	}

	/**
	 * The action execute(arguments, attributes, objectIds): runs the command's program and
	 * answers its output.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (!verb.equals("execute")) {
			return super.action(ctx, verb, record, request);
		}
		String execPerm = (String)record.get("execPerm");
		if (execPerm != null) {
			ctx.require(execPerm);
		}
		List arguments = flatten(param(request, "arguments", Codec.LIST, false));
		String program = (String)record.get("program");
		StringBuffer out = new StringBuffer();
		if ("echo".equals(program)) {
			for (Iterator i = arguments.iterator(); i.hasNext();) {
				out.append(i.next()).append('\n');
			}
		} else if ("describeObjects".equals(program)) {
			for (Iterator i = arguments.iterator(); i.hasNext();) {
				String id = String.valueOf(i.next());
				Map facts = ObjectLookup.describe(ctx, id, true);
				out.append(id).append(": ").append(facts == null ? "no such object"
						: facts.get("objectType") + " " + facts.get("path")).append('\n');
			}
		} else if ("echoWizard".equals(program)) {
			Map attributes = (Map)param(request, "attributes", Codec.MAP, true);
			wizardPage(attributes, flatten(param(request, "objectIds", Codec.LIST, false)), out);
		} else {
			throw new ApiException(ApiException.UNKNOWN_COMMAND, "command " + record.get("name")
					+ " runs no known program");
		}
		return out.toString();
	}

	/**
	 * The echo wizard: page ask (a text field, buttons ok and cancel) until ok is pressed with a
	 * text, then page done (the text and the object ids, button close); close and cancel end it
	 * (no page).
	 */
	private static void wizardPage(Map attributes, List objectIds, StringBuffer out) {
		if ("close".equals(attributes.get("wizard.button")) || "cancel".equals(attributes.get("wizard.button"))) {
			return;
		}
		Object text = attributes.get("text");
		boolean submitted = "ask".equals(attributes.get("wizard.page")) && "ok".equals(attributes.get("wizard.button"));
		if (submitted && text != null && text.toString().trim().length() > 0) {
			out.append("<npsPage name=\"done\" title=\"Echo\"/>\n<p>").append(escape(text.toString()))
					.append("</p>\n<p>").append(escape(objectIds.toString())).append("</p>\n")
					.append("<npsButton name=\"close\"/>\n");
		} else {
			out.append("<npsPage name=\"ask\" title=\"Echo\"/>\n<npsField name=\"text\" type=\"text\" label=\"Text\"")
					.append(submitted ? " error=\"Please enter a text\"" : "").append("/>\n")
					.append("<npsButton name=\"ok\"/>\n<npsButton name=\"cancel\"/>\n");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List flatten(Object value) {
		List result = new ArrayList();
		if (value instanceof Collection) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				result.addAll(flatten(i.next()));
			}
		} else if (value != null) {
			result.add(value);
		}
		return result;
	}
}
