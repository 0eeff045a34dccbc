/*
 * Lets the user pick an image through a link field restricted to image objects and returns its
 * source and title to the opening window. On the init request, prepareForRendering reads the base,
 * source and title parameters, resolves the source against the base and loads the result into the
 * field; later requests keep the stored base. On OK, an internal URI is turned into a path
 * relative to that base unless the urp parameter disabled this, and then packed into the result
 * map.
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
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Modeless dialog for editing image attributes.
 */
public class ImageDialogPage extends DialogPage {
  // page constants
  private static final LocalizedString TITLE =
      new LocalizedMessage("dialog_title_image", "com.belbelio.cm.htmlgui.browse.localizer");

  // init params
  /** Runtime parameter: document-relative or absolute URL link */
  public static final String PARAM_SRC = "src";
  /** Runtime parameter: base URI */
  public static final String PARAM_BASE = "base";
  /** Runtime parameter: initial title */
  public static final String PARAM_TITLE = "title";
  /** Runtime parameter: use relative paths? */
  public static final String PARAM_USE_RELATIVE_PATHS = "urp";

  // result map keys
  /** Resulting map: document-relative or absolute URI value */
  public static final String RESULT_SRC = "src";
  /** Resulting map: title */
  public static final String RESULT_TITLE = "title";

  // page state
  private final LinkField _imageField;
  /**
   * Set only on the init request and used again in handleOkButton to make the chosen path
   * relative.
   */
  private URI _baseUri;
  /**
   * Defaults to true and keeps its last value across requests that lack the urp parameter.
   */
  private boolean _makeUrisRelative = true;

  public ImageDialogPage(String name) {
    super(name);
    SessionData session = SessionData.getInstance();
    _imageField = new LinkField("image", session.getUserInfo().getObjectManager(),
        null, new LocalizedMessage("image_select", "com.belbelio.cm.htmlgui.browse.localizer"), true);
    ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
    // Publications can be selected while browsing, but only images are accepted as a value.
    filter.setSelectable(Arrays.asList(new CMObjectType[] {CMObjectType.IMAGE,
        CMObjectType.PUBLICATION}));
    filter.setAcceptable(Collections.singletonList(CMObjectType.IMAGE));
    _imageField.setFilter(filter);
    _imageField.setRequired(true);
    _imageField.setIsImageLinkSelection(true);
    _imageField.setRenderCompact(false);
    _imageField.setWantsTableCellRendering(false);
  }

  protected void prepareForRendering(RequestContext ctx) throws IOException, PageException {
    super.prepareForRendering(ctx);
    // addOrReplace runs on each render pass, so the field goes into the form without being added
    // twice.
    _form.addOrReplace(_imageField);
    HttpServletRequest request = ctx.getRequest();
    String useRelPath = request.getParameter(PARAM_USE_RELATIVE_PATHS);
    if (useRelPath != null) {
      // Boolean.valueOf yields true only for "true", ignoring case, so any other given value, such
      // as "no", turns relative paths off.
      _makeUrisRelative = Boolean.valueOf(useRelPath).booleanValue();
    }
    if (request.getParameter(PARAM_INIT) != null) {
      // Required is switched off while the initial value is loaded and set back on afterwards,
      // including before the error is thrown.
      _imageField.setRequired(false);
      String basePath = request.getParameter(PARAM_BASE);
      // An absent or empty base falls back to the root path.
      if (basePath == null || basePath.equals("")) {
        basePath = "/";
      }
      try {
        _baseUri = new URI(basePath);
      } catch (URISyntaxException e) {
        LocalizedString errorMessage = new LocalizedMessage(
            "invalid_link_uri", "com.belbelio.cm.htmlgui.browse.localizer");
        _imageField.setRequired(true);
        throw new PageErrorException(ctx, errorMessage, e);
      }
      String src = request.getParameter(PARAM_SRC);
      CMModifableLinkData linkData = new CMModifableLinkData(true, false, false);
      linkData.setTitle(request.getParameter(PARAM_TITLE));
      if (src != null) {
        linkData.setUri(new PseudoUri(_baseUri.resolve(src).toString()));
      }
      _imageField.setFieldValue(linkData);
      _imageField.setRequired(true);
    }
  }

  protected Result handleOkButton(RequestContext ctx) {
    if (_imageField.validateInput()) {
      CMModifableLinkData linkData = (CMModifableLinkData)_imageField.getFieldValue();
      PseudoUri uri = linkData.getUri();
      String src = uri.getValue();
      // External URIs, and any URI when relative paths are off, return the full value; internal
      // ones have their path made absolute against the base and then relative to it.
      if (_makeUrisRelative && uri.isInternal()) {
        src = uri.getInternalPath();
        src = PathUtils.getRelativePath(
            _baseUri.toString(), PathUtils.getAbsolutePath(_baseUri.toString(), src));
      }
      // Keys whose value is null are left out of the map, so the exit script sets only the
      // properties that exist.
      return new Result(createResult(src, linkData.getTitle()));
    } else {
      return null;
    }
  }

  private Map createResult(String src, String title) {
    // A new map per OK press, so each result is independent of earlier ones.
    Map result = new HashMap();
    if (title != null) {
      result.put(RESULT_TITLE, title);
    }
    if (src != null) {
      result.put(RESULT_SRC, src);
    }
    return result;
  }

  protected LocalizedString getTitle() {
    return TITLE;
  }

  protected void renderFields(RequestContext ctx, HtmlWriter writer) throws IOException {
    _imageField.render(ctx, writer);
  }
}
