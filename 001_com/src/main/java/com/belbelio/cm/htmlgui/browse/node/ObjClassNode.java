/*
 * A parentless leaf node for an object class handle that adds a type column to the default
 * columns. The class's type is fetched from the handle on every call, and an OifException turns it
 * into null. Because of that, both the icon name and the type column are then null.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.Localizer;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ObjClassNode extends NpsEntityNode {
  /**
   * Built once and shared by all instances; it is the default column list plus TYPE.
   */
  private static final List DEFINED_PROPERTIES;

  static {
    DEFINED_PROPERTIES = new ArrayList(DEFINED_PROPERTIES_DEFAULT);
    DEFINED_PROPERTIES.add(ColumnSpecification.TYPE);
  }

  public ObjClassNode(CMObjClassHandle objClassHandle) {
    super(null, objClassHandle);
  }

  public List getDefinedProperties() {
    return DEFINED_PROPERTIES;
  }

  protected List createChildren() {
    throw new UnsupportedOperationException("Leaf must not create children!");
  }

  public CMObjClassHandle getObjClassHandle() {
    return (CMObjClassHandle) getHandle();
  }

  @Override
  public String getIconName(boolean extended) {
    // The icon name is the type's name with ".png" appended, or null when the type cannot be
    // fetched.
    CMObjectType type = getType();
    return type == null ? null : type.getName() + ".png";
  }

  public boolean isFolder() {
    return false;
  }

  private CMObjectType getType() {
    try {
      return getObjClassHandle().fetchObjClass().getType();
    } catch (OifException e) {
      return null;
    }
  }

  public Object getPropertyValue(ColumnSpecification property, List locales, ViewConfig viewConfig) {
    // The name column uses the short label, which is the handle's identifier, resolved for the
    // given locales.
    if (property == ColumnSpecification.NAME) {
      return getLabel(false, viewConfig).get(locales);
    }
    if (property == ColumnSpecification.TYPE) {
      // Only the first locale is used, so the locale list must not be empty.
      return getType((Locale) locales.get(0));
    }
    return super.getPropertyValue(property, locales, viewConfig);
  }

  public String getType(Locale locale) {
    CMObjectType type = getType();
    if (type != null) {
      // Looks up the key "object_type_" followed by the type's string form in the browse localizer
      // for the given locale.
      Localizer localizer = Localizer.getLocalizer(
          "com.belbelio.cm.htmlgui.browse.localizer", locale);
      return localizer.localize(
          "object_type_" + type.toString());
    }
    return null;
  }

  protected LocalizedString getTitle(ViewConfig viewConfig) throws OifException {
    return getObjClassHandle().fetchObjClass().getDisplayTitle();
  }

}
