/*
 * Serves the keep-alive pings that rendered pages send, and writes the script that sends them.
 * While a page renders, renderKeepalive emits a hidden iframe and a JavaScript timer that reloads
 * it with the ping URI, which carries the page's full name in parameter "p". doGet handles each
 * reload and pings that page in the page manager only when the request has an existing session
 * with user info. It answers with an uncacheable, nearly empty HTML document. The timer period is
 * half the smaller of page max age and session timeout.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes keep-alive requests sent by the ping frame of rendered pages.
 */
public class KeepAliveServlet extends HttpServlet {
   private static final long serialVersionUID = 6839526872404587333L;

   private static final String NPS_PING_FRAME = "nps_ping_frame";
   private static final Log _log = LogFactory.getLog(KeepAliveServlet.class);

   public static final String PARAM_PAGE = "p";
   private static final double PING_TO_TIMEOUT_RATIO = 0.5;

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // Passing false means a ping never creates a session, so a missing or expired session leaves
      // this null.
      HttpSession session =
         request.getSession(false);
      boolean reason;
      String log =  null;
      String pageName = request.getParameter(PARAM_PAGE);
      PageManager pages = null;

      if (session != null) {
         UserInfo ui = SessionData.getInstance().getUserInfo();
         // Only a session that has user info counts, and only then is the page pinged.
         reason = ui != null;
         if (reason) {
            log = session.getId();
         }
         else {
            log = "unauthenticated session: " + session.getId();
         }
      }
      else {
         // Without a session, the requested id only tells the debug log whether the client sent no
         // id or an unknown one.
         String id = request.getRequestedSessionId();
         reason = false;
         if (id == null) {
            log = "no session requested";
         }
         else {
            log = "unknown session: " + id;
         }
      }
      if (reason) {
         pages = SystemInfo.getInstance().getPageManager();
         pages.ping(pageName);
      }
      // Without parameter "p", nothing is written and an IllegalStateException is thrown instead.
      if (pageName != null) {
         log += " for " + pageName;
         _log.debug(log);

         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
         String dateString = dateFormat.format(new Date());

         // The no-cache headers and the current timestamp in the meta tag make each response
         // differ and discourage caching of the ping reply.
         response.addHeader("Cache-Control", "no-cache");
         response.addHeader("Expires", "0");

         response.setContentType("text/html; charset=UTF-8");
         HtmlWriter writer = new HtmlWriter(response.getWriter());
         writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
         writer.write("<head>\n");
         writer.write("<meta name=\"date\" content=\"");
         writer.write(dateString);
         writer.write("\">\n");
         writer.write("</head>\n");
         writer.write("<body>\n");
         writer.write("</body>\n");
         writer.write("</html>\n");
      }
      else {
         throw new IllegalStateException("missing page name in URL.");
      }
   }

   /**
    * Posts are refused with 405, since the ping script only issues GET loads.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
   }

   /**
    * Renders the necessary HTML and JavaScript code needed to keep the session alive.
    */
   static void renderKeepalive(RequestContext context, HtmlWriter writer)
      throws IOException {
      Map reloadFrameArgs =
         Collections.singletonMap("class", "ping-frame");

      // Example: page max age 600 s and session timeout 1800 s give min 600, halved to 300 s, so
      // 300000 ms.
      long intervalMillis = 1000L * getRefreshInterval(context);
      try {
         URI pingUri = new URI(SystemInfo.getNpsUri("/ping") +
            "?" + PARAM_PAGE + "=" + context.getPage().getFullName());
         // A zero-size iframe whose name lets the script below reach it through self.frames.
         Html.renderIframe(writer,
               null, NPS_PING_FRAME, "0", "0", reloadFrameArgs);
         // The URI is escaped and single-quoted so it can sit inside the generated JavaScript as a
         // string literal.
         String srcString = "'" + StringUtils.escape(pingUri.toString()) + "'";
         Html.renderScript(writer, false, null);
         writer.write("function npsKeepAlive() {");
           // location.replace reloads the frame without adding a browser history entry for each
           // ping.
           writer.write("  " + "self.frames['" + NPS_PING_FRAME +
                 "'].location.replace(" + srcString + ");");
           // The function re-arms its own timer, and the call after it starts the first one, so
           // pings repeat every intervalMillis.
           writer.write("  " + "setTimeout('npsKeepAlive()', " + intervalMillis + ");");
         writer.write("}\n");
         writer.write("setTimeout('npsKeepAlive()', " + intervalMillis + ");\n");
         writer.write("</script>");
      }
      catch (URISyntaxException e) {
         // The checked exception is rethrown unchecked, so rendering the page fails.
         throw new IllegalStateException(e.getMessage());
      }
   }

   /**
    * Returns the refresh interval in seconds: the minimum of the page max age and
    * the session timeout, multiplied by the ping-to-timeout ratio.
    */
   private static long getRefreshInterval(RequestContext context) {
      long intervalSeconds = SystemInfo.getInstance().getPageManager().getMaxAge();
      long sessionMaxAge =
         context.getRequest().getSession(true).getMaxInactiveInterval();
      if (sessionMaxAge > 0) {
         // if the session is invalidated before the page times out then
         // there will be an error anyway, so we can take the minimum
         intervalSeconds = Math.min(intervalSeconds, sessionMaxAge);
      }
      // The cast truncates: 301 s becomes 150 s, and 1 s becomes 0.
      intervalSeconds  = (long) ((double) intervalSeconds * PING_TO_TIMEOUT_RATIO);
      return intervalSeconds;
   }
}
