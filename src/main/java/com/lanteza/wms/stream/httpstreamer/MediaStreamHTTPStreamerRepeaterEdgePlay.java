/*
 * A live play handler that ties playback to a media caster. init reads the caster type from the
 * parent's properties, with the field's default as the fallback. It also looks up the matching
 * caster definition on the virtual host and keeps the application's caster stream map. startPlay
 * and switchPlay register this player with that map before the base play call, and close
 * unregisters it after the base close. Each of these happens only when the parent stream is in
 * media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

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
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = FileChunk.getChars(-44 - 48, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		WMSProperties props = getParent().getProperties();
		if(props != null)
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(583 / 94, ""), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The definition can be null. That is logged, and the same null is later passed to
		// registerPlayer and unregisterPlayer.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.getChars(107 / 32, "")+mediaCasterType);
		
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 4 + 121));
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);			
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 127 - 89));
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);			
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 53 * 25));
		super.close();
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);			
	}
}
