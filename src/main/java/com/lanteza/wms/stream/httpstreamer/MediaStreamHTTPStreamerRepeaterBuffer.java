/*
 * A live stream whose receiver is chosen only when repeating starts. init installs a placeholder
 * receiver, and initLiveStreamRepeating later goes from the stream map to the application
 * instance, its virtual host and the packetizer list. It then reads the repeater receiver class
 * named by the packetizer definition, instantiates it by reflection and swaps it in. Whenever a
 * step comes up empty or fails, the placeholder receiver stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{	
	}
	
	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties streamProperties)
	{
		// use a dummy receiver for now
		liveReceiver = new NullLiveReceiver();		
		// The placeholder is set first, so the field is already non-null when the base init runs.
		super.init(streams, id, streamProperties);
	}

	// create the real receiver from the packetizer definition and connect it
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerName)
	{
		// Base setup runs first, so it is done even when a lookup below returns early.
		super.initLiveStreamRepeating(streamName, liveStreamPacketizerName);
		
		try
		{
			// find the live receiver
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A null instance, host or list ends the method without any log entry.
			if(appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if(vhost == null)
				return;
				
			// let's actually create the buffer driver here
			LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
			if(list == null)
				return;

			LiveStreamPacketizerItem item = list.getLiveStreamPacketizerDef(liveStreamPacketizerName);
			if(item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.valueOf("", 55 * 13)+liveStreamPacketizerName);
				return;
			}
			
			String className = item.getLiveRepeaterReceiverClass();
			if(className == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(49 * 39, "")+className);			
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.valueOf("", 39 - 22)+className);
			
			ILiveReceiver driver = null;
			try
			{
				Class myclass = Class.forName(className);
				if(myclass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(23 + 100, "")+className);			
					return;
				}
				
				// This needs a public no-argument constructor; any load, construct or cast failure
				// is caught below, logged, and leaves driver null.
				driver = (ILiveReceiver)myclass.newInstance();
			}
			catch(Exception e)
			{
				// make sure you have a valid driver class and appropriate library is on class path.
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.valueOf("", -11 - -9)+e.toString());
			}				
			
			// make sure we have an object
			if(driver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(-58 - -33, "")+className);
				return;
			}
				
			// use the new driver
			liveReceiver = driver;
			// If this init throws, the outer catch logs it, but liveReceiver already points at the
			// new driver.
			liveReceiver.init(this);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.valueOf("", 338 / 58)+e.toString());
		}
	}		
}
