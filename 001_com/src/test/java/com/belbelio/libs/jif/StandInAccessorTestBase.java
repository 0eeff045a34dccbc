package com.belbelio.libs.jif;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import cmstub.CMStandIn;

/**
 * Base of the accessor tests: the CM stand-in, started in-process on a free port of localhost for
 * each test class, and clients that log in to it.
 */
public abstract class StandInAccessorTestBase {

	protected static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "6", "6", "gui");

	private static CMStandIn _standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		_standIn = CMStandIn.start(0);
	}

	@AfterClass
	public static void stopStandIn() {
		_standIn.stop();
	}

	/**
	 * Returns a client of the stand-in for the login; a null password is not sent.
	 */
	protected static XMLAPIClient client(String login, String password) {
		XMLAPIClient client = new XMLAPIClient();
		client.setHost("localhost");
		client.setPort(_standIn.getPort());
		client.setLogin(login);
		if (password != null) {
			client.setPassword(password);
		}
		return client;
	}
}
