package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Stores a URL together with its parsed path, query parameters and 
 * fragment. The parts can be modified through setter methods; the URL 
 * is rebuilt from them once it is requested.
 */
public class HTTPURL implements Cloneable {
	/**
	 * _uri is rebuilt lazily from _path, _queryString and _ref. Both flags start true, so the
	 * first output rebuilds the query string from the parameter map. That map is a HashMap, so
	 * parameter order may differ from the original string.
	 */
	private URI _uri;
	private HashMap _queryStringParameters;
	private String
		_ref = null,
		_path = null,
		_queryString = null;
	private boolean
		_rebuildURL = true,
		_queryStringChanged = true;

	/**
	 * Constructs HTTPURL from a url specification string. 
	 * HTTPURL without a valid URI is not allowed, for instance null
	 * is not allowed as parameter 
	 */
	public HTTPURL(String spec) {
		// URI.create rejects an invalid spec with IllegalArgumentException and a null spec with
		// NullPointerException.
		this(URI.create(spec));
	}
	
	/**
	 * Constructs HTTPURL from a URI. It is not allowed to create an
	 * HTTPURL without a valid URI.
	 */
	private HTTPURL(URI url) {
		_uri = url;
		_queryString = url.getRawQuery();
		_ref = url.getFragment();
		_path = url.getPath();
		parseQueryString();
	}
	
	/**
	 * Constructs HTTPURL from the request infos.
	 */
	public HTTPURL(HttpServletRequest request) {
		// The request URI carries no query, so the query is taken from the request separately. A
		// missing query becomes "".
		this(request.getRequestURI());
		setQueryString(request.getQueryString());
	}

	private void parseQueryString() {
		_queryStringParameters = new HashMap();
		if( _queryString!=null ){
			// Values are collected into lists so that single and repeated parameters are handled
			// the same way. getValueForParameter reads the first element.
			Map queryParameters=new HashMap(HttpUtils.parseQueryString(_queryString));
			for(Iterator it = queryParameters.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				List valueList;
				if(entry.getValue().getClass().isArray()) {
					valueList = Arrays.asList((Object[])entry.getValue());
				} else {
					valueList = Collections.singletonList(entry.getValue());
				}
				_queryStringParameters.put(entry.getKey(), valueList);
			}
		}
	}

	private void buildQueryString() {
		_queryString = Util.asQueryString(_queryStringParameters);
	}

	public String toString() {
		return quoteURL(toPureString());
	}
	
	public String toPureString() {
		rebuildURL();
		return _uri.toASCIIString();
	}
	
	/**
	 * The query string must be rebuilt before the URI, because replaceFileComponent reads
	 * _queryString.
	 */
	private void rebuildURL(){
		if (_queryStringChanged) {
			buildQueryString();
			_queryStringChanged = false;
		}
		if (_rebuildURL) {
			replaceFileComponent();
			_rebuildURL = false;
		}
	}
	
	/**
	 * Returns a redirect url string with potential jsession id.
	 */
	public String toRedirectURLString(
			HttpServletResponse response
	){
		return toRedirectURLString(response, false);
	}

    /**
     * Returns a redirect url string with potential jsession id.
     */
    public String toRedirectURLString(
            HttpServletResponse response,
            boolean wantSessionIdInURL
    ){
        return wantSessionIdInURL ?  response.encodeRedirectURL(toPureString()) : toPureString();
    }
    
	/**
	 * Returns a url string with potential jsession id.
	 */
	public String toPureURLString(HttpServletResponse response){
		return response.encodeURL(toPureString());
	}
	
	/**
	 * Returns a url string with potential jsession id.
	 */
	public String toURLString(HttpServletResponse response){
		return quoteURL(response.encodeURL(toPureString()));
	}

	/**
	 * Returns a clone of the HTTPURL. (Is an instance of HTTPURL too)
	 */
	public Object clone(){
	    // The clone is rebuilt from the string form, so it gets its own parameter map and parsed
	    // parts.
	    return new HTTPURL(this.toPureString());
	}

	private void replaceFileComponent(){
		try{
			// The query is encoded already, so it is added as it stands: the constructor would
			// quote its percent signs once more.
			_uri = new URI(null, null, null, -1, _path, null, _ref);
			if (_queryString != null) {
				String ref = _uri.getRawFragment();
				_uri = URI.create(_uri.getRawPath() + '?' + _queryString + (ref == null ? "" : '#' + ref));
			}
		}catch(URISyntaxException ex){
			throw new RuntimeException(ex.toString());
		}
	}

