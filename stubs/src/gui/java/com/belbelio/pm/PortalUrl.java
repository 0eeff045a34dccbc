// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

import com.belbelio.libs.util.Path;

/**
 * The URL of a portal document: the path of the document below the URL prefix under which the
 * portal delivers it.
 */
public class PortalUrl {

	/**
	 * The request attribute that holds the URL prefix of the portal documents (context path
	 * included), when a filter in front of the portal sets one; without it the prefix is the
	 * context and servlet path of the request.
	 */
	public static final String REQUEST_ATTRIBUTE_URL_PREFIX = PortalUrl.class.getName() + ".urlPrefix";

	private final Path _documentPath;

	/**
	 * Creates the URL of a document.
	 *
	 * @param documentPath the path of the document below the URL prefix
	 */
	public PortalUrl(Path documentPath) {
		_documentPath = documentPath;
	}

	/**
	 * @return the path of the document below the URL prefix, e.g. /a/b.html
	 */
	public Path getDocumentPath() {
		return _documentPath;
	}
}
