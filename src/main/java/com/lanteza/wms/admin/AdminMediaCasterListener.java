/*
 * Exposes media casters to the commons-modeler Registry. Creating a caster registers the caster
 * and its stream item, setting its source stream swaps the registered stream, and destroying it
 * unregisters all of these. casterStreams records which stream is currently registered for each
 * caster, so destroy and the next source change know whether there is a stream entry to remove.
 * Nothing happens unless the constructor finds this listener's entry in the server's admin
 * interface object list, and player events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME="";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent=null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean adminEnabled = true;
	
	/**
	 * Raw HashMap from caster to the stream last registered for it by onSetSourceStream; an entry
	 * is dropped when that stream is replaced or the caster is destroyed.
	 */
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent=adminAgent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;
		
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("", -38 - -51).toLowerCase());
	}
    
	/**
	 * The caster id is URL-encoded, like the application and instance names but unlike the vhost
	 * name. Callers append a suffix for each registered object.
	 */
	private final String buildCasterObjectName(IMediaCaster mediaCaster)
	{
		String obj_name = Base64.valueOf("", 50 + 47)+vhost.getName()+
		 Base64.valueOf("", 99 + 103)+URLUtils.encodeValue(application.getName())+
		 FileChunk.getChars(434 / 76, "")+URLUtils.encodeValue(applicationInstance.getName())+
		 Base64.valueOf("", 35 * 29)+URLUtils.encodeValue(mediaCaster.getMediaCasterId());
		return obj_name;
	}
	
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
    	try
    	{
			if (adminEnabled)
			{
	    		// If this first registration throws, the stream item is never registered and the
	    		// exception is only logged.
	    		Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterObjectName(mediaCaster)+FileChunk.getChars(1329 / 196, ""), mediaCaster.getClass().getName());
	
	    		// register media stream item for the caster
		    	Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterObjectName(mediaCaster)+FileChunk.getChars(55 + 110, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
	    		
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.valueOf("", 61 * 51)+e.toString());	
		}		
	}
	
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
    	try
    	{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+FileChunk.getChars(63 - 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+FileChunk.getChars(-13 - 20, ""));
				
				// Removing the entry tells whether a stream is registered and also drops the
				// destroyed caster from the map in the same step.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.valueOf("", 23 * 53));
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(1273 / 246, "")+e.toString());	
		}		
	}
	
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
    	try
    	{
			if (adminEnabled)
			{

				// Any stream registered earlier for this caster is unregistered before the new one
				// is registered, and passing null only clears it. Example: setting A, then B, then
				// null unregisters A when B arrives and B at the null call, leaving no map entry
				// for the caster.
				IMediaStream oldstream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (oldstream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+FileChunk.getChars(29 * 63, ""));
				
				if (stream != null)
				{
		    		Registry.getRegistry(null, null).registerComponent(stream, buildCasterObjectName(mediaCaster)+Base64.valueOf("", 11 * 3), stream.getClass().getName());
		    		// The map is updated only after registration succeeds, so a failed register
		    		// leaves no entry and a later destroy will not try to unregister that stream.
		    		casterStreams.put(mediaCaster, stream);
				}

			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(112 / 32, "")+e.toString());	
		}		
		
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {}
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {}
}
