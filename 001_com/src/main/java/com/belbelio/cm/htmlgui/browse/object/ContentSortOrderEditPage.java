/*
 * Lets the user view and edit how a content's sub objects are sorted. On entry, reallyEntered
 * fetches the content's sort order object and builds three key/type selection pairs plus one order
 * selection from the valid values that object reports. It fills those fields with the current
 * settings and adds them to the form. accept copies the chosen values back into the same object
 * and store persists it, so entry must run before accept and store; all three share the sortOrder
 * field. renderFields draws each key/type pair as a table row inside a field set, followed by the
 * order field.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContentSortOrder;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Page to display and edit the sort settings for the sub objects of a folder / content.
 **/
public class ContentSortOrderEditPage extends AutoEditPage {

    private static final String CONTENT_SORT_ORDER_PAGE_TITLE = "content_sort_order_page_title";
    /**
     * Null until reallyEntered loads it; renderFields writes nothing while it is null, and accept
     * and store dereference it directly.
     */
    private CMContentSortOrder sortOrder = null;
    /**
     * Index 0 is the primary criterion, 1 the secondary and 2 the tertiary. The same index picks
     * the label from sortCriteriaLabel and pairs with getSortKey1..3 and setSortKey1..3.
     */
    private EnumField[] sortKeysField    = new EnumField[3];
    private EnumField[] sortTypesField   = new EnumField[3];
    private EnumField sortOrderField;

    static final String SORT_ORDER_LABEL = "sortOrder";
    private static final LocalizedMessage SORT_KEY_AND_TYPE =
        new LocalizedMessage("sort_key_and_type",
                "com.belbelio.cm.htmlgui.browse.localizer");
    static final String PRIMARY_SORT_CRITERIA_LABEL = "primarySortCriteriaLabel";
    static final String SECONDARY_SORT_CRITERIA_LABEL =
        "secondarySortCriteriaLabel";
    static final String TERTIARY_SORT_CRITERIA_LABEL =
        "tertiarySortCriteriaLabel";
    /**
     * Indexed by criterion in the setup loop of reallyEntered, so it needs one entry for each slot
     * of the two field arrays.
     */
    static final LocalizedString[] sortCriteriaLabel = new LocalizedString[]{
        new LocalizedMessage(PRIMARY_SORT_CRITERIA_LABEL,
                "com.belbelio.cm.htmlgui.browse.localizer"),
        new LocalizedMessage(SECONDARY_SORT_CRITERIA_LABEL,
                "com.belbelio.cm.htmlgui.browse.localizer"),
        new LocalizedMessage(TERTIARY_SORT_CRITERIA_LABEL,
                "com.belbelio.cm.htmlgui.browse.localizer")
    };


    /**
     * Constructor.
     * @param name the name of this page.
     */
    public ContentSortOrderEditPage(String name) {
        super(name, false);
        LocalizedString subtitle =
            new LocalizedMessage("content_sort_order_page_sub_title",
                    "com.belbelio.cm.htmlgui.browse.localizer");
        setTitle(
            new LocalizedMessage(CONTENT_SORT_ORDER_PAGE_TITLE,
                     "com.belbelio.cm.htmlgui.browse.localizer"));
        setSubtitle(subtitle);
        addXmlapiErrorCodeToDisplay(-1);
    }

    /**
     * Disables tabular style rendering of the fields.
    */
    @Override
    protected boolean useTableForFields() {
        return false;
    }

