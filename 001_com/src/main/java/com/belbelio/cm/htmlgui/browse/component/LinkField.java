/*
 * Lets a user edit one link (a CMModifableLinkData) as a form field: its title, its destination
 * (an internal CM path or an external URI), its anchor and its target frame. computeRawValue turns
 * the stored link data into the text shown in the input, and refreshes the status icon, the object
 * filter, the anchor list and the frame chooser along the way. update reads the title, anchor and
 * frame request parameters into _linkData, processInput parses the typed destination back into it
 * and checks the frame, and returning accepts an object picked on a subpage. Rendering is split:
 * renderInputCell opens a table that renderAdditional must close.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.ContentLinkNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMLink;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.FormContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@link ObjectField} for link selection.
 */
public class LinkField extends ObjectField {
    /**
     * Message shown to prompt for a destination; the three KEY_LINK_* keys are localizer keys for
     * the row labels.
     */
    public static final LocalizedMessage SELECT_DESTINATION = new LocalizedMessage("link_destination_select", "com.belbelio.cm.htmlgui.browse.localizer");
    public static final String KEY_LINK_FRAME = "link_frame";
    public static final String KEY_LINK_ANCHOR = "link_anchor";
    public static final String KEY_LINK_DESTINATION = "link_destination";

    /**
     * The empty string stands for the default frame; update turns it into a null target frame when
     * it comes from the free-text input.
     */
    private static final String TARGET_DEFAULT = "";
    /**
     * Value of the chooser option that means "use the text typed in the frame input" instead of a
     * predefined frame.
     */
    private static final String TARGET_SELECTED = "(user_input)";
    private static final String KEY_CHOOSE_FRAME = "choose_frame";
    private static final String KEY_SELECT_FRAME = "select_frame";
    /**
     * Suffixes of request parameter names, appended to the field's fully qualified name plus '.',
     * e.g. a field named "f" posts its title as "f.t" and its anchor as "f.a".
     */
    private static final String ANCHOR_INPUT = "a";
    private static final String TITLE_INPUT = "t";

    private static final LocalizedString TARGET_USER_INPUT = new LocalizedMessage("link_target_user_input", "com.belbelio.cm.htmlgui.browse.localizer");
    /**
     * Frames offered when the system configuration lists no valid anchor targets.
     */
    private static final List DEFAULT_FRAMES = Arrays.asList(new Object[] {TARGET_DEFAULT, "_blank"});

    /**
     * Only when true does processInput reject frames missing from _validFrames; without
     * configuration only _invalidFrames is checked.
     */
    private boolean _validFramesConfigured;
    private List _validFrames = null;
    private List _invalidFrames = null;
    private boolean _renderCompact;
    private boolean _isImageLinkSelection;
    private CMModifableLinkData _linkData;
    private LinkIcon _linkIcon;
    /**
     * Anchors of the resolved internal target, or null when there is none or the list is empty;
     * renderAdditional shows a select when non-null and a text input otherwise.
     */
    private List _anchors;
    /**
     * Both subfields are rebuilt by initFrameChooser and exist only while the link supports anchor
     * and frame.
     */
    private EnumField _frameChooser;
    private FormContainer _frameSelector;

    public LinkField(final String name, final CMObjectManager manager, final LocalizedString label,
            final LocalizedString selectMessage, final boolean allowExternalLinks) {
        super(name, manager, label, selectMessage);
        _renderCompact = true;
        setLength(54);
        _linkData = null;
        _linkIcon = new LinkIcon();

        // Templates are hidden from browsing.
        getFilter().setNonShowable(Collections.singleton(CMObjectType.TEMPLATE));

        final SystemInfo systemInfo = SystemInfo.getInstance();
        //noinspection unchecked
        final List validFrames =
                (List) systemInfo.getFromSystemConfigCache("content.validAnchorTargets");
        // An empty configured list counts as unconfigured.
        _validFramesConfigured = validFrames != null && !validFrames.isEmpty();
        // Copied into a new list so the default frame can be inserted and invalid frames removed
        // without touching the cached config or DEFAULT_FRAMES. Example: config ["_top"] gives
        // ["", "_top"]; no config gives ["", "_blank"].
        _validFrames = new ArrayList(_validFramesConfigured ? validFrames : DEFAULT_FRAMES);
        if (!_validFrames.contains(TARGET_DEFAULT)) {
            _validFrames.add(0, TARGET_DEFAULT);
        }

        //noinspection unchecked
        _invalidFrames =
                (List) systemInfo.getFromSystemConfigCache("content.invalidAnchorTargets");
        if (_invalidFrames == null) {
            _invalidFrames = Collections.EMPTY_LIST;
        }
        // Invalid frames win over valid ones: with the defaults and an invalid list ["_blank"],
        // only "" is left.
        _validFrames.removeAll(_invalidFrames);
        clear(allowExternalLinks);
    }

