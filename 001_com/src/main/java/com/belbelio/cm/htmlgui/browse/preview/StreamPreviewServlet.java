/*
 * Streams downloaded content back to the browser for preview. doGet reads a ticket id and a MIME
 * type from the request, opens a download for that ticket through the session user's XML API
 * client, and copies it into the response; doPost hands over to doGet. getEncodedPreviewUrl builds
 * the matching request URL, so the parameter names it writes must stay in step with the constants
 * doGet reads.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamPreviewServlet extends HttpServlet {
	private static final long serialVersionUID = -5701487384459942179L;

	private static Log _log = LogFactory.getLog(StreamPreviewServlet.class);

	private static final String PARAM_TICKET_ID = "ticketId";

	private static final String PARAM_MIME_TYPE = "mimeType";

	public void doPost(
			HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		doGet(req, res);
	}

	public void doGet(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		_log.debug(request.getPathInfo());

		String ticketId = request.getParameter(PARAM_TICKET_ID);
		String mimeType = request.getParameter(PARAM_MIME_TYPE);
		// Both parameters are required; a missing one fails the request with a ServletException
		// before any client call is made or any header is set.
		if (ticketId == null) {
			throw new ServletException("missing parameter '"+PARAM_TICKET_ID+"'");
		}
		if (mimeType == null) {
			throw new ServletException("missing parameter '"+PARAM_MIME_TYPE+"'");
		}

		XMLAPIClient client = SessionData.getInstance().getUserInfo().getClient();
		// Binary responses keep this plain type; the text branch replaces it with one that carries
		// a charset.
		response.setContentType(mimeType);

		StreamingTicket ticket = new StreamingTicket(ticketId);
		// Text types go through a Reader and the response writer, so the charset must be set in
		// the content type before getWriter is called, which is when the servlet API fixes the
		// writer's encoding. Any other type is copied as raw bytes.
		if (mimeType.startsWith("text/")) {
			Reader reader = client.downloadReader(ticket);
			try {
				String charset = SystemInfo.getInstance().getExportCharset();
				response.setContentType(mimeType+";charset="+charset);
				IOUtils.copy(reader, response.getWriter());
			} finally {
				IOUtils.closeQuietly(reader);
			}
		} else {
			InputStream in = client.downloadStream(ticket);
			try {
				IOUtils.copy(in, response.getOutputStream());
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	public static String getEncodedPreviewUrl(RequestContext context, String ticketId, String mimeType) {
		try {
			// Encoding keeps characters such as '&', '=' or '/' in either value from breaking the
			// query string, e.g. "text/plain" becomes "text%2Fplain".
			ticketId = URLEncoder.encode(ticketId, "UTF-8");
			mimeType = URLEncoder.encode(mimeType, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
		// encodeURL may add the session id when the client does not accept cookies.
		return context.getResponse().encodeURL(
				context.getRequest().getContextPath() + "/NPS"
						+ "/streampreview?"+PARAM_TICKET_ID
						+"="+ticketId+"&"+PARAM_MIME_TYPE+"="+mimeType);
	}
}