    /**
     * Rebuilds every field on each entry from a fresh fetch, so the offered options match what the
     * sort order object reports now. A failed fetch becomes a PageException before any field is
     * created.
     */
    @Override
    protected void reallyEntered(RequestContext context)
                                  throws PageException {
        try {
            // First fetch some valid values

            sortOrder = getContent().getHandle()
                          .fetchSortOrder();
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
        // Used only to look up a display title for each sort key, treated as an attribute of this
        // page's object class.
        CMRtcManager rtc = SystemInfo.getInstance().getRtcManager();

        List   validSortKeyItems   = new ArrayList();
        List validSortKeys = sortOrder.getValidSortKeys();

        // A null or empty list leaves the key fields with no items apart from their nil value.
        if (validSortKeys != null && validSortKeys.size() > 0) {
            Iterator i = validSortKeys.iterator();

            while (i.hasNext()) {
                String key = (String) i.next();

                // A failed lookup for one key does not stop the loop; that key gets a label looked
                // up by its own name in the browse localizer instead.
                try {
                    // Try to find out if
                    // Language specific label can be found for key
                    LocalizedString title =
                                    rtc.fetchAttribute(key, this.getObjClass())
                                       .getDisplayTitle();
                    validSortKeyItems.add(new StringSelectionItem(key,
                                                                  title, null));
                } catch (OifException e) {
                    // if language specific information is not available, do the best we can
                    validSortKeyItems.add(new StringSelectionItem(
                            key, new LocalizedMessage(
                                    key, "com.belbelio.cm.htmlgui.browse.localizer"), null));
                }
            }
        }

        List   validSortTypeItems   = new ArrayList();
        List   validSortTypes       = sortOrder.getValidSortTypes();

        if (validSortTypes != null && validSortTypes.size() > 0) {
            Iterator i = validSortTypes.iterator();

            while (i.hasNext()) {
                String key = (String) i.next();

                // Sort types, and sort orders below, have no attribute metadata, so their labels
                // always come from the localizer keyed by the raw value.
                validSortTypeItems.add(new StringSelectionItem(key,
                                           new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"), null));
            }
        }

        List   validSortOrderItems  = new ArrayList();
        List   validSortOrders      = sortOrder.getValidSortOrders();

        if (validSortOrders != null && validSortOrders.size() > 0) {
            Iterator i = validSortOrders.iterator();

            while (i.hasNext()) {
                String key = (String) i.next();

                validSortOrderItems.add(new StringSelectionItem(key,
                                            new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"), null));
            }
        }

        // All three key fields share one item list instance and all three type fields share
        // another.
        sortKeysField[0] = new EnumField("keyPrimarySortKeys", null, validSortKeyItems);
        sortKeysField[1] = new EnumField("keySecondarySortKeys", null, validSortKeyItems);
        sortKeysField[2] = new EnumField("keyTertiarySortKeys", null, validSortKeyItems);

        sortTypesField[0] = new EnumField("keyPrimarySortTypes", null, validSortTypeItems);
        sortTypesField[1] = new EnumField("keySecondarySortTypes", null, validSortTypeItems);
        sortTypesField[2] = new EnumField("keyTertiarySortTypes", null, validSortTypeItems);
        sortOrderField = new EnumField("keySortOrder",
                                       new LocalizedMessage(SORT_ORDER_LABEL,
        		                            "com.belbelio.cm.htmlgui.browse.localizer"),
                                                             validSortOrderItems);

        // Keys are optional and offer a nil choice, so a criterion can be left unused, but every
        // type field must hold a value. Table-cell rendering lets renderFields place each key and
        // type field as cells of the same row.
        for (int i = 0; i < 3; i++) {
            sortKeysField[i].setRequired(false);
            sortKeysField[i].setOffersNilValue(true);
            sortKeysField[i].setLabel(sortCriteriaLabel[i]);
            sortKeysField[i].setWidth(54);
            sortKeysField[i].setWantsTableCellRendering(true);
            sortTypesField[i].setRequired(true);
            sortTypesField[i].setWantsTableCellRendering(true);
        }

        sortOrderField.setRequired(true);
        // The order field is rendered after the field set, outside the table, so it does not ask
        // for cell rendering.
        sortOrderField.setWantsTableCellRendering(false);
        sortOrderField.setWidth(18);

        // Fill all of the fields with the current sortOrder
        sortKeysField[0].setFieldValue(sortOrder.getSortKey1());
        sortKeysField[1].setFieldValue(sortOrder.getSortKey2());
        sortKeysField[2].setFieldValue(sortOrder.getSortKey3());

        sortTypesField[0].setFieldValue(sortOrder.getSortType1());
        sortTypesField[1].setFieldValue(sortOrder.getSortType2());
        sortTypesField[2].setFieldValue(sortOrder.getSortType3());

        sortOrderField.setFieldValue(sortOrder.getSortOrder());

        // Now add fields to the form
        Form form = getForm();

        // Each entry creates new field objects under the same names, so they are added with
        // addOrReplace.
        form.addOrReplace(sortKeysField[0]);
        form.addOrReplace(sortKeysField[1]);
        form.addOrReplace(sortKeysField[2]);

        form.addOrReplace(sortTypesField[0]);
        form.addOrReplace(sortTypesField[1]);
        form.addOrReplace(sortTypesField[2]);

        form.addOrReplace(sortOrderField);
    }

    /**
     * Copies the form values into the fetched sort order object without persisting them; store
     * does that afterwards.
     */
    @Override
    protected void accept(RequestContext context) {
        sortOrder.setSortKey1((String) sortKeysField[0].getFieldValue());
        sortOrder.setSortKey2((String) sortKeysField[1].getFieldValue());
        sortOrder.setSortKey3((String) sortKeysField[2].getFieldValue());

        sortOrder.setSortOrder((String) sortOrderField.getFieldValue());

        sortOrder.setSortType1((String) sortTypesField[0].getFieldValue());
        sortOrder.setSortType2((String) sortTypesField[1].getFieldValue());
        sortOrder.setSortType3((String) sortTypesField[2].getFieldValue());

        // Every key length is set to 50, whatever value was fetched.
        sortOrder.setSortKeyLength1(new Integer(50));
        sortOrder.setSortKeyLength2(new Integer(50));
        sortOrder.setSortKeyLength3(new Integer(50));
    }

    @Override
    public void store(RequestContext context) throws OifException {
        // Persists the object that accept updated; an OifException is not caught here and
        // propagates to the caller.
        sortOrder.store();
    }

    /**
     * Renders the sort key, sort type and sort order fields.
     * @param context  The RequestContext of the call.
     * @param out The HtmlWriter the results are written to.
     *
     * @throws IOException if result writing fails.
     */
    @Override
    public void renderFields(RequestContext context, HtmlWriter out)
                                                      throws IOException {
        // Nothing is rendered until reallyEntered has loaded a sort order.
        if (sortOrder != null) {
            Html.renderFieldSetStart(out, context.getPreferredLocales(), SORT_KEY_AND_TYPE, null);
            out.write("<table>\n");
            out.write("<tbody>");

            for (int criteria = 0; criteria < 3; criteria++) {
                // Spacer rows go only between criteria, so three criteria produce two spacer rows.
                if (criteria > 0) {
                    out.write("<tr><td>");
                    Html.renderSmallVerticalSpacing(out);
                    out.write("</td></tr>");
                }

                out.write("<tr>");
                // Each row holds three cells: the key, a padding cell and the type.
                sortKeysField[criteria].render(context, out);
                // add spacing
                out.write("<td style='padding-left:1ex'>&nbsp;</td>");
                sortTypesField[criteria].render(context, out);
                out.write("</tr>");
            }

            out.write("</tbody>\n");
            out.write("</table>\n");
            Html.renderFieldSetEnd(out);

            // add more spacing:
            Html.renderVerticalSpacing(out);

            sortOrderField.render(context, out);
        }
    }

    /**
     * Empty because all field setup already happens in reallyEntered.
     */
    @Override
    protected void reallyPrepareForRendering(RequestContext context) throws IOException,
                                                                            PageException {
    }
}