    /**
     * Passes a null manager and sets none of the link state; _linkData, _linkIcon and both frame
     * lists stay null.
     */
    protected LinkField() {
        super("test", null, new LocalizedText("label"), new LocalizedText("msg"));
    }

    /**
     * Indicates whether this linkfield should be rendered in a compact form, i.e., all input fields to a single line.
     * Defaults to true.
     */
    public final void setRenderCompact(final boolean renderCompact) {
        _renderCompact = renderCompact;
    }

    /**
     * Clears this field, e.g., assigns an empty value.
     */
    public final void clear() {
        // Keeps the current value's permission for external links, so _linkData must already be
        // set.
        clear(_linkData.supportsExternal());
    }

    private final void clear(final boolean allowExternalLinks) {
        setFieldValue(new CMModifableLinkData(allowExternalLinks, true, true));

        // The frame chooser is built from _linkData, so it is rebuilt only after the new value has
        // been set.
        initFrameChooser();
    }

    /**
     * Specifies whether this field selects a link to an image or not.
     */
    public void setIsImageLinkSelection(final boolean isImageLinkSelection) {
        _isImageLinkSelection = isImageLinkSelection;
        _linkIcon.setIsImageLink(isImageLinkSelection);
    }

    /**
     * Returns null for a null handle, for an object without a content handle, or when any fetch
     * throws OifException, which is swallowed.
     */
    private CMDetailedContent fetchDetailedContent(final CMObjectHandle handle) {
        if (handle != null) {
            try {
                final CMObject object = handle.fetchObject(true);
                final CMContentHandle contentHandle = object.getContentHandle();
                return contentHandle == null ? null : contentHandle.fetchDetailedContent();
            } catch (final OifException ign) {
            }
        }
        return null;
    }

    /**
     * Sets the internal target link represented by this field.
     */
    protected void setInternalTarget(final CMObjectHandle handle) {
        _anchors = null;
        if (handle != null) {
            final CMDetailedContent content = fetchDetailedContent(handle);
            if (content != null) {
                _anchors = content.getAnchors();
                // An empty anchor list is turned into null so renderAdditional falls back to a
                // plain text input.
                if (_anchors != null && _anchors.isEmpty()) {
                    _anchors = null;
                }
            }
        }
    }

    public CMMicroObject getObject() {
        // The field's value is link data, not a single object, so this always throws.
        throw new IllegalStateException("LinkField does not support getObject()");
    }

    protected boolean isImageSelection() {
        return _isImageLinkSelection;
    }

    private void adjustIcon(final boolean hasInternalPath) {
        final CMLink link = _linkData.fetchLink();
        final PseudoUri uri = _linkData.getUri();
        // Resolved when the internal path found an object or the URI points outside the CM.
        _linkIcon.setIsResolved(hasInternalPath || uri != null && !uri.isInternal());
        if (link == null) {
            // With no link object the resolved flag is overridden by isNew, so a fresh empty value
            // does not show the warning icon.
            _linkIcon.setIsResolved(_linkData.isNew());
        } else {
            _linkIcon.setIsImageLink(link.isImageInlineReferenceLink());
            // Include, context and dynamic links share one icon kind.
            _linkIcon.setIsNpsobjLink(link.isIncludeLink() || link.isContextLink() || link.isDynamicLink());
        }
    }

