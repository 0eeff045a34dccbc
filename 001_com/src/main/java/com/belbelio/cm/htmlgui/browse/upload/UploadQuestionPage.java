/*
 * Shows a dialog that asks which object class and which character set to use, and optionally shows
 * a question about taking something over for a given user. The caller passes in an InputData
 * object. initForm reads it and builds only the fields that are wanted. A field left null means
 * its question is skipped, and renderFields and updateAndLeave both rely on that. When the user
 * confirms, updateAndLeave packs the chosen class handle and charset into a Result and leaves the
 * page.
 */
package com.belbelio.cm.htmlgui.browse.upload;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.AbstractSelectionField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.object.ObjClassFieldWithHistory;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.History;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UploadQuestionPage extends GuiSubpage
{
    /**
     * Used both to add the field and to remove it by name, so these two uses must stay in step.
     */
    private static final String FIELD_OBJ_CLASS = "objClass";
    private static final LocalizedString OBJCLASS_LABEL = new LocalizedMessage("field_objclass",
            "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString CHARSET_LABEL = new LocalizedMessage("field_charset",
            "com.belbelio.cm.htmlgui.browse.localizer");

    private ObjClassFieldWithHistory _objClassField;
    private EnumField _charsetField;
    /**
     * Null unless a user handle was given for the take question. renderFields then writes nothing
     * for it.
     */
    private LocalizedString _takeMessage;

    public UploadQuestionPage(String name)
    {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
    }

    protected List filterAffectedNodes(List affectedNodes)
    {
        // Whatever list comes in, the result is the immutable shared empty list, so callers must
        // not add to it.
        return Collections.EMPTY_LIST;
    }

    protected void initForm() throws OifException, PageException
    {
        super.initForm();

        setTitle(((InputData) getInputData()).getTitle());
        setSubtitle(((InputData) getInputData()).getSubTitle());
        Collection possibleObjClassHandles = ((InputData) getInputData()).getPossibleObjClassHandles();

        // A null collection means no class is asked for. The field is removed from the form so one
        // built by an earlier initForm call does not linger.
        if (possibleObjClassHandles != null)
        {
            History objClassHistory = (History) SessionData.getInstance().getPreferences().get("objClassHistory");
            CMRtcManager rtcManager = SystemInfo.getInstance().getRtcManager();
            ViewManager manager = ((InputData) getInputData()).getManager();
            List locales = SessionData.getInstance().getUserInfo().getPreferredLocales();
            // The handles are copied into a new HashSet, so duplicates collapse and later changes
            // to the input collection do not reach the field.
            _objClassField = new ObjClassFieldWithHistory(FIELD_OBJ_CLASS, rtcManager,
                    manager, new HashSet(possibleObjClassHandles), locales, objClassHistory,
                    5);
            _objClassField.setListener(this);
            _objClassField.setWantsTableCellRendering(false);
            _objClassField.setRequired(true);
            // The label is left empty because renderFields wraps the field in a fieldset headed by
            // OBJCLASS_LABEL.
            _objClassField.setLabel(null);
            getForm().addOrReplace(_objClassField);
        } else
        {
            // Nulling this is needed because renderFields and updateAndLeave decide by null
            // whether the question exists.
            _objClassField = null;
            getForm().remove(FIELD_OBJ_CLASS);
        }

        InputData data = (InputData) getInputData();
        if (data.isAskForCharset())
        {
            String base = "com.belbelio.cm.htmlgui.CMHTMLGUI";
            List items = new ArrayList();
            Locale loc = SessionData.getInstance().getUserInfo().getLocale();
            // availableCharsets returns a map sorted by canonical name, so the choices keep that
            // order.
            for (Iterator i = Charset.availableCharsets().keySet().iterator(); i.hasNext();)
            {
                String charsetName = (String) i.next();
                String key = charsetName.toLowerCase();
                if (key.startsWith("x-")) // don't support extended charset
                {
                    continue;
                }
                if (key.equals("utf-8")) // don't support UTF-8
                {
                    continue;
                }
                // Turns the name into a message key. For example, ISO-8859-1 becomes iso_8859-1
                // and windows-1252 becomes cp_1252, which gives the key
                // com.belbelio.cm.htmlgui.encoding_cp_1252.
                key = key.replaceFirst("iso-", "iso_");
                key = key.replaceFirst("windows-", "cp_");
                key = key.replaceFirst("mac-", "mac_");
                LocalizedMessage label = new LocalizedMessage("com.belbelio.cm.htmlgui.encoding_" + key, base);
                // Only charsets with a label in the user's locale are offered, so the list may end
                // up empty.
                if (label.isAvailable(loc))
                {
                    items.add(new StringSelectionItem(charsetName, label, null));
                }
            }
            _charsetField = new EnumField("charset", null, items);
            _charsetField.setRequired(true);
            _charsetField.setType(AbstractSelectionField.SELECT_FIELD);
            _charsetField.setWantsTableCellRendering(false);
            // Preselects the caller's charset so the user can just confirm it.
            if (data.getCharset() != null)
            {
                _charsetField.setFieldValue(data.getCharset());
            }
            getForm().addOrReplace(_charsetField);
        } else
        {
            _charsetField = null;
            getForm().remove("charset");
        }
        // fetchUser may throw OifException, which leaves initForm before _takeMessage is set.
        if (data.getUserHandleAskForTake() != null)
        {
            _takeMessage = new LocalizedMessage("take_question", "com.belbelio.cm.htmlgui.browse.localizer", true,
                    new Object[]
                    {
                        data.getUserHandleAskForTake().fetchUser().getDisplayTitle()
                    });
        } else
        {
            _takeMessage = null;
        }
    }

    protected void renderFields(RequestContext context, HtmlWriter writer) throws IOException
    {
        List locales = context.getPreferredLocales();
        if (_objClassField != null)
        {
            Html.renderFieldSetStart(writer, locales, OBJCLASS_LABEL, null);
            _objClassField.render(context, writer);
            Html.renderFieldSetEnd(writer);
            // Separates this fieldset from the next field or message.
            writer.write("<br/>");
        }
        if (_charsetField != null)
        {
            Html.renderFieldSetStart(writer, locales, CHARSET_LABEL, null);
            _charsetField.render(context, writer);
            Html.renderFieldSetEnd(writer);
            writer.write("<br/>");
        }
        // The take question is written as plain text after the fields, with no fieldset around it.
        if (_takeMessage != null)
        {
            writer.write(_takeMessage, locales);
        }
    }

    protected void updateAndLeave(RequestContext context) throws IOException, PageException
    {
        // If the class question was not asked, the Result carries a null class handle.
        CMObjClassHandle objClassHandle = null;
        String charset = null;
        if (_objClassField != null)
        {
            objClassHandle = (CMObjClassHandle) _objClassField.getFieldValue();
        }

        if (_charsetField != null)
        {
            charset = (String) _charsetField.getFieldValue();
        } else
        {
            // If the charset was not asked, the caller's own charset is passed back unchanged.
            charset = ((InputData) getInputData()).getCharset();
        }

        leave(context, new Result(objClassHandle, charset), true);
    }

    /**
     * Holds the dialog's settings, which never change once built. A null handle collection, a
     * false askForCharset flag or a null user each turn off the matching question.
     */
    static class InputData extends BasicInputData
    {
        private final LocalizedString _title;
        private final LocalizedString _subTitle;

        private final Collection _possibleObjClassHandles;
        private final boolean _askForCharset;
        private final String _charset;
        private final CMUserHandle _askForTake;

        public InputData(ViewManager manager, LocalizedString title, LocalizedString subTitle,
                Collection possObjClassHandles, String charset, boolean askForCharset,
                CMUserHandle userName)
        {
            super(manager, Collections.EMPTY_LIST, false, null);
            _possibleObjClassHandles = possObjClassHandles;
            _askForCharset = askForCharset;
            _title = title;
            _subTitle = subTitle;
            _charset = charset;
            // The userName parameter is really a user handle. If it is not null, initForm builds
            // the take message from that user's display title.
            _askForTake = userName;
        }

        LocalizedString getTitle()
        {
            return _title;
        }

        LocalizedString getSubTitle()
        {
            return _subTitle;
        }

        boolean isAskForCharset()
        {
            return _askForCharset;
        }

        CMUserHandle getUserHandleAskForTake()
        {
            return _askForTake;
        }

        Collection getPossibleObjClassHandles()
        {
            return _possibleObjClassHandles;
        }

        String getCharset()
        {
            return _charset;
        }
    }

    /**
     * Holds the user's answers for the caller. Either value may be null when its question was
     * skipped or the caller gave no charset.
     */
    static class Result
    {
        private CMObjClassHandle _objClassHandle;
        private String _charset;

        Result(CMObjClassHandle objClassHandle, String charset)
        {
            _objClassHandle = objClassHandle;
            _charset = charset;
        }

        String getCharset()
        {
            return _charset;
        }

        CMObjClassHandle getObjClassHandle()
        {
            return _objClassHandle;
        }
    }
}
