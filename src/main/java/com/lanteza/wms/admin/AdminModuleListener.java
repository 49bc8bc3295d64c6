/*
 * Mirrors module loading into the commons-modeler Registry. A loaded ModuleItem is registered,
 * together with the module's instance when it has one, and both are unregistered when the module
 * unloads. Names are built from the vhost, the URL-encoded application and instance names and the
 * module's name. Nothing happens unless the constructor finds this listener's entry in the
 * server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify 
{
	public static final String MODULE_OBJECTNAME="";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent=null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean adminEnabled = true;

	public AdminModuleListener(AdminAgent adminAgent,IVHost vhost, IApplication application,IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent=adminAgent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;
		
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("", 65 + 82).toLowerCase());
	}
	
	
	/**
	 * The module name is appended without URL encoding, unlike the application and instance names.
	 */
	private final String buildModuleObjectName(ModuleItem mi)
	{
		String obj_name = FileChunk.getChars(-13 - 30, "")+vhost.getName()+
		FileChunk.getChars(8 + 116, "")+URLUtils.encodeValue(application.getName())+
		Base64.valueOf("", 67 + 80)+URLUtils.encodeValue(applicationInstance.getName())+
		FileChunk.getChars(10 + 43, "")+mi.getName();			
		return obj_name;
	}
	

	public void onModuleLoad(ModuleItem mi)
	{
    	try
    	{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(mi, buildModuleObjectName(mi)+FileChunk.getChars(13 * 63, ""), mi.getClass().getName());
				// A module item may have no instance, in which case only the item itself is
				// registered.
				Object moduleInstance = mi.getInstance();
				if (moduleInstance != null)
					Registry.getRegistry(null, null).registerComponent(moduleInstance, buildModuleObjectName(mi)+Base64.valueOf("", 48 + 75), moduleInstance.getClass().getName());				
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.valueOf("", 44 - 37)+e.toString());	
		}
	}
	
    public void onModuleUnload(ModuleItem mi) 
    {
    	try
    	{
			if (adminEnabled)
			{
	    		// Exceptions from either unregister are caught and logged, so a registry failure
	    		// never reaches the caller of onModuleUnload.
	    		Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(mi)+Base64.valueOf("", 106 + 31));
				// The instance is looked up again at unload, so an instance set or cleared after
				// load decides whether this second unregister runs.
				if (mi.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(mi)+FileChunk.getChars(98 + 33, ""));
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.getChars(37 * 59, "")+e.toString());	
		}
    }
    
}