    /**
     * Restricts which object types the browser offers for this link kind: include links get
     * publications and documents, image inline references get images only (and switch the field to
     * image mode), everything else gets all types but templates. A null link leaves the current
     * filter unchanged.
     */
    private void setInternalSource(final CMLink link) {
        if (link != null) {
            final Collection types;
            if (link.isIncludeLink()) {
                types = new ArrayList();
                types.add(CMObjectType.PUBLICATION);
                types.add(CMObjectType.DOCUMENT);
            } else if (link.isInlineReferenceLink()) {
                if (link.isImageInlineReferenceLink()) {
                    types = new ArrayList();
                    types.add(CMObjectType.IMAGE);
                    setIsImageLinkSelection(true);
                } else {
                    types = new ArrayList(CMObjectType.getTypes());
                    types.remove(CMObjectType.TEMPLATE);
                }
            } else {
                types = new ArrayList(CMObjectType.getTypes());
                types.remove(CMObjectType.TEMPLATE);
            }
            final ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
            filter.setAcceptable(types);
            // PUBLICATION is added to the list after it was passed as acceptable and before it is
            // passed as selectable.
            types.add(CMObjectType.PUBLICATION);
            filter.setSelectable(types);
            setFilter(filter);
        }
    }

    /**
     * Computes the raw representation for the given object.
     *
     * @param value An instance of {@link CMModifableLinkData}.
     */
    protected String computeRawValue(final Object value) {
        String result;
        setLastWarning(null);
        _linkData = (CMModifableLinkData) value;
        final CMObjectHandle handle = determineObjectHandle(_linkData.getInternalPath());
        adjustIcon(handle != null);
        if (handle == null) {
            result = _linkData.getDestination();
            if (result == null) {
                result = "";
            }
        } else {
            result = super.computeRawValue(handle);
            // A resolved handle implies an internal path, so getUri is expected to be non-null
            // here.
            final String query = _linkData.getUri().getQuery();
            if (query != null) {
                result = new StringBuffer().append(result).append("?").append(query).toString();
            }
        }
        setInternalSource(_linkData.fetchLink());
        setInternalTarget(handle);
        initFrameChooser();
        return result;
    }

    private void initFrameChooser() {
        // Removing the old subfields by key keeps repeated calls from adding the chooser twice.
        remove(KEY_SELECT_FRAME);
        remove(KEY_CHOOSE_FRAME);
        
        if (_linkData.supportsAnchorAndFrame()) {
            // A null target frame is matched as the default "" option.
            String currentFrame = _linkData.getTargetFrame() == null ? TARGET_DEFAULT : _linkData.getTargetFrame();

            // collect predefined target frames and check if current target can be mapped to any of them
            final java.util.List frameChoices = new java.util.ArrayList();
            boolean currentFrameIsOption = false;
            for (final Iterator i = _validFrames.iterator(); i.hasNext();) {
                String target = (String) i.next();
                // A null entry in the frame list is offered as the default frame.
                if (target == null) {
                    target = TARGET_DEFAULT;
                }
                final LocalizedString label = ContentLinkNode.getHumanReadableTarget(target, false);
                frameChoices.add(new StringSelectionItem(target, label, null));

                if (target.equals(currentFrame)) {
                    currentFrameIsOption = true;
                }
            }
            _frameSelector = new TextField(KEY_SELECT_FRAME, null, null, 1, 0);
            // The last option embeds a text field for a frame that is not in the list.
            frameChoices.add(new DrawableSelectionItem(TARGET_SELECTED, (Drawable) _frameSelector, TARGET_USER_INPUT));

            // create select field and initialize with current target
            _frameChooser = new EnumField(KEY_CHOOSE_FRAME, null, frameChoices);
            _frameChooser.setType(AbstractSelectionField.SELECT_FIELD);
            _frameChooser.setRequired(true);

            // preselect appropriate value
            if (currentFrameIsOption) {
                _frameChooser.setFieldValue(currentFrame);
            } else {
                _frameChooser.setFieldValue(TARGET_SELECTED);
                ((TextField) _frameSelector).setFieldValue(currentFrame);
            }

            add(_frameSelector);
            add(_frameChooser);
        }
    }

