/*
 * Turns a wizard page's HTML into a list of GUI pieces, replacing its nps tags with live
 * components and keeping all other markup as HTML text. The static convert method feeds the source
 * through a CallbackParser, which calls handleTag and handleEndTag for each tag it finds. Ordinary
 * markup is written to a StringWriter, whose buffer is cut into DrawableString chunks whenever a
 * component is added, so text and components keep their source order. Flags record whether parsing
 * is inside a GUI-control block, an option list or a field set or table, and they change how tags
 * are routed. Fields from the previous render are reused by name and type so that their state
 * carries over.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.cm.htmlgui.browse.component.AbstractSelectionField;
import com.belbelio.cm.htmlgui.browse.component.DrawableString;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.FileField;
import com.belbelio.cm.htmlgui.browse.component.ImageSubmitButton;
import com.belbelio.cm.htmlgui.browse.component.MultiEnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.cm.htmlgui.browse.component.TextButton;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.object.Editor;
import com.belbelio.cm.htmlgui.browse.object.EditorPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.cm.htmlgui.browse.preview.Preview;
import com.belbelio.cm.htmlgui.browse.preview.StreamPreviewServlet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlparser.CallbackParser;
import com.belbelio.libs.htmlparser.DumperCallback;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles extraction of &lt;nps-tags&gt; from the actual html sources of wizards
 * and reporting back contained data structures from these.
 */
class WizardConverter extends DumperCallback {

	private static final String LOCALIZER_PREFIX_WIZARD_ENGINE = "wizard_engine_";

	private static final String FIELD_TYPE_FILE = "file";

	private static final String FIELD_TYPE_SELECT = "select";

	private static final String FIELD_TYPE_TEXT = "text";

	private static final String FIELD_TYPE_TEXTAREA = "textarea";

	private static final String INPUT_TYPE_HIDDEN = "hidden";

	private static final String PARAM_AFFECTEDNODES = "affectednodes";

	private static final String PARAM_ERROR = "error";

	private static final String PARAM_IMAGE = "image";

	private static final String PARAM_INBUTTONAREA = "inbuttonarea";

	private static final String PARAM_LABEL = "label";

	private static final String PARAM_LENGTH = "length";

	private static final String PARAM_MAXLENGTH = "maxlength";

	private static final String PARAM_MIMETYPE = "mimetype";

	private static final String PARAM_NAME = "name";

	private static final String PARAM_RENDERMODE = "rendermode";

	private static final String PARAM_REQUIRED = "required";

	private static final String PARAM_SELECTED = "selected";

	private static final String PARAM_SELECTIONTYPE = "selectiontype";

	private static final String PARAM_SIZE = "size";

	private static final String PARAM_SUBTITLE = "subtitle";

	private static final String PARAM_TITLE = "title";

	private static final String PARAM_TYPE = "type";

	private static final String PARAM_VALUE = "value";

	private static final String PARAM_WIDTH = "width";

	private static final String PARAM_COLUMNS = "cols";
	private static final String PARAM_ROWS = "rows";
	private static final Object PARAM_RESIZABLE = "resizable";
	private static final Object PARAM_STYLE = "style";

	private static final String RENDER_MODE_HORIZONTAL = "horizontal";

	private static final String RENDER_MODE_VERTICAL = "vertical";

	private static final String SELECTION_TYPE_MULTI = "multi";

	private static final String TAG_NPSFIELD = "npsField";

	private static final String TAG_NPSFIELDOPTION = "npsFieldOption";

	private static final String TAG_NPSFIELDSET = "npsFieldSet";

	private static final String TAG_NPSFIELDTABLE = "npsFieldTable";

	private static final String TAG_NPSPAGE = "npsPage";


	/**
	 * Logger instance.
	 */
	private static Log _log = LogFactory.getLog(WizardConverter.class);

	/**
	 * Live buffer of the StringWriter given to the superclass, so the HTML written there builds up
	 * here until flushBuffer turns it into a DrawableString.
	 */
	private final StringBuffer _buffer;

	private final RequestContext _context;

	private final ButtonPage _handler;

	/**
	 * Ordered output of the conversion: DrawableString chunks of HTML mixed with the components
	 * created from nps tags.
	 */
	private List _drawables;

	/**
	 * Names of fields from npsField tags, other than file fields, as added by
	 * addDrawable(drawable, true).
	 */
	private List _externalParams;

	private List _refreshes;

	private Set _additionalFormElements;

	/**
	 * Names of fields whose value came from a value or selected attribute in the page rather than
	 * from an earlier request.
	 */
	private Set _fieldsWithExplicitelySetValue;

	private List _buttonsInButtonArea;

	private NodeDescriptor _selection;

	/**
	 * True between npsGuiControl and its end tag, where only npsRefresh and npsSelect are acted on
	 * and the text written is thrown away at the end.
	 */
	private boolean _isInGuiControlMode;

	/**
	 * Copy of the caller's data map; npsStream adds its stream data here and npsEdit reads it back
	 * by id.
	 */
	private Map _data;

	private String _title;

	/**
	 * Fields of the previous render keyed by name; getOldField reuses one only when its class also
	 * matches.
	 */
	private Map _oldFields;

	private boolean _isInFieldSet;

	private boolean _isInFieldTable;

	private HtmlWriter _out;

	/**
	 * True while the options of an npsField of type select are being collected, from its start tag
	 * up to its matching end tag.
	 */
	private boolean _isInSelection;

	/**
	 * Attributes of the pending select field, kept so the field can be built when its end tag
	 * arrives.
	 */
	private HashMap _selectionParams;