	/** 
	 * Sets the path of the URL. Note that the original URL path
	 * parts are discarded!
	 * Possibly creates an invalid path trace.
	 */
	public void setPath(String path){
		if( path==null )
			path="";
		_path=path;
		_rebuildURL = true;
	}
	
	/** 
	 * Adds a path part, in case trailing '/' were not provided,
	 * the path part will be separated with a '/' char.
	 */
	public void appendPathPart(String pathPart){
		if( _path!=null ){
			if( (_path.length()>0) && 
			(_path.charAt(_path.length()-1)!='/') ){
				// "/a" plus "b" gives "/a/b", and "/a/" plus "b" gives "/a/b". A leading slash on
				// the part is kept, so "/a" plus "/b" gives "/a//b".
				_path=_path + '/' + pathPart;
			}else{
				_path=_path + pathPart;
			}
		}else{
			_path=pathPart;
		}
		_rebuildURL = true;
	}
	
	/** 
	 * Changes the last component of the path. If the path ends with a
	 * directory, the argument is appended to the path.
	 * Possibly creates an invalid path trace.
	 */
	public void setLastPathComponent(String last){
		// discards original last path component
		String path = _path;
		int slashPos = path.lastIndexOf('/');
		if (slashPos < 0){
			slashPos = 0;
		}else{
			slashPos++;
		}
		path = path.substring(0, slashPos) + last;
		_path = path;
		_rebuildURL = true;
	}

	/** 
	 * Replaces the query info string in url.
	 * If the parameter is <code>null</code>,
	 * an empty string will be set in URL
	 */
	public void setQueryString(String queryString){
		if( queryString==null )
			queryString="";
		_rebuildURL = true;
		_queryStringChanged = true;
		// _queryString must be assigned before parseQueryString, which reads it. Setting the query
		// string replaces all parameters.
		_queryString = queryString;
		parseQueryString();
	}

	/** Replaces the component after '#' in url.
	 * If the parameter is <code>null</code>,
	 * an empty string will be set in URL
	 */
	public void setRef(String ref){
		if( ref==null )
			ref="";
		_ref = ref;
		_rebuildURL = true;
	}
	
	/**
	 * Returns the query string
	 */
	public String getQueryString(){
		// After parameter changes this string is stale until the URL is next built.
		return _queryString;
	}
	
	/**
	 * Returns the path string
	 */
	public String getPath(){
		return _path;
	}
	
	/**
	 * Returns the fragment string
	 */
	public String getRef(){
		return _ref;
	}
	/**
	 * Sets the associated value for the specified key.
	 * If the parameter value is <code>null</code>,
	 * the parameter is removed.
	 */
	public void setValueForParameter(String key, String value){
		if( value==null ){
			_queryStringParameters.remove(key);
		}else{
			// Any earlier values for the key, including repeated ones, are replaced by this single
			// value.
			_queryStringParameters.put(key, Collections.
					singletonList(value));
		}
		_queryStringChanged = true;
		_rebuildURL = true;
	}

	/**
	 * Returns the associated value for the specified key or <code>null</code>. 
	 * If the parameter is represented more than once, this method
	 * only returns the first one.
	 */
	public String getValueForParameter(String parameter){
		List values = (List)_queryStringParameters.get(parameter);
		return ((values == null) ? null : (String)
				values.get(0));
	}

	/**
	 * Returns the associated value for the specified key or 
	 * defaultValue. If the parameter is represented more than once, this 
	 * method only returns the first one.
	 */
	public String getValueForParameter(
			String parameter,
			String defaultValue
	){
		String value = getValueForParameter(parameter);
		return value != null ? value : defaultValue;
	}

	public Set getParameterNames() {
		// The returned set is backed by the parameter map.
		return _queryStringParameters.keySet();
	}
	

    /**
     * Quotes all "&" to HTML representation of "&amp;".
     */
    public static String quoteURL(String url) {
        // Every '&' is quoted unconditionally, e.g. "p?a=1&b=2" becomes "p?a=1&amp;b=2". Quoting
        // twice turns "&amp;" into "&amp;amp;".
        final int l = url.length();
        StringBuffer sb = new StringBuffer(2 * l);
        int pos = 0, lastpos;
        for (lastpos = 0; (pos = url.indexOf('&', lastpos)) > -1;) {
            sb.append(url.substring(lastpos, pos));
            sb.append("&amp;");
            lastpos = pos + 1;
        }
        sb.append(url.substring(lastpos));
        return sb.toString();
    }


}
