package cmstub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The export of the CM stand-in: renders the content of an object as the live server would
 * serve it, plainly, without templates. An HTML content becomes a page with its title, a list
 * of its other fields and attribute values (link lists as lists of links), its body (internal
 * links pointing at the visible paths of their destinations, behind a URL prefix) and, for a
 * publication, the list of its children; any other content is its blob with its MIME type. The
 * images and included files an HTML page refers to are exported with it.
 */
public final class Export {

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern URL = Pattern.compile(
			"\\b(href|src)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))", Pattern.CASE_INSENSITIVE);

	private Export() {
	}

	/**
	 * Chooses the content of an object to export: the working one when edited contents are
	 * preferred and it exists, else the released one.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param preferEdited whether the working content goes first
	 * @return the content, or null
	 */
	public static Map chooseContent(Context ctx, Map obj, boolean preferEdited) {
		Map edited = preferEdited ? ObjTree.editedContent(ctx, obj) : null;
		return edited != null ? edited : ObjTree.releasedContent(ctx, obj);
	}

	/**
	 * Exports one content.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param content the content
	 * @param urlPrefix the prefix of the visible paths in links, or null
	 * @param viewer the login whose read permission limits the children listed
	 * @return {byte[] data, String mimeType}
	 */
	public static Object[] render(Context ctx, Map obj, Map content, String urlPrefix, String viewer) {
		String mimeType = ObjTree.mimeType(ctx, (String)content.get("contentType"));
		if (!ContentEntity.isHtml(content)) {
			byte[] blob = ContentEntity.bytes(content);
			return new Object[] {blob == null ? new byte[0] : blob, mimeType};
		}
		String prefix = urlPrefix == null ? "" : urlPrefix;
		String title = LinkEntity.escape(String.valueOf(content.get("title") == null
				|| content.get("title").toString().length() == 0 ? obj.get("name") : content.get("title")));
		StringBuffer page = new StringBuffer();
		page.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(title)
				.append("</title></head>\n<body>\n<h1>").append(title).append("</h1>\n<dl>\n");
		appendField(page, "validFrom", content.get("validFrom"));
		appendField(page, "validUntil", content.get("validUntil"));
		appendField(page, "channels", content.get("channels"));
		for (Iterator i = ContentEntity.attributeTypes(ctx, obj).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			String name = (String)entry.getKey();
			if ("linklist".equals(entry.getValue())) {
				List links = LinkEntity.links(ctx, content, name);
				if (!links.isEmpty()) {
					page.append("<dt>").append(name).append("</dt><dd><ul>");
					for (Iterator j = links.iterator(); j.hasNext();) {
						Map link = (Map)j.next();
						page.append("<li><a href=\"").append(LinkEntity.escape(href(ctx, link, prefix))).append("\">")
								.append(LinkEntity.escape(String.valueOf(displayTitle(ctx, link)))).append("</a></li>");
					}
					page.append("</ul></dd>\n");
				}
			} else {
				appendField(page, name, content.get(name));
			}
		}
		page.append("</dl>\n<div class=\"body\">");
		String body = exportBody(ctx, content, prefix);
		Matcher inner = BODY.matcher(body);
		page.append(inner.find() ? inner.group(1) : body).append("</div>\n");
		if ("publication".equals(obj.get("objType"))) {
			page.append("<ul class=\"children\">\n");
			for (Iterator i = ObjTree.children(ctx, obj).iterator(); i.hasNext();) {
				Map child = (Map)i.next();
				Map released = ObjTree.releasedContent(ctx, child);
				if (released != null && ObjTree.has(ctx, viewer, child, ObjTree.READ)) {
					Object childTitle = released.get("title");
					if (childTitle == null || childTitle.toString().length() == 0) {
						childTitle = child.get("name");
					}
					String href = prefix + ObjTree.visiblePath(ctx, child, released);
					page.append("<li><a href=\"").append(LinkEntity.escape(href)).append("\">")
							.append(LinkEntity.escape(childTitle.toString())).append("</a></li>\n");
				}
			}
			page.append("</ul>\n");
		}
		page.append("</body></html>\n");
		return new Object[] {page.toString().getBytes(StandardCharsets.UTF_8), mimeType + "; charset=UTF-8"};
	}