	private ArrayList _selectionItems;

	private ArrayList _selectionSelected;

	private String _subtitle;

	private List _affectedNodes;

	/**
	 * Works on a copy of the data map, so the caller's map never receives the entries that
	 * npsStream adds; parsing fills the converter, and the result is read only after parse
	 * returns.
	 */
	public static ConversionResult convert(RequestContext context,
			ButtonPage handler, String inputString, Map data, Set oldFields)
			throws ParseException, IOException {
		StringWriter outputWriter = new StringWriter();
		StringReader in = new StringReader(inputString);
		WizardConverter converter = new WizardConverter(outputWriter, context,
				handler, new HashMap(data), oldFields);
		CallbackParser parser = new CallbackParser(in);

		parser.setCallback(converter);
		parser.parse();
		return converter.getConversionResult();
	}

	/**
	 * Create new instance of WizardConverter with the specified parameters. The created instance preserves the fields of
	 * {@code oldFields}
	 *
	 * @param context A reference to the render context
	 * @param handler A reference to the wizard page
	 * @param data  The input data
	 * @param oldFields fields are in use
	 */
	WizardConverter(StringWriter outputWriter, RequestContext context, ButtonPage handler,
			Map data, Set oldFields) {
		super(outputWriter);
		// Must be the buffer of the same writer that was given to super, or flushBuffer would
		// never see the dumped HTML.
		_buffer = outputWriter.getBuffer();
		_context = context;
		_handler = handler;
		_drawables = new ArrayList();
		_externalParams = new ArrayList();
		_refreshes = new ArrayList();
		_additionalFormElements = new HashSet();
		_fieldsWithExplicitelySetValue = new HashSet();
		_buttonsInButtonArea = new ArrayList();
		_isInGuiControlMode = false;
		_selection = null;
		_data = data;
		// On a duplicate name the field read last wins, and a Set gives no fixed order for which
		// one that is.
		_oldFields = createFieldMap(oldFields);
		// Field-set markup from Html is written through this wrapper into the same writer, so it
		// joins the buffered HTML in order.
		_out = new HtmlWriter(out);
	}

	/**
	 * Indexes the previous fields by getName so each tag can find its earlier component in one
	 * lookup.
	 */
	private Map createFieldMap(Set fields) {
		Map result = new HashMap();

		for (Iterator i = fields.iterator(); i.hasNext();) {
			Field field = (Field) i.next();
			result.put(field.getName(), field);
		}
		return result;
	}

	/**
	 * Sends each tag to its handler based on the current mode, checking the tag name without
	 * regard to case. Most nps handlers get the decoded attributes. Plain form elements get the
	 * raw map and are passed through as they are, and the three image handlers also get the raw
	 * map and decode only the attributes they read. Any tag without a handler is dumped unchanged.
	 */
	public void handleTag(String tag, Map params, boolean isEmpty)
			throws IOException {

		boolean isNpsTag = true;

		// allow params to be modified but remember original params for logging
		// purpose
		// parameters are String mapped to String, so cloning them will be OK
		HashMap originalParams = new HashMap(params);
		Map decodedParams = Html.unquoteAndDecode(params);

		// Inside npsGuiControl, only refresh and selection tags take effect; every other tag,
		// npsReturnTo included, is neither converted nor dumped.
		if (_isInGuiControlMode) {
			if ("npsRefresh".equalsIgnoreCase(tag)) { //$NON-NLS-1$
				handleRefresh(tag, decodedParams, isEmpty);
			} else if ("npsSelect".equalsIgnoreCase(tag)) { //$NON-NLS-1$
				handleSetSelection(tag, decodedParams, isEmpty);
			} else if ("npsReturnTo".equalsIgnoreCase(tag)) { //$NON-NLS-1$
				_log.warn("<npsReturnTo> is deprecated!"); //$NON-NLS-1$
				isNpsTag = false;
			} else {
				isNpsTag = false;
			}
		} else if (_isInSelection) {
			if ("npsFieldOption".equalsIgnoreCase(tag)) { //$NON-NLS-1$
				handleFieldOption(tag, decodedParams, isEmpty);
			}
		} else if ("input".equalsIgnoreCase(tag) || "select".equalsIgnoreCase(tag) //$NON-NLS-1$ //$NON-NLS-2$
				|| "textarea".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			// Names of plain input, select and textarea elements are recorded as additional form
			// elements, so the result knows about inputs that are not wizard fields.
			handleFormElement(tag, params, isEmpty);
		} else if ("npsPage".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handlePage(tag, decodedParams, isEmpty);
		} else if ("npsButton".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleButton(tag, decodedParams, isEmpty);
		} else if ("npsEdit".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleEdit(tag, decodedParams, isEmpty);
		} else if ("npsFileUpload".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleFileUpload(tag, decodedParams, isEmpty);
		} else if ("npsField".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleField(tag, decodedParams, isEmpty);
		} else if ("npsFieldSet".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleFieldSet(tag, decodedParams, isEmpty);
		} else if ("npsFieldTable".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleFieldTable(tag, decodedParams, isEmpty);
		} else if ("npsGuiControl".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleGuiControl(tag, params, isEmpty);
		} else if ("npsPreviewImage".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handlePreviewImage(tag, params, isEmpty);
		} else if ("npsSelectObject".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleSelectObject(tag, decodedParams, isEmpty);
		} else if ("npsStream".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleStream(tag, decodedParams, isEmpty);
		} else if ("npsStreamImage".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleStreamImage(tag, params, isEmpty);
		} else if ("npsThemeImage".equalsIgnoreCase(tag)) { //$NON-NLS-1$
			handleThemeImage(tag, params, isEmpty);
		} else {
			// pass all other tags through unchanged
			super.handleTag(tag, params, isEmpty);
			isNpsTag = false;
		}

		if (isNpsTag) {
			_log.debug("Found and handled NPS tag: " + tag //$NON-NLS-1$ 
					+ " with params " + originalParams); //$NON-NLS-1$
		}
	}

