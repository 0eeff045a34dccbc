/*
 * Runs a custom command that an earlier page stored in the session and streams its output as the
 * page body. actionDefaultPage reads two request parameters that name session entries, takes the
 * command and an optional argument from the session, chooses an execute overload by the argument's
 * type, and keeps the Reader it returns. writeOut later copies that Reader to the response one
 * character at a time and closes it, while get builds the header from the command's localized
 * title or name. reader and customCommand are per-request state, cleared in resetInstance and
 * initInstanceVariables, so writeOut writes nothing unless actionDefaultPage produced a reader
 * first.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMClassicCustomCommand;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Seite zum Ausfuehren eines Custom Command 
 */
public abstract class CMCustomCommandPageServlet
  extends StatelessPage
{
  /**
   * Name der Custom Command Seite
   */
	public static final String CUSTOM_COMMAND_PAGE
		= "CMCustomCommandPage.jsp";

    /**
     * The value of this request parameter is the session key under which the command object was
     * stored.
     */
    public static final String KEY_CUSTOM_COMMAND_OBJECT =
      "custom_command_object";
    
  /**
   * The value of this request parameter is the session key of the command's argument; the
   * parameter may be left out.
   */
  public static final String KEY_CUSTOM_COMMAND_ARGUMENT =
    "custom_command_argument";
		
  /**
   * Lokalisierungsschluessel
   */
  protected static final String LCL_HEADER_TITLE_CUSTOM_COMMAND =
    "header_title_custom_command";

  protected static final String LCL_HEADER_SUBTITLE_CUSTOM_COMMAND =
    "header_subtitle_custom_command";

  protected static final String LCL_INVALID_PAGE_OPERATION =
    "custom_command_invalid_page_operation";

  protected static final String LCL_IO_ERROR =
    "custom_command_io_error";

  protected static final String LCL_MISSING_PAGE_PARAMETER =
    "missing_page_parameter";
  
  protected static final String LCL_MALFORMED_URL_IN_CUSTOM_COMMAND =
    "custom_command_malformed_url";

  /**
   * Output of the executed command; it is set in actionDefaultPage, then read and closed in
   * writeOut.
   */
  protected Reader reader;
							
  /**
   * Also read by get for the header subtitle and by writeOut to decide between raw HTML and
   * escaped text.
   */
  protected CMClassicCustomCommand customCommand;
	
  protected void resetInstance()
  {
    super.resetInstance();
    // Both reset paths clear these fields, so no command or reader from an earlier request is
    // carried into the next one.
    reader = null;
    customCommand = null;
  }

  protected void initInstanceVariables()
    throws FatalErrorException
  {
    reader = null;
    customCommand = null;
    super.initInstanceVariables();
  }

  protected boolean wantsHeaderView()
  {
    // With header and footer views turned off, the page body is just what writeOut streams.
    return false;
  }

  protected boolean wantsFooterView()
  {
    return false;
  }
    
  /**
   * Ausfuehren des Custom Command
   */
  protected void actionDefaultPage()
    throws
      FatalErrorException,
      RedirectException,
      StartMicrotranException
  {
    super.actionDefaultPage();

    HTTPURL url = getRequestURL();

    String customCommandObjKey = url.getValueForParameter(KEY_CUSTOM_COMMAND_OBJECT);
    String customCommandCmdArgKey =
      url.getValueForParameter(KEY_CUSTOM_COMMAND_ARGUMENT);
    
    if (customCommandObjKey != null)
    {

      // The command is read from the session with this class's name as scope; if nothing is stored
      // under that key, the else branch fails with the invalid-operation error.
      customCommand =
        (CMClassicCustomCommand) removeSessionParameter(customCommandObjKey,
          CMCustomCommandPageServlet.class.getName());
      
      if (customCommand != null)
      {

        // required, but null allowed
        Object argument = null;
        if (customCommandCmdArgKey != null)
        {      
          argument =
            removeSessionParameter(customCommandCmdArgKey,
              CMCustomCommandPageServlet.class.getName());
          
          // Eine leere Collection gilt als kein Argument
          if (argument instanceof Collection && ((Collection) argument).isEmpty())
          {
            argument = null;
          }
        }
        
        // Ausfuehren
        try
        {
          XMLAPIConfig xmlapiConfig = SystemInfo.getInstance().getXmlapiConfig();
          XMLAPIClient client = getUserInfo().getClient();
          
          if (argument != null)
          {
            // Ausfuehren mit Argument
            if (argument instanceof String)
            {
              // Only a String uses the string overload. A list (the object ids the command page
              // stores) is passed as it is; any other object is wrapped with singletonList.
              reader = customCommand.execute(xmlapiConfig, client, (String) argument);
            }
            else
            {
              // Einzelnes Objekt als Liste uebergeben
              reader =
                customCommand.execute(xmlapiConfig,
                  client,
                  argument instanceof List ? (List) argument : Collections.singletonList(argument));
            }
          }
          else
          {
            // Ausfuehren ohne Argument
            reader =
              customCommand.execute(xmlapiConfig, client);
          }
        }
        catch (LocalizableException e)
        {
          // When execution fails, reader stays null and the error goes to the fatal error page.
          throw new FatalErrorException(e);
        }
      }
      else
      {
        // The object parameter was present, but no command was found under the key it names.
        throw new FatalErrorException(LCL_INVALID_PAGE_OPERATION);
      }
    }
    else
    {
      // Only the object parameter is required; the argument parameter is optional.
      throw new FatalErrorException(LCL_MISSING_PAGE_PARAMETER);
    }
  }
  
	protected Object get(String key)
	{
		Object result = null;
	
    if(key.equals("headerSubtitle"))
    {
      // Untertitel setzen
      String currentLanguage = getUserInfo().getLocale().getLanguage();
      // The title is looked up by the user's language code, for example "de"; when it is null the
      // subtitle falls back to the command name, and both are HTML-escaped before they are
      // inserted into the pattern.
      String title = customCommand.getLocalizedTitle(currentLanguage);

      if (title != null)
      {
          result = getLocalizedString(LCL_HEADER_SUBTITLE_CUSTOM_COMMAND,
              new String[] {HtmlDisplayValue.htmlDisplayValue(title)});
      }
      else
      {
        result = getLocalizedString(LCL_HEADER_SUBTITLE_CUSTOM_COMMAND,
            new String[] {HtmlDisplayValue.htmlDisplayValue(customCommand.getName())});
      }
    }
    else if (key.equals("headerTitle"))
    {
          result = getLocalizedString(LCL_HEADER_TITLE_CUSTOM_COMMAND);
    }
		else
		{
			result = super.get(key);
		}
		
		return result;
	}

  protected void writeOut(ServletResponse response, Writer out)
    throws FatalErrorException
  {
    if (reader != null)
    {
      // HTML output is written unchanged; any other output is wrapped in a pre element and each
      // character is escaped.
      boolean htmlOut = customCommand.outputsHtml();
      
      try {
        if (!htmlOut)
          out.write("<pre>");
        
        // Zeichenweise ausgeben und nach jedem Zeichen flushen
        int i = 0;
        // read returns -1 at end of stream; flushing both the writer and the response buffer after
        // every character sends output to the browser while the command is still producing it.
        while ((i = reader.read()) > -1)
        {
            if (htmlOut)
              out.write(i);
            else
              writeEscaped(out, i);
            out.flush();
            response.flushBuffer();
         }
        
        if (!htmlOut)
        {
          out.write("</pre>");
          out.flush();
          response.flushBuffer();
        }
        
      } catch(IOException ex) {
        // The I/O error message is HTML-escaped before it is passed as a parameter to the error
        // text.
        throw new FatalErrorException(LCL_IO_ERROR,
          new String[] {HtmlDisplayValue.htmlDisplayValue(ex.getMessage())});
      } finally {
        // Runs on both success and error, so the reader is always closed; errors while closing are
        // ignored.
        IOUtils.closeQuietly(reader);
      }
    }
  }

  private static void writeEscaped(Writer out, int c)
    throws IOException
  {
    // Escapes the four characters that matter in HTML text and attributes; for example a<b is
    // written as a&lt;b, and every other character is written as it is.
    switch (c)
    {
      case '<': out.write("&lt;"); break;
      case '>': out.write("&gt;"); break;
      case '&': out.write("&amp;"); break;
      case '"': out.write("&quot;"); break;
      default: out.write(c);
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //  Convenience
  //////////////////////////////////////////////////////////////////////
  //  Lokalisiere relativ zu dieser Klasse

  public String getLocalizedString(String key)
  {
    // These overloads pass this page to the localizer, so the LCL_ keys of this class resolve
    // relative to it.
    return getLocalizer().getLocalizedString(key, this);
  }

  public String getLocalizedString(String key, Object[] parameters)
  {
    return getLocalizer().getLocalizedString(key, parameters, this);
  }

  public List getLocalizedList(List keys)
  {
    return getLocalizer().getLocalizedList(keys, this);
  }

  public List getLocalizedList(List keys, List listOfParameters)
  {
    return getLocalizer().getLocalizedList(keys, listOfParameters, this);
  }
  
}
