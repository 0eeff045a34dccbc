package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Generates a "general error" page for internal errors.
 *
 * <p>
 * The errorId found in the request parameters is the key for finding
 * the throwable in the session data.
 */
public abstract class InternalErrorPageServlet extends StatelessPage  {

	protected static final String
		LCL_INTERNAL_ERROR_PAGE_TITLE =
							"com.belbelio.libs.htmlgui.views.internal_error_page_title";
	private static final String
		LCL_INTERNAL_ERROR_PAGE_INTRO =
							"internal_error_page_intro";
	protected static final String
		LCL_INTERNAL_ERROR_PAGE_CONTINUATION =
							"com.belbelio.libs.htmlgui.views.internal_error_page_continuation";

	private String occurrenceId;
	private Throwable theCause;

	protected void performRepeatingTasks() throws FatalErrorException {
		// no action needed
	}

	protected void initInstanceVariables() {
		theCause = null;
	}

	/**
	 * Gets the cause that was found in the session data.
	 * @return null or the cause found in the session data
	 * @see com.belbelio.libs.htmlgui.views.InternalErrorPageServlet#initPage()
	 */
	protected Throwable getCause() {
		return theCause;
	}

	protected void initPage() {
		String	key = (String)getParameters().get("errorId");
		theCause = (Throwable)SessionData
					.getInstance().get(key);
		occurrenceId = key;
		SessionData.getInstance().remove(key);
	}

	protected void write(Writer out) throws IOException {
	    writeMessage(out, theCause, occurrenceId, getRequest(),getLocalizer());
	}

    private static void writeMessage(Writer out,
							Throwable theCause,
							String occurrenceId, HttpServletRequest request, Localizer localizer)
		throws IOException
	{
		out.write("\n<p>\n");
		out.write(localizer.getLocalizedString(LCL_INTERNAL_ERROR_PAGE_INTRO,
							new Object[] {StringUtils.encodeAsHtml(occurrenceId)}, InternalErrorPageServlet.class));
		out.write("\n<p>\n");
		out.write("<a href=\"" + request.getContextPath() + "/\">"
							+ localizer.getLocalizedString(LCL_INTERNAL_ERROR_PAGE_CONTINUATION)
							+ "</a>\n");
		out.flush();
	}

    public static void write(Writer out, Throwable theCause,
	        String occurrenceId, HttpServletRequest request, Localizer localizer)
        throws IOException
    {
		 // close an open table before the message
		out.write("</table>");
		writeMessage(out, theCause, occurrenceId, request, localizer);
	}

    /**
	 * Writes a message to a "closed-up" table.
     */
    public static void writeInline(Writer out, Throwable theCause,
	        String occurrenceId, HttpServletRequest request, Localizer localizer)
        throws IOException
    {
		out.write("<\">\n");
			 // closes a possibly open tag
		out.write("</table></table></table></table></table></table></table>\n");
			 // closes possibly open tables
		// Now start the message
		out.write("<div style=\"position:absolute; top:0; left:0; width:100%;");
		out.write(" height:100%; background:white; color:black; \">\n");
		writeMessage(out, theCause, occurrenceId, request, localizer);
		out.write("</div>\n");
	}

    /**
     * Writes the message using the request and localizer of the given page.
     * @see #write(Writer, Throwable, String, HttpServletRequest, Localizer)
     */
	public static void write(Writer out, Throwable theCause, String occurrenceId,
	        StatelessPage page)
        throws IOException
    {
		write(out, theCause, occurrenceId, page.getRequest(),page.getLocalizer());
	}

	protected HeaderView getHeaderView()	{ return new HeaderView(); }

	/**
	 * Returns the localized page title for the header.
	 */
	protected Object get(String key) {
		if (key.equals("headerTitle"))
			return getLocalizer().getLocalizedString(LCL_INTERNAL_ERROR_PAGE_TITLE);
		else	return super.get(key);
	}

	protected boolean isInternalErrorPage() {
		return true;
	}

	protected void finishRendering() {
		_session.invalidate(); // to reset
	}
}