	/**
	 * Registers stream data under the tag's id for a later npsEdit to pick up, so npsStream must
	 * appear before the npsEdit that names it. The user's client is taken from the session.
	 */
	private void handleStream(String tag, Map params, boolean isEmpty)
			throws IOException {
		String id = (String) params.get("id"); //$NON-NLS-1$
		String mimetype = (String) params.get(PARAM_MIMETYPE);

		if (id != null && mimetype != null) {
			String path = (String) params.get("path"); //$NON-NLS-1$
			String ext = (String) params.get("extension"); //$NON-NLS-1$
			String ticketId = (String) params.get("ticket"); //$NON-NLS-1$
			// An empty ticket attribute is treated the same as no ticket.
			if (ticketId != null && ticketId.length() == 0) {
				ticketId = null;
			}
			StreamingServlet.Data data = new StreamingServlet.Data(
					SessionData.getInstance().getUserInfo().getClient(),
					ticketId, ext, mimetype, path);
			_data.put(id, data);
		} else {
			// Missing id or mimetype ends the whole conversion, because the IOException reaches
			// the caller of convert.
			throw new IOException(
					"Incomplete <npsStream>. 'id' and/or 'mimetype' are missing."); //$NON-NLS-1$
		}
	}

	/**
	 * Builds an editor component and loads it with stream data that an earlier npsStream
	 * registered. The spec name is the editor attribute with "Editor" appended, so editor="html"
	 * looks up "htmlEditor". An unknown spec, or an IllegalArgumentException while creating or
	 * starting the editor, only logs a warning; a missing stream or a failed load throws.
	 */
	private void handleEdit(String tag, Map params, boolean isEmpty)
			throws IOException {
		String editorName = (String) params.get("editor"); //$NON-NLS-1$
		String streamId = (String) params.get("stream"); //$NON-NLS-1$

		if (editorName != null && streamId != null) {
			CMEditFieldSpec spec = CMRtcManager
					.createEditFieldSpec(editorName + "Editor"); //$NON-NLS-1$

			if (spec != null) {
				try {
					Editor editor = EditorPage.createEditor(spec);
					editor.init(_handler, spec);

					StreamingServlet.Data data = (StreamingServlet.Data) _data
							.get(streamId);
					if (data == null) {
						throw new IOException(
								"<npsEdit> invalid stream reference: " //$NON-NLS-1$
										+ streamId);
					}
					// The data is registered in the session before loading and removed again when
					// load reports failure or throws: the catches below remove it.
					SessionData.getInstance().put(data.getId(), data);
					// The editor is added before loading, so it comes earlier in the drawables
					// than any npsButton that follows and handleButton can attach its save and
					// cancel functions.
					addDrawable(editor);
					_log.debug("Load editor " + editorName + " data " + streamId); //$NON-NLS-1$ 

					try {
						if (!editor.load(data)) {
							throw new IOException(
									"<npsEdit> editor inoperable: " + editorName); //$NON-NLS-1$
						}
					} catch (IOException e) {
						SessionData.getInstance().remove(data.getId());
						throw new IOException("Cannot load stream data: " //$NON-NLS-1$
								+ e.getMessage());
					} catch (OifException e) {
						SessionData.getInstance().remove(data.getId());
						throw new IOException("Cannot load stream data: " //$NON-NLS-1$
								+ e.getMessage());
					}
				} catch (IllegalArgumentException e) {
					_log.warn("<npsEdit> with unspecified editor: " + editorName); //$NON-NLS-1$ 
				}
			} else {
				_log.warn("<npsEdit> with unknown editor: " + editorName); //$NON-NLS-1$ 
			}
		} else {
			throw new IOException("incomplete <npsEdit>"); //$NON-NLS-1$
		}
	}

	/**
	 * Closes the nested modes. The npsPage end tag is dropped because handlePage emits a
	 * self-contained hidden input instead of the page tag. Inside GUI-control and option-list
	 * modes, end tags other than the matching one are not written.
	 */
	public void handleEndTag(String tag) throws IOException {
		if (_isInGuiControlMode) {
			if ("npsGuiControl".equalsIgnoreCase(tag)) { //$NON-NLS-1$
				handleGuiControlEnd(tag);
			}
		} else if (_isInSelection) {
			if (TAG_NPSFIELD.equalsIgnoreCase(tag)) {
				handleSelectFieldEnd(tag);
			}
		} else if (_isInFieldSet && TAG_NPSFIELDSET.equalsIgnoreCase(tag)) {
			handleFieldSetEnd(tag);
		} else if (_isInFieldTable && TAG_NPSFIELDTABLE.equalsIgnoreCase(tag)) {
			handleFieldTableEnd(tag);
		} else if (!TAG_NPSPAGE.equalsIgnoreCase(tag)) {
			super.handleEndTag(tag);
		}
	}

	private void handleFormElement(String tag, Map params, boolean isEmpty)
			throws IOException {
		_additionalFormElements.add(StringUtils.unquote((String) params
				.get(PARAM_NAME)));
		super.handleTag(tag, params, isEmpty);
	}

