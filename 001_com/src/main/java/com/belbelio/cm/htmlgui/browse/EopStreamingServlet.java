/*
 * Accepts HTML sent in the "HTMLDATA" request parameter and passes it to the inherited streaming
 * logic, whose URL uses the "/NPS/eopstreaming" path.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EopStreamingServlet extends StreamingServlet {

  private static final long serialVersionUID = -5334866469588913940L;

  private static final String PARAM_HTML = "HTMLDATA";

  private static final String THANK_YOU = "<result>OK</result>\n";

  private static final String PATH = "/NPS/eopstreaming";

  public static String getUrl(RequestContext context, String id) {
    return getUrl(context, id, PATH);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Data is fetched before the inherited post handling and checked after it, so the
    // "<result>OK</result>" reply is written only when that handling recorded no exception.
    Data data = getData(request);
    super.doPost(request, response);
    if (data.getException() == null) {
      response.setContentType("text/html;charset=UTF-8");
      response.getWriter().write(THANK_YOU);
    }
  }

  protected Reader getReader(HttpServletRequest request) {
    return new StringReader(request.getParameter(PARAM_HTML));
  }
}
