/*
 * A live play handler whose player is chosen only when repeating starts. init installs a
 * placeholder player, and initLiveStreamRepeating later goes from the parent's stream map to the
 * application instance, its virtual host and the packetizer list. It then takes the repeater
 * player class named by the packetizer definition, instantiates it by reflection and swaps it in.
 * Whenever a step comes up empty or fails, the placeholder player stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{	
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// use a dummy player for now
		player = new NullLivePlayer();
		// Setting the placeholder first means the player field is already non-null when the base
		// init runs.
		super.init(parent, streams);
	}

	// create the real player from the packetizer definition and connect it
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerName)
	{
		// Base setup always runs first, even when a later lookup returns early.
		super.initLiveStreamRepeating(streamName, liveStreamPacketizerName);
		
		try
		{
			// find the live player
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// The instance is reached through the parent stream's map, and a null instance, host
			// or list returns without logging.
			if(appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if(vhost == null)
				return;
				
			LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
			if(list == null)
				return;

			LiveStreamPacketizerItem item = list.getLiveStreamPacketizerDef(liveStreamPacketizerName);
			if(item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(-30 - 50, "")+liveStreamPacketizerName);
				return;
			}
			
			
			String className = item.getLiveRepeaterPlayerClass();
			if(className == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.valueOf("", 53 - -8)+className);			
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.valueOf("", 37 * 3)+className);
			
			ILivePlayer driver = null;
			try
			{
				Class myclass = Class.forName(className);
				if(myclass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.valueOf("", 857 / 140)+className);			
					return;
				}
				// The class needs a public no-argument constructor; load, construct and cast
				// errors are caught below, logged, and leave driver null.
				driver = (ILivePlayer)myclass.newInstance();
			}
			catch(Exception e)
			{
				// make sure you have a valid driver class and appropriate library is on class path.
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.getChars(278 / 73, "")+e.toString());
			}				
			
			// make sure we have an object
			if(driver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.valueOf("", -30 - -34)+className);
				return;
			}
				
			// use the new driver
			player = driver;
			// The new player receives this handler's parent and streams fields. An exception from
			// its init is logged by the outer catch after player has already been replaced.
			player.init(this.parent, this.streams);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.valueOf("", 29 * 23)+e.toString());
		}
	}		
}