	/**
	 * A type of null or "object" with an identifier queues a refresh, and depth may stay null. Any
	 * other type is warned about and skipped; a missing identifier with no type is skipped without
	 * a warning.
	 */
	private void handleRefresh(String tag, Map params, boolean isEmpty) {
		String identifier = (String) params.get("identifier"); //$NON-NLS-1$
		String depth = (String) params.get("depth"); //$NON-NLS-1$
		String type = (String) params.get(PARAM_TYPE);

		if (identifier != null && (type == null || type.equals("object"))) { //$NON-NLS-1$
			addRefresh(identifier, depth);
		} else if (type != null) {
			_log.warn("<npsRefresh> type attribute is deprecated");  //$NON-NLS-1$
		}
	}

	/**
	 * Works the same way as handleRefresh, but the result is a single node selection; a later
	 * npsSelect replaces an earlier one.
	 */
	private void handleSetSelection(String tag, Map params, boolean isEmpty) {
		String browser = (String) params.get("browser"); //$NON-NLS-1$
		String identifier = (String) params.get("identifier"); //$NON-NLS-1$
		String type = (String) params.get(PARAM_TYPE);

		if (identifier != null && (type == null || type.equals("object"))) { //$NON-NLS-1$
			setSelection(browser, identifier);
		} else if (type != null) {
			_log.warn("<npsSelect> type attribute is deprecated"); //$NON-NLS-1$
		}
	}

	private void handleGuiControl(String tag, Map params, boolean isEmpty) {
		_isInGuiControlMode = true;
		// The flush keeps the HTML before the block, so that only what is written inside the block
		// is discarded at its end.
		flushBuffer();
	}

	private void handleGuiControlEnd(String tag) {
		_isInGuiControlMode = false;
		if (_buffer.length() > 0) // just to be safe
		{
			_buffer.delete(0, _buffer.length());
		}
	}

	/**
	 * Takes the page title and subtitle, splits affectednodes on commas without trimming, so "a,
	 * b" gives "a" and " b", and emits a hidden input "wizard.page" holding the page name in place
	 * of the tag.
	 */
	private void handlePage(String tag, Map params, boolean isEmpty)
			throws IOException {
		_title = (String) params.get(PARAM_TITLE);
		_subtitle = (String) params.get(PARAM_SUBTITLE);

		String affectedNodesString = (String) params.get(PARAM_AFFECTEDNODES);
		if (affectedNodesString != null) {
			_affectedNodes = Arrays.asList(affectedNodesString.split(","));
		} else {
			_affectedNodes = Collections.EMPTY_LIST;
		}
		_log.debug("affected nodes: " + _affectedNodes); //$NON-NLS-1$

		HashMap inputParams = new HashMap();
		inputParams.put(PARAM_TYPE, Html.encodeAndQuote(INPUT_TYPE_HIDDEN));
		inputParams
				.put(PARAM_NAME, Html.encodeAndQuote("wizard.page")); //$NON-NLS-1$
		inputParams.put(PARAM_VALUE,
				Html.encodeAndQuote((String) params.get(PARAM_NAME)));
		super.handleTag("input", inputParams, true); //$NON-NLS-1$
	}

	/**
	 * Turns npsButton into a TextButton, or into an ImageSubmitButton when an image is given.
	 * Name, value, image and inbuttonarea are removed, so only the remaining attributes reach the
	 * button.
	 */
	private void handleButton(String tag, Map params, boolean isEmpty) {
		String name = (String) params.remove(PARAM_NAME);
		String value = (String) params.remove(PARAM_VALUE);
		String image = (String) params.remove(PARAM_IMAGE);

		if (isTrue((String) params.remove(PARAM_INBUTTONAREA))) {
			_buttonsInButtonArea.add(name);
		}

		// Buttons with a known localizer always get localized text in place of any value
		// attribute, found by prefixing "wizard_engine_" to the name; other buttons fall back to
		// their name when they have no value.
		if (WizardPage.BUTTONS_WITH_KNOWN_LOCALIZER.contains(name)) {
			value = BrowseUtil.getLocalText(_context, "com.belbelio.cm.htmlgui.browse.localizer", //$NON-NLS-1$
					LOCALIZER_PREFIX_WIZARD_ENGINE + name);
		} else if (value == null) {
			value = name;
		}

		String onClickFunction = null;
		if (_data != null) {
			// Only an editor already among the drawables is found here, so the button must follow
			// its npsEdit in the source.
			Editor editor = ConversionResult.searchForEditor(_drawables);
			if (editor != null) {
				// Success buttons are checked first, so a name in both sets gets the save
				// function; other known-localizer buttons get cancel, and the rest get no click
				// handler.
				if (WizardPage.SUCCESS_BUTTONS.contains(name)) {
					onClickFunction = editor.getSaveFunction();
				} else if (WizardPage.BUTTONS_WITH_KNOWN_LOCALIZER
						.contains(name)) {
					onClickFunction = editor.getCancelFunction();
				}
			}
		}

		SubmitButton button;
		if (image != null) {
			// The image path comes from the image attribute, so a src attribute is dropped, and
			// the tooltip defaults to the button text.
			params.remove("src"); //$NON-NLS-1$
			LocalizedString title = removeLocalizedStringParam(params,
					PARAM_TITLE, value);
			button = new ImageSubmitButton(name, value, title, image, params,
					onClickFunction);
		} else {
			button = new TextButton(name, value, params, onClickFunction);
		}

		addDrawable((Drawable) button);
	}

