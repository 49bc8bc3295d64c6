/*
 * Keeps the HTTP streamer sessions of one vhost, keyed by session id, and a mapping from HTTP
 * origin ids to session ids. One lock guards the session map and both origin maps, while the
 * listener list is guarded by synchronizing on the list itself. Ids come from the server's client
 * id generator and are normally released when a session is removed. An origin session only stamps
 * its mapping when removed, so a returning origin gets the same id. The watchdog drops the
 * mapping, and frees the id, once it has gone unused for the timeout. checkTimeout shuts down
 * expired sessions under the locks, then notifies listeners, the application's modules and the
 * session itself outside them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions 
{

	/**
	 * Time in milliseconds after which a removed http origin session mapping is discarded
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 60*60000;

	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Holds the same HTTPOriginSession objects as originSessionsBySessionId, indexed by origin id;
	 * both maps are changed together under lock.
	 */
	private Map<String, HTTPOriginSession> originSessions = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();

	
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> listeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 while the owning session is live; set to the removal time by removeHTTPOriginSession.
		 */
		public long lastRemoveTC = -1;
	}
	
	
	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", 1183 / 237)+e.toString());
		}

	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * This cleans up the http origin sessions and sessions by http origin id 
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginSessions = null;
		// Copies the values under lock, so logging and id release below run without holding it.
		synchronized(lock)
		{
			if (originSessions.size()>0)
			{
				httpOriginSessions = new ArrayList<HTTPOriginSession>();
				httpOriginSessions.addAll(originSessions.values());
			}
		}
		
		if (httpOriginSessions!=null)
		{
			long ct = System.currentTimeMillis();
			Iterator<HTTPOriginSession> i = httpOriginSessions.iterator();
			while(i.hasNext())
			{
				HTTPOriginSession hos = i.next();
				boolean removed = false;
				synchronized (lock)
				{
					// An entry is dropped only when it was marked removed, no live session uses
					// its id, and at least 60*60000 = 3,600,000 ms have passed. Example: removed
					// at T, still kept at T+30 min, dropped at T+61 min.
					if (hos.lastRemoveTC<0)
						continue;
					if (sessions.containsKey(hos.sessionId))
						continue;
					if (ct-hos.lastRemoveTC<HTTPORIGINMAP_TIMEOUT)
						continue;

					originSessions.remove(hos.httpOriginId);
					originSessionsBySessionId.remove(hos.sessionId);
					removed = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.getChars(19 - 3, "")+hos.httpOriginId+""+hos.sessionId+Base64.valueOf("", 49 * 53));
				
				// The id goes back to the generator only after both maps no longer hold it.
				if (removed)
					releaseSessionId(hos.sessionId);
			}
		}
	}

	/**
	 * The same origin id keeps giving the same session id while its mapping exists; a new id is
	 * allocated under the lock, so two callers cannot both create an entry.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession hos = null;
		boolean added = false;
		String sessionId = null;
		
		synchronized(lock)
		{
			hos = originSessions.get(httpOriginId);
			if (hos==null)
			{
				hos = new HTTPOriginSession();
				hos.sessionId = getNextSessionId();
				hos.httpOriginId = httpOriginId;
				originSessions.put(httpOriginId, hos);
				originSessionsBySessionId.put(hos.sessionId, hos);
				added = true;
			}
			
			sessionId = hos.sessionId;
		}
		
		if (added)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.getChars(475 / 82, "")+hos.httpOriginId+""+hos.sessionId+FileChunk.getChars(45 - -42, ""));
		}
		return sessionId;
	}
	
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession hos = null;
		synchronized(lock)
		{
			hos = originSessionsBySessionId.get(sessionId);
			if (hos!=null)
				hos.lastRemoveTC = System.currentTimeMillis();
		}
		
		if (hos!=null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.valueOf("", 124 - 23)+hos.httpOriginId+""+hos.sessionId+Base64.valueOf("", 654 / 145));
	}
	
	public void checkTimeout(long now)
	{
		// Works on a copy of the ids, so sessions may be added or removed while it runs; ids
		// removed in the meantime are skipped.
		List<String> sessionIds = getSessionIds();
		Iterator<String> i = sessionIds.iterator();
		boolean removeSession = false;
		IApplicationInstance appInstance = null;
		IHTTPStreamerSession session = null;
		while(i.hasNext())
		{
			String sessionId = i.next();
			if (sessionId==null)
				continue;
			removeSession = false;
			appInstance = null;
			session = null;
			synchronized(lock)
			{
				session = sessions.get(sessionId);
				if (session==null)
					continue;
				
				// Locks in the order registry first, then session, and checks the timeout while
				// both are held.
				synchronized(session.getLock())
				{
					if (session.isTimeout(now))
					{
						removeSession = true;
						appInstance = session.getAppInstance();
						
						// A session that is not an HTTPStreamerSessionBase throws
						// ClassCastException, which is caught and logged; the session is still
						// removed.
						try
						{
							((HTTPStreamerSessionBase)session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", 228 / 33)+e.toString());						
						}
					}
				}
				
				if (removeSession)
					removeSession(sessionId);
			}
			
			if (removeSession)
			{
				// Each teardown step has its own try, so a failure in one step does not skip the
				// later ones.
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(5 + 32, "")+e.toString());						
				}
				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", 1210 / 196)+e.toString());						
				}
				if (appInstance!=null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(100 + 100, "")+e.toString());						
					}
					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(-60 - -40, "")+e.toString());						
						}
					}
				}
			}
			
			
		}
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	public String getNextSessionId(String id)
	{
		// A requested id is tried only if it parses to a positive int. Example: "42" calls
		// tryToGetId(42), while "abc", "0", or a refused request falls through to getNextId.
		int testId = -1;
		if (id!=null)
		{
			try
			{
				testId = Integer.parseInt(id);
			}
			catch (Exception e) {}
		}

		RandomIdGenerator generator = Server.getInstance().getClientIdGenerator();
		int newId = -1;
		if (testId>0)
			newId = generator.tryToGetId(testId);
		if (newId<=0)
			newId = generator.getNextId();
		return newId+"";
	}
	
	public void releaseSessionId(String id)
	{
		int testId = -1;
		try
		{
			testId = Integer.parseInt(id);
		}
		catch (Exception e) {}
		// Ids that do not parse are ignored, and so are negative values.
		if (testId>=0)
			Server.getInstance().getClientIdGenerator().releaseId(testId);
	}
	
	public List<String> getSessionIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(sessions.keySet());
		}
		return ret;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession ret = null;
		synchronized(lock)
		{
			if (sessionId!=null)
				ret = sessions.get(sessionId);
		}
		return ret;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession ret = null;
		boolean removeSessionId = true;
		synchronized(lock)
		{
			ret = sessions.remove(sessionId);
			// An origin session keeps its id reserved and only stamps its mapping; any other
			// session, or an unknown id, has its id released at once.
			if (ret!=null && ret.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				removeSessionId = false;
			}
		}
		
		if (removeSessionId)
			releaseSessionId(sessionId);
		
		return ret;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		// Sets the vhost and stores the session; an existing session with the same id is replaced
		// without releasing anything. Listeners are told only through a separate
		// notifySessionCreate call.
		synchronized(lock)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}	
		return session;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}		
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}		
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized (listeners)
		{
			// Callbacks run on a copy outside the lock, so listeners can add or remove themselves;
			// an exception from one listener propagates and skips the rest.
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(listeners);
		}
		Iterator<IHTTPStreamerSessionNotify> i = listenersCopy.iterator();
		while(i.hasNext())
		{
			IHTTPStreamerSessionNotify listener = i.next();
			listener.onHTTPStreamerSessionCreate(session);
		}
	}
	

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(listeners);
		}
		Iterator<IHTTPStreamerSessionNotify> i = listenersCopy.iterator();
		while(i.hasNext())
		{
			IHTTPStreamerSessionNotify listener = i.next();
			listener.onHTTPStreamerSessionDestroy(session);
		}
	}

}
