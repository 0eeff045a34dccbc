/*
 * Exposes one content's sort order to inspector templates as up to three sort criteria plus a
 * direction, each wrapped in a read-only AttributeTool with a localized label and value. The
 * constructor fetches the content once to decide editability and build the edit markup returned by
 * the three markup getters. Criterion getters accept index 1 to 3 and throw
 * IllegalArgumentException for any other index. All labels come from the browse localizer bundle
 * under keys formed by appending the index or the stored value to a fixed prefix.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AttributeDoesNotExistException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMContentSortOrder;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.page.RequestContext;

import java.util.List;

public class SortOrderTool extends AbstractTool {

    /**
     * Passed to getEditMarkup as the attribute name for the sort order as a whole.
     */
    static final String SORTORDER = "sortorder";

    private final CMContentSortOrder _order;

    private final List _locales;

    private final RequestContext _context;

    private final ValueInspector _inspector;

    private final CMContentHandle _contentHandle;

    private EditMarkup _editMarkup;

    SortOrderTool(
        CMContentSortOrder order,
        RequestContext context,
        ValueInspector inspector,
        CMContentHandle contentHandle,
        boolean isEditingAllowed)
            throws OifException
    {
        // The tool name includes the content id, so each content's sort order tool is
        // distinguishable in the getter logging.
        super("ContentSortOrder#" + contentHandle.getContentId());
        _order = order;
        _context = context;
        // Locales are captured once and reused for every label lookup of this tool.
        _locales = _context.getPreferredLocales();
        _inspector = inspector;
        _contentHandle = contentHandle;
        final CMContent content = _contentHandle.fetchContent();

        // Editing is offered only if the caller allows it, the inspector is not restricted to
        // released contents and the current user may edit the owning object. Otherwise
        // getEditMarkup is asked for non-editable markup.
        final boolean isEditable =
                isEditingAllowed &&
                ! _inspector.getShowOnlyReleasedContents() &&
                content.getObjectHandle().fetchObject(false).isEditingAvailableForCurrentUser();
        _editMarkup = _inspector.getEditMarkup(
                _context,
                isEditable,
                content.getObjectHandle().getObjectId(),
                null,
                SORTORDER,
                null,
                null);
    }

    /**
     * Returns the opening HTML edit markup.
     */
    public String getEditMarkupOpen() {
        return _editMarkup.getEditMarkupOpen();
    }

    /**
     * Returns the closing HTML edit markup.
     */
    public String getEditMarkupClose() {
        return _editMarkup.getEditMarkupClose();
    }

    public String getEditButton() {
        return _editMarkup.getEditButtonMarkup();
    }

    public String getLabel() {
        logGetter("label");
        return new LocalizedMessage(
            "sortorder",
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);
    }

    /**
     * For example, index 2 reads key "sort_label_2"; 0 or 4 throw.
     */
    public String getLabel(final int index) {
        logGetter("label #" + index);
        if (index >= 1 && index <= 3) {
            return new LocalizedMessage(
                "sort_label_" + index,
                "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);
        }

        throw new IllegalArgumentException("invalid sort criterion index " + index);
    }

    /**
     * Index 2 with stored sort type T takes its display value from key "sort_type_T" and its label
     * from key "sort_type_2".
     */
    public AttributeTool getType(final int index) {
        logGetter("type #" + index);
        final String sortType;
        switch (index) {
            case 1:
                sortType = _order.getSortType1();
                break;
            case 2:
                sortType = _order.getSortType2();
                break;
            case 3:
                sortType = _order.getSortType3();
                break;
            default:
                throw new IllegalArgumentException("invalid sort criterion index " + index);
        }

        final String displayValue = new LocalizedMessage(
            "sort_type_" + sortType,
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);

        // Like every criterion tool here, it carries EMPTY_MARKUP and the false flag, so templates
        // cannot edit single criteria through it.
        return new AttributeTool(new LocalizedMessage(
            "sort_type_" + index,
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
            sortType,
            displayValue,
            "enum",
            false,
            EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getKey(
        final int index)
            throws AttributeDoesNotExistException, OifException
    {
        logGetter("key #" + index);
        final String attributeName;
        switch (index) {
            case 1:
                attributeName = _order.getSortKey1();
                break;
            case 2:
                attributeName = _order.getSortKey2();
                break;
            case 3:
                attributeName = _order.getSortKey3();
                break;
            default:
                throw new IllegalArgumentException("invalid sort criterion index " + index);
        }
        // An empty key name means the criterion is unused, and the method returns null; templates
        // must test for null before using the result.
        if (! "".equals(attributeName)) {
            final CMDetailedContent content = _contentHandle.fetchDetailedContent();
            final CMObject object = content.getObjectHandle().fetchObject(false);
            final CMObjClass objClass =
                object.getObjClassHandle().fetchObjClass();
            String title = null;
            // The title comes from the attribute definition as seen by the object's class. If the
            // attribute does not exist, the raw attribute name is shown instead.
            try {
                final CMAttributeHandle attrHandle =
                    SystemInfo.getInstance().getRtcManager().getAttributeHandle(attributeName);
                final CMAttribute attribute = attrHandle.fetchAttribute(objClass);
                title = attribute.getDisplayTitle().get(_locales);
            } catch (AttributeDoesNotExistException e) {
                title = attributeName;
            }
            return new AttributeTool(new LocalizedMessage(
                "sort_key_" + index,
                "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                attributeName,
                title,
                "string",
                false,
                EditMarkup.EMPTY_MARKUP);
        }
        return null;
    }

    /**
     * The raw value is the stored Integer and its display value is that number's decimal string;
     * no localization is applied to the number.
     */
    public AttributeTool getKeyLength(
        final int index)
    {
        logGetter("keyLength #" + index);
        final Integer length;
        switch (index) {
            case 1:
                length = _order.getSortKeyLength1();
                break;
            case 2:
                length = _order.getSortKeyLength2();
                break;
            case 3:
                length = _order.getSortKeyLength3();
                break;
            default:
                throw new IllegalArgumentException("invalid sort criterion index " + index);
        }
        return new AttributeTool(new LocalizedMessage(
            "sort_key_length_" + index,
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
            length,
            length.toString(),
            "integer",
            false,
            EditMarkup.EMPTY_MARKUP);
    }

    /**
     * The stored direction value is shown through key "sort_direction_" plus the value; the label
     * uses the fixed key "sort_direction".
     */
    public AttributeTool getDirection() {
        logGetter("direction");
        final String direction = _order.getSortOrder();
        final String displayValue = new LocalizedMessage(
            "sort_direction_" + direction,
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);

        return new AttributeTool(new LocalizedMessage(
            "sort_direction",
            "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
            direction,
            displayValue,
            "string",
            false,
            EditMarkup.EMPTY_MARKUP);
    }
}
