/*
 * Mirrors virtual host items in the Apache Commons Modeler registry. A created item is registered
 * under a name derived from its own name, and a destroyed item has that name unregistered; updates
 * are ignored. Both active callbacks check the enabled flag set in the constructor, and they log
 * exceptions rather than throw them.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(88 + 90, "").toLowerCase());
	}

	/**
	 * A fixed prefix plus the item's name, so items sharing a name map to the same base name.
	 */
	private final String buildObjectName(VHostItem i)
	{
		String objectName = FileChunk.getChars(9 * 57, "") + i.getName();
		return objectName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemCreate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemCreate(VHostItem i)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);

				String objectName = buildObjectName(i);

				// Registers the item itself, typed by its runtime class, under the base name plus
				// a suffix.
				registry.registerComponent(i, objectName + FileChunk.getChars(726 / 216, ""), i.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.valueOf("", -34 - 13) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemUpdate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemUpdate(VHostItem i)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemDestroy(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemDestroy(VHostItem i)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);

				String objectName = buildObjectName(i);

				// The base is rebuilt from the item's current name, so that name must be unchanged
				// since creation for the entry to be found.
				registry.unregisterComponent(objectName + FileChunk.getChars(27 * 53, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.getChars(-33 - -22, "") + e.toString());
		}
	}
}
