package com.belbelio.libs.htmlgui;

import java.security.InvalidParameterException;

import javax.servlet.http.HttpServletRequest;

import org.apache.ecs.html.Input;

/**
 * Builds HTTPURLs relative to the request's context path. Pages live under "/NPS" and images under
 * "/NPS/images/".
 */
public class HtmlGUIUtils {
    
    private static final String IMAGES_PATH =
        "/NPS/images/";
    
    /**
     * Returns a URL for a specified page name and action.
     * If <b>page</b> is <b>null</b> the current page is assumed.
     * If <b>name</b> is <b>null</b> no pageAction-parameter is appended.
     * 
     * @throws RuntimeException
     */
    public static final HTTPURL urlForPage(
            String page, 
            String name, 
            HttpServletRequest request) {
        HTTPURL url;
        // generate URL to our page
        StringBuffer urlBuffer = new StringBuffer();
        // For example, context "/ctx" and page "Edit" give "/ctx/NPS/Edit". With a null page, the
        // current servlet path follows the context path instead.
        urlBuffer.append(request.getContextPath());
        if (page != null) {
            urlBuffer.append("/NPS");
            urlBuffer.append("/");
            urlBuffer.append(page);
        } else
            urlBuffer.append(request.getServletPath());
        try {
            // A page with characters illegal in a URI, such as a space, makes URI.create throw a
            // plain IllegalArgumentException, which this catch does not handle.
            url = new HTTPURL(urlBuffer.toString());
        } catch (InvalidParameterException ipException) {
            // can not happen
            throw new RuntimeException(ipException.toString());
        }
        // append specified pageAction to URL
        if (name != null)
            url.setValueForParameter("pageAction", name);
        return url;
    }
    
    /**
     * Returns a URL for a specified page name.
     * 
     * @see #urlForPage(String, String, HttpServletRequest)
     */
    public static final HTTPURL urlForPage(
            String page, 
            HttpServletRequest request) {
        return urlForPage(page, null, request);
    }
    
    /**
     * Returns a URL for a specified action of the current page.
     * 
     * @see #urlForPage(String, String, HttpServletRequest)
     */
    public static final HTTPURL urlForCurrentPage(
            String name, 
            HttpServletRequest request) {
        return urlForPage(null, name, request);
    }
    
    /**
     * Returns a URL for the current page.
     * 
     * @see #urlForPage(String, String, HttpServletRequest)
     */
    public static final HTTPURL urlForCurrentPage(
            HttpServletRequest request) {
        return urlForPage(null, null, request);
    }
    
    /**
     * @return The URL of the context path.
     */
    public static final HTTPURL contextUrl(HttpServletRequest request) {
        StringBuffer urlBuffer = new StringBuffer();
        // For the root context, the context path is empty, so this is the empty relative URL.
        urlBuffer.append(request.getContextPath());
        try {
            return new HTTPURL(urlBuffer.toString());
        } catch (InvalidParameterException ipException) {
            // can not happen
            throw new RuntimeException(ipException.toString());
        }
    }

    
    /**
     * Returns an URL object which can be used as a redirect target.
     * 
     * The redirect url is build up of the uri, 
     * but without querystring parameters and without anchor.
     * 
     * See urlForPage(String, String, HttpServletRequest ) for 
     * parameter explanation.
     * 
     * @return The newly created redirect URL.
     */
    public static final HTTPURL baseUrlForPage(
            String page,
            HttpServletRequest request) {
        HTTPURL url = urlForPage(page, request);
        // Passing null clears both the parameters and the fragment.
        url.setQueryString(null);
        url.setRef(null);
        return url;
    }
    
    /**
     * Return an URL object for the current page which can be used as a 
     * redirect target.
     * 
     * The redirect url is build up of the uri, but without 
     * querystring parameters and without anchor.
     * 
     * @return The newly created redirect URL.
     */
    public static final HTTPURL baseUrlForCurrentPage(
            HttpServletRequest request) {
        return baseUrlForPage(null, request);
    }
    
    /**
     * Returns the URL of a file in the images directory of the context, 
     * without query string and anchor.
     * @return An HTTPURL to the image file.
     */
    public static HTTPURL getImageURL(
            String fileName, 
            HttpServletRequest request) {
        // The request URI only seeds the object, because path, query and fragment are all
        // replaced. For example, context "/ctx" and "logo.gif" give "/ctx/NPS/images/logo.gif".
        HTTPURL url = 
            new HTTPURL(request.getRequestURI());
        url.setPath(
            request.getContextPath() +
            IMAGES_PATH + 
            fileName);
        url.setQueryString(null);
        url.setRef(null);
        return url;
    }


	/**
	 * @return button as string with name, ID and button title
	 */
	public static String getSubmitButtonAsHTML(String buttonName, String title) {
		Input button = new Input("SUBMIT", buttonName, title);
		// The id equals the name, so a name used twice on one page yields duplicate ids.
		button.setID(buttonName);
		return button.toString();
	}

	/**
	 * @return button as string with name and image
	 */
	public static String getImageSubmitButtonAsHTML(
		String buttonName,
		HTTPURL imageUrl,
		String imageAltText) {
		Input button = new Input();
		button.setType("IMAGE");
		button.setName(buttonName);
		button.setBorder(0);
		// toString already quotes '&' as "&amp;" in the image URL.
		button.setSrc(imageUrl.toString());
		if (imageAltText != null) {
			button.setAlt(imageAltText);
		}
		return button.toString();
	}
}
