/*
 * Runs DemoCustomServlet in WebAppHarness as the logged-in editor and checks the page it renders
 * for two selected object ids.
 */
package example;

import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.cm.htmlgui.browse.CustomServlet;
import com.belbelio.libs.htmlgui.SessionData;

import java.util.Arrays;

import javax.servlet.Servlet;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The demo custom servlet, opened as a custom command opens it: with the id of the dialog data
 * that holds the selected objects.
 */
public class DemoCustomServletTest extends TestCase {

	public void testListsSelectedObjects() throws Exception {
		WebAppHarness app = new WebAppHarness();
		try {
			Servlet servlet = app.init(new DemoCustomServlet(), "demoCustom");
			SessionData session = app.formLogin("editor", "editor");
			CustomServlet.Data data = new CustomServlet.Data(Arrays.asList(new String[] {"2003", "2005"}));
			// The servlet finds the selection through the session entry named by the dialog_id
			// parameter.
			session.put(data.getId(), data);
			MockHttpServletRequest request = app.request("GET", "/NPS/demo", null);
			request.setParameter("dialog_id", data.getId());
			// The page reports this counter and writes it back incremented, 2 giving 3, into its
			// counter field.
			request.setParameter("counter", "2");
			String page = app.service(servlet, request).getContentAsString();
			assertTrue(page.indexOf("Hello editor") > 0);
			assertTrue(page.indexOf("Files fetched 2 times:") > 0);
			// Each selected id is listed together with a path.
			assertTrue(page.indexOf("<dt>2003<dd>/news/launch") > 0);
			assertTrue(page.indexOf("<dt>2005<dd>/about") > 0);
			assertTrue(page.indexOf("name=\"counter\" value=\"3\"") > 0);
		} finally {
			// Stops the harness even when an assertion fails.
			app.stop();
		}
	}
}
