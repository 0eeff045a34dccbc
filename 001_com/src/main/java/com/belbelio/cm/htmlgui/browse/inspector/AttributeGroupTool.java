/*
 * Inspector tool for one attribute group of a content, giving its localized title, names, flags
 * and the attribute tools of its members. Edit markup is produced only when editing is allowed,
 * and the inspector's answer in getEditMarkupOpen can switch editing off for the rest of the
 * tool's life, so the opening markup must be requested before the button and the closing tag.
 * Titles use the request's preferred locales, read once in the constructor.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AttributeDoesNotExistException;
import com.belbelio.libs.oif.cm.CMAttributeGroup;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AttributeGroupTool extends AbstractTool {

  private CMAttributeGroup _group;
  private List _locales;
  private ContentTool _contentTool;
  private ValueInspector _inspector;
  private RequestContext _context;
  private CMContentHandle _contentHandle;
  private boolean _isEditingAllowed;

  AttributeGroupTool(
      RequestContext context, CMAttributeGroup group,
      ContentTool contentTool,
      CMContentHandle contentHandle, ValueInspector inspector, boolean isEditingAllowed) {
    // The identifier combines group name and content id, e.g. group "main" of content "7" gives
    // "AttributeGroup#main@7".
    super("AttributeGroup#"+group.getName()+"@"+contentHandle.getContentId());
	_context = context;
	_locales = context.getPreferredLocales();
    _group = group;
    _contentTool = contentTool;
	_contentHandle = contentHandle;
    _inspector = inspector;
    _isEditingAllowed = isEditingAllowed;
  }

  public String getEditMarkupOpen()
      throws ContentDoesNotExistException, ObjectDoesNotExistException, OifException {
	if (!_isEditingAllowed)
	  return "";
    // The content is fetched only to learn its object id, which the edit anchor needs alongside
    // the content id.
    CMContent content = _contentHandle.fetchContent();
    String objectId = content.getObjectHandle().getObjectId();
    EditMarkup.Params params =
        _inspector.getEditAnchorParams(
            _context,
            objectId,
            _contentHandle.getContentId(),
            null,
            Collections.singletonMap("attrgroup", _group.getName()),
            null);
    // Without the right to edit the content there is no anchor, and so no close tag either.
    if (params == null) {
      _isEditingAllowed = false;
      return "";
    }
    EditMarkup editMarkup = new EditMarkup(params, null);
    return editMarkup.getEditMarkupOpen();
  }

  public String getEditButton()
      throws ContentDoesNotExistException, ObjectDoesNotExistException, OifException {
	if (!_isEditingAllowed)
	  return "";
    CMContent content = _contentHandle.fetchContent();
    String objectId = content.getObjectHandle().getObjectId();
    // Built from the same object id, content id and attrgroup parameter as the opening markup.
    return _inspector.getEditButtonHtml(
        _context,
        objectId,
        _contentHandle.getContentId(),
        null,
        Collections.singletonMap("attrgroup", _group.getName()));
  }

  public String getEditMarkupClose() {
    // Returns a closing tag only while editing is still allowed, matching the anchor opened in
    // getEditMarkupOpen.
    return _isEditingAllowed? "</a>" : "";
  }

  public String getTitle() {
    logGetter("title");
    // Chooses the title for the locales captured at construction.
    return _group.getTitle().get(_locales);
  }

  public String getName() {
    logGetter("name");
    return _group.getName();
  }

  public String getIdentifier() {
    logGetter("identifier");
    return _group.getIdentifier();
  }

  public boolean getIsDefaultGroup() {
    logGetter("isDefaultGroup");
    return _group.isDefaultGroup();
  }

  public boolean getIsEmpty() {
    logGetter("isEmpty");
    return _group.isEmpty();
  }

  public List getAttributes() throws OifException {
    logGetter("attributes");
    List attributes = new ArrayList();
    // Attributes keep the group's handle order and are looked up by name in the content tool.
    Iterator i = _group.getAttributeHandles().iterator();
    while (i.hasNext()) {
      CMAttributeHandle attrHandle = (CMAttributeHandle) i.next();
      try {
        attributes.add(_contentTool.get(attrHandle.getAttributeName()));
      } catch (AttributeDoesNotExistException e) {
        // skip attributes that do not exist
      }
    }
    return attributes;
  }
}
