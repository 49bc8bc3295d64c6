/*
 * Registers each idle worker of one virtual host with the Apache Commons Modeler registry when it
 * is created, and unregisters it when it is destroyed. Its name is the host name plus the worker's
 * index. The enabled flag, fixed in the constructor from the server's admin interface object list,
 * gates both callbacks, and exceptions are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;

	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		super();
		this.agent=agent;
		this.vhost=vhost;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("", 9 * 9).toLowerCase());
	}

	/**
	 * Workers on one host are told apart only by getIndex, so two workers with the same index
	 * would get the same name.
	 */
	private final String buildObjectName(IdleWorkerUtil util)
	{
		String objectName = Base64.valueOf("", -53 - 1) + vhost.getName() + "" + 
			Base64.valueOf("", 9 * 21) + Base64.valueOf("", 51 * 41) + 
			util.getIndex();
		return objectName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerCreate(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil util)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(util);
				// The worker object is the managed bean, typed by its runtime class name.
				registry.registerComponent(util, objectName, util.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(55 - -10, "") + e.toString());
		}
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerDestroy(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil util)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(util);
				// Uses the computed name with no suffix, so the index must still be the one used
				// at creation for this to remove the bean.
				registry.unregisterComponent(objectName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(730 / 181, "") + e.toString());
		}
	}

}