	/**
	 * Turns npsThemeImage into an img whose src is the context path plus the theme's URI for that
	 * file name. Only Path.getName of the given src is looked up, and an unknown name or missing
	 * src only logs a warning and outputs nothing.
	 */
	private void handleThemeImage(String tag, Map params, boolean isEmpty)
			throws IOException {
		String src = Html.unquoteAndDecode((String) params.get("src")); //$NON-NLS-1$
		if (src == null || "".equals(src)) { //$NON-NLS-1$
			_log.warn("Tag '" + tag + "' is missing 'src' attribute"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			HashMap inputParams = new HashMap(params);

			src = new Path(src).getName();

			String uri = SessionData.getInstance().getTheme()
					.getImageUri(src);
			if (uri != null) {
				inputParams.put("src", Html.encodeAndQuote(SystemInfo
						.getInstance().getContextPath() + uri));
				super.handleTag("img", inputParams, true); //$NON-NLS-1$
			} else {
				_log.warn("Tag '" + tag + "' could not find referenced " //$NON-NLS-1$ //$NON-NLS-2$
						+ "'src' file name '" + src + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Turns npsPreviewImage into an img pointing at the preview URI of the object found by its
	 * path. A missing title is read from the object's content display title, and a missing alt
	 * copies the title. Object-layer errors become IOException and end the conversion.
	 */
	private void handlePreviewImage(String tag, Map params, boolean isEmpty)
			throws IOException {
		String objPath = Html.unquoteAndDecode((String) params.remove("src")); //$NON-NLS-1$
		String alt = Html.unquoteAndDecode((String) params.remove("alt")); //$NON-NLS-1$
		String title = Html.unquoteAndDecode((String) params.remove(PARAM_TITLE));
		CMObjectManager manager = SessionData.getInstance().getUserInfo()
				.getObjectManager();

		try {
			CMObjectHandle handle = manager.fetchObjectHandleByPath(objPath,
					false);
			String url = Preview.getPreviewUri(_context.getPage(), handle)
					.toString();

			if (title == null) {
				CMObject object = handle.fetchObject(false);
				CMContent content = object.getContentHandle().fetchContent();
				title = content.getDisplayTitle();
			}
			if (alt == null) {
				alt = title;
			}

			Map imageParams = new HashMap(params);
			imageParams.put("src", Html.encodeAndQuote(url)); //$NON-NLS-1$
			imageParams.put(PARAM_TITLE, Html.encodeAndQuote(title));
			imageParams.put("alt", Html.encodeAndQuote(alt)); //$NON-NLS-1$
			super.handleTag("img", imageParams, true);  //$NON-NLS-1$
		} catch (OifException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Replaces ticketid and mimetype with a src URL from StreamPreviewServlet; all other
	 * attributes are copied to the img as they are.
	 */
	private void handleStreamImage(String tag, Map params, boolean isEmpty)
			throws IOException {
		Map imageParams = new HashMap(params);
		String ticketId = Html.unquoteAndDecode(
				(String) imageParams.remove("ticketid")); //$NON-NLS-1$
		String mimeType = Html.unquoteAndDecode(
				(String) imageParams.remove(PARAM_MIMETYPE));

		String url = StreamPreviewServlet.getEncodedPreviewUrl(_context,
				ticketId, mimeType);

		imageParams.put("src", Html.encodeAndQuote(url)); //$NON-NLS-1$
		super.handleTag("img", imageParams, true);  //$NON-NLS-1$
	}

	/**
	 * Builds or reuses an upload field under the object named by parentid. Missing name or
	 * parentid only logs a warning. Required, mime type, replace, object name and class are
	 * applied on every render, even to a reused field. Width and size affect only a newly created
	 * field.
	 */
	private void handleFileUpload(String tag, Map params, boolean isEmpty)
			throws IOException {
		String name = (String) params.remove(PARAM_NAME);
		String parentId = (String) params.remove("parentid"); //$NON-NLS-1$

		if (name == null || parentId == null) {
			_log.warn("<npsFileUpload> without name and parentId");  //$NON-NLS-1$
		} else {
			String contentType = (String) params.remove("contenttype"); //$NON-NLS-1$
			String objClass = (String) params.remove("objclass"); //$NON-NLS-1$
			String objName = (String) params.remove("objname"); //$NON-NLS-1$
			String id = (String) params.remove(PARAM_VALUE);
			boolean replace = isTrue((String) params.remove("replace")); //$NON-NLS-1$
			boolean isRequired = isTrue((String) params.remove(PARAM_REQUIRED));

			String mimeType = null;

			try {
				if (contentType != null) {
					// The contenttype attribute is translated into a MIME type via the RTC mime
					// type map; an unmapped key leaves the MIME type null.
					mimeType = (String) SystemInfo.getInstance()
							.getRtcManager().fetchMimeTypeMap()
							.get(contentType);
				}

				CMObjectManager manager = SessionData.getInstance()
						.getUserInfo().getObjectManager();
				FileUploadField field = (FileUploadField) getOldField(name,
						FileUploadField.class);
				if (field == null) {
					// width wins over size; when neither is present the size stays -1.
					int size = removeIntParam(params, PARAM_WIDTH);
					if (size < 0) {
						size = removeIntParam(params, PARAM_SIZE);
					}
					field = new FileUploadField(name, manager
							.getObjectHandle(parentId), size);
				}
				field.setRequired(isRequired);
				field.setWantsTableCellRendering(false);
				field.setMimeType(mimeType);
				field.setReplace(replace);
				field.setObjectName(objName);
				if (objClass != null) {
					field.setObjClassHandle(SystemInfo.getInstance()
							.getRtcManager().getObjClassHandle(objClass));
				}
				if (id != null) {
					field.setObjectId(id);
					_fieldsWithExplicitelySetValue.add(field.getName());
				}
				addDrawable(field);
			} catch (OifException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Builds or reuses an object selection field. A start id takes precedence over a start path
	 * for where browsing begins. A value of "" sets the field to no object, while a missing value
	 * keeps the field's current value. The select message only applies to a newly created field.
	 */
	private void handleSelectObject(String tag, Map params, boolean isEmpty)
			throws IOException {
		String name = (String) params.remove(PARAM_NAME);
		String startPath = (String) params.remove("startpath"); //$NON-NLS-1$
		String startId = (String) params.remove("startid"); //$NON-NLS-1$
		String objectTypes = (String) params.remove("objecttypes"); //$NON-NLS-1$
		String id = (String) params.remove(PARAM_VALUE);
		boolean isRequired = isTrue((String) params.remove(PARAM_REQUIRED));

		try {
			CMObjectManager manager = SessionData.getInstance().getUserInfo()
					.getObjectManager();
			CMObjectHandle startHandle = null;

			if (startId != null) {
				startHandle = manager.getObjectHandle(startId);
			} else if (startPath != null) {
				startHandle = manager.fetchObjectHandleByPath(startPath, false);
			}

			ObjectField field = (ObjectField) getOldField(name,
					ObjectField.class);
			if (field == null) {
				field = new ObjectField(name, manager, null,
					removeLocalizedStringParam(params, "selectmessage", ""));
			}
			if (id != null) {
				CMObjectHandle handle = id.length() == 0 ? null : manager
						.getObjectHandle(id);
				field.setFieldValue(handle);
				_fieldsWithExplicitelySetValue.add(field.getName());
			}
			field.setInitialObjectHandleForSelect(startHandle);
			field.setRequired(isRequired);

			try {
				// Any IllegalArgumentException from building the filter for the objecttypes list
				// is rethrown as IOException, which ends the conversion.
				field.setFilter(getFilter(objectTypes));
			} catch (IllegalArgumentException e) {
				throw new IOException(e.getMessage());
			}
			addDrawable(field);
		} catch (OifException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Creates a field by type: file, select, text or textarea, ignoring case. Missing name or
	 * type, or any other type, only logs a warning. A select field returns null on its start tag
	 * and is built later by handleSelectFieldEnd. File fields are not reported as external
	 * parameters.
	 */
	private void handleField(String tag, Map params, boolean isEmpty)
			throws IOException {
		boolean isExternalParam = true;
		String name = (String) params.remove(PARAM_NAME);
		String type = (String) params.remove(PARAM_TYPE);

		if (name == null || type == null) {
			_log.warn("<npsField> without name or type"); //$NON-NLS-1$
		} else {
			LocalizedString label = removeLocalizedStringParam(params,
					PARAM_LABEL, null);
			Field field = null;

			if (FIELD_TYPE_FILE.equalsIgnoreCase(type)) {
				field = handleFileField(name, label, params);
				isExternalParam = false;
			} else if (FIELD_TYPE_SELECT.equalsIgnoreCase(type)) {
				field = handleSelectField(name, label, params);
			} else  if (FIELD_TYPE_TEXT.equalsIgnoreCase(type)) {
				field = handleTextField(name, label, params);
			} else if (FIELD_TYPE_TEXTAREA.equalsIgnoreCase(type)) {
				field = handleTextAreaField(name, label, params);
			} else {
				_log.warn("<npsField> with unknown type '" + type + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			if (field != null) {
				// In a field set each field is wrapped in a div; because addDrawable flushes
				// first, the opening div ends up in the chunk before the field and the closing div
				// starts the next chunk.
				if (_isInFieldSet) {
					writeHtml("<div>"); //$NON-NLS-1$
				}
				field.setWantsTableCellRendering(_isInFieldTable);
				field.setRequired(isTrue((String) params
						.remove(PARAM_REQUIRED)));
				String error = (String) params.remove(PARAM_ERROR);
				// An empty error attribute is treated as no error.
				if (error != null && error.length() > 0) {
					field.setLastError(new LocalizedText(error));
				}
				addDrawable(field, isExternalParam);
				if (_isInFieldSet) {
					writeHtml("</div>"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Returns the previous field of that name only when it is an instance of the given class, so
	 * changing a tag's type creates a new component.
	 */
	private Field getOldField(String name, Class clazz) {
		final Field oldField = (Field) _oldFields.get(name);
		return clazz.isInstance(oldField) ? oldField : null;
	}

	/**
	 * A reused file field keeps its old value, size and MIME type; a value attribute still marks
	 * the name as explicitly set.
	 */
	private FileField handleFileField(String name, LocalizedString label,
			Map params) {
		FileField field = (FileField) getOldField(name, FileField.class);
		String value = (String) params.remove(PARAM_VALUE);
		if (value != null) {
			_fieldsWithExplicitelySetValue.add(name);
		}
		if (field == null) {
			int size = removeIntParam(params, PARAM_WIDTH);
			if (size < 0) {
				size = removeIntParam(params, PARAM_SIZE);
			}
			field = new FileField(name, label, value, size);
			field.setMimeType((String) params.remove(PARAM_MIMETYPE));
		}

		return field;
	}

	/**
	 * Runs twice for each select field. On the start tag it saves the remaining attributes, starts
	 * collecting options and returns null. When its end tag calls it again while _isInSelection is
	 * still set, it builds the field from the collected options. The saved map regains name, type
	 * and label because handleField has already removed them.
	 */
	private AbstractSelectionField handleSelectField(String name,
			LocalizedString label, Map params) {
		if (_isInSelection) {
			String selectionType = (String) params
					.remove(PARAM_SELECTIONTYPE);
			// a multi selection receives the whole list of selected values
			Object selectedValue = _selectionSelected;
			AbstractSelectionField field;
			if (SELECTION_TYPE_MULTI.equalsIgnoreCase(selectionType)) {
				_log.debug("creating multi enum field");  //$NON-NLS-1$
				field = handleMultiEnumField(name, label, _selectionItems);
			} else {
				_log.debug("creating enum field");  //$NON-NLS-1$
				field = handleEnumField(name, label, _selectionItems);

                if (_selectionSelected.size() > 0) {
                    selectedValue = _selectionSelected.get(0) .toString();
                } else {
                    selectedValue = null;
                }
			}

			if (selectedValue != null) {
				_log.debug("setting selected values: " + selectedValue); //$NON-NLS-1$
				field.setFieldValue(selectedValue);
				_fieldsWithExplicitelySetValue.add(field.getName());
			}

			_log.debug("params: " + params); //$NON-NLS-1$
			String renderMode = (String) params.remove(PARAM_RENDERMODE);
			_log.debug("Setting render mode: " + renderMode); //$NON-NLS-1$
			_log.debug("params: " + params);//$NON-NLS-1$

			// vertical and horizontal render as radio or check buttons in that direction; any
			// other value or none gives a select box. Absent size or width give -1.
			if (RENDER_MODE_VERTICAL.equalsIgnoreCase(renderMode)) {
				field.setType(AbstractSelectionField.BUTTONS_VERTICAL);
			} else if (RENDER_MODE_HORIZONTAL.equalsIgnoreCase(renderMode)) {
				field.setType(AbstractSelectionField.BUTTONS_HORIZONTAL);
			} else {
				field.setType(AbstractSelectionField.SELECT_FIELD);
			}
			field.setSize(removeIntParam(params, PARAM_SIZE));
			field.setWidth(removeIntParam(params, PARAM_WIDTH));
			return field;
		}

		_selectionParams = new HashMap(params);
		_selectionParams.put(PARAM_NAME, name);
		_selectionParams.put(PARAM_TYPE, FIELD_TYPE_SELECT);
		_selectionParams.put(PARAM_LABEL, label);
		_isInSelection = true;
		_selectionItems = new ArrayList();
		_selectionSelected = new ArrayList();
		return null;
	}

	/**
	 * Must call handleField before clearing _isInSelection, because handleSelectField checks that
	 * flag to take the building branch.
	 */
	private void handleSelectFieldEnd(String tag) throws IOException {
		// this is way ugly, but we have to simulate the handling of the field
		// tag start here, so we pass through the parameters we collected and
		// ignore
		// the last bit of the field tag afterwards.
		handleField(tag, _selectionParams, false);
		_isInSelection = false;
	}

	/**
	 * Each option becomes a StringSelectionItem in source order; an option is preselected only
	 * when its selected attribute reads as true.
	 */
	private void handleFieldOption(String tag, Map params, boolean isEmpty) {
		String value = (String) params.get(PARAM_VALUE);

		_selectionItems.add(new StringSelectionItem(value,
				removeLocalizedStringParam(params, PARAM_LABEL, null), null));
		if (isTrue((String) params.get(PARAM_SELECTED))) {
			_selectionSelected.add(value);
		}
	}

	/**
	 * The old field is kept only when its item list equals the new options; any change in the
	 * options gives a fresh field without the previous selection.
	 */
	AbstractSelectionField handleEnumField(String name, LocalizedString label,
			List values) {
		EnumField field = (EnumField) getOldField(name, EnumField.class);
		return (field == null || !field.getItems().equals(values))
				? new EnumField(name, label, values)
				: field;
	}

	AbstractSelectionField handleMultiEnumField(String name,
			LocalizedString label, List values) {
		MultiEnumField field = (MultiEnumField) getOldField(name,
				MultiEnumField.class);
		return (field == null || !field.getItems().equals(values))
			? new MultiEnumField(name, label, values)
			: field;
	}

	/**
	 * An existing text field keeps its size and maximum length and only takes a new value when one
	 * is given. For a new field, width takes precedence over length, and -1 marks an absent size
	 * or maximum.
	 */
	TextField handleTextField(String name, LocalizedString label, Map params) {
		TextField field = (TextField) getOldField(name, TextField.class);
		String value = (String) params.remove(PARAM_VALUE);
		if (value != null) {
			_fieldsWithExplicitelySetValue.add(name);
		}
		if (field == null) {
			int length = removeIntParam(params, PARAM_WIDTH);
			if (length < 0) {
				length = removeIntParam(params, PARAM_LENGTH);
			}
			int maxLength = removeIntParam(params, PARAM_MAXLENGTH);
			field = new TextField(name, label, value, length, maxLength);
		} else if (value != null) {
			field.setFieldValue(value);
		}

		return field;
	}

	/**
	 * The rows, cols, resizable and style attributes are read only when a new text area is
	 * created; a reused one can only take a new value.
	 */
	TextArea handleTextAreaField(String name, LocalizedString label, Map params) {
		TextArea field = (TextArea) getOldField(name, TextArea.class);
		String value = (String) params.remove(PARAM_VALUE);
		if (value != null) {
			_fieldsWithExplicitelySetValue.add(name);
		}
		if (field == null) {
			int columns = removeIntParam(params, PARAM_COLUMNS);
			int rows = removeIntParam(params, PARAM_ROWS);
			field = new TextArea(name, label, value, rows, columns, false);
			String resizable = (String) params.remove(PARAM_RESIZABLE);
			if (null != resizable) {
				field.setIsResizable(isTrue(resizable));
			}
            final String style = (String) params.remove(PARAM_STYLE);
            if(null != style) {
                field.setStyle(style);
            }
		} else if (value != null) {
			field.setFieldValue(value);
		}

		return field;
	}

	/**
	 * Opens a field set and then a table inside it, then switches from set mode to table mode, so
	 * fields render as table cells without div wrappers.
	 */
	private void handleFieldTable(String tag, Map params, boolean isEmpty) throws IOException {
		handleFieldSet(tag, params, isEmpty);
		writeHtml("<table>"); //$NON-NLS-1$
		_isInFieldSet = false;
		_isInFieldTable = true;
	}

	/**
	 * Closes in reverse order of opening: the table first, then the field set.
	 */
	private void handleFieldTableEnd(String tag) throws IOException {
		writeHtml("</table>"); //$NON-NLS-1$
		handleFieldSetEnd(tag);
		_isInFieldTable = false;
	}

	/**
	 * The label attribute is removed before the remaining attributes go to the fieldset markup, so
	 * it appears only as the legend text.
	 */
	private void handleFieldSet(String tag, Map params, boolean isEmpty) throws IOException {
		Html.renderFieldSetStart(
				_out, _context.getPreferredLocales(),
				removeLocalizedStringParam(params, PARAM_LABEL, null), params);
		_isInFieldSet = true;
	}

	private void handleFieldSetEnd(String tag) throws IOException {
		Html.renderFieldSetEnd(_out);
		_isInFieldSet = false;
	}

	/**
	 * Builds the filter for object selection: only publications are selectable. The
	 * comma-separated types, trimmed, are acceptable, or document, generic, image and template
	 * when none are given. The showable set is that same set object with PUBLICATION added.
	 */
	private ObjectNodeFilter getFilter(String typeString) {
		ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
		Set selectableTypes = new HashSet();
		selectableTypes.add(CMObjectType.PUBLICATION);
		filter.setSelectable(selectableTypes);

		Set objectTypes = new HashSet();
		if (typeString != null) {
			StringTokenizer tokenizer = new StringTokenizer(typeString, ","); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				CMObjectType type = CMObjectType.getType(token);
				objectTypes.add(type);
			}
		} else {
			objectTypes.add(CMObjectType.DOCUMENT);
			objectTypes.add(CMObjectType.GENERIC);
			objectTypes.add(CMObjectType.IMAGE);
			objectTypes.add(CMObjectType.TEMPLATE);
		}
		filter.setAcceptable(objectTypes);
		objectTypes.add(CMObjectType.PUBLICATION);
		filter.setShowable(objectTypes);

		return filter;
	}

	/**
	 * Returns the converted data.
	 */
	private ConversionResult getConversionResult() {
		// The final flush keeps any HTML after the last component; without it the end of the page
		// would be lost.
		flushBuffer();
		ConversionResult result = new ConversionResult(_drawables,
				_externalParams, _fieldsWithExplicitelySetValue, _refreshes,
				_additionalFormElements, _buttonsInButtonArea, _selection,
				_data, _title, _subtitle, _affectedNodes);
		return result;
	}

	// Helper methods *******************************************************

	private void addDrawable(Drawable drawable) {
		addDrawable(drawable, false);
	}

	/**
	 * Flushing first places the HTML written before this component ahead of it in the list.
	 */
	private void addDrawable(Drawable drawable, boolean isExternal) {
		flushBuffer();
		_drawables.add(drawable);
		if (isExternal && drawable instanceof Field) {
			_externalParams.add(((Field) drawable).getName());
		}
	}

	private void addRefresh(String identifier, String depth) {
		_refreshes.add(new RefreshDescriptor(identifier, depth));
	}

	private void setSelection(String type, String identifier) {
		_selection = new NodeDescriptor(type, identifier);
	}

	/**
	 * An empty buffer adds nothing, so two components in a row leave no empty string between them.
	 */
	private void flushBuffer() {
		if (_buffer.length() > 0) {
			_drawables.add(new DrawableString(_buffer.toString()));
			_buffer.delete(0, _buffer.length());
		}
	}

	/**
	 * Writes straight to the writer the superclass dumps into, so the text lands in _buffer like
	 * passed-through markup.
	 */
	private void writeHtml(String html) throws IOException {
		out.write(html);
	}

	/**
	 * Only a case-insensitive "true" counts; null or any other text gives false.
	 */
	private static boolean isTrue(String text) {
		return Boolean.valueOf(text);
	}

	/**
	 * Returns -1 when the attribute is absent. A non-numeric value such as "10px" throws
	 * NumberFormatException to the caller. Removing the entry keeps it out of the attributes
	 * passed on later.
	 */
	private static int removeIntParam(Map params, String name) {
		/* intentionally no try/catch here */
		int value = -1;
		String stringValue = (String) params.remove(name);
		if (stringValue != null) {
			value = Integer.parseInt(stringValue);
		}
		return value;
	}

	/**
	 * Takes the attribute out of the map and returns it as a LocalizedString. A value that is
	 * already a LocalizedString, as stored in _selectionParams, is returned unchanged; an absent
	 * value uses the default, and a null default gives null.
	 */
	private static LocalizedString removeLocalizedStringParam(Map params,
			String name, String defaultValue) {
		Object valueObject = params.remove(name);
		if (valueObject instanceof LocalizedString) {
			return (LocalizedString) valueObject;
		}
		String value = (String) valueObject;
		if (value == null) {
			value = defaultValue;
		}
		return value != null ? new LocalizedText(value) : null;
	}
}
