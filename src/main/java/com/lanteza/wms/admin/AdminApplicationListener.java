/*
 * Mirrors each application's lifecycle into the admin layer, one level above the per-instance
 * listener. When an application is created, it registers the application, its properties and its
 * connection and I/O performance counters with the commons-modeler Registry, then builds an
 * AdminApplicationInstanceListener for it and adds it as that application's instance listener,
 * which handles each instance from then on. The child is kept in a map keyed by the application
 * and guarded by this object's monitor, so onApplicationDestroy removes the same object it added.
 * Registry names come from buildApplicationName plus a per-object suffix and are rebuilt on
 * destroy to unregister.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	/**
	 * Passed on to each AdminApplicationInstanceListener; vhost also gives every registry name its
	 * host part.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	
	/**
	 * Maps each application to the AdminApplicationInstanceListener attached to it; it is only
	 * touched inside synchronized(this) because HashMap is not thread-safe.
	 */
	private Map instanceListeners = new HashMap();
	// whether the application objects are registered with the admin registry
	private boolean registrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Checked once in the constructor: registration needs an exact match of the lowercased key
		// in the server's admin interface object list, and later changes to the list are not seen.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
				.contains(Base64.valueOf("", 23 * 17).toLowerCase());
	}
	
	/**
	 * Joins a fixed prefix, the vhost name, a separator and the application name passed through
	 * URLUtils.encodeValue; it depends only on those names, so create and destroy produce the same
	 * string.
	 */
	private final String buildApplicationName(IApplication application)
	{
        return Base64.valueOf("", 31 * 37) + vhost.getName() + ""
    			+ FileChunk.getChars(404 / 83, "")
    			+ URLUtils.encodeValue(application.getName());
	}
	
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			// If any registration throws, control reaches the catch before the child listener is
			// made, so later instances of this application get no admin handling.
			if (registrationEnabled)
			{
	    		// Each object is registered under the application name plus its own suffix and
	    		// typed by its runtime class name; counters go in once whole and once for each
	    		// index 0 through 4.
	    		Registry.getRegistry(null, null).registerComponent(application,
	        		buildApplicationName(application) + Base64.valueOf("", 723 / 229), 
	        		application.getClass().getName());
	         	Registry.getRegistry(null, null).registerComponent(application.getProperties(), 
	             	buildApplicationName(application) + FileChunk.getChars(11 * 33, ""),
	               	application.getProperties().getClass().getName());
	             Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), 
	             	buildApplicationName(application) + FileChunk.getChars(51 * 3, ""),
	             	application.getConnectionCounter().getClass().getName());
	       		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), 
	         		buildApplicationName(application) + Base64.valueOf("", 299 / 63), 
	           		application.getConnectionCounter(0).getClass().getName());
	           	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), 
	              	buildApplicationName(application) + FileChunk.getChars(112 + 56, ""), 
	              	application.getConnectionCounter(1).getClass().getName());
	           	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), 
	             	buildApplicationName(application) + Base64.valueOf("", -21 - 53), 
	             	application.getConnectionCounter(2).getClass().getName());
	           	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), 
	             	buildApplicationName(application) + Base64.valueOf("", 43 - -13), 
	             	application.getConnectionCounter(4).getClass().getName());
	           	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), 
	              	buildApplicationName(application) + FileChunk.getChars(96 + 102, ""), 
	               	application.getConnectionCounter(3).getClass().getName());
	           	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), 
	              	buildApplicationName(application) + FileChunk.getChars(1006 / 149, ""), 
	           		application.getIoPerformanceCounter().getClass().getName());
               	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), 
                   	buildApplicationName(application) + Base64.valueOf("", -28 - -49), 
                   	application.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), 
   	            	buildApplicationName(application) + Base64.valueOf("", 119 - 35), 
    	            	application.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), 
                	buildApplicationName(application) + FileChunk.getChars(-26 + 116, ""), 
                	application.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), 
                    buildApplicationName(application) + FileChunk.getChars(64 - 29, ""), 
                    application.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), 
                	buildApplicationName(application) + Base64.valueOf("", -58 - -55), 
                	application.getIoPerformanceCounter(3).getClass().getName());
			}

            // The child is stored in the map before it is added to the application, both under the
            // lock, so a later destroy always finds it.
            synchronized(this)
            {            	
    			// The child checks its own key in the same admin list, so instance registration
    			// can be on while application registration is off, or the other way round.
    			AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(this.agent, this.vhost, application);
    			instanceListeners.put(application, instanceListener);
       			application.addApplicationInstanceListener(instanceListener);
            }
		}
		catch(Exception e)
		{
			// The exception text is logged as an error and not rethrown to the caller of the
			// create callback.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.valueOf("", 47 * 17) + e.toString());
		}
	}
	
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// Unregistration goes by name string only, rebuilt from the vhost and application
				// names rather than from stored objects.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(-56 - 5, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(59 - -37, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.valueOf("", 189 / 36));
	   			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(407 / 128, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(41 * 59, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(17 * 27, ""));
	     		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(-18 - 16, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(47 - 22, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(-35 - -30, ""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.valueOf("", 51 * 29));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(57 * 29, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.valueOf("", 111 + 75));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(60 + 110, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.getChars(7 * 37, ""));
			}
			
            AdminApplicationInstanceListener instanceListener = null;

            // The child is removed from the map under the lock and detached after the lock is
            // released, so the lock guards only the map change.
            synchronized(this)
            {
    			instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
            }
           
 			// Null when nothing was stored, such as after a create that failed during registration
 			// or on a repeated destroy; then nothing is detached.
 			if (instanceListener != null)
			{
				application.removeApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception e)
		{
			// As in create, the failure is logged with the exception text and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.getChars(-14 - 56, "") + e.toString());
		}
	}

}
