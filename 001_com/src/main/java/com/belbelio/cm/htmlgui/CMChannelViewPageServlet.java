/*
 * Shows one channel: it fetches the channel's name and title through CMChannelAccessor, answers
 * the page's header keys with localized text, and names the list, edit and delete pages that
 * follow. retrieveDataSource passes the current object id and the keys from getFetchKeys to mget.
 * The header subtitle reads the fetched name through getDisplayValue, so "name" must stay among
 * the fetch keys. Keys that get does not handle fall through to CMRTCViewPage, and every
 * localization lookup passes this page as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.IMG;

/**
 * CM Variante der Seite 'Channel ansehen'.
 *
 * Seiten dieses Typs verwenden die Klasse CMChannelAccessor zum Abfragen von Daten 
 */
public abstract class CMChannelViewPageServlet extends CMRTCViewPage
{
	/**
	 * Namen der Folgeseiten
	 */
	protected static final String PAGE_CHANNEL_LIST =
    "CMChannelListPage.jsp";
	
	protected static final String PAGE_CHANNEL_DELETE =
    "CMChannelDeletePage.jsp";
	
	protected static final String PAGE_CHANNEL_EDIT =
    "CMChannelMainEditPage.jsp";
	
  
	/**
	 * Lokalisierungsschluessel
	 */
	protected static final String LCL_HEADER_TITLE_CHANNEL_VIEW =
    "header_title_channel_view";
	
	protected static final String LCL_HEADER_SUBTITLE_CHANNEL_VIEW =
    "header_subtitle_channel_view";
	
	protected static final String LCL_CHANNEL_ICON_TITLE =
    "channel_icon_title";

	protected Map getValues(List listKey){
		return null;
	}

	/**
	 * Holt die Daten des Channels
	 */
	protected Map retrieveDataSource() throws FatalErrorException
	{
		// A new accessor is built on each call from the global XMLAPI config and the logged-in
		// user's client, so the query runs with that user's client.
		CMChannelAccessor channelAccessor =
      new CMChannelAccessor(
          SystemInfo.getInstance().getXmlapiConfig(),
          getUserInfo().getClient());
      
    // Daten abholen
    try
    {
      // Only the keys from getFetchKeys are fetched for the current object id, and the returned
      // map becomes the page's data source.
      return channelAccessor.mget(getObjectId(), getFetchKeys());
    }
    catch (LocalizableException e)
    {
      // Any accessor failure is fatal for the page, so no partial data source is ever returned.
      throw new FatalErrorException(e);
    }
	}
  
  protected List getFetchKeys()
  {
    // A new Vector is built on each call, so a subclass can take this list and add keys; "name" is
    // needed by the headerSubtitle branch of get.
    return new Vector(Arrays.asList(
      new String[] { "name", "title" }
    ));
  }
	
  /**
   * Name der Seite zum Editieren eines Channels
   */
  protected String getEditPageName()
  {
    return PAGE_CHANNEL_EDIT;
  }
  
  /**
   * Name der Seite zum Loeschen eines Channels
   */
  protected String getDeletePageName()
  {
    return PAGE_CHANNEL_DELETE;
  }
  
  /**
   * Name der Seite, die die Channels auflistet
   */
  protected String getListPageName()
  {
    return PAGE_CHANNEL_LIST;
  }

	protected Object get(String key) {
		Object value = null;

		// Keys are matched with key.equals, so a null key throws NullPointerException before the
		// fallback to super is reached.
		if (key.equals("selectedLocalNavigationTabView"))
		{
			value = "viewTabChannelList";	
		}
		else if
    (
      key.equals("headerTitle")
    )
		{
      value = getLocalizedString(LCL_HEADER_TITLE_CHANNEL_VIEW);
		}
		else if
    (
      key.equals("headerSubtitle")
		)
		{
			// The channel name fills parameter 0 of the localized pattern; for a channel named
			// "news", "news" is inserted into the subtitle text.
			value =
        getLocalizedString(
          LCL_HEADER_SUBTITLE_CHANNEL_VIEW,
          new String[] { getDisplayValue("name") }
        );
		}
		else
		{
			// Any other key, such as one for the action links, is answered by CMRTCViewPage.
			value = super.get(key);
		}

		return value;
	}
  
  /**
   * Erzeugt die zum headerSubtitle passende
   * Grafik.
   */
  protected String getChannelIcon()
  { 
    String iconName = "channel.gif";
    // The image URL is resolved through getImageURL and the border is set to 0; alt and title
    // share one localized text, so the tooltip matches the alternative text.
    IMG iconImg = new IMG(getImageURL(iconName).toString(), 0);
    iconImg.setAlt(getLocalizedString(LCL_CHANNEL_ICON_TITLE));
    iconImg.setTitle(getLocalizedString(LCL_CHANNEL_ICON_TITLE));
    // Returns the IMG element as HTML markup, ready to be written next to the subtitle.
    return iconImg.toString();
  }

  //  Lokalisiere relativ zu dieser Klasse

  public String getLocalizedString(String key)
  {
    // Each localization overload hands this page to the localizer as context, so the LCL_ keys
    // above resolve for this class.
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
