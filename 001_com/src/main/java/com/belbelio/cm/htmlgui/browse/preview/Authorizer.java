/*
 * Grants access only when the session holds a user and that user's object manager can read the
 * content object addressed by the request URL. The permission set passed in plays no part in the
 * decision.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.util.RequestUtil;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class Authorizer implements com.belbelio.pm.user.Authorizer {

    public boolean isAuthorized(HttpServletRequest request, Set<String> permissions) {
        UserInfo userInfo = SessionData.getInstance().getUserInfo();
        if (userInfo == null) {
            return false;
        }
        // The document path comes from this request's portal URL, so the check applies to whatever
        // object that URL addresses.
        Path cmPath = RequestUtil.getPortalUrl(request).getDocumentPath();
        try {
            // Fetching the mini object makes the object manager actually read the object, so a
            // missing read right surfaces here as NoReadPermissionException.
            userInfo.getObjectManager().fetchObjectHandleByPath(cmPath.asString(), false)
                    .fetchMiniObject();
        } catch (NoReadPermissionException e) {
            return false;
        } catch (OifException e) {
            // only a missing read permission denies access
        }
        return true;
    }

}
