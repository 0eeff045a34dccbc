package cmstub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * The contents (versions) of objects (table content, key id; see {@link ObjTree}): the fields
 * every content has (title, validFrom, validUntil, contentType, channels, the body blob, the
 * template name and the sort order of a publication's children), the values of the object
 * class's attributes (link lists as link maps, see {@link LinkEntity}) and derived facts (MIME
 * type, image size and thumbnail, completeness, anchors, text links). A text blob travels inline,
 * any other as the ticket of a stream (one per stored blob, kept in blobTicket). Reading needs
 * read permission on the object (20015); only the working content in state edited may be
 * changed, by its editor (20000).
 */
public class ContentEntity extends Entity {

	/** Content types whose blob travels inline as text. */
	private static final List TEXT_TYPES = Arrays.asList(new String[] {"html", "htm", "txt", "xml", "css", "js",
		"csv"});

	/** The fields every content may be given, besides the attributes of the object class. */
	private static final List FIELDS = Arrays.asList(new String[] {"title", "contentType", "validFrom",
		"validUntil", "channels", "blob", "bodyTemplateName", "sortKey1", "sortKey2", "sortKey3",
		"sortType1", "sortType2", "sortType3", "sortKeyLength1", "sortKeyLength2", "sortKeyLength3",
		"sortOrder"});

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public ContentEntity(String name) {
		super(name, ObjTree.CONTENT, "id");
		declareType(Codec.DATE, new String[] {"validFrom", "validUntil", "lastChanged", "created"});
		declareType(Codec.LIST, new String[] {"channels", "signatures"});
		declareType(Codec.INTEGER, new String[] {"sortKeyLength1", "sortKeyLength2", "sortKeyLength3",
			"editGroupIndex"});
	}

	/**
	 * Decodes values by the fixed types; attribute values by their form (dates are converted when
	 * stored, by the attribute's type).
	 */
	public Map decodeValues(Element parent) throws ApiException {
		Map values = new LinkedHashMap();
		for (Iterator i = Codec.children(parent).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			String type = typeOf(e.getNodeName());
			values.put(e.getNodeName(), Codec.decode(e, type != null ? type
					: Codec.children(e).isEmpty() ? Codec.STRING : null));
		}
		return values;
	}

