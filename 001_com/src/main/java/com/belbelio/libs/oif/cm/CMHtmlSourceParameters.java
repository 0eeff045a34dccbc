package com.belbelio.libs.oif.cm;

/**
 * The addresses that the HTML source of a content links to: the links of the source are turned
 * into links to the GUI's browse and link edit pages.
 */
public class CMHtmlSourceParameters {

	private final String _browseHref;
	private final String _linkEditHref;

	/**
	 * Creates the parameters from the address of the browse page and that of the link edit page.
	 */
	public CMHtmlSourceParameters(String browseHref, String linkEditHref) {
		_browseHref = browseHref;
		_linkEditHref = linkEditHref;
	}

	/**
	 * Returns the address of the browse page.
	 */
	public String getBrowseHref() {
		return _browseHref;
	}

	/**
	 * Returns the address of the link edit page.
	 */
	public String getLinkEditHref() {
		return _linkEditHref;
	}
}
