/*
 * Keeps one process-wide registry, created on first use under staticLock, of multicast listeners
 * that are shared and counted by name. acquireAuthorizer returns a fresh id, and creates and
 * starts a listener only for a name with no entry. releaseAuthorizer drops one id and shuts the
 * listener down when its name has no ids left. Both maps change together under lock, while
 * starting and stopping threads happens outside it. Example: acquire("a") returns 1 and starts a
 * listener, acquire("a") returns 2 and shares it, release(1) keeps it running, and release(2)
 * stops it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	/**
	 * Starts at 1 and only ever increases under lock, so ids are not reused while the process
	 * runs.
	 */
	private long nextId = 1;

	class AuthorizerEntry
	{
		/**
		 * The set of live ids for this name serves as its reference count.
		 */
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long idObj = new Long(id);

		synchronized(lock)
		{
			AuthorizerEntry ae = entriesById.get(idObj);
			if (ae != null)
			{
				authorizer = ae.authorizer;
			}
		}
		return authorizer;
	}

	public boolean releaseAuthorizer(long id)
	{
		boolean removed = false;
		Long idObj = new Long(id);
		AuthorizerEntry ae = null;
		SmoothStreamingMulticastAuthorizer authorizerToStop = null;

		synchronized(lock)
		{
			// Removing by id means a second release of the same id finds nothing, returns false
			// and does not change the count.
			ae = entriesById.remove(idObj);
			if (ae != null)
			{
				removed = true;
				ae.ids.remove(idObj);
				// last reference gone: stop the listener thread
				if (ae.ids.size() <= 0)
				{
					entriesByName.remove(ae.name);
					authorizerToStop = ae.authorizer;
				}
			}
		}
		
		// shutdown only clears the thread's run flag, so the thread ends after its next receive or
		// timeout.
		if (authorizerToStop != null)
		{
			try
			{
				authorizerToStop.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.getChars(-48 - -27, "") + e.toString());
			}
		}
		return removed;
	}

	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
		
	}
	public long acquireAuthorizer(String name, int port)
	{
		long id = -1;
		boolean createdAuthorizer = false;
		AuthorizerEntry ae = null;

		synchronized(lock)
		{
			// A name already listed reuses its entry, so a second acquire of that name starts no
			// new thread.
			ae = entriesByName.get(name);
			if (ae == null)
			{
				ae = new AuthorizerEntry();
				ae.name = name;
				ae.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				createdAuthorizer = true;
				entriesByName.put(name, ae);
			}
			
			id = nextId;
			Long idObj = new Long(nextId);
			ae.ids.add(idObj);
			entriesById.put(idObj, ae);
			nextId++;
		}
		
		if (createdAuthorizer)
		{
			try
			{
				// init opens the socket and starts the thread outside the lock, so other lookups
				// and releases are not blocked while it runs.
				ae.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.getChars(885 / 230, "") + e.toString());
			}
		}
		
		return id;
	}
}
