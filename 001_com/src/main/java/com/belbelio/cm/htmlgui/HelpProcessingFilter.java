package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.http.HelpFilter;
import com.belbelio.pm.LanguageFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HelpProcessingFilter. Handles the requests to the help: either redirects
 * to the online help, passing on the help context and the language, or
 * delivers the local help.
 */
@SuppressWarnings("unchecked")
public class HelpProcessingFilter extends HelpFilter {

	private static final Log
		_log = LogFactory.getLog(HelpProcessingFilter.class);
	/** 
	 * Name of urlPattern, which mapping the filter should process. Includes the 
	 * name of the servlet, requested by the online help.
	 */
	public static final String FILTER_MAPPING = "/NPS/doc";
	/**
	 * Name of the init parameter specifying the url to the online help.
	 */
	public static final String ONLINE_HELP_URL="onlineHelpUrl";
	/**
	 * Name of the boolean init parameter specifying whether we should redirect 
	 * to online help.
	 */
	public static final String USE_ONLINE_HELP = "useOnlineHelp";

	/** 
	 * Returns url to the help, which includes the web application's context
	 * path, the FILTER_MAPPING and the help context. Returns null if the url
	 * is malformed.
	 * 
	 * @param helpContext context of the help. May be null if no inner help 
	 * page context is known.
	 */
	public static URI getOnlineHelpUrl(String helpContext){
        try {
            String url =
                    SystemInfo.getInstance().getContextPath() + FILTER_MAPPING;
            url = HelpFilter.addHelpContext(helpContext, url);
            return new URI(url);
        }
        catch (URISyntaxException e) {
            return null;
        }
	}
	
	/**
	 * Override the default implementation, because for the help we want
	 * properties on Webapp level, not on Filter level.
	 */
	protected void adjustProperties(String propertiesPath) throws IOException {
	    if (_properties == null) {
	        InputStream in = 
	            getServletContext().getResourceAsStream(propertiesPath);
	        _properties = new Properties();
	        if(in == null)
	        	_log.error("Redirect properties not found: "+propertiesPath);
	        else {
	        	try {
	        		_properties.load(in);
	        	} finally {
	        		in.close();
	        	}
	        }
	    }
	}
	
	protected void doHttpFilter(
	    HttpServletRequest req, HttpServletResponse res, FilterChain chain
	) throws IOException, ServletException {
        boolean useOnlineHelp = Boolean
            .valueOf(getFilterConfig().getInitParameter(USE_ONLINE_HELP))
            .booleanValue();
		if(useOnlineHelp)//Redirect to online help
			redirectToOnlineHelp(req, res);
		else{
			if(FILTER_MAPPING.equals(getRequestedPath(req)))
				/*
				 * Only requests to FILTER_MAPPING itself are processed by the
				 * help filter; all other help files are delivered locally.
				 */
				super.doHttpFilter(req, res, chain);
			else{
				deliverOfflineHelp(req, res, chain);
			}
		}			
	}
    
    private void redirectToOnlineHelp(
        HttpServletRequest req, HttpServletResponse res
    ) throws IOException {
        String onlineHelpUrl = 
            getFilterConfig().getInitParameter(ONLINE_HELP_URL);
        String helpContext = getHelpContext(req);
        if(helpContext != null)
            onlineHelpUrl += "/" + helpContext;
        onlineHelpUrl = addLanguage(getLocale(req), onlineHelpUrl);
        _log.debug("Redirect to online help: "+onlineHelpUrl);
	    res.sendRedirect(onlineHelpUrl);		
	}
	
	private static String addLanguage(Locale locale, String onlineHelpUrl) {
	    return onlineHelpUrl + (onlineHelpUrl.indexOf('?') == -1 ? '?' : '&') 
	        + "lang=" + locale.getLanguage();		
	}

	protected String getRedirect(HttpServletRequest request, 
			String redirectKey) throws IOException {
		return request.getContextPath() + FILTER_MAPPING 
				+ super.getRedirect(request, redirectKey);
	}

	private void deliverOfflineHelp(
	    HttpServletRequest req, HttpServletResponse res, FilterChain chain
	) throws IOException, ServletException {
        LanguageFilter.setSessionLanguage(req, getLocale(req).getLanguage());
        chain.doFilter(req, res);
	}
	
	private Locale getLocale(HttpServletRequest req) {
        for (Iterator i = getPreferredLocales(req).iterator(); i.hasNext();) {
            Locale locale = (Locale) i.next();
            if (locale.getLanguage().equals(Locale.GERMAN.getLanguage()) ||
                    locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                return locale;
            }
        } 
        // the help exists in German and English only
        return Locale.ENGLISH;
	}

    private List getPreferredLocales(HttpServletRequest req) {
        UserInfo info = SessionData.getInstance().getUserInfo();
        return info == null 
            ? Collections.list(req.getLocales())
            : info.getPreferredLocales();
    }
}
