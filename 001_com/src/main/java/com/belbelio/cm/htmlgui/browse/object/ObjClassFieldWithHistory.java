/*
 * Wraps an ObjClassField in a FieldWithHistory whose entries are object class identifiers. The
 * constructor sets the inner field's length and hands the identifiers of the valid classes to
 * init. History entries are turned back into handles and shown as HTML labels with the class name
 * as a tooltip, and entries outside the valid set get a null label. setListener is forwarded to
 * the inner field.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.FieldWithHistory;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.util.History;
import com.belbelio.libs.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObjClassFieldWithHistory extends FieldWithHistory  {
    public static final LocalizedString NAME_LABEL =
        new LocalizedMessage("obj_class_name", "com.belbelio.cm.htmlgui.browse.localizer");

    private final CMRtcManager _rtcManager;
    private final Set _validObjClassHandles;
    private List _preferredLocales;

    public ObjClassFieldWithHistory(
        final String name,
        final CMRtcManager rtcManager,
        final ViewManager viewManager,
        final Set validObjClassHandles,
        final List preferredLocales,
        final History history,
        final int entriesToShow) {
        super(
            name,
            new ObjClassField("innerObjClassField", rtcManager, viewManager, validObjClassHandles, preferredLocales),
            history,
            entriesToShow);
        _preferredLocales = preferredLocales;
        ((ObjClassField) getInnerField()).setLength(36);
        assert rtcManager != null;
        _rtcManager = rtcManager;

        assert validObjClassHandles != null;
        _validObjClassHandles = validObjClassHandles;

        List validNames = new ArrayList(_validObjClassHandles.size());
        for (Iterator i = _validObjClassHandles.iterator(); i.hasNext();) {
            validNames.add(((CMObjClassHandle) i.next()).getIdentifier());
        }

        init(validNames);
    }

    /**
     * A null label is returned when the identifier's class is not among the valid handles or when
     * looking it up fails.
     */
    protected LocalizedString computeHistoryLabel(String rawValue) {
        assert rawValue != null;
        LocalizedString r;
        try {
            CMObjClassHandle h = _rtcManager.getObjClassHandle(rawValue);
            if (_validObjClassHandles.contains(h)) {
                r = computeDisplayTitle(h.fetchObjClass());
            } else {
                r = null;
            }
        } catch (OifException e) {
            r = null;
        }
        return r;

    }

    /**
     * Builds a span whose title attribute reads the localized name label followed by the class
     * name, with the display title as its visible text. Each part is HTML-encoded, and the markup
     * is passed to LocalizedText together with the flag true.
     */
    private LocalizedString computeDisplayTitle(CMObjClass c) {
        StringBuffer s = new StringBuffer();
        s.append("<span title='");
        s.append(StringUtils.encodeAsHtml(NAME_LABEL.get(_preferredLocales)));
        s.append(" ");
        s.append(StringUtils.encodeAsHtml(c.getName()));
        s.append("'>");
        s.append(StringUtils.encodeAsHtml(c.getDisplayTitle().get(_preferredLocales)));
        s.append("</span>");
        return new LocalizedText(s.toString(), true);
    }

    /**
     * Looks up the handle through the rtc manager from SystemInfo, not through the one passed to
     * the constructor.
     */
    protected Object computeHistoryValue(String rawValue) {
        assert rawValue != null;
        return SystemInfo.getInstance().getRtcManager().getObjClassHandle(rawValue);
    }

    /**
     * Stores a class in the history by its identifier, the same form as the values given to init.
     */
    protected String computeHistoryRawValue(Object value) {
        return ((CMObjClassHandle) value).getIdentifier();
    }

    public final void setListener(SubpageField.Listener listener) {
        ((ObjClassField) getInnerField()).setListener(listener);
    }
}
