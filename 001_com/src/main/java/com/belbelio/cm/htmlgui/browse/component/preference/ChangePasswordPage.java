/*
 * Builds a form for changing a user's password. The target is either the signed-in user or, when
 * another user is being edited, that user. initForm clears the fields and registers them,
 * renderFields lays them out as table rows, accept compares the two new-password entries, and
 * store sends the old, new and repeated password to the user-management accessor. initForm,
 * renderFields and store each call isCurrentUserEditingHerOwnPreferences to decide whether the
 * old-password field takes part, so the three must stay in step.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.PasswordField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;

public class ChangePasswordPage extends AbstractUserEditPage {
    /**
     * Error message added by accept when the two new-password entries differ, resolved from the
     * browse localizer bundle.
     */
    private static final LocalizedString ERROR_MISMATCH = new LocalizedMessage(
            "error_password_mismatch", "com.belbelio.cm.htmlgui.browse.localizer");
    private PasswordField _newPassword;
    private PasswordField _newPasswordRepetition;
    private PasswordField _oldPassword;

    public ChangePasswordPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON);
        addAutoFocusScript();

        _oldPassword = new PasswordField(
                "password_old",
                new LocalizedMessage("old_password", "com.belbelio.cm.htmlgui.browse.localizer"),
                null);
        // Each field writes its own table cells, which renderFields relies on when it writes only
        // the surrounding tr tags; the two fields below are set up the same way.
        _oldPassword.setWantsTableCellRendering(true);

        _newPassword = new PasswordField(
                "password_new",
                new LocalizedMessage("new_password", "com.belbelio.cm.htmlgui.browse.localizer"),
                null);
        _newPassword.setWantsTableCellRendering(true);

        _newPasswordRepetition = new PasswordField(
                "password_repeat",
                new LocalizedMessage(
                        "new_password_repetition",
                        "com.belbelio.cm.htmlgui.browse.localizer"),
                null);
        _newPasswordRepetition.setWantsTableCellRendering(true);

        setTitle(new LocalizedMessage("preferences_password_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        // Failures of the password call are reported under this message, and XML API error codes
        // 20010 and 109025 are registered for display alongside it.
        setXmlapiErrorMessage(
                new LocalizedMessage("error_setting_password",
                        "com.belbelio.cm.htmlgui.browse.localizer", true));
        addXmlapiErrorCodeToDisplay(20010);
        addXmlapiErrorCodeToDisplay(109025);
    }

    @Override
    protected boolean useTableForFields() {
        return true;
    }

    @Override
    protected void accept(RequestContext context) throws PageException {
        // A mismatch only records an error; nothing is sent to the server here, since that happens
        // in store.
        String newPassword = (String) _newPassword.getFieldValue();
        String verifyPassword = (String) _newPasswordRepetition.getFieldValue();
        if (!newPassword.equals(verifyPassword)) {
            addError(ERROR_MISMATCH);
        }
    }

    @Override
    protected void store(RequestContext context) throws OifException {
        // Keeps its initial value when another user's password is changed, because the
        // old-password field is then not on the form and is not read.
        String oldPassword = "";
        if (isCurrentUserEditingHerOwnPreferences()) {
            oldPassword = (String) _oldPassword.getFieldValue();
        }
        String newPassword = (String) _newPassword.getFieldValue();
        String verifyPassword = (String) _newPasswordRepetition.getFieldValue();

        UserInfo userInfo = SessionData.getInstance().getUserInfo();
        // The accessor uses the configured XML API with the signed-in user's client, even when
        // another user's login is the target.
        final UMUserAccessor accessor = new UMUserAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                userInfo.getClient());

        // For own preferences the session login is used; otherwise the login of the user being
        // edited.
        String login = isCurrentUserEditingHerOwnPreferences() ? userInfo.getLogin() : getEditedUserLogin();
        try {
            accessor.setPassword(login, oldPassword, newPassword, verifyPassword);
        } catch (XMLAPIException exception) {
            // XMLAPIException is wrapped so it fits the OifException contract of store.
            throw new WrappedXMLAPIException(exception);
        }
    }

    @Override
    protected void initForm() throws OifException, PageException {
        super.initForm();
        // All three values are nulled on every form init, so passwords typed earlier are not
        // rendered again.
        _oldPassword.setFieldValue(null);
        _newPassword.setFieldValue(null);
        _newPasswordRepetition.setFieldValue(null);
        // The old-password field joins the form only for own preferences; store and renderFields
        // apply the same test.
        if (isCurrentUserEditingHerOwnPreferences()) {
            getForm().add(_oldPassword);
        }
        getForm().add(_newPassword);
        getForm().add(_newPasswordRepetition);
    }

    @Override
    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        // Rows are written by hand here, and each PasswordField fills in its own cells inside
        // them.
        out.write("<tr>");
        if (isCurrentUserEditingHerOwnPreferences()) {
            _oldPassword.render(context, out);
            // After the old password, an extra row holding a vertical spacer cell separates it
            // from the new-password rows.
            out.write("</tr><tr><td>");
            Html.renderVerticalSpacing(out);
            out.write("</td></tr><tr>"); // independent of use tables
        }
        _newPassword.render(context, out);
        out.write("</tr><tr>"); // independent of use tables
        _newPasswordRepetition.render(context, out);
        out.write("</tr>");
    }

    @Override
    protected void entered(RequestContext context, GuiSubpage.BasicInputData data)
            throws IOException, PageException {
        super.entered(context, data);
        // When someone else is being edited, the subtitle names that user through
        // getEditedUserDisplayTitle.
        if (!isCurrentUserEditingHerOwnPreferences()) {
            setSubtitle(
                    new LocalizedMessage("preferences_edit_password_for_other_person",
                            "com.belbelio.cm.htmlgui.browse.localizer",
                            new String[]{ getEditedUserDisplayTitle() }));
        }
    }

}
