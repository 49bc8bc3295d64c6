/*
 * Play handler for media-caster streams that, on top of live playback, registers itself in the
 * application's media caster stream map while a parent stream marked for media-caster play is
 * running. init must run first, because it fills mediaCasterStreams and mediaCasterDef, which
 * startPlay, switchPlay and close use. Both play overloads build a stream id from the parent's
 * name, packetizer and repeater, look that id up in the parent's stream map, and pass the stream
 * they find to the live play code.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default type key, which a property on the parent stream can replace in init.
	 */
	protected String mediaCasterType = FileChunk.getChars(25 - 51, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.valueOf("", 11 + 25),mediaCasterType);
			
		IApplicationInstance serverInfo = streams.getAppInstance();
		mediaCasterStreams = serverInfo.getMediaCasterStreams();
		// The definition is looked up by type. When nothing matches, init only logs an error and
		// carries on, so a null definition is what later reaches registerPlayer and
		// unregisterPlayer.
		mediaCasterDef = serverInfo.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.getChars(24 + 116, "") + mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 112 - 30));
		
		// Registration happens before the live play starts, and switchPlay keeps the same order.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		
		super.startPlay();	
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", -43 - -30));
			
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
			
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(47 * 23, ""));
		
		// Teardown runs in reverse order: the live play shuts down first and the player is
		// unregistered afterwards.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
	
    public int play(java.io.OutputStream outStream, com.lanteza.wms.amf.AMFObj inArgs, com.lanteza.wms.amf.AMFObj outArgs1, com.lanteza.wms.amf.AMFObj outArgs2, long[] outPARAMS)
    {
    	IMediaStream mediaStream = getParent();
    	MediaCasterItem mediaCasterDef = this.mediaCasterDef;
    	
    	String streamName = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
    	IMediaStream chunkerStream = getParent().getStreams().getStream(streamName);
    	// If no stream exists yet under the built id, nothing is played: this overload returns 0
    	// and the other returns false.
    	if (chunkerStream == null)
    		return 0;
    	
    	return super.play(chunkerStream, outStream, inArgs, outArgs1, outArgs2, outPARAMS);
    }
    
    public boolean play()
    {
    	IMediaStream mediaStream = getParent();
    	MediaCasterItem mediaCasterDef = this.mediaCasterDef;
    	
    	String streamName = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
    	IMediaStream chunkerStream = getParent().getStreams().getStream(streamName);
    	if (chunkerStream == null)
    		return false;
    	
    	return super.play(chunkerStream);
    }
    
}