    /**
     * Turns the typed destination into the link destination. Empty input is handed to the base
     * class and stored as "". Internal paths that resolve are replaced by the object's visible
     * path plus query, and a fragment becomes the anchor; unresolved internal paths keep the typed
     * text and only set a warning. Example: "/a/b?x=1#top" stores the visible path with "?x=1" and
     * the anchor "top".
     */
    protected Object processInput() throws IllegalInputException {
        String rawValue = getRawValue();
        if (rawValue == null || rawValue.length() == 0) {
            super.processInput();
            rawValue = "";
        } else {
            rawValue = rawValue.trim();
        }
        if (rawValue.length() > 0) {
            PseudoUri inputUri = new PseudoUri(rawValue);
            if (inputUri.isInternal()) {
                final CMObjectHandle objectHandle = determineObjectHandle(inputUri.getInternalPath());
                if (objectHandle == null) {
                    final LocalizedString invalid_target = new LocalizedMessage("link_invalid", "com.belbelio.cm.htmlgui.browse.localizer");
                    setLastWarning(invalid_target);
                } else {
                    try {
                        final CMObject object = objectHandle.fetchObject(true);
                        String query = inputUri.getQuery();
                        String uriString = object.getVisiblePath();
                        if (query != null) {
                            uriString = new StringBuffer().append(uriString)
                                    .append("?").append(query).toString();
                        }
                        if (inputUri.getFragment() != null) {
                            setAnchor(inputUri.getFragment());
                        }
                        inputUri = new PseudoUri(uriString);
                    } catch (OifException e) {
                    }
                }
            }
            rawValue = inputUri.getValue();
        }
        // The anchor comes from _linkData, set earlier by update or by the fragment above.
        _linkData.setDestination(rawValue, _linkData.getAnchor());
        if (_linkData.supportsAnchorAndFrame()) {
            final LocalizedString loc_invalid_frame = new LocalizedMessage("frame_invalid", "com.belbelio.cm.htmlgui.browse.localizer");
            String frame = _linkData.getTargetFrame();
            // Example: configured valid frames ["", "_top"] reject "_blank"; without configuration
            // "_blank" passes unless listed as invalid.
            if (_validFramesConfigured && frame != null && !_validFrames.contains(frame)) {
                throw new IllegalInputException(loc_invalid_frame);
            }
            if (_invalidFrames.contains(frame)) {
                throw new IllegalInputException(loc_invalid_frame);
            }
        }
        return _linkData;
    }

    /**
     * Reads the field's own parameters, named with the fully qualified name plus '.', into
     * _linkData before the base update runs. The title is always taken; anchor and frame only when
     * the link supports them, otherwise both are cleared.
     */
    public void update(final RequestContext context) throws InvalidRequestException, IOException {
        String prefix = new StringBuffer().append(getFullyQualifiedName(context))
                .append('.').toString();
        _linkData.setTitle((String) context.getParameters().get(new StringBuffer()
                .append(prefix).append(TITLE_INPUT).toString()));
        if (_linkData.supportsAnchorAndFrame()) {
            setAnchor((String) context.getParameters().get(new StringBuffer()
                    .append(prefix).append(ANCHOR_INPUT).toString()));

            String chosenFrame = (String) context.getParameters()
                    .get(new StringBuffer().append(prefix).append(KEY_CHOOSE_FRAME).toString());
            // The frame text input is read only when its chooser option was picked;
            // "--emptyValue--" or "" there means no target frame.
            if (TARGET_SELECTED.equals(chosenFrame)) {
                String targetFrame = (String) context.getParameters().get(new StringBuffer()
                        .append(prefix).append(KEY_SELECT_FRAME).toString());
                if ("--emptyValue--".equals(targetFrame) || TARGET_DEFAULT.equals(targetFrame)) {
                    targetFrame = null;
                }
                _linkData.setTargetFrame(targetFrame);
            } else {
                _linkData.setTargetFrame(chosenFrame);
            }
        } else {
            _linkData.setAnchor(null);
            _linkData.setTargetFrame(null);
        }
        // Title, anchor and frame are already stored when the base class processes the
        // destination, and processInput reads the anchor and frame from _linkData.
        super.update(context);
    }

    /**
     * When the subpage returns a picked object handle, its path becomes the destination, keeping
     * the current anchor, and the event is passed on carrying _linkData instead of the handle. A
     * null result forwards the original event unchanged.
     */
    public void returning(final PageReturnEvent event) throws IOException, PageException {
        PageReturnEvent ev = event;
        if (event.getResult() != null) {
            try {
                final CMObjectHandle objectHandle = (CMObjectHandle) event.getResult();
                final CMMicroObject object = objectHandle.fetchMiniObject(true);
                _linkData.setDestination(object.getPath(), _linkData.getAnchor());
                _linkIcon.setIsResolved(true);
            } catch (final OifException e) {
                // Fetch failures are converted into a PageException for the request.
                throw BrowseUtil.createPageException(event.getContext(), e);
            }
            ev = new PageReturnEvent((Subpage) event.getSource(), _linkData, event.getContext());
        }
        super.returning(ev);
    }


