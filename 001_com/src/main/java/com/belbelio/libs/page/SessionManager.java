/*
 * Keeps a registry of live HTTP sessions by id, filled by the container's session-created and
 * session-destroyed callbacks. The single construction publishes the singleton, and getInstance
 * throws until that has happened.
 */
package com.belbelio.libs.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionManager implements HttpSessionListener
{
  private final Map _sessions;
  private static SessionManager _instance = null;

  public static synchronized SessionManager getInstance()
  {
    if (_instance == null)
    {
      throw new IllegalStateException("instance must be created first");
    }
    return _instance;
  }

  public SessionManager()
  {
    // A second construction throws, which keeps the singleton unique.
    if (_instance != null)
    {
      throw new IllegalStateException(
          "constructor must not be called more than once");
    }
    _sessions = new HashMap();
    _instance = this;
  }

  public synchronized void sessionCreated(HttpSessionEvent sessionEvent)
  {
    HttpSession session = sessionEvent.getSession();
    _sessions.put(session.getId(), session);
  }

  public synchronized void sessionDestroyed(HttpSessionEvent sessionEvent)
  {
    HttpSession session = sessionEvent.getSession();
    _sessions.remove(session.getId());
  }

  public synchronized HttpSession get(String sessionId)
  {
    return (HttpSession) _sessions.get(sessionId);
  }

  public synchronized Collection getSessions()
  {
    // Returns a copy, so callers can iterate while sessions come and go.
    return Collections.unmodifiableCollection(new ArrayList(_sessions.values()));
  }
}
