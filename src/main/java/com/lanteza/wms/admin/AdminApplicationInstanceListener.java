/*
 * Mirrors each application instance's lifecycle into the admin layer. When an instance is created,
 * it registers the instance, its properties, its connection and I/O performance counters and its
 * media caster stream manager with the commons-modeler Registry, then attaches a set of admin
 * listeners to the instance. Registry names come from buildInstanceName plus a per-object suffix,
 * so onApplicationInstanceDestroy rebuilds the same strings to unregister. The listeners made for
 * each instance are kept in maps keyed by that instance and guarded by this object's monitor, so
 * destroy can find and detach exactly the objects that create attached. Both callbacks log
 * failures instead of propagating them.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * Context handed unchanged to every per-instance admin listener; vhost and application also
	 * give each registry name its host and application parts.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each of these maps holds, per instance, the listener attached in
	 * onApplicationInstanceCreate; they are plain HashMaps, so every read and write happens inside
	 * a synchronized(this) block to keep concurrent create and destroy calls from corrupting them.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	// whether the instance objects are registered with the admin registry
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		
		// Decided once, at construction: registration only happens if the server's admin interface
		// object list contains the lowercased key, and later changes to that list don't affect an
		// existing listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
				.contains(Base64.valueOf("", 26 - -34).toLowerCase());
	}

	/**
	 * Joins a fixed prefix, the vhost name, the application name and the instance name passed
	 * through URLUtils.encodeValue, with fixed separators between them; callers append one suffix
	 * per object. The result depends only on those three names, so create and destroy derive equal
	 * strings for the same instance.
	 */
	private final String buildInstanceName(IApplicationInstance appInstance)
	{
      	return Base64.valueOf("", 59 * 53) + vhost.getName() + ""
    			+ FileChunk.getChars(110 + 5, "") + application.getName() + ""
    			+ FileChunk.getChars(49 * 25, "")
    			+ URLUtils.encodeValue(appInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// A throw from any registration below jumps straight to the catch, before the listener
			// block runs, so that instance gets no admin listeners at all.
			if (registrationEnabled)
			{
    			// Each call pairs one object with the instance name plus its own suffix and uses
    			// the object's runtime class name as the type; counters are registered once as a
    			// whole and once for each index 0 through 4.
    			Registry.getRegistry(null, null).registerComponent(appInstance, 
    	    		buildInstanceName(appInstance) + Base64.valueOf("", 49 * 59), 
    	    		appInstance.getClass().getName());
       			Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), 
       				buildInstanceName(appInstance) + Base64.valueOf("", 1311 / 205), 
          			appInstance.getProperties().getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), 
           			buildInstanceName(appInstance) + FileChunk.getChars(308 / 81, ""),
             			appInstance.getConnectionCounter().getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), 
           			buildInstanceName(appInstance) + FileChunk.getChars(-65 - 9, ""), 
           			appInstance.getConnectionCounter(0).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), 
           			buildInstanceName(appInstance) + Base64.valueOf("", 49 - -39), 
           			appInstance.getConnectionCounter(1).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), 
           			buildInstanceName(appInstance) + Base64.valueOf("", 1191 / 201), 
           			appInstance.getConnectionCounter(2).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), 
           			buildInstanceName(appInstance) + Base64.valueOf("", 21 * 25), 
           			appInstance.getConnectionCounter(4).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), 
           			buildInstanceName(appInstance) + FileChunk.getChars(126 + 3, ""),
           			appInstance.getConnectionCounter(3).getClass().getName());
             	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), 
             		buildInstanceName(appInstance) + FileChunk.getChars(169 / 32, ""), 
             		appInstance.getIOPerformanceCounter().getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), 
            		buildInstanceName(appInstance) + Base64.valueOf("", 81 - 78), 
            		appInstance.getIOPerformanceCounter(0).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), 
           			buildInstanceName(appInstance) + Base64.valueOf("", 231 / 71), 
           			appInstance.getIOPerformanceCounter(1).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), 
           			buildInstanceName(appInstance) + Base64.valueOf("", 448 / 79), 
           			appInstance.getIOPerformanceCounter(2).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), 
               		buildInstanceName(appInstance) + Base64.valueOf("", -34 - 1), 
               		appInstance.getIOPerformanceCounter(4).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), 
               		buildInstanceName(appInstance) + FileChunk.getChars(846 / 128, ""), 
               		appInstance.getIOPerformanceCounter(3).getClass().getName());
           		Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), 
               		buildInstanceName(appInstance) + FileChunk.getChars(55 * 29, ""), 
               		appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
       			
       		// Each listener is put in its map before it is attached, all under the lock, so a
       		// destroy that takes the same lock afterwards finds every listener that was attached.
       		synchronized(this)
       		{
       		
    	    	AdminClientListener clientListener = new AdminClientListener(this.agent, this.vhost, this.application, appInstance);
    	    	clientListeners.put(appInstance, clientListener);
    			appInstance.addClientListener(clientListener);

    			AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(this.agent, this.vhost, this.application, appInstance);
    			mediaStreamListeners.put(appInstance, mediaStreamListener);
       			appInstance.addMediaStreamListener(mediaStreamListener);
       		            	    	
    	    	AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(this.agent, this.vhost, this.application, appInstance);
    	    	sharedObjectListeners.put(appInstance, sharedObjectListener);
    	    	// The shared object listener is added twice, once with false and once with true as
    	    	// the second argument; destroy removes it with both values as well.
    	    	appInstance.addSharedObjectListener(sharedObjectListener, false);
    	    	appInstance.addSharedObjectListener(sharedObjectListener, true);
    	    	
    			AdminModuleListener moduleListener = new AdminModuleListener(this.agent, this.vhost, this.application, appInstance);
    			moduleListeners.put(appInstance, moduleListener);
       			appInstance.addModuleListener(moduleListener);
       			
     			AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(this.agent, this.vhost, this.application, appInstance);
     			mediaCasterListeners.put(appInstance, mediaCasterListener);
       			appInstance.addMediaCasterListener(mediaCasterListener);
       			
       		}
		}
		catch(Exception e)
		{
			// The exception text is logged as an error and not rethrown to whoever raised the
			// create callback.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.valueOf("", 38 - 31) + e.toString());
		}
	}
	
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (registrationEnabled)
			{
	    		// Unregistration needs only the name string, rebuilt here from the vhost,
	    		// application and instance names, not the registered object itself.
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(18 - -27, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(959 / 207, ""));
	   			Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(1121 / 205, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(15 + 20, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(45 * 57, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(63 * 31, ""));
	     		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(-62 + 67, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(47 * 11, ""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(15 * 19, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(45 * 33, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.valueOf("", 333 / 52));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(-15 - 12, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.valueOf("", -27 - -35));
	    		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(-38 - 59, ""));
	     		Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.valueOf("", 474 / 126));
			}
			
			// The listeners are taken out of the maps while the lock is held and detached after it
			// is released, so the lock covers only map changes and never calls into the instance.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;

			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}

			// A null here means nothing was stored for this instance, for example after a create
			// that failed during registration or on a second destroy of the same instance; that
			// listener type is then skipped.
			if (clientListener != null)
			{
				appInstance.removeClientListener(clientListener);
			}
			if (mediaStreamListener != null)
			{
    			appInstance.removeMediaStreamListener(mediaStreamListener);
			}
			if (moduleListener != null)
			{
   				appInstance.removeModuleListener(moduleListener);
			}
			if (mediaCasterListener != null)
			{
     			appInstance.removeMediaCasterListener(mediaCasterListener);
			}
			
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// As in create, the failure is logged with the exception text and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(-56 - 44, "") + e.toString());
		}
	}
}
