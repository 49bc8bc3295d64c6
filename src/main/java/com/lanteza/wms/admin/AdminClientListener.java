/*
 * Publishes each connected client to the commons-modeler Registry so management tools can see it.
 * On connect it registers the client, its total and media I/O performance counters, its properties
 * and, when present, its MINA IoSession; each gets an object name built from the vhost,
 * application, instance and client id plus a per-object suffix. On disconnect it unregisters names
 * built the same way. Both steps are skipped unless the constructor found this listener's entry in
 * the server's admin interface object list, and accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

// called when clients are added or removed.
public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME="";
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent=null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean adminEnabled = true;
			
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application,IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent=adminAgent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;

		// The flag is read once, at construction, so later changes to the server's admin interface
		// object list do not affect this listener. The lookup string is lower-cased before the
		// contains check.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(120 + 79, "").toLowerCase());
	}
	
	/**
	 * Application and instance names pass through URLUtils.encodeValue, while the vhost name and
	 * client id are appended unchanged. Callers append a suffix that tells the registered objects
	 * of one client apart, and the name is rebuilt on every call.
	 */
	private final String buildClientObjectName(IClient client)
	{
		String obj_name = Base64.valueOf("", 21 * 13)+vhost.getName()+
		 Base64.valueOf("", 410 / 105)+URLUtils.encodeValue(application.getName())+
		 Base64.valueOf("", 6 - -51)+URLUtils.encodeValue(applicationInstance.getName())+
		 FileChunk.getChars(89 - 33, "")+client.getClientId();			
		return obj_name;
	}
	
    public void onClientConnect(IClient client) 
    { 
    	try
    	{
			if (adminEnabled)
			{
				// All registrations share one try block. If any call throws, an error is logged
				// and the registrations after it are skipped, while those already made stay
				// registered.
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client)+Base64.valueOf("", 14 - 13), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client)+FileChunk.getChars(2 + 50, ""), client.getTotalIOPerformanceCounter().getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client)+Base64.valueOf("", 9 * 47), client.getMediaIOPerformanceCounter().getClass().getName());			
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client)+Base64.valueOf("", 45 * 17), client.getProperties().getClass().getName());
				
				// The cast assumes every IClient passed here is a Client. Any other implementation
				// throws ClassCastException, which the catch below logs.
				IoSession session = ((Client)client).getIoSession();
				if (session != null)
					Registry.getRegistry(null, null).registerComponent(session, buildClientObjectName(client)+FileChunk.getChars(32 - 45, ""), session.getClass().getName());
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.valueOf("", 25 * 55)+e.toString());	
		}
    }
    
    public void onClientAccept(IClient client) {}
    public void onClientReject(IClient client) {}
    
    public void onClientDisconnect(IClient client) 
    { 

    	try
    	{
			if (adminEnabled)
			{
				// Unregistering also stops at the first exception, so the objects after the
				// failing call stay in the registry.
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.valueOf("", 755 / 182));	
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.getChars(63 + 108, ""));		
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.getChars(50 - -8, ""));			
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.valueOf("", 53 * 27));
				
				// The session is checked again here rather than remembered from connect. A session
				// that appeared or vanished in between therefore changes whether this unregister
				// runs.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.getChars(55 - 59, ""));
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(76 + 4, "")+e.toString());	
		}
    }
}