	/**
	 * Answers a content's properties; the object must be readable (else 20015).
	 */
	public void get(Context ctx, Map record, Element request, Element parent) throws ApiException {
		ObjTree.require(ctx, ObjTree.obj(ctx, (String)record.get("obj")), ObjTree.READ);
		super.get(ctx, record, request, parent);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		Map obj = ObjTree.obj(ctx, (String)record.get("obj"));
		if (key.equals("objectId")) {
			return record.get("obj");
		} else if (key.equals("state")) {
			return record.get("status");
		} else if (key.equals("displayTitle")) {
			Object title = record.get("title");
			return title == null || title.toString().length() == 0 ? obj.get("name") : title;
		} else if (key.equals("mimeType")) {
			return ObjTree.mimeType(ctx, (String)record.get("contentType"));
		} else if (key.equals("blobLength")) {
			byte[] blob = bytes(record);
			return blob == null ? null : new Integer(blob.length);
		} else if (key.equals("blob")) {
			byte[] blob = bytes(record);
			if (blob == null || TEXT_TYPES.contains(record.get("contentType"))) {
				return text(record);
			}
			String mimeType = ObjTree.mimeType(ctx, (String)record.get("contentType"));
			Object[] stream = ctx.store().getStream((String)record.get("blobTicket"));
			if (stream == null || stream[0] != blob || !mimeType.equals(stream[1])) {
				record.put("blobTicket", ctx.store().putStream(blob, mimeType));
			}
			return new Ticket((String)record.get("blobTicket"));
		} else if (key.equals("visiblePath")) {
			return ObjTree.visiblePath(ctx, obj, record);
		} else if (key.equals("imageWidth") || key.equals("imageHeight")) {
			BufferedImage image = image(record);
			return image == null ? null : new Integer(key.equals("imageWidth") ? image.getWidth() : image.getHeight());
		} else if (key.equals("hasThumbnail")) {
			return Boolean.valueOf(image(record) != null);
		} else if (key.equals("thumbnail")) {
			return thumbnail(ctx, record);
		} else if (key.equals("isComplete")) {
			return Boolean.valueOf(Workflow.missingAttributes(ctx, obj, record).isEmpty());
		} else if (key.equals("reasonsForIncompleteState")) {
			List reasons = new ArrayList();
			for (Iterator i = Workflow.missingAttributes(ctx, obj, record).iterator(); i.hasNext();) {
				reasons.add("mandatory attribute " + i.next() + " is empty");
			}
			return reasons;
		} else if (key.equals("nextEditGroup")) {
			return Workflow.nextEditGroup(ctx, obj, record);
		} else if (key.equals("anchors")) {
			return LinkEntity.anchors(isHtml(record) ? text(record) : null);
		} else if (key.equals("textLinks")) {
			return LinkEntity.linkMaps(ctx, LinkEntity.links(ctx, record, "blob"));
		} else if (key.equals("attributeTypes")) {
			return attributeTypes(ctx, obj);
		} else if (key.equals("validSortKeys")) {
			List keys = new ArrayList(Arrays.asList(new String[] {"name", "title", "lastChanged", "validFrom",
				"validUntil"}));
			keys.addAll(attributeTypes(ctx, obj).keySet());
			return keys;
		} else if (key.equals("validSortTypes")) {
			return new ArrayList(Arrays.asList(new String[] {"alpha", "numeric", "date"}));
		} else if (key.equals("validSortOrders")) {
			return new ArrayList(Arrays.asList(new String[] {"ascending", "descending"}));
		} else if (key.equals("channels")) {
			return ObjTree.list(record, key);
		} else if (ObjTree.isLinkList(ctx, key) || holdsLinks(ctx, record, key)) {
			return LinkEntity.linkMaps(ctx, LinkEntity.links(ctx, record, key));
		} else if ("multienum".equals(ObjTree.attributeType(ctx, key))) {
			return ObjTree.list(record, key);
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Tells whether a content keeps links for an attribute (a link list whose attribute is not
	 * defined, e.g. any more).
	 */
	private static boolean holdsLinks(Context ctx, Map content, String attribute) {
		for (Iterator i = ctx.store().table(ObjTree.LINK).values().iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			if (content.get("id").equals(link.get("sourceContent")) && attribute.equals(link.get("sourceAttribute"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the attributes of the object's class with their types.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return attribute name to type
	 */
	public static Map attributeTypes(Context ctx, Map obj) {
		Map result = new LinkedHashMap();
		Map objClass = ObjTree.objClass(ctx, (String)ObjTree.contentOwner(ctx, obj).get("objClass"));
		for (Iterator i = ObjTree.list(objClass, "attributes").iterator(); i.hasNext();) {
			String name = (String)i.next();
			String type = ObjTree.attributeType(ctx, name);
			if (type != null) {
				result.put(name, type);
			}
		}
		return result;
	}

	/**
	 * Changes fields and attribute values of the working content, by its editor. A blob may come
	 * as text, bytes or the ticket of an uploaded stream; its text links are found anew. A link
	 * list replaces the old one. Enum values must be among the attribute's values, dates must
	 * parse (else 85045); signatures are set by signing only.
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		requireEditable(ctx, record);
		Map types = attributeTypes(ctx, ObjTree.obj(ctx, (String)record.get("obj")));
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			if (!FIELDS.contains(key) && (!types.containsKey(key) || "signature".equals(types.get(key)))) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "cannot set " + key + " of a content");
			}
		}
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			store(ctx, record, (String)entry.getKey(), entry.getValue());
		}
		if (values.containsKey("blob") || values.containsKey("contentType")) {
			LinkEntity.scanTextLinks(ctx, record);
		}
		changed(ctx, record);
	}

	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		String type = FIELDS.contains(key) ? null : ObjTree.attributeType(ctx, key);
		if (key.equals("blob")) {
			if (value instanceof Ticket) {
				Object[] stream = ctx.store().getStream(((Ticket)value).getId());
				if (stream == null) {
					throw new ApiException(ApiException.NO_ENTRY, "no stream " + value);
				}
				value = stream[0];
			} else if (value instanceof String) {
				value = ((String)value).getBytes(StandardCharsets.UTF_8);
			}
		} else if ("linklist".equals(type)) {
			LinkEntity.setLinkList(ctx, record, key, value instanceof Collection ? (Collection)value : null);
			return;
		} else if ("date".equals(type) && value instanceof String) {
			try {
				value = Codec.parseDate((String)value);
			} catch (ApiException e) {
				throw new ApiException(ObjTree.INVALID_VALUE, key + ": " + e.getMessage());
			}
		} else if ("multienum".equals(type) && value != null && !(value instanceof List)) {
			value = new ArrayList(Arrays.asList(new Object[] {value}));
		} else if (("enum".equals(type) || "multienum".equals(type)) && value != null) {
			Map attribute = (Map)ctx.store().table("attribute").get(key);
			List allowed = ObjTree.list(attribute, "values");
			Collection given = value instanceof Collection ? (Collection)value : Arrays.asList(new Object[] {value});
			if (!allowed.isEmpty() && !allowed.containsAll(given)) {
				throw new ApiException(ObjTree.INVALID_VALUE, key + ": " + given + " not among " + allowed);
			}
		}
		if (value == null || (value instanceof String && ((String)value).length() == 0 && !key.equals("title"))) {
			record.remove(key);
		} else {
			record.put(key, value);
		}
	}

	/**
	 * Contents are created by the object workflow only.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, "contents are created by obj-edit");
	}

	/**
	 * Contents are dropped by the object workflow only.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, "contents are dropped by obj-revert");
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("resolveRefs") || verb.equals("htmlSource");
	}

	/**
	 * The actions resolveRefs (finds the text links of the blob anew; editor only) and
	 * htmlSource(browseHref, linkEditHref) (the blob as escaped HTML with its links leading to
	 * the given pages).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("resolveRefs")) {
			requireEditable(ctx, record);
			LinkEntity.scanTextLinks(ctx, record);
			changed(ctx, record);
			return null;
		} else if (verb.equals("htmlSource")) {
			ObjTree.require(ctx, ObjTree.obj(ctx, (String)record.get("obj")), ObjTree.READ);
			return LinkEntity.htmlSource(ctx, record, (String)param(request, "browseHref", Codec.STRING, false),
					(String)param(request, "linkEditHref", Codec.STRING, false));
		}
		return super.action(ctx, verb, record, request);
	}

	/**
	 * Refuses unless the content is the working content in state edited and the user is its
	 * editor with write permission on the object.
	 *
	 * @param ctx the context
	 * @param content the content
	 * @throws ApiException PERMISSION_DENIED
	 */
	public static void requireEditable(Context ctx, Map content) throws ApiException {
		Map obj = ObjTree.obj(ctx, (String)content.get("obj"));
		ObjTree.require(ctx, obj, ObjTree.WRITE);
		if (!"edited".equals(content.get("status")) || !ctx.login().equals(content.get("editor"))) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "content " + content.get("id")
					+ " is not the working content of " + ctx.login());
		}
	}

	/**
	 * Marks a content and its object changed.
	 *
	 * @param ctx the context
	 * @param content the content
	 * @throws ApiException if its object is gone
	 */
	public static void changed(Context ctx, Map content) throws ApiException {
		content.put("lastChanged", new Date());
		ObjTree.touch(ObjTree.obj(ctx, (String)content.get("obj")));
	}

	/**
	 * Returns the blob of a content as bytes.
	 *
	 * @param content the content
	 * @return the bytes, or null without blob
	 */
	public static byte[] bytes(Map content) {
		Object blob = content.get("blob");
		return blob instanceof String ? ((String)blob).getBytes(StandardCharsets.UTF_8) : (byte[])blob;
	}

	/**
	 * Returns the blob of a content as UTF-8 text.
	 *
	 * @param content the content
	 * @return the text, or null without blob
	 */
	public static String text(Map content) {
		byte[] blob = bytes(content);
		return blob == null ? null : new String(blob, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the blob of a content by text.
	 *
	 * @param content the content
	 * @param text the text
	 */
	public static void setText(Map content, String text) {
		content.put("blob", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Tells whether a content holds HTML (content type html or htm).
	 *
	 * @param content the content
	 * @return true for HTML
	 */
	public static boolean isHtml(Map content) {
		return "html".equals(content.get("contentType")) || "htm".equals(content.get("contentType"));
	}

	/**
	 * Tells whether a content's blob travels as text.
	 *
	 * @param content the content
	 * @return true for a text type
	 */
	public static boolean isText(Map content) {
		return TEXT_TYPES.contains(content.get("contentType"));
	}

	private static BufferedImage image(Map content) {
		byte[] blob = bytes(content);
		if (blob == null || isText(content)) {
			return null;
		}
		try {
			return ImageIO.read(new ByteArrayInputStream(blob));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns a PNG of the image scaled to fit the thumbnail size (content.thumbnailSize).
	 */
	private static byte[] thumbnail(Context ctx, Map content) {
		BufferedImage image = image(content);
		if (image == null) {
			return null;
		}
		Element sizeConfig = ctx.store().config("content.thumbnailSize");
		int size = sizeConfig == null ? 100 : Integer.parseInt(Codec.text(sizeConfig));
		double scale = Math.min(1.0, (double)size / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int)Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int)Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(small, "png", out);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}
}
