/*
 * Keeps each shared object registered in the Apache Commons Modeler registry while it exists.
 * Creation registers it under a name built from its virtual host, application, application
 * instance and persistence flag, and destruction unregisters the name built the same way. Both
 * callbacks do nothing unless the constructor's check passed, and they log any exception rather
 * than throw it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;

	@SuppressWarnings("unused")
	private IVHost vhost = null;
	@SuppressWarnings("unused")
	private IApplication application = null;
	@SuppressWarnings("unused")
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Set once in the constructor from the server's admin interface object list; later changes to
	 * that list do not affect this listener.
	 */
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;
		
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(3 * 51, "").toLowerCase());
	}

	/**
	 * Joins the host name, the URL-encoded application and instance names, a segment picked by
	 * isPersistent and the object's name, so a persistent and a temporary object with the same
	 * name get distinct names.
	 */
	private final String buildObjectName(ISharedObject o)
	{
		String objectName = FileChunk.getChars(1369 / 218, "") + vhost.getName() + "" +
		Base64.valueOf("", -25 - 17) + URLUtils.encodeValue(application.getName()) + "" +
		FileChunk.getChars(44 + 39, "") + URLUtils.encodeValue(applicationInstance.getName()) + "" +
		(o.isPersistent()?Base64.valueOf("", 1263 / 243):Base64.valueOf("", -25 - 15)) + o.getName();
		return objectName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectCreate(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(so);
				// The shared object itself is the managed bean, typed by its runtime class name.
				registry.registerComponent(so, objectName + FileChunk.getChars(29 * 5, ""), so.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Logged, not rethrown, so a failed registration such as a duplicate name does not
			// stop the shared object being created.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.valueOf("", 242 / 49) + e.toString());
		}
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDestroy(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(so);
				// The base is rebuilt from the same fields, so it matches the registered one only
				// if the object's name and persistence flag are unchanged since creation.
				registry.unregisterComponent(objectName + Base64.valueOf("", 994 / 154));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.valueOf("", 615 / 173) + e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

}