	private static void appendField(StringBuffer page, String name, Object value) {
		if (value == null || (value instanceof Collection && ((Collection)value).isEmpty())) {
			return;
		}
		String text;
		if (value instanceof Date) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			text = format.format((Date)value) + " UTC";
		} else if (value instanceof Collection) {
			StringBuffer items = new StringBuffer();
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				items.append(items.length() > 0 ? ", " : "").append(i.next());
			}
			text = items.toString();
		} else {
			text = value.toString();
		}
		page.append("<dt>").append(name).append("</dt><dd>").append(LinkEntity.escape(text)).append("</dd>\n");
	}

	private static Object displayTitle(Context ctx, Map link) {
		Object title = link.get("title");
		return title == null || title.toString().length() == 0 ? LinkEntity.destination(ctx, link) : title;
	}

	/**
	 * Returns where a link leads in the export: the prefixed visible path of an internal
	 * destination with its query and anchor, else the destination as given.
	 */
	private static String href(Context ctx, Map link, String prefix) {
		Map obj = LinkEntity.destinationObject(ctx, link);
		String given = (String)link.get("destination");
		if (obj == null) {
			return given == null ? "" : given;
		}
		int q = given.indexOf('?');
		int f = given.indexOf('#');
		int suffix = q < 0 ? f : f < 0 ? q : Math.min(q, f);
		return prefix + ObjTree.visiblePath(ctx, obj, null) + (suffix < 0 ? "" : given.substring(suffix));
	}

	/**
	 * Returns the HTML blob of a content with the destinations of its text links replaced by
	 * their export form.
	 */
	private static String exportBody(Context ctx, Map content, String prefix) {
		String body = ContentEntity.text(content);
		if (body == null) {
			return "";
		}
		List links = LinkEntity.links(ctx, content, "blob");
		StringBuffer out = new StringBuffer();
		int done = 0;
		int position = 0;
		Matcher tag = LinkEntity.TAG.matcher(body);
		while (tag.find()) {
			Matcher m = URL.matcher(tag.group(2));
			if (!m.find()) {
				continue;
			}
			String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
			if (LinkEntity.isNoLink(value) || position >= links.size()) {
				continue;
			}
			Map link = (Map)links.get(position++);
			out.append(body.substring(done, tag.start(2) + m.start(2)));
			out.append('"').append(href(ctx, link, prefix).replace("\"", "&quot;")).append('"');
			done = tag.start(2) + m.end(2);
		}
		return out.append(body.substring(done)).toString();
	}

	/**
	 * Returns the files an exported HTML content refers to (inline images, included files): per
	 * file path, visiblePath, mimeType and blob (ticket).
	 *
	 * @param ctx the context
	 * @param content the exported content
	 * @param preferEdited whether working contents go first
	 * @param viewer the login whose read permission limits the files
	 * @return the maps
	 */
	public static List includes(Context ctx, Map content, boolean preferEdited, String viewer) {
		List result = new ArrayList();
		List seen = new ArrayList();
		for (Iterator i = LinkEntity.links(ctx, content, "blob").iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			Map obj = LinkEntity.destinationObject(ctx, link);
			if (obj == null || "link".equals(link.get("linkType")) || seen.contains(obj.get("id"))
					|| !ObjTree.has(ctx, viewer, obj, ObjTree.READ)) {
				continue;
			}
			Map included = chooseContent(ctx, obj, preferEdited);
			if (included != null) {
				seen.add(obj.get("id"));
				Object[] data = render(ctx, obj, included, null, viewer);
				Map file = new LinkedHashMap();
				file.put("path", ObjTree.path(ctx, obj));
				file.put("visiblePath", ObjTree.visiblePath(ctx, obj, included));
				file.put("mimeType", data[1]);
				file.put("blob", new Ticket(ctx.store().putStream((byte[])data[0], (String)data[1])));
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Exports an object (and, detailed, its subtree) as a test and reports per exported file what
	 * was written and which links are broken.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param detailed whether the subtree is exported too
	 * @param preferEdited whether working contents go first
	 * @param lineSeparator what separates report lines
	 * @param info {prefix, suffix} of information lines
	 * @param error {prefix, suffix} of error lines
	 * @param report visible path to report text, filled
	 */
	public static void debugExport(Context ctx, Map obj, boolean detailed, boolean preferEdited,
			String lineSeparator, String[] info, String[] error, Map report) {
		if (ObjTree.has(ctx, obj, ObjTree.READ)) {
			Map content = chooseContent(ctx, obj, preferEdited);
			if (content != null) {
				Object[] data = render(ctx, obj, content, null, ctx.login());
				StringBuffer text = new StringBuffer();
				text.append(info[0]).append("exported ").append(ObjTree.path(ctx, obj)).append(" (content ")
						.append(content.get("id")).append(", ").append(content.get("status")).append("): ")
						.append(((byte[])data[0]).length).append(" bytes, ").append(data[1]).append(info[1]);
				List links = new ArrayList(LinkEntity.links(ctx, content, "blob"));
				for (Iterator i = ContentEntity.attributeTypes(ctx, obj).entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry)i.next();
					if ("linklist".equals(entry.getValue())) {
						links.addAll(LinkEntity.links(ctx, content, (String)entry.getKey()));
					}
				}
				for (Iterator i = links.iterator(); i.hasNext();) {
					Map link = (Map)i.next();
					if (!LinkEntity.isComplete(ctx, link)) {
						text.append(lineSeparator).append(error[0]).append("broken link to ")
								.append(link.get("destination")).append(" in ").append(link.get("sourceAttribute"))
								.append(error[1]);
					}
				}
				List missing = Workflow.missingAttributes(ctx, obj, content);
				if (!missing.isEmpty()) {
					text.append(lineSeparator).append(error[0]).append("mandatory attributes empty: ")
							.append(missing).append(error[1]);
				}
				report.put(ObjTree.visiblePath(ctx, obj, content), text.toString());
			}
		}
		if (detailed) {
			for (Iterator i = ObjTree.children(ctx, obj).iterator(); i.hasNext();) {
				debugExport(ctx, (Map)i.next(), true, preferEdited, lineSeparator, info, error, report);
			}
		}
	}
}
