/*
 * Publishes I/O performance counters for a virtual host's network acceptors in the commons-modeler
 * registry while the admin interface allows it. When an acceptor is created, the handler adapter
 * is taken from the supplied map and resolved to a ServerHandler, either directly or by unwrapping
 * a threaded handler. Its performance counter is then registered under a name built from the vhost
 * name and host port. Destroying the acceptor removes the entry under a name starting with that
 * same base.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Set once in the constructor; when false, both callbacks do nothing.
	 */
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// The admin interface object list is checked only here, so later changes to it do not
		// affect this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("", 59*49).toLowerCase());
	}

	/**
	 * Both callbacks use this, so registration and removal start from the same vhost name and
	 * hostPort.toString(true) text.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
		return Base64.valueOf("", 836/153) + vhost.getName() + "" + FileChunk.getChars(53+18,"") + hostPort.toString(true);
	}

	/**
	 * Any other adapter type, including null, yields null, and callers then skip the registry
	 * call.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioAdapter)
	{
		ServerHandler serverHandler = null;
		if (ioAdapter instanceof ServerHandler)
		{
			serverHandler = ((ServerHandler)ioAdapter);
		}
		else if (ioAdapter instanceof ServerHandlerThreaded)
        {
            ServerHandlerThreaded serverHandlerTh = (ServerHandlerThreaded)ioAdapter;
            serverHandler = serverHandlerTh.getServerHandler();
        }
		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostPort, Map ioHandlers)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) ioHandlers.get(FileChunk.getChars(53 * 35, ""));
				IoHandlerAdapter ioAdapter = (IoHandlerAdapter) ioHandlers.get(Base64.valueOf("", 43-41));

				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioAdapter);

				// The counter's class name is passed as the component type.
				if (serverHandler != null)
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + Base64.valueOf("", -7 - 37), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Failures such as a wrong value type in the map are logged and printed, not rethrown.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(448/135,"") + e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map ioHandlers)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) ioHandlers.get(FileChunk.getChars(59+42, ""));
				IoHandlerAdapter ioAdapter = (IoHandlerAdapter) ioHandlers.get(FileChunk.getChars(11 * 29,""));

				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioAdapter);

				if (serverHandler != null)
					Registry.getRegistry(null, null).unregisterComponent(acceptorName + Base64.valueOf("",408/77));
			}
		}
		catch(Exception e)
		{
			// Failures are only logged here, with no stack trace, unlike in onAcceptorCreate.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.valueOf("",17*39) + e.toString());
		}
	}

}
