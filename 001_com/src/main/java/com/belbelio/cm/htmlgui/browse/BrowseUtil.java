/*
 * Static helpers for the browse GUI: they resolve theme image URIs, localize texts, read the time
 * zone and date format from the session, and turn OIF and localizable exceptions into
 * PageErrorExceptions with localized messages. The microtran helpers keep one MicrotranContainer
 * per session under a fixed key. They register a new Microtran in that container and then redirect
 * the current page to the start page, passing the microtran id and step "0" as request parameters.
 * Navigator lookup walks the chain of subpage return pages up to the first BrowsePage or
 * SelectPage. Smaller helpers quote strings, create unique ids, compare strings null-safely and
 * derive large icon names.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.select.SelectPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.MicrotranContainer;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.i18n.Localizer;
import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.oif.cm.AttributeDoesNotExistException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.GroupDoesNotExistException;
import com.belbelio.libs.oif.cm.LinkDoesNotExistException;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjClassDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.oif.cm.TaskDoesNotExistException;
import com.belbelio.libs.oif.cm.UserDoesNotExistException;
import com.belbelio.libs.oif.cm.WorkflowDoesNotExistException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.page.Util;
import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BrowseUtil {
    /**
     * Pixel size that getBigIconName puts into large icon names, giving a suffix such as
     * "48px.png".
     */
    public static final int MAX_ICON_SIZE = 48;
    /**
     * Session key under which getMicrotranContainer stores the container shared by all microtrans
     * of one session.
     */
    private static final String MICROTRAN_CONTAINER = "microtranContainer";
    /**
     * Base name used by the two-argument getLocalText and by every LocalizedMessage built in
     * createPageException.
     */
    public static final String LOCALIZER_BASE_NAME =
        "com.belbelio.cm.htmlgui.browse.localizer";
    public static final String THEME = "theme";

    /**
     * Gives the complete stack trace of an exception.
     *
     * @param e an exception.
     * @return the stack trace of the exception.
     */
    public static String getStackTrace(Exception e) {
        // Printing into a StringWriter captures the whole trace, including any causes that
        // printStackTrace writes, as one string; closing the PrintWriter flushes it before the
        // buffer is read.
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        e.printStackTrace(writer);
        writer.close();
        buffer.flush();
        return buffer.toString();
    }

    /**
     * The theme maps the image name to a context-relative path, and the context path is put in
     * front so the result can be used as is; for example, "/cm" plus "/img/x.png" gives
     * "/cm/img/x.png". An unknown name throws IllegalArgumentException instead of returning null.
     */
    public static String getImageUri(String imageName) {
        String uri = SessionData.getInstance().getTheme().getImageUri(imageName);
        if (uri == null) {
            throw new IllegalArgumentException(
                new StringBuffer().append("The image '").append(imageName)
                    .append("' does not exist.").toString());
        }
        return new StringBuffer().append(SystemInfo.getInstance().getContextPath())
            .append(uri).toString();
    }

    /**
     * Overload without extra request parameters; the six-argument version then creates a fresh map
     * for the microtran id and step.
     */
    public static void runMicrotran(
            RequestContext context,
            String startPage,
            HTTPURL afterCompletionURL,
            HTTPURL afterAbortionURL,
            Map microtranParams)
        throws IOException {
        runMicrotran(context, startPage, afterCompletionURL, afterAbortionURL, microtranParams,
                null);
    }

    /**
     * The caller's params map, if given, is changed in place, so any "microtranId" or
     * "microtranStep" entries already in it are overwritten.
     */
    public static void runMicrotran(
            RequestContext context,
            String startPage,
            HTTPURL afterCompletionURL,
            HTTPURL afterAbortionURL,
            Map microtranParams,
            Map params)
        throws IOException {
        // The microtran is added to the session container before the redirect, so it is registered
        // under the id that is passed in the URI below.
        Microtran microtran = createMicrotran(
            context, startPage, afterCompletionURL, afterAbortionURL);

        // set attributes in the microtran object if some are defined in
        // microtranParams
        if (microtranParams != null){
            // Attributes are copied only when a map is given; a null map leaves the new microtran
            // with no extra attributes.
            microtran.setAttributes(microtranParams);
        }

        if (params == null) {
            params = new HashMap();
        }
        params.put("microtranId", microtran.getId());
        // The redirect always starts the transaction at step "0".
        params.put("microtranStep", "0");

        Page page = context.getPage();
        // Builds a raw context-relative URI from startPage with params as query parameters;
        // page.redirect then sends the browser there.
        URI uri = Util.getRawContextUri(startPage, params);
        page.redirect(context, uri);
    }

    /**
     * Gets or creates the session container first, so the new microtran always has a container to
     * be registered in.
     */
    private static Microtran createMicrotran(RequestContext context,
                                             String startPage,
                                             HTTPURL afterCompletionURL,
                                             HTTPURL afterAbortionURL) {
        //initialize microtranhandler if necessary
        MicrotranContainer container = getMicrotranContainer(context);
        //add the microtran to the handler
        Microtran microtran = new Microtran(
            startPage, afterCompletionURL, afterAbortionURL);
        container.addMicrotran(microtran);

        return microtran;
    }

    private static MicrotranContainer getMicrotranContainer(
        RequestContext context) {
        //initialize microtranhandler if necessary
        MicrotranContainer container = (MicrotranContainer)
            SessionData.getInstance().get(MICROTRAN_CONTAINER);
        // Created lazily on first use in a session and stored under MICROTRAN_CONTAINER, so later
        // calls in the same session reuse the same container.
        if (container == null) {
            container = new MicrotranContainer(SystemInfo.getInstance());
            SessionData.getInstance().put(MICROTRAN_CONTAINER, container);
        }
        return container;
    }

    public static String getUniqueId() {
        // Each call asks the default id factory for a new id; CommandPage uses these ids as
        // session keys.
        return DefaultIdFactory.factory.createId().toString();
    }

    /**
     * Null input returns null rather than a quoted "null"; otherwise, for example, abc becomes
     * "abc" with the quotes included.
     */
    public static String doublequote(String text) {
        return text == null
            ? null
            : new StringBuffer().append("\"").append(text).append("\"")
                .toString();
    }

    public static String getLocalText(RequestContext context,
                                      String localizerName,
                                      String key) {
        // Picks the named localizer for the request's locale, so the same key can give different
        // texts for different requests.
        Localizer localizer = Localizer.getLocalizer(
            localizerName, context.getLocale());
        return localizer.localize(key);
    }

    public static String getLocalText(RequestContext context, String key) {
        return getLocalText(context, LOCALIZER_BASE_NAME, key);
    }

    public static TimeZone getTimeZone(RequestContext context) {
        // The time zone ID comes from the session preferences under "timeZone", not from the
        // request; TimeZone.getTimeZone returns GMT for an ID it does not recognize.
        String zone =
            (String) SessionData.getInstance().getPreferences()
                .get("timeZone");
        return TimeZone.getTimeZone(zone);
    }

    public static DateFormat getDateFormat() {
        // The date format is the user's own setting from the session user info, independent of the
        // request locale.
        final DateFormat dateFormat =
            SessionData.getInstance().getUserInfo().getUserDateFormat();
        return dateFormat;
    }

    public static List getInstalledLocales(RequestContext context) {
        return SystemInfo.getInstance().getInstalledLocales();
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Localizes the exception's message with the locale in the session user info, not the request
     * locale, and keeps the exception as the cause.
     */
    public static PageException createPageException(
            RequestContext context, LocalizableException e) {
        com.belbelio.libs.util.Localizer localizer =
            com.belbelio.libs.util.Localizer.getLocalizer(
                SessionData.getInstance().getUserInfo().getLocale());
        return new PageErrorException(
            context, new LocalizedText(e.getLocalizedMessage(localizer)), e);
    }

    /**
     * Wraps an OIF exception with a suitable PageException. If a
     * corresponding, localized text can be found in the
     * localization files, the wrapper PageException will return
     * this text. Otherwise, its text is just the plain exception
     * message.
     * <br/>WrappedXMLAPIExceptions get unwrapped automatically.
     *
     * @param context the current RequestContext.
     * @param e the exception to be wrapped by a
     *   PageException.
     * @return a suitable, wrapping PageException.
     */
    public static PageException createPageException(
        RequestContext context, OifException e) {
        // The wrapped XML API exception is unwrapped and converted by the recursive call, so its
        // type decides the message.
        if (e instanceof WrappedXMLAPIException) {
            return createPageException(context,
                    ((WrappedXMLAPIException) e).getXMLAPIException());
        }
        PageErrorException pageException = null;
        // Each known missing-object or permission case maps to a message key in
        // LOCALIZER_BASE_NAME, with the missing id or name as its single argument; the first
        // matching instanceof branch wins.
        if (e instanceof NoReadPermissionException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_objectNotReadable",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((NoReadPermissionException) e).getObjectId()
                    }), e);
        } else
        if (e instanceof ObjectDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_objectDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((ObjectDoesNotExistException) e).getObjectId()
                    }), e);
        } else
        if (e instanceof ContentDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_contentDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((ContentDoesNotExistException) e).getContentId()
                    }), e);
        } else
        if (e instanceof LinkDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_linkDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((LinkDoesNotExistException) e).getLinkId()
                    }), e);
        } else
        if (e instanceof WorkflowDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_workflowDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((WorkflowDoesNotExistException) e).getWorkflowName()
                    }), e);
        } else
        if (e instanceof AttributeDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_attributeDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((AttributeDoesNotExistException) e).getAttributeName()
                    }), e);
        } else
        if (e instanceof ObjClassDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_objClassDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((ObjClassDoesNotExistException) e).getObjClassName()
                    }), e);
        } else
        if (e instanceof UserDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_userDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((UserDoesNotExistException) e).getUserLogin()
                    }), e);
        } else
        if (e instanceof GroupDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_groupDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((GroupDoesNotExistException) e).getGroupName()
                    }), e);
        } else
        if (e instanceof TaskDoesNotExistException) {
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_taskDoesNotExist",
                    LOCALIZER_BASE_NAME,
                    new String[] {
                        ((TaskDoesNotExistException) e).getTaskId()
                    }), e);
        } else
        if (e instanceof AuthenticationFailedException) {
            // Authentication failure has its own key and no message arguments.
            pageException = new PageErrorException(context,
                new LocalizedMessage(
                    "error_authentication_failed",
                    LOCALIZER_BASE_NAME), e);
        } else {
            // Any other OifException falls back to its raw, unlocalized message text.
            pageException = new PageErrorException(context,
                    new LocalizedText(e.getMessage()), e);
        }
        return pageException;
    }

    private static boolean isNavigatorPage(Page page) {
        return page instanceof BrowsePage || page instanceof SelectPage;
    }

    public static Page getNavigatorPage(Page page) {
        // Climbs the return pages while the page is a Subpage and not a navigator; for example, a
        // dialog subpage opened from a BrowsePage resolves to that BrowsePage.
        while (page instanceof Subpage && !isNavigatorPage(page)) {
            page = ((Subpage) page).getReturnPage();
        }
        // The walk also stops at the first page that is not a Subpage; if that page is not a
        // navigator, no navigator exists above it and an exception is thrown.
        if (!isNavigatorPage(page)){
            throw new IllegalArgumentException(
                "No navigator page in hierarchy!");
        }
        return page;
    }

    public static void switchToEditMode(ViewConfig viewConfig,
            CMMicroObject microObject) throws OifException {
        // Templates and contents have separate edit preferences; only the one matching the object
        // is switched on, and the other keeps its current value.
        if (microObject.isTemplate()) {
            viewConfig.setPreferEditedTemplates(true);
        } else {
            viewConfig.setPreferEditedContents(true);
        }
    }

    public static void setSelection(BrowseManager manager, CMObjectHandle pasted)
            throws OifException {
        // Looks up the pasted object by id in the root publication's node tree; if no node is
        // found, the current selection is left unchanged.
        ObjectNode selection = manager.getRootpub().fetchById(pasted.getObjectId());
        if (selection != null) {
            manager.setPrimarySelection(null, selection, false);
        }
    }

    public static String getBigIconName(String iconName) {
        if (iconName == null) {
            return null;
        }
        // Cuts the name before the last "png" and appends the size and "px.png", so "folder.png"
        // becomes "folder.48px.png"; a name without "png" makes lastIndexOf return -1 and
        // substring throw StringIndexOutOfBoundsException.
        return new StringBuffer().append(iconName.substring(0, iconName.lastIndexOf("png"))).append(MAX_ICON_SIZE).append("px.png").toString();
    }
}
