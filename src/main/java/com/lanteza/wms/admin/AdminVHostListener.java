/*
 * Ties each virtual host's lifecycle to the Apache Commons Modeler registry and to per-host child
 * listeners. Creation attaches an idle-worker listener. Initialization registers the host, its
 * watchdog thread, scheduler, thread pools, counters, properties and stream types as managed
 * beans, then attaches application and acceptor listeners. Shutdown completion unregisters names
 * and detaches all three child listeners, which it finds through maps keyed by host and guarded by
 * synchronizing on this listener. Registry work depends on the enabled flag, but attaching and
 * removing listeners happens whatever its value.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Maps each host to the AdminApplicationListener attached in onVHostInit; the entry is removed
	 * in onVHostShutdownComplete.
	 */
	private Map applicationListeners = new HashMap();
	/**
	 * Maps each host to its AdminAcceptorListener, filled and drained the same way as
	 * applicationListeners.
	 */
	private Map acceptorListeners = new HashMap();
	/**
	 * Maps each host to its AdminVHostIdleWorkerListener, which is added in onVHostCreate rather
	 * than onVHostInit.
	 */
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Fixed at construction. Each child listener computes its own flag, so this one does not
	 * govern theirs.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		super();
		this.agent=agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(22 - 46, "").toLowerCase());
	}

	/**
	 * Every name registered for a host extends this base, a fixed prefix plus the host name, with
	 * its own suffix.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		String objectName = FileChunk.getChars(42 + 91, "") + vhost.getName();
		return objectName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// Locking keeps this map update from interleaving with the removal done in
			// onVHostShutdownComplete on another thread.
			synchronized (this)
			{
				// Created without checking enabled; the child listener checks its own flag before
				// touching the registry.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.valueOf("", 48 - -16) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);

				String objectName = buildObjectName(vhost);

				// Each component below is registered under the base name plus its own suffix and
				// typed by its runtime class name.
				String oname = objectName + Base64.valueOf("", 31 * 11);
				registry.registerComponent(vhost, oname, vhost.getClass().getName());

				oname = objectName + FileChunk.getChars(543 / 143, "");
				// The watchdog thread is reached through a cast to VHost. A host of another class
				// throws ClassCastException here, which the outer catch logs, and that skips every
				// later registration and the listener attachment below.
				registry.registerComponent(((VHost)vhost).getWatchDogThread(), oname, ((VHost)vhost).getWatchDogThread().getClass().getName());

				oname = objectName + FileChunk.getChars(35 * 49, "");
				registry.registerComponent(vhost.getIOScheduler(), oname, vhost.getIOScheduler().getClass().getName());

				oname = objectName + Base64.valueOf("", 1071 / 175);
				registry.registerComponent(vhost.getHandlerThreadPool(), oname, vhost.getHandlerThreadPool().getClass().getName());

				oname = objectName + FileChunk.getChars(4 + 52, "");
				registry.registerComponent(vhost.getTransportThreadPool(), oname, vhost.getTransportThreadPool().getClass().getName());

				oname = objectName + Base64.valueOf("", 370 / 64);
				registry.registerComponent(vhost.getIoPerformanceCounter(), oname, vhost.getIoPerformanceCounter().getClass().getName());

				oname = objectName + FileChunk.getChars(1211 / 199, "");
				// Per-index counters are registered for indices 0, 1, 2, 4 and then 3, each under
				// its own suffix. The connection counters below follow the same pattern.
				registry.registerComponent(vhost.getIoPerformanceCounter(0), oname, vhost.getIoPerformanceCounter(0).getClass().getName());

				oname = objectName + FileChunk.getChars(41 * 15, "");
				registry.registerComponent(vhost.getIoPerformanceCounter(1), oname, vhost.getIoPerformanceCounter(1).getClass().getName());

				oname = objectName + Base64.valueOf("", 118 + 55);
				registry.registerComponent(vhost.getIoPerformanceCounter(2), oname, vhost.getIoPerformanceCounter(2).getClass().getName());

				oname = objectName + FileChunk.getChars(41 * 27, "");
				registry.registerComponent(vhost.getIoPerformanceCounter(4), oname, vhost.getIoPerformanceCounter(4).getClass().getName());

				oname = objectName + Base64.valueOf("", 45 * 43);
				registry.registerComponent(vhost.getIoPerformanceCounter(3), oname, vhost.getIoPerformanceCounter(3).getClass().getName());

				oname = objectName + FileChunk.getChars(5 - -14, "");
				registry.registerComponent(vhost.getProperties(), oname, vhost.getProperties().getClass().getName());

				oname = objectName + Base64.valueOf("", 47 * 61);
				registry.registerComponent(vhost.getConnectionCounter(), oname, vhost.getConnectionCounter().getClass().getName());

				oname = objectName + FileChunk.getChars(-57 - 54, "");
				registry.registerComponent(vhost.getConnectionCounter(0), oname, vhost.getConnectionCounter(0).getClass().getName());

				oname = objectName + FileChunk.getChars(-83 + 91, "");
				registry.registerComponent(vhost.getConnectionCounter(1), oname, vhost.getConnectionCounter(1).getClass().getName());

				oname = objectName + FileChunk.getChars(17 * 21, "");
				registry.registerComponent(vhost.getConnectionCounter(2), oname, vhost.getConnectionCounter(2).getClass().getName());

				oname = objectName + FileChunk.getChars(59 - 7, "");
				registry.registerComponent(vhost.getConnectionCounter(4), oname, vhost.getConnectionCounter(4).getClass().getName());

				oname = objectName + FileChunk.getChars(7 - -19, "");
				registry.registerComponent(vhost.getConnectionCounter(3), oname, vhost.getConnectionCounter(3).getClass().getName());

				StreamList sl = vhost.getStreamTypes();
				// A host with no stream list skips this loop. Otherwise each type name gets two
				// beans, the stream definition and its properties, with the type name placed
				// between a prefix and a suffix so types stay distinct.
				if (sl != null)
				{
					Iterator iTypes = sl.getStreamTypeNames().iterator();
					while (iTypes.hasNext())
					{
						String streamType = (String) iTypes.next();
						StreamItem si = sl.getStreamDef(streamType);
						oname = objectName + FileChunk.getChars(3 + 92, "") + streamType + FileChunk.getChars(67 + 42, "");
						registry.registerComponent(si, oname, si.getClass().getName());

						oname = objectName + Base64.valueOf("", -65 - -57) + streamType + Base64.valueOf("", -66 - -58);
						registry.registerComponent(si.getProperties(), oname, si.getProperties().getClass().getName());
					}
				}
			}

			// Runs even when enabled is false, so the application and acceptor listeners are
			// attached whenever the registration step finishes without an exception.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			// Any exception above ends the method here; beans already registered stay registered.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(45 * 33, "") + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// Unregisters eighteen fixed names and then two per stream type, the same counts that
			// onVHostInit registers.
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);

				String objectName = buildObjectName(vhost);

				String oname = objectName + FileChunk.getChars(55 * 43, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 59 * 33);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(17 * 25, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 125 + 82);
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 78 + 92);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(17 + 62, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 59 - -32);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(18 - -43, "");
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(62 - 6, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 19 * 23);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(37 * 13, "");
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(1263 / 253, "");
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(48 + 85, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 497 / 165);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(20 + 62, "");
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 51 * 21);
				registry.unregisterComponent(oname);

				oname = objectName + Base64.valueOf("", 834 / 158);
				registry.unregisterComponent(oname);

				oname = objectName + FileChunk.getChars(642 / 98, "");
				registry.unregisterComponent(oname);

				StreamList sl = vhost.getStreamTypes();
				if (sl != null)
				{
					// Reads the host's stream types as they are at shutdown, not a record of what
					// was registered at initialization.
					Iterator iTypes = sl.getStreamTypeNames().iterator();
					while (iTypes.hasNext())
					{
						String streamType = (String) iTypes.next();
						oname = objectName + FileChunk.getChars(540 / 147, "") + streamType + FileChunk.getChars(-20 - -49, "");
						registry.unregisterComponent(oname);
						oname = objectName + FileChunk.getChars(54 - -40, "") + streamType + FileChunk.getChars(81 + 102, "");
						registry.unregisterComponent(oname);
					}
				}

			}

			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			// Entries are removed while holding the lock, but the host's remove methods are called
			// after it is released, so no host call is made while this listener is locked.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			// A missing entry, for example when initialization never reached the attachment step,
			// comes back null and is skipped.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			// Failures are logged, not rethrown; an exception during unregistration also skips the
			// listener detachment above.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(-62 - -19, "") + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostClientConnect(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.client.IClient, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
}
