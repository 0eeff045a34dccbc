/*
 * Provides the delete page for a channel on top of DeletePage. getValues reads the requested keys
 * of the current object id through a CMChannelAccessor, and get supplies the localized header
 * title and a subtitle naming the channel. deleteObjectWithObjectId removes the channel through a
 * second accessor. Read failures are wrapped as FatalErrorException, while delete failures reach
 * the caller as LocalizableException.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMChannelDeletePageServlet extends DeletePage {

  // tag header_title_channel_delete Verwaltung der Kanäle
  protected static final String LCL_HEADER_TITLE_CHANNEL_DELETE =
    "header_title_channel_delete";

  // tag header_subtitle_channel_delete '{0}' löschen
  protected static final String LCL_HEADER_SUBTITLE_CHANNEL_DELETE =
    "header_subtitle_channel_delete";

  /**
   * Each call builds a new accessor from the system xmlapi config and the user's client, then
   * fetches all keys for the current object id in one mget call.
   */
  protected Map getValues(List keys) throws FatalErrorException {
    CMChannelAccessor accessor = new CMChannelAccessor(
                                     SystemInfo.getInstance().getXmlapiConfig(),
                                     getUserInfo().getClient());
    
    try {
      return accessor.mget(getObjectId(), keys);
    } catch (LocalizableException e) {
      // Turns an accessor failure into a fatal page error, so no partial map is returned.
      throw new FatalErrorException(e);
    }
  }

  /**
   * Only name and title are fetched; "name" is also the key whose display value fills the
   * subtitle.
   */
  protected List getFetchKeys() {
    List keys = new Vector(Arrays.asList(new String[] {
                               "name",
                               "title"
                           }));
    return keys;
  }

  /**
   * A string to be used in messages of type
   * aClassNameOfObject[] "foobar" successfully deleted.
   */
  protected String getClassNameOfObject() {
    return "channel";
  }

  protected Object get(String key) {
    // The subtitle tag carries a {0} placeholder, filled here with the display value of the
    // channel's name.
    if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_CHANNEL_DELETE,
                                new String[] {
                                  getDisplayValue("name"),
                                });
    } else if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_CHANNEL_DELETE);
    } else {
      // Keys not handled here fall through to DeletePage.
      return super.get(key);
    }
  }


  protected void deleteObjectWithObjectId(String objectId) 
      throws LocalizableException {
    // Deletes the object with the given id. A LocalizableException from the accessor propagates
    // unchanged to the caller.
    CMChannelAccessor accessor = new CMChannelAccessor(
                                     SystemInfo.getInstance().getXmlapiConfig(),
                                     getUserInfo().getClient());
    accessor.delete(objectId);
  }


  /**
   * Each localization method hands this page to the localizer as its context.
   */
  public String getLocalizedString(String aTag) {
    return getLocalizer().getLocalizedString(aTag, this);
  }

  public String getLocalizedString(String aTag, Object[] args) {
    return getLocalizer().getLocalizedString(aTag, args, this);
  }

  public List getLocalizedList(List aTagList) {
    return getLocalizer().getLocalizedList(aTagList, this);
  }

  public List getLocalizedList(List aTagList, List aDefaultList) {
    return getLocalizer().getLocalizedList(aTagList, aDefaultList, this);
  }
}
