/*
 * Registers each media stream with the commons-modeler Registry when it is created and unregisters
 * it when it is destroyed. The objects covered are the stream itself, its media I/O performance
 * object, its properties and, if it has one, its player. Object names combine the vhost, the
 * URL-encoded application and instance names, and a session id made from the stream's client id
 * and its getSrc() value. Work happens only when the constructor finds this listener's entry in
 * the server's admin interface object list.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

// called when streams are added or removed.
public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME="";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent adminAgent=null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean adminEnabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent,IVHost vhost, IApplication application,IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent=adminAgent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;
		
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(17 * 27, "").toLowerCase());
	}

	/**
	 * The session id starts as the string form of getSrc(). When the stream has a client, the
	 * client id is prefixed, so streams of different clients with the same source value get
	 * different names. Streams without a client are named by getSrc() alone.
	 */
	private final String buildStreamObjectName(IMediaStream mediaStream)
	{
		String sessionId = mediaStream.getSrc()+"";
		IClient c = mediaStream.getClient();
		if (c != null)
			sessionId = c.getClientId() + "" + sessionId;
			
		String obj_name = Base64.valueOf("", 471 / 100)+vhost.getName()+
		 FileChunk.getChars(-62 - -60, "")+URLUtils.encodeValue(application.getName())+
		FileChunk.getChars(3 * 29, "")+URLUtils.encodeValue(applicationInstance.getName())+
		 Base64.valueOf("", 45 * 49)+sessionId;			
		return obj_name;
	}
	
    public void onMediaStreamCreate(IMediaStream mediaStream) 
    { 
    	try
    	{
			if (adminEnabled)
			{
				// The base name is built once and shared by every registration below, so the names
				// differ only in their suffixes.
				String obj_name = buildStreamObjectName(mediaStream);
				Registry.getRegistry(null, null).registerComponent(mediaStream, obj_name+Base64.valueOf("", 18 - 8), mediaStream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), obj_name+FileChunk.getChars(41 * 63, ""), mediaStream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), obj_name+Base64.valueOf("", 51 * 63), mediaStream.getProperties().getClass().getName());
				
				// The player is optional, and a stream without one gets no player entry.
				IMediaStreamPlay player = mediaStream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, obj_name+Base64.valueOf("", -49 - -9), player.getClass().getName());				
				}
				
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.valueOf("", 38 - -61)+e.toString());	
		}
    }
    
    public void onMediaStreamDestroy(IMediaStream mediaStream) 
    {
    	try
    	{
			if (adminEnabled)
			{
				// The name is rebuilt from the stream's current client and source, so it matches
				// the names built at creation only while those values are unchanged.
				String obj_name = buildStreamObjectName(mediaStream);
				Registry.getRegistry(null, null).unregisterComponent(obj_name+Base64.valueOf("", 53 + 77));
				Registry.getRegistry(null, null).unregisterComponent(obj_name+Base64.valueOf("", 30 + 78));
				Registry.getRegistry(null, null).unregisterComponent(obj_name+FileChunk.getChars(332 / 65, ""));
				
				// getPlayer is called again at destroy time instead of remembering whether a
				// player was registered at creation.
				if (mediaStream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(obj_name+FileChunk.getChars(7 * 35, ""));
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.valueOf("", 832 / 181)+e.toString());	
		}
    }
}
