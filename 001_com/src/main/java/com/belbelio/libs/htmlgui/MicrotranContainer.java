package com.belbelio.libs.htmlgui;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/** 
 * The class MicrotranContainer is a Hash-Table based container for microtransactions.
 */

public class MicrotranContainer
{
  /** The preference key for the clean up time interval */
  private static final String KEY_CLEAN_UP_TIME_INTERVAL = "com.belbelio.libs.htmlgui.microtranCleanUpTimeInterval";

  /** The preference key for the microtran idle time */
  private static final String KEY_MICROTRAN_IDLE_TIME = "com.belbelio.libs.htmlgui.microtranIdleTime";
  
  /** The default value for the clean up time interval */
  private static final long DEFAULT_CLEAN_UP_TIME_INTERVAL = 100L;

  /** The default value for the microtran idle time */
  private static final long DEFAULT_MICROTRAN_IDLE_TIME = 1000000000L;
	
  /** key is a microtrans ID, value is microtran itself */
  private HashMap _container;

  /** key is a microtrans ID, value is a timestamp when a microtran was finished*/
  private HashMap _completionTimestamps;

  /** herein the last clean-up time is recorded. is initially set to null*/
  private Date _lastCleanUp;
  
  private SystemInfo _systemInfo;
  
  /** 
   * default constructor
   * @param systemInfo the server's system info
   */
  public MicrotranContainer(SystemInfo systemInfo)
  {
    _container = new HashMap();
    _completionTimestamps = new HashMap();
    // Null makes the first cleanUpMicrotrans call always clean up.
    _lastCleanUp = null;
    _systemInfo = systemInfo;
  }
	
  /**
   * Finishes the microtransaction, i.e. mark it as invalid and 
   * write the completion time stamp to the map.
   * @param microtran the microtran to finish
   */
  public void finishMicrotran(Microtran microtran)
  {
    // The microtran stays in the container and can still be fetched until its idle time has
    // passed.
    microtran.setIsValid(false);
    _completionTimestamps.put(microtran.getId(), new Date()); 		
  }
	
  /**
   * Adds a new microtransaction to the container.
   * @param microtran the new microtran to add
   */
  public void addMicrotran(Microtran microtran)
  {
    // A microtran with the same id replaces the earlier one.
    _container.put(microtran.getId(), microtran); 
  }

  /**
   * Retrieves a microtran with a specified Id from the container.
   * @param id the ID of the queried microtran
   * @return retrieved microtran
   */	
  public Microtran getMicrotran(String id)
  {	
    return (Microtran) _container.get(id); 
  }

  /**
   * Removes a microtran from the map and the corresponding time stamp , as well.
   * @param id the ID of microtran to be removed
   * @return removed microtran
   */
  public Microtran removeMicrotran(String id)
  {
    // The timestamp is dropped too, so no completion time is left behind for the id.
    _completionTimestamps.remove(id);
    return (Microtran)_container.remove(id);
  } 

  /**
   * Checks if a microtran with an ID id is obsolete.
   * The microtran is obsolete, if there is a corresponding time stamp and 
   * the time difference between now and the time stamp exceed the value specified 
   * by the preference value 'com.belbelio.libs.htmlgui.microtranIdleTime'.
   * @param id the ID of the microtran in question.
   */
  private boolean isMicrotranObsolete(String id)
  {
    // Microtrans never finished have no timestamp and are never removed by cleanup, only by
    // removeMicrotran.
    if (_completionTimestamps.get(id) != null)
    {
      long allowedIdleTime = getTimeValue(KEY_MICROTRAN_IDLE_TIME, DEFAULT_MICROTRAN_IDLE_TIME);
      long timestamp = ((Date) _completionTimestamps.get(id)).getTime();
      long now = new Date().getTime();
      // Milliseconds. With the default of 1,000,000,000 (about 11.6 days), a microtran finished at
      // time t is removed by the first cleanup at or after t + 1,000,000,000.
      return (now - timestamp >= allowedIdleTime);
    }
    else
    {
      return false;
    }
  }	

  /**
   * Clears away obsolete microtransactions.
   * Clean up will be performed only if the time difference between now and 
   * last clean up exceeds the value set by the preference 
   * 'com.belbelio.libs.htmlgui.microtranCleanUpTimeInterval'
   */
  public void cleanUpMicrotrans()
  {
    Date now = new Date();
    long cleanUpTimeInterval = 
      getTimeValue(KEY_CLEAN_UP_TIME_INTERVAL, DEFAULT_CLEAN_UP_TIME_INTERVAL);
    
    // Interval in milliseconds, read from configuration on every call. With the default of 100,
    // cleanup runs only if more than 100 ms have passed since the last one.
    if ((_lastCleanUp == null) ||
	(now.getTime() - _lastCleanUp.getTime() > cleanUpTimeInterval))
    {
      removeOldMicrotrans();
      _lastCleanUp = now;
    }		
  }
  
  /** 
   * Removes all obsolete microtransactions from the container.
   */
  private void removeOldMicrotrans()
  {	
    String microtranId;
    for (Iterator iter = _container.keySet().iterator(); iter.hasNext();)
    {
      microtranId = (String) iter.next();
      if (this.isMicrotranObsolete(microtranId))
      {
	// remove through the iterator to avoid a ConcurrentModificationException
	iter.remove();
	// Timestamps for ids no longer in the container are never visited here, so they are removed
	// together with the entry.
	_completionTimestamps.remove(microtranId);
      }
    }		
  }

  /**
   * Retrieves a time value from the preferences.
   * @param key the key of value in the preferences
   * @param defaultTimeValue used, if the value is not set or can't be parsed.
   * @return retrieved time value, or defaultTimeValue.
   */
  private long getTimeValue(String key, long defaultTimeValue)
  {
    // The configuration value must be a String. Unparsable text falls back to the default;
    // negative numbers are accepted as they are.
    String stringValue = (String) _systemInfo.getConfiguration().get(key);
    long result;
    if (stringValue != null)
    {
      try
      {
        result = Long.parseLong(stringValue);
      }
      catch (NumberFormatException exception)
      {
        result = defaultTimeValue;
      }
    }
    else result = defaultTimeValue;
    return result;
  }
	
}
