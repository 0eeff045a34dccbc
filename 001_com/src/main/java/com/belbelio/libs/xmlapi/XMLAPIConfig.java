package com.belbelio.libs.xmlapi;

/**
 * Tells the server who is asking: the application, the API version, and the client's version and
 * name. The values go into the attributes of every request payload. Immutable.
 */
public class XMLAPIConfig {

	private final String _application;
	private final String _apiVersion;
	private final String _clientVersion;
	private final String _clientName;

	/**
	 * Creates the configuration, e.g. <code>("cm", "6", "4", "eop")</code>.
	 */
	public XMLAPIConfig(String application, String apiVersion, String clientVersion,
			String clientName) {
		_application = application;
		_apiVersion = apiVersion;
		_clientVersion = clientVersion;
		_clientName = clientName;
	}

	String getApplication() {
		return _application;
	}

	String getApiVersion() {
		return _apiVersion;
	}

	String getClientVersion() {
		return _clientVersion;
	}

	String getClientName() {
		return _clientName;
	}
}