    protected void renderIcon(final RequestContext context, final HtmlWriter out) throws IOException {
        _linkIcon.render(context, out);
    }

    /**
     * Opens the field's table, writes the title row and starts the destination row. It ends inside
     * an open td that renderAdditional closes, so the two must run in that order.
     */
    protected void renderInputCell(final RequestContext context, final HtmlWriter out) throws IOException {
        out.write("<table>"); // table|
        out.write("<tr>"); // tr|
        out.write("<td class='dialogList'>"); // td|
        // Image links label the title input as alternative text.
        out.write(BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer",
            _isImageLinkSelection ? "link_alt" : "link_title"));
        out.write("</td>"); // |td
        out.write("<td class='dialog' colspan='5'>"); // td|
        final String prefix = new StringBuffer().append(getFullyQualifiedName(context))
                .append('.').toString();
        Html.renderTextInput(context, out, new StringBuffer().append(prefix).append(TITLE_INPUT).toString(),
                _linkData.getTitle(), 36, 0, wantsInputFieldReadOnly(), false);
        out.write("</td>"); // |td
        out.write("</tr>"); // |tr

        renderSpacingRow(out);
        out.write("<tr>"); // tr|
        out.write("<td class='dialogList'>"); // td|
        out.write(BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer",
                KEY_LINK_DESTINATION));
        out.write("</td>"); // |td
        out.write("<td class='dialog' colspan='2' style='padding: 0 0 0 0.8em;'>"); // td|
        super.renderInputCell(context, out);
        out.write("</td>"); // |td
        out.write("<td class='dialog' style='padding: 0 1.6em 0 0;'>"); // td|
    }

    /**
     * Closes the cell opened by renderInputCell, then writes the anchor, in the same row when
     * compact or in a new row otherwise, and the frame row, and closes the table.
     */
    protected void renderAdditional(final RequestContext context, final HtmlWriter out) throws IOException {
        out.write("</td>");
        if (!_renderCompact) {
            out.write("</tr>");
            renderSpacingRow(out);
            out.write("<tr>");
        }

        out.write("<td class='dialogList'>"); // td|
        if (_linkData.supportsAnchorAndFrame()) {
            out.write(BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer",
                    KEY_LINK_ANCHOR));
        }
        out.write("</td>"); // |td
        out.write("<td class='dialog'");
        if (!_renderCompact) {
            Html.renderParam(out, "colspan", "5");
        }
        out.write(">"); // td|
        final String prefix = new StringBuffer().append(getFullyQualifiedName(context)).append('.').toString();
        if (_linkData.supportsAnchorAndFrame()) {
            if (_anchors != null) {
                // Sorting a copy leaves the list returned by the content untouched.
                _anchors = new ArrayList(_anchors);
                Collections.sort(_anchors);
                // A stored anchor that the target does not contain is put first so it is still
                // shown as selected.
                if (_linkData.getAnchor() != null && !_anchors.contains(_linkData.getAnchor())) {
                    _anchors.add(0, _linkData.getAnchor());
                }
                renderSelect(context, out, ANCHOR_INPUT, _anchors, _linkData.getAnchor());
            } else {
                Html.renderTextInput(context, out, new StringBuffer().append(prefix).append(ANCHOR_INPUT).toString(),
                        _linkData.getAnchor(), 12, -1, wantsInputFieldReadOnly(), false);
            }
        }
        out.write("</td>"); // |td
        out.write("</tr>");

        // The frame row needs a chooser, which exists only after initFrameChooser has run for link
        // data that supports anchor and frame.
        if (_linkData.supportsAnchorAndFrame() && null != _frameChooser) {
            renderSpacingRow(out);
            out.write("<tr>"); // tr|
            out.write("<td class='dialogList'>"); // td|
            out.write(BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", KEY_LINK_FRAME));
            out.write("</td>"); // |td
            out.write("<td class='dialog' colspan='5'>"); // td|

            if (_frameSelector instanceof TextField) {
                TextField field = (TextField) _frameSelector;
                field.validateInput();
            }
            _frameChooser.render(context, out);

            out.write("</td>"); // |td
            out.write("</tr>"); // |tr
        }

        out.write("</table>"); // |table
    }

    private void renderSpacingRow(final HtmlWriter out) throws IOException {
        out.write("\n<tr><td class='dialogP' colspan='6'></td></tr>\n");
    }

    /**
     * Writes a select named by the full name plus the given suffix. The first option
     * "--emptyValue--" is selected for a null or empty value and is mapped back to null by
     * setAnchor.
     */
    private void renderSelect(final RequestContext context, final HtmlWriter out, final String name, final List choices,
            final String value) throws IOException {
        Html.renderSelect(context, out,
                new StringBuffer().append(getFullyQualifiedName(context)).append('.')
                        .append(name).toString(),
                null,
                null,
                false,
                false,
                null,
                null);
        String v = value == null ? "" : value;
        Html.renderOption(context, out, "--emptyValue--", v.length() == 0, null);
        out.write(AbstractSelectionField.EMPTY_VALUE_LABEL, context.getPreferredLocales());
        out.write("</option>");
        for (final Iterator i = choices.iterator(); i.hasNext();) {
            final String opt = (String) i.next();
            Html.renderOption(context, out, opt, v.equals(opt), null);
            // Option text is escaped because anchors come from content.
            out.write(escapeHtmlText(opt));
            out.write("</option>");
        }
        out.write("</select>");
    }

    /**
     * Null gives "". Example: "a<b" gives "a&lt;b".
     */
    private static String escapeHtmlText(final String text) {
        // Both quote kinds are escaped, so the result also fits inside quoted attribute values.
        if (text == null) {
            return "";
        }
        final StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Does nothing when the link does not support anchors; the select's empty option clears the
     * anchor.
     */
    private void setAnchor(final String anchor) {
        if (_linkData.supportsAnchorAndFrame()) {
            _linkData.setAnchor("--emptyValue--".equals(anchor) ? null : anchor);
        }
    }

    /**
     * Utility class to encapsulate the varying link icons, which depend on internal and external
     * links as well as the resolvability of internal links.
     */
    public static class LinkIcon {
        private boolean _isResolved = false;
        private boolean _isImageLink = false;
        private boolean _isNpsobjLink = false;

        public void setIsResolved(final boolean isResolved) {
            _isResolved = isResolved;
        }

        public void setIsImageLink(final boolean isImageLink) {
            _isImageLink = isImageLink;
        }

        public void setIsNpsobjLink(final boolean isNpsobjLink) {
            _isNpsobjLink = isNpsobjLink;
        }

        /**
         * An unresolved link always shows the attention image; resolved object links and plain
         * links share one image and differ only in the title.
         */
        public String getFilename() {
            if (_isResolved) {
                if (_isImageLink) {
                    return "prev_image.png";
                } else if (_isNpsobjLink) {
                    return "prev_link.png";
                } else {
                    return "prev_link.png";
                }
            } else {
                return "prev_attention.png";
            }
        }

        /**
         * Picks one of six localizer keys; the image flag takes precedence over the object-link
         * flag in both states.
         */
        public LocalizedString getTitle() {
            final String key;
            if (_isResolved) {
                if (_isImageLink) {
                    key = "resolved_image_link";
                } else if (_isNpsobjLink) {
                    key = "resolved_npsobj_link";
                } else {
                    key = "resolved_link";
                }
            } else if (_isImageLink) {
                key = "unresolved_image_link";
            } else if (_isNpsobjLink) {
                key = "unresolved_npsobj_link";
            } else {
                key = "unresolved_link";
            }
            return new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer");
        }

        public void render(final RequestContext context, final HtmlWriter out) throws IOException {
            Html.renderImage(out, getFilename(), null, getTitle(), "middle",
                    context.getPreferredLocales());
        }

        /**
         * Lists all three flags, e.g. "[LinkIcon [resolved][no image link][npsobj link]]".
         */
        public String toString() {
            return new StringBuffer().append("[LinkIcon ")
                    .append(_isResolved ? "[resolved]" : "[unresolved]")
                    .append(_isImageLink ? "[image link]" : "[no image link]")
                    .append(_isNpsobjLink ? "[npsobj link]" : "[no npsobj link]")
                    .append("]").toString();
        }
    }
}
