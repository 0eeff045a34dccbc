package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object search of the stand-in: the where conditions of a search of the GUI, named
 * <code>field.operator</code> (a repeated pair gets <code>.2</code>, <code>.3</code>, ...) with
 * the value, e.g. <code>title.contains</code>, <code>lastChanged.since</code> or
 * <code>fulltext.containsWords</code>. A search finds only objects the user may read.
 * <ul>
 * <li>fields: name, path, objType, objClass, lastChanged (of the object); title, body (of the
 * working and the released content, either one); fulltext (titles, text bodies without their
 * tags and attribute values of both contents); any other name is an attribute of the
 * contents;</li>
 * <li>operators: contains (a part, in any case), equals (in any case), isOneOf (equals; its
 * repeated values are alternatives), containsWords (each word of the value is a word of the
 * text, in any case), before, after, since (a date before, after, or not before the value).</li>
 * </ul>
 * The full-text search of the CM is, here, this plain word match over the stored contents.
 */
final class ObjSearch {

	private static final List OPERATORS = Arrays.asList(new String[] {"contains", "equals", "isOneOf",
		"containsWords", "before", "after", "since"});

	private ObjSearch() {
	}

	/**
	 * Tests a where condition on an object, if it is a search condition.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param key the condition name
	 * @param value the condition text
	 * @return null if the condition is no search condition, else whether the object meets it
	 * @throws ApiException INVALID_VALUE for a date condition whose value is no date
	 */
	static Boolean matches(Context ctx, Map obj, String key, String value) throws ApiException {
		String[] parts = key.split("\\.");
		if (parts.length < 2 || !OPERATORS.contains(parts[1])) {
			return null;
		}
		if (!ObjTree.has(ctx, obj, ObjTree.READ)) {
			return Boolean.FALSE;
		}
		String operator = parts[1];
		for (Iterator i = values(ctx, obj, parts[0]).iterator(); i.hasNext();) {
			if (test(operator, i.next(), value)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns the values an object has for a field; a list value gives its elements.
	 */
	private static List values(Context ctx, Map obj, String field) {
		List values = new ArrayList();
		if (field.equals("path")) {
			values.add(ObjTree.path(ctx, obj));
			return values;
		} else if (Arrays.asList(new String[] {"name", "objType", "objClass", "lastChanged"}).contains(field)) {
			values.add(obj.get(field));
			return values;
		}
		List contents = new ArrayList();
		contents.add(ObjTree.editedContent(ctx, obj));
		contents.add(ObjTree.releasedContent(ctx, obj));
		StringBuffer text = new StringBuffer();
		for (Iterator i = contents.iterator(); i.hasNext();) {
			Map content = (Map)i.next();
			if (content == null) {
				continue;
			}
			if (field.equals("body") || field.equals("fulltext")) {
				if (ObjTree.isText(ctx, (String)content.get("contentType")) && content.get("blob") != null) {
					values.add(ContentEntity.text(content).replaceAll("<[^>]*>", " "));
				}
			}
			if (field.equals("fulltext")) {
				for (Iterator j = content.entrySet().iterator(); j.hasNext();) {
					Map.Entry entry = (Map.Entry)j.next();
					if (entry.getValue() instanceof String && (entry.getKey().equals("title")
							|| ctx.store().table("attribute").containsKey(entry.getKey()))) {
						values.add(entry.getValue());
					}
				}
			} else if (!field.equals("body")) {
				Object fieldValue = content.get(field);
				if (fieldValue instanceof Collection) {
					values.addAll((Collection)fieldValue);
				} else if (fieldValue != null) {
					values.add(fieldValue);
				}
			}
		}
		if (field.equals("fulltext")) {
			for (Iterator i = values.iterator(); i.hasNext();) {
				text.append(i.next()).append(' ');
			}
			values.clear();
			values.add(text.toString());
		}
		return values;
	}

	private static boolean test(String operator, Object actual, String value) throws ApiException {
		if (actual == null) {
			return false;
		} else if (operator.equals("before") || operator.equals("after") || operator.equals("since")) {
			if (!(actual instanceof Date)) {
				return false;
			}
			Date date = Codec.parseDate(value);
			return operator.equals("before") ? ((Date)actual).before(date)
					: operator.equals("after") ? ((Date)actual).after(date) : !((Date)actual).before(date);
		}
		String text = actual instanceof Date ? Codec.formatDate((Date)actual) : actual.toString();
		if (operator.equals("contains")) {
			return text.toLowerCase().indexOf(value.toLowerCase()) >= 0;
		} else if (operator.equals("containsWords")) {
			Set words = words(text);
			return !words(value).isEmpty() && words.containsAll(words(value));
		}
		return text.equalsIgnoreCase(value);
	}

	private static Set words(String text) {
		Set words = new HashSet();
		String[] parts = text.toLowerCase().split("[^\\p{L}\\p{N}]+");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				words.add(parts[i]);
			}
		}
		return words;
	}
}
