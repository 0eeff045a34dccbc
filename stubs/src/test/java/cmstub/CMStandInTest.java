package cmstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

/**
 * Checks the rules of the CM stand-in that the GUI's requests rest on: the credential checks,
 * one code per looked-up key, failed commands answered by their error code alone, group
 * membership feeding the effective permissions, and the signature rules of the object workflow,
 * which the object model's tests do not reach.
 */
public class CMStandInTest extends TestCase {

	private CMStandIn _standIn;

	protected void setUp() throws Exception {
		_standIn = CMStandIn.start(0);
	}

	protected void tearDown() {
		_standIn.stop();
	}

	private String post(String credentials, String requests) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(
				"http://localhost:" + _standIn.getPort() + "/xmlapi").openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		OutputStream out = connection.getOutputStream();
		out.write(("<payload app=\"cm\" api-version=\"6\">" + credentials + requests + "</payload>").getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			answer.write(b);
		}
		return answer.toString("UTF-8");
	}

	public void testCredentials() throws Exception {
		String request = "<request><app-serverTimeZone/></request>";
		assertTrue(post("<login>root</login><password>x</password>", request)
				.matches(".*<payload[^>]*><code level=\"payload\" status=\"10006\">.*</payload>"));
		assertTrue(post("<login>jdoe</login><password>jdoe</password>", request).contains("status=\"20002\""));
		assertTrue(post("<login>nobody</login>", request).contains("status=\"85004\""));
		assertTrue(post("<login>editor</login>", request)
				.contains("<code status=\"200\"><result>Europe/Berlin</result></code>"));
	}

	public void testCodesPerLookupAndFailedCommands() throws Exception {
		String answer = post("<login>root</login><password>root</password>",
				"<request><userProxy-where><login>nobody</login><login>editor</login></userProxy-where>"
				+ "<userProxy-get><login/><password/></userProxy-get></request>"
				+ "<request><systemConfig-getTexts><key>no.such</key></systemConfig-getTexts>"
				+ "<license-check><product>EOP</product><version>4</version></license-check></request>");
		assertTrue(answer, answer.contains("<response><code status=\"60001\"><error status=\"60001\">"
				+ "userProxy nobody not found</error></code><code status=\"200\"><userProxy>"
				+ "<login>editor</login><password/></userProxy></code></response>"));
		assertTrue(answer, answer.contains("<response><code status=\"60001\">"));
		assertTrue(answer, answer.matches(".*</code><code status=\"110001\"><error[^>]*>[^<]*</error></code></response>.*"));
	}

	public void testGroupMembershipGivesPermissions() throws Exception {
		String root = "<login>root</login><password>root</password>";
		String check = "<request><userProxy-where><login>jdoe</login></userProxy-where>"
				+ "<userProxy-hasGlobalPermission><permission>permissionGlobalRTCEdit</permission>"
				+ "</userProxy-hasGlobalPermission></request>";
		assertTrue(post(root, check).contains("<result>0</result>"));
		post(root, "<request><group-where><name>editors</name></group-where><group-set><users>"
				+ "<listitem>editor</listitem><listitem>jdoe</listitem></users></group-set></request>");
		assertTrue(post(root, check).contains("<result>1</result>"));
		assertTrue(post("<login>editor</login>", "<request><group-where><name>editors</name></group-where>"
				+ "<group-set><users/></group-set></request>").contains("status=\"20000\""));
	}

	private String act(String login, String action) throws Exception {
		return post("<login>" + login + "</login>",
				"<request><obj-where><id>2009</id></obj-where><obj-" + action + "/></request>");
	}

	/**
	 * A committed content of the seeded report (workflow review) is released only once the admins
	 * have signed it; a user outside the signature group can neither sign nor release it, and the
	 * object's sign task goes away with the signature.
	 */
	public void testReleaseWaitsForTheSignature() throws Exception {
		String tasks = "<request><task-where><objectId>2009</objectId></task-where><task-get><type/></task-get></request>";
		assertTrue(act("editor", "release").contains("status=\"20000\""));
		assertTrue(act("editor", "sign").contains("status=\"20000\""));
		assertTrue(post("<login>root</login>", tasks).contains("<type>sign</type>"));
		assertTrue(act("root", "sign").contains("status=\"200\""));
		assertTrue(act("root", "sign").contains("status=\"20000\""));
		assertFalse(post("<login>root</login>", tasks).contains("<type>"));
		assertTrue(act("editor", "release").contains("status=\"200\""));
		assertTrue(post("<login>editor</login>", "<request><obj-where><id>2009</id></obj-where><obj-get><isCommitted/>"
				+ "<releasedContent><id/><signatureApproval/></releasedContent></obj-get></request>")
				.contains("<isCommitted>0</isCommitted><releasedContent><id>3011</id>"
						+ "<signatureApproval>root</signatureApproval></releasedContent>"));
	}
}
