package lanrovik;

import com.belbelio.cm.htmlgui.WebAppHarness;

import javax.servlet.Servlet;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The signature for the editor applet is given only after the CM's licence check, which the
 * stand-in refuses.
 */
public class LanroVikServletTest extends TestCase {

	public void testLicenceRefused() throws Exception {
		WebAppHarness app = new WebAppHarness();
		try {
			Servlet servlet = app.init(new LanroVikServlet(), "lanrovik");
			app.formLogin("editor", "editor");
			MockHttpServletRequest request = app.request("GET", "/NPS/lanrovik", null);
			request.setParameter("randomnumber", "12345");
			MockHttpServletResponse response = app.service(servlet, request);
			assertEquals(403, response.getStatus());
			assertEquals("", response.getContentAsString());
		} finally {
			app.stop();
		}
	}
}
