package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The links of contents (table link, key id): the entries of link-list attributes and the text
 * links of a content's HTML blob (sourceAttribute blob, found in its a, img, link, script, iframe,
 * frame, embed and area tags). A link keeps its destination as given (an external URL, or an
 * object path or id with ?query and #anchor) and the id of the destination object it resolved to,
 * so that it follows moves and renames; a destination that resolves to no object makes the link
 * incomplete. Only the editor of the working content that holds a link may change it; changing a
 * text link rewrites its tag in the blob.
 */
public class LinkEntity extends Entity {

	/** A tag that may hold a link. */
	static final Pattern TAG = Pattern.compile(
			"<(a|area|img|link|script|iframe|frame|embed)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile(
			"([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))");
	private static final Pattern ANCHOR = Pattern.compile(
			"<a\\b[^>]*?\\bname\\s*=\\s*[\"']?([^\"'\\s>]+)|<\\w+\\b[^>]*?\\bid\\s*=\\s*[\"']?([^\"'\\s>]+)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern EXTERNAL = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*:|//).*");

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public LinkEntity(String name) {
		super(name, ObjTree.LINK, "id");
		declareType(Codec.INTEGER, new String[] {"position"});
		declareSettable(new String[] {"title", "destination", "target"});
	}

	/**
	 * Answers a link's properties; the source object must be readable (else 20015).
	 */
	public void get(Context ctx, Map record, Element request, Element parent) throws ApiException {
		ObjTree.require(ctx, sourceObject(ctx, record), ObjTree.READ);
		super.get(ctx, record, request, parent);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("destination")) {
			return destination(ctx, record);
		} else if (key.equals("destinationObjectId")) {
			Map destination = destinationObject(ctx, record);
			return destination == null ? null : destination.get("id");
		} else if (key.equals("displayTitle")) {
			Object title = record.get("title");
			return title == null || title.toString().length() == 0 ? destination(ctx, record) : title;
		} else if (key.equals("sourceContentId")) {
			return record.get("sourceContent");
		} else if (key.equals("sourceObjectId")) {
			return sourceObject(ctx, record).get("id");
		} else if (key.equals("isComplete")) {
			return Boolean.valueOf(isComplete(ctx, record));
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Changes a link, by the editor of its working content.
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		ContentEntity.requireEditable(ctx, ObjTree.content(ctx, (String)record.get("sourceContent")));
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			if (!isSettable(key)) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "cannot set " + key + " of a link");
			}
		}
		update(ctx, record, values);
	}

	/**
	 * Changes title, destination and target of a link; a text link is rewritten in the blob.
	 *
	 * @param ctx the context
	 * @param link the link
	 * @param values the new values
	 * @throws ApiException if the content of the link is gone
	 */
	public static void update(Context ctx, Map link, Map values) throws ApiException {
		Map content = ObjTree.content(ctx, (String)link.get("sourceContent"));
		link.putAll(values);
		if (values.containsKey("destination")) {
			resolve(ctx, link);
		}
		if ("blob".equals(link.get("sourceAttribute"))) {
			rewriteTextLink(ctx, content, link);
		}
		ContentEntity.changed(ctx, content);
	}

	/**
	 * Links are created through the link lists and blobs of contents only.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, "links are created through content-set");
	}

	/**
	 * Links are deleted through the link lists and blobs of contents only.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, "links are deleted through content-set");
	}

	private static Map sourceObject(Context ctx, Map link) throws ApiException {
		return ObjTree.obj(ctx, (String)ObjTree.content(ctx, (String)link.get("sourceContent")).get("obj"));
	}

	/**
	 * Returns the destination object of a link: the one it resolved to, else the one its
	 * destination names now.
	 *
	 * @param ctx the context
	 * @param link the link
	 * @return the object, or null for an external or broken link
	 */
	public static Map destinationObject(Context ctx, Map link) {
		Map obj = (Map)ctx.store().table(ObjTree.OBJ).get(link.get("destinationObjectId"));
		return obj != null ? obj : resolveObject(ctx, (String)link.get("destination"));
	}

	/**
	 * Returns the destination of a link: for an internal link the current path of the
	 * destination object with the query and anchor given; else as given.
	 *
	 * @param ctx the context
	 * @param link the link
	 * @return the destination
	 */
	public static String destination(Context ctx, Map link) {
		String given = (String)link.get("destination");
		Map obj = destinationObject(ctx, link);
		if (obj == null) {
			return given;
		}
		int suffix = indexOfSuffix(given);
		return ObjTree.path(ctx, obj) + (suffix < 0 ? "" : given.substring(suffix));
	}

	/**
	 * Tells whether a link reaches its destination: an external one always, an internal one when
	 * its object exists.
	 *
	 * @param ctx the context
	 * @param link the link
	 * @return true if complete
	 */
	public static boolean isComplete(Context ctx, Map link) {
		String given = (String)link.get("destination");
		return given != null && (EXTERNAL.matcher(given).matches() || destinationObject(ctx, link) != null);
	}

	private static int indexOfSuffix(String destination) {
		int q = destination.indexOf('?');
		int f = destination.indexOf('#');
		return q < 0 ? f : f < 0 ? q : Math.min(q, f);
	}

	/**
	 * Resolves a destination to an object: an object id, an object path or a visible path (the
	 * query and anchor ignored).
	 *
	 * @param ctx the context
	 * @param destination the destination
	 * @return the object, or null for an external or unknown destination
	 */
	public static Map resolveObject(Context ctx, String destination) {
		if (destination == null || destination.length() == 0 || EXTERNAL.matcher(destination).matches()) {
			return null;
		}
		int suffix = indexOfSuffix(destination);
		String path = suffix < 0 ? destination : destination.substring(0, suffix);
		if (path.length() == 0) {
			return null;
		}
		Map obj = (Map)ctx.store().table(ObjTree.OBJ).get(path);
		return obj != null ? obj : ObjTree.byPath(ctx, path);
	}

	private static void resolve(Context ctx, Map link) {
		Map obj = resolveObject(ctx, (String)link.get("destination"));
		link.put("destinationObjectId", obj == null ? null : obj.get("id"));
	}

	/**
	 * Returns the links of one attribute of a content, in order.
	 *
	 * @param ctx the context
	 * @param content the content
	 * @param attribute a link-list attribute, or blob for the text links
	 * @return the link records
	 */
	public static List links(Context ctx, Map content, String attribute) {
		List result = new ArrayList();
		if (!attribute.equals("blob")) {
			for (Iterator i = ObjTree.list(content, attribute).iterator(); i.hasNext();) {
				Object link = ctx.store().table(ObjTree.LINK).get(i.next());
				if (link != null) {
					result.add(link);
				}
			}
			return result;
		}
		for (Iterator i = ctx.store().table(ObjTree.LINK).values().iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			if (content.get("id").equals(link.get("sourceContent")) && "blob".equals(link.get("sourceAttribute"))) {
				result.add(link);
			}
		}
		Collections.sort(result, new Comparator() {
			public int compare(Object a, Object b) {
				return position((Map)a) - position((Map)b);
			}
		});
		return result;
	}

	private static int position(Map link) {
		Integer position = (Integer)link.get("position");
		return position == null ? 0 : position.intValue();
	}

	/**
	 * Returns the wire form of links: maps of id, title, destination, target and
	 * destinationObjectId.
	 *
	 * @param ctx the context
	 * @param links the link records
	 * @return the maps
	 */
	public static List linkMaps(Context ctx, List links) {
		List result = new ArrayList();
		for (Iterator i = links.iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			Map map = new LinkedHashMap();
			map.put("id", link.get("id"));
			map.put("title", link.get("title"));
			map.put("destination", destination(ctx, link));
			map.put("target", link.get("target"));
			Map obj = destinationObject(ctx, link);
			map.put("destinationObjectId", obj == null ? null : obj.get("id"));
			result.add(map);
		}
		return result;
	}

	/**
	 * Replaces the link list of an attribute: entries with the id of a link of that list keep
	 * (and update) it, others become new links (a plain text entry is a destination); links left
	 * out are deleted.
	 *
	 * @param ctx the context
	 * @param content the content
	 * @param attribute the link-list attribute
	 * @param entries maps of id (optional), title, destination, target; or destinations
	 */
	public static void setLinkList(Context ctx, Map content, String attribute, Collection entries) {
		Map table = ctx.store().table(ObjTree.LINK);
		List old = ObjTree.list(content, attribute);
		List ids = new ArrayList();
		for (Iterator i = entries == null ? null : entries.iterator(); i != null && i.hasNext();) {
			Object entry = i.next();
			Map values = entry instanceof Map ? (Map)entry : new LinkedHashMap();
			if (!(entry instanceof Map)) {
				values.put("destination", entry == null ? null : entry.toString());
			}
			Map link = old.contains(values.get("id")) ? (Map)table.get(values.get("id")) : null;
			if (link == null) {
				link = newLink(ctx, content, attribute, "link");
			}
			link.put("position", new Integer(ids.size()));
			link.put("title", values.get("title"));
			link.put("destination", values.get("destination"));
			link.put("target", values.get("target"));
			resolve(ctx, link);
			ids.add(link.get("id"));
		}
		for (Iterator i = old.iterator(); i.hasNext();) {
			Object id = i.next();
			if (!ids.contains(id)) {
				table.remove(id);
			}
		}
		content.put(attribute, ids);
	}

	private static Map newLink(Context ctx, Map content, String attribute, String linkType) {
		Map link = new LinkedHashMap();
		link.put("id", ObjTree.newId(ctx, ObjTree.LINK));
		link.put("sourceContent", content.get("id"));
		link.put("sourceAttribute", attribute);
		link.put("linkType", linkType);
		ctx.store().table(ObjTree.LINK).put(link.get("id"), link);
		return link;
	}

	/**
	 * Finds the text links of a content's HTML blob anew: one link per link tag, in order; the
	 * link at a position keeps its id. In-page (#...) and script (javascript:) destinations are
	 * no links.
	 *
	 * @param ctx the context
	 * @param content the content
	 */
	public static void scanTextLinks(Context ctx, Map content) {
		List old = links(ctx, content, "blob");
		String body = ContentEntity.isHtml(content) ? ContentEntity.text(content) : null;
		int position = 0;
		for (Matcher tag = TAG.matcher(body == null ? "" : body); tag.find();) {
			Map attributes = attributes(tag.group(2));
			String destination = (String)attributes.get(urlAttribute(tag.group(1)));
			if (isNoLink(destination)) {
				continue;
			}
			Map link = position < old.size() ? (Map)old.get(position)
					: newLink(ctx, content, "blob", null);
			link.put("position", new Integer(position++));
			link.put("linkType", linkType(tag.group(1)));
			link.put("destination", destination);
			link.put("title", attributes.containsKey("title") ? attributes.get("title") : attributes.get("alt"));
			link.put("target", attributes.get("target"));
			resolve(ctx, link);
		}
		for (int i = position; i < old.size(); i++) {
			ctx.store().table(ObjTree.LINK).remove(((Map)old.get(i)).get("id"));
		}
	}

	/**
	 * Writes a text link's destination, title and target into its tag in the blob.
	 */
	private static void rewriteTextLink(Context ctx, Map content, Map link) {
		String body = ContentEntity.text(content);
		if (body == null) {
			return;
		}
		int position = 0;
		for (Matcher tag = TAG.matcher(body); tag.find();) {
			Map attributes = attributes(tag.group(2));
			String url = urlAttribute(tag.group(1));
			String destination = (String)attributes.get(url);
			if (isNoLink(destination)) {
				continue;
			}
			if (position++ == position(link)) {
				attributes.put(url, link.get("destination"));
				attributes.put("title", link.get("title"));
				attributes.put("target", link.get("target"));
				StringBuffer rebuilt = new StringBuffer("<" + tag.group(1));
				for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry)i.next();
					if (entry.getValue() != null) {
						rebuilt.append(' ').append(entry.getKey()).append("=\"")
								.append(entry.getValue().toString().replace("\"", "&quot;")).append('"');
					}
				}
				rebuilt.append(tag.group(2).trim().endsWith("/") ? " />" : ">");
				ContentEntity.setText(content, body.substring(0, tag.start()) + rebuilt + body.substring(tag.end()));
				return;
			}
		}
	}

	/**
	 * Tells whether the destination of a link tag is no link: missing, in-page (#...) or a
	 * script (javascript:).
	 *
	 * @param destination the value of the tag's href or src
	 * @return true if it is no link
	 */
	static boolean isNoLink(String destination) {
		return destination == null || destination.startsWith("#")
				|| destination.toLowerCase().startsWith("javascript:");
	}

	private static Map attributes(String text) {
		Map result = new LinkedHashMap();
		for (Matcher m = ATTRIBUTE.matcher(text); m.find();) {
			String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
			result.put(m.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&amp;", "&"));
		}
		return result;
	}

	private static String urlAttribute(String tag) {
		String t = tag.toLowerCase();
		return t.equals("a") || t.equals("area") || t.equals("link") ? "href" : "src";
	}

	private static String linkType(String tag) {
		String t = tag.toLowerCase();
		if (t.equals("img")) {
			return "imageInline";
		} else if (t.equals("link") || t.equals("script")) {
			return "include";
		} else if (t.equals("a") || t.equals("area")) {
			return "link";
		}
		return "inline";
	}

	/**
	 * Returns the anchor names of an HTML text: the names of a tags and the ids of elements.
	 *
	 * @param html the text, or null
	 * @return the names
	 */
	public static List anchors(String html) {
		List result = new ArrayList();
		for (Matcher m = ANCHOR.matcher(html == null ? "" : html); m.find();) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			if (!result.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Returns an HTML text escaped for display, with the destinations of its links turned into
	 * links: internal ones to the browse page of their object (browseHref with id), others to the
	 * link edit page (linkEditHref with link).
	 *
	 * @param ctx the context
	 * @param content the content
	 * @param browseHref the browse page
	 * @param linkEditHref the link edit page
	 * @return the marked-up source, or null without a text blob
	 */
	public static String htmlSource(Context ctx, Map content, String browseHref, String linkEditHref) {
		String body = ContentEntity.text(content);
		if (body == null) {
			return null;
		}
		List links = links(ctx, content, "blob");
		StringBuffer out = new StringBuffer();
		int done = 0;
		int position = 0;
		for (Matcher tag = TAG.matcher(body); tag.find();) {
			String url = urlAttribute(tag.group(1));
			for (Matcher a = ATTRIBUTE.matcher(tag.group(2)); a.find();) {
				String value = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
				if (!a.group(1).equalsIgnoreCase(url) || isNoLink(value) || position >= links.size()) {
					continue;
				}
				Map link = (Map)links.get(position++);
				int start = tag.start(2) + a.start(2);
				int end = tag.start(2) + a.end(2);
				out.append(escape(body.substring(done, start)));
				Map obj = destinationObject(ctx, link);
				String href = obj != null ? withParameter(browseHref, "id", (String)obj.get("id"))
						: withParameter(linkEditHref, "link", (String)link.get("id"));
				out.append("<a href=\"").append(escape(href)).append("\">")
						.append(escape(body.substring(start, end))).append("</a>");
				done = end;
			}
		}
		return out.append(escape(body.substring(done))).toString();
	}

	private static String withParameter(String href, String name, String value) {
		String base = href == null ? "" : href;
		return base + (base.indexOf('?') < 0 ? "?" : "&") + name + "=" + value;
	}

	/**
	 * Escapes text for HTML.
	 *
	 * @param text the text
	 * @return the escaped text
	 */
	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
