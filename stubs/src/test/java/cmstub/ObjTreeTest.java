package cmstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

/**
 * Checks the signature rules of the object workflow, which the object model's tests do not
 * reach: a committed content of the seeded report (workflow review) is released only once the
 * admins have signed it; a user outside the signature group can neither sign nor release it,
 * and the object's sign task goes away with the signature.
 */
public class ObjTreeTest extends TestCase {

	private CMStandIn _standIn;

	protected void setUp() throws Exception {
		_standIn = CMStandIn.start(0);
	}

	protected void tearDown() {
		_standIn.stop();
	}

	private String post(String login, String requests) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(
				"http://localhost:" + _standIn.getPort() + "/xmlapi").openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		OutputStream out = connection.getOutputStream();
		out.write(("<payload><login>" + login + "</login>" + requests + "</payload>").getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			answer.write(b);
		}
		return answer.toString("UTF-8");
	}

	private String act(String login, String action) throws Exception {
		return post(login, "<request><obj-where><id>2009</id></obj-where><obj-" + action + "/></request>");
	}

	public void testReleaseWaitsForTheSignature() throws Exception {
		String tasks = "<request><task-where><objectId>2009</objectId></task-where><task-get><type/></task-get></request>";
		assertTrue(act("editor", "release").contains("status=\"20000\""));
		assertTrue(act("editor", "sign").contains("status=\"20000\""));
		assertTrue(post("root", tasks).contains("<type>sign</type>"));
		assertTrue(act("root", "sign").contains("status=\"200\""));
		assertTrue(act("root", "sign").contains("status=\"20000\""));
		assertFalse(post("root", tasks).contains("<type>"));
		assertTrue(act("editor", "release").contains("status=\"200\""));
		assertTrue(post("editor", "<request><obj-where><id>2009</id></obj-where><obj-get><isCommitted/>"
				+ "<releasedContent><id/><signatureApproval/></releasedContent></obj-get></request>")
				.contains("<isCommitted>0</isCommitted><releasedContent><id>3011</id>"
						+ "<signatureApproval>root</signatureApproval></releasedContent>"));
	}
}
