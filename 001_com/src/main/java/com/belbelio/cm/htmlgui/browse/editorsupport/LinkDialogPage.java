/*
 * Lets the user choose a link destination through a link field and returns its address, frame
 * target, anchor and title to the opening window. On the init request, the href, target and title
 * parameters are loaded into the field. On OK, the validated field value is split into the result
 * map, and invalid input keeps the dialog open.
 */
package com.belbelio.cm.htmlgui.browse.editorsupport;

import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Modeless dialog for editing link attributes.
 */
public class LinkDialogPage extends DialogPage {
  // page constants
  private static final LocalizedString TITLE =
      new LocalizedMessage("dialog_title_link", "com.belbelio.cm.htmlgui.browse.localizer");

  // init params
  /** Runtime parameter: HREF link */
  public static final String PARAM_HREF = "href";
  /** Runtime parameter: frame target */
  public static final String PARAM_TARGET = "target";
  /** Runtime parameter: initial title */
  public static final String PARAM_TITLE = "title";

  // result map keys
  /** Resulting map: URI value without fragment */
  public static final String RESULT_HREF = "href";
  /** Resulting map: frame target */
  public static final String RESULT_TARGET = "target";
  /** Resulting map: anchor name */
  public static final String RESULT_ANCHOR = "anchor";
  /** Resulting map: title */
  public static final String RESULT_TITLE = "title";

  // UI elements
  private final LinkField _linkField;

  public LinkDialogPage(String name) {
    super(name);
    SessionData session = SessionData.getInstance();
    _linkField = new LinkField("url", session.getUserInfo().getObjectManager(),
        null, new LocalizedMessage("link_destination_select", "com.belbelio.cm.htmlgui.browse.localizer"), true);
    ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
    // Generic objects, images, publications and documents are accepted; unlike the image dialog,
    // no separate selectable list is set.
    List types = Arrays.asList(new CMObjectType[] {CMObjectType.GENERIC, CMObjectType.IMAGE,
        CMObjectType.PUBLICATION, CMObjectType.DOCUMENT});
    filter.setAcceptable(types);
    _linkField.setFilter(filter);
    // The field is not required, unlike the image dialog's field.
    _linkField.setRequired(false);
    _linkField.setRenderCompact(false);
  }

  protected void prepareForRendering(RequestContext ctx) throws IOException, PageException {
    super.prepareForRendering(ctx);
    // Added or replaced on every render pass so the field sits in the form only once.
    _form.addOrReplace(_linkField);
    HttpServletRequest request = ctx.getRequest();
    // Only the init request loads values from the parameters; other requests leave the field value
    // as it is.
    if (request.getParameter(PARAM_INIT) != null) {
      CMModifableLinkData linkData = new CMModifableLinkData(true, true, true);
      // A missing parameter comes back as null from getParameter and is passed on unchanged.
      linkData.setDestination(request.getParameter(PARAM_HREF));
      linkData.setTargetFrame(request.getParameter(PARAM_TARGET));
      linkData.setTitle(request.getParameter(PARAM_TITLE));
      _linkField.setFieldValue(linkData);
    }
  }

  protected Result handleOkButton(RequestContext ctx) {
    // Returning null when validation fails keeps the dialog open and renders the form again.
    if (_linkField.validateInput()) {
      CMModifableLinkData linkData = (CMModifableLinkData)_linkField.getFieldValue();
      return new Result(createResult(linkData.getUri(),
          linkData.getTargetFrame(),
          linkData.getTitle()));
    } else {
      return null;
    }
  }

  /**
   * Each entry is added only when its source value is non-null, so the opener sees only the keys
   * that carry a value.
   */
  private Map createResult(PseudoUri uri, String target, String title) {
    Map result = new HashMap();
    if (title != null) {
      result.put(RESULT_TITLE, title);
    }
    if (uri != null) {
      // The address is stored without its fragment, and the fragment, when there is one, goes
      // under its own anchor key, so the opener receives the two separately.
      result.put(RESULT_HREF, uri.getValueWithoutFragment());
    }
    if (target != null) {
      result.put(RESULT_TARGET, target);
    }
    if ((uri != null) && uri.getFragment() != null) {
      result.put(RESULT_ANCHOR, uri.getFragment());
    }
    return result;
  }

  protected LocalizedString getTitle() {
    return TITLE;
  }

  protected void renderFields(RequestContext ctx, HtmlWriter writer) throws IOException {
    _linkField.render(ctx, writer);
  }
}
