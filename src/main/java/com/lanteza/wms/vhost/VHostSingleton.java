/*
 * Holds the process-wide registry of virtual hosts by name and passes lifecycle events to
 * registered listeners. getInstance with create set builds a host, tells the server and notifies
 * creation; init then configures it, starts its context logging and notifies initialization;
 * shutdown notifies its start, shuts the host down, removes it and notifies completion. Each
 * notify method copies the listener list under its lock and calls the listeners outside it, so a
 * listener that adds or removes listeners does not change the current round.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Synchronized map, so single gets and puts from unsynchronized methods are atomic;
	 * check-then-create is guarded separately by getInstance's class lock.
	 */
	private static Map vhosts = Collections.synchronizedMap(new HashMap());

	/**
	 * Guarded by its own monitor in every method that touches it.
	 */
	private static List vhostListeners = new ArrayList();

	/**
	 * Null until setServer is called; getInstance skips the server callback while it is null.
	 */
	private static IServer server = null;

	/**
	 * Lookup only; returns null for a name with no host.
	 */
	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * The class lock stops two callers with create set from both building a host for one name, and
	 * creation listeners run while it is held; an unknown name with create false returns null, and
	 * the cast assumes the server is a Server.
	 */
	public static synchronized IVHost getInstance(String vhostName, boolean create)
	{
		if (vhosts.get(vhostName) == null && create)
		{
			VHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			if (server != null)
			{
				((Server) server).onNewVHost(vhost);
			}
			notifyVHostCreate(vhost);
		}

		return (IVHost) vhosts.get(vhostName);
	}
	
	/**
	 * Does nothing for a name with no registered host, so the host must be created through
	 * getInstance first.
	 */
	public static void init(String vhostName, String vhostConfigPath)
	{
		IVHost objVHost = (IVHost) vhosts.get(vhostName);
		if (objVHost != null)
		{
			objVHost.init(vhostConfigPath);
			WMSLoggerFactory.initContextLogging(objVHost);
			
			// Log start
			WMSLoggerFactory.getLoggerObj(objVHost).info(null, null, FileChunk.getChars(1163 / 198, ""), "vhost-start", 200, vhostName);

			notifyVHostInit(objVHost);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Listeners get both shutdown notifications even for an unknown name, with a null host, so
	 * they must accept null.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			// Log stop
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.valueOf("", 35 * 63), "vhost-stop", 200, vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.getChars(105 + 106, ""), "vhost-stop", 200, vhostName);
		}
		
		notifyVHostShutdownStart(vhost);

		if (vhost != null)
		{
			vhost.shutdown();
		}
		// The entry is removed only after the host's own shutdown returns, so lookups during
		// shutdown still find it.
		vhosts.remove(vhostName);
		
		notifyVHostShutdownComplete(vhost);
	}

	/**
	 * Returns a copy, so later changes to the registry do not show in it.
	 */
	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}
	
	/**
	 * Drops the name without shutting the host down or notifying listeners, unlike shutdown.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify vhostListener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(vhostListener);
		}
	}

	/**
	 * Removes a listener added by addVHostListener; one that was never added leaves the list
	 * unchanged.
	 */
	public static void removeApplicationListener(IVHostNotify vhostListener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(vhostListener);
		}
	}
	
	/**
	 * No exception is caught here, so a listener that throws stops the remaining listeners and the
	 * exception reaches the caller.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		List<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenersIter = listeners.iterator();

		while (listenersIter.hasNext())
		{
			IVHostNotify listener = listenersIter.next();
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}
		
	/**
	 * Runs inside getInstance's class lock when a host is created there, so a listener that calls
	 * getInstance on another thread waits until all listeners return.
	 */
	public static void notifyVHostCreate(IVHost vhost)
	{
		List<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenersIter = listeners.iterator();

		while (listenersIter.hasNext())
		{
			IVHostNotify listener = listenersIter.next();

			listener.onVHostCreate(vhost);
		}
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		List<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenersIter = listeners.iterator();

		while (listenersIter.hasNext())
		{
			IVHostNotify listener = listenersIter.next();

			listener.onVHostInit(vhost);
		}
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenersIter = listeners.iterator();

		while (listenersIter.hasNext())
		{
			IVHostNotify listener = listenersIter.next();

			listener.onVHostShutdownStart(vhost);
		}
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenersIter = listeners.iterator();

		while (listenersIter.hasNext())
		{
			IVHostNotify listener = listenersIter.next();

			listener.onVHostShutdownComplete(vhost);
		}
	}

}
