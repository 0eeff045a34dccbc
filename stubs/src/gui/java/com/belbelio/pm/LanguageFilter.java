// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

import javax.servlet.http.HttpServletRequest;

/**
 * Chooses the language in which the portal delivers documents.
 */
public class LanguageFilter {

	/** The session attribute that holds the language code. */
	public static final String SESSION_ATTRIBUTE_LANGUAGE = LanguageFilter.class.getName() + ".language";

	/**
	 * Sets the language of the documents delivered in the request's session.
	 *
	 * @param request the request whose session gets the language
	 * @param language the language code, e.g. "en"
	 */
	public static void setSessionLanguage(HttpServletRequest request, String language) {
		request.getSession().setAttribute(SESSION_ATTRIBUTE_LANGUAGE, language);
	}
}
