package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlparser.CallbackException;
import com.belbelio.libs.htmlparser.DumperCallback;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes parsed HTML back out unchanged, except that URI attributes are passed through encodeURL
 * when the request carries no cookies.
 */
public class PreviewConverter extends DumperCallback {

   protected final HttpServletRequest _request;
   protected final HttpServletResponse _response;

   public PreviewConverter(
      Writer out, HttpServletRequest request, HttpServletResponse response)
   {
      super(out);
      _request = request;
      _response = response;
   }


   public void handleTag(
      String name, Map attributes, boolean emptyTag)
      throws IOException
   {
      // without cookies the session id has to be carried in the URLs
      Cookie cookies[] = _request.getCookies();
      // With even one cookie present, every URL passes through unchanged.
      if ((cookies == null) || (cookies.length == 0)) {
         try {
            encodeUriParams(name, attributes);
         } catch (MissingResourceException e) {
            // A missing htmlUriParams bundle aborts parsing. A tag that has no entry in the bundle
            // is skipped quietly.
            throw new CallbackException(e.getMessage());
         }
      }
      super.handleTag(name, attributes, emptyTag);
   }

   /**
    * Encodes URI attributes of the tag via response.encodeURL().
    * The resource bundle htmlUriParams in this package maps a tag name to its
    * attribute names, separated by spaces, commas or semicolons.
    */
   private void encodeUriParams(String name, Map attributes)
      throws MissingResourceException
   {
      ResourceBundle bundle = ResourceBundle.getBundle(
         "com.belbelio.cm.htmlgui.browse.preview.htmlUriParams");
      try {
         String paramList = bundle.getString(name);
         StringTokenizer tkz = new StringTokenizer(paramList, " ,;");
         while(tkz.hasMoreTokens()){
            // attribute to be URI-encoded (can be relative URI)
            String key = tkz.nextToken();

            // first unquote attribute value
            String val = unquote((String) attributes.get(key));

            // javascript URLs are left alone
            if (val != null &&
               !val.startsWith("javascript:") )
            {
               // replace URI in content with the session-encoded URI
               try
               {
                  // The result is always wrapped in double quotes, even if the value was
                  // single-quoted. For example, 'a.html' is written back in double quotes after
                  // encoding.
                  attributes.put(key,
                                 quote(_response.encodeURL(val)));
               }
               catch (IllegalArgumentException ex)
               {
                  // leave attribute unmodified if some of the URLs have invalid syntax
               }
            }
         }
      } catch (MissingResourceException e) {
         // unknown tag - we're fine with that
      }
   }

   protected boolean isEmpty(String s) {
      return (null == s) || (0 == s.trim().length());
   }

   protected boolean isExternal(String s) {
      return (null == s) ? false : (-1 != s.indexOf(':'));
   }

   protected boolean isAbsolute(String s) {
      return (null == s) ? false : (s.startsWith("/"));
   }

   protected boolean isAnchor(String s) {
      return (null == s) ? false : (s.startsWith("#"));
   }

   protected String quote(String t) {
      return (null == t) ? null : ('"' + t + '"');
   }

   /**
    * Removes one matching pair of quotes: "a" in double or single quotes becomes a, and a mixed
    * pair is kept as it is.
    */
   protected String unquote(String t) {
      return (null == t)
             ? null
             : ((t.startsWith("\"") && t.endsWith("\""))
                ? t.substring(1, t.length() - 1)
                : ((t.startsWith("'") && t.endsWith("'"))
                   ? t.substring(1, t.length() - 1)
                   : t));
   }

}
