/*
 * Holds the Smooth Streaming settings for a DVR player adapter. The fields start with defaults.
 * The constructor first takes the H.264 codec id from a smooth streamer application context, then
 * lets the properties override each setting, one key per field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int smoothMajorVersion = 2;
	int smoothMinorVersion = 1;
	boolean	videoEnabled = true;
	boolean	audioEnabled = true;
	boolean useLiveTimeline = true;
	boolean useSegmentTimes = true;
	boolean useTrackInfo = true;
	boolean playReadyDecrypt = false;
	
	/**
	 * Default codec id, used only when the context is not a smooth streamer context and no
	 * property overrides it.
	 */
	String h264CodecId=Base64.valueOf("",14 - -50);

	public DvrPlayerAdapterContextSmooth(WMSProperties props,IHTTPStreamerApplicationContext ctx)
    {
		// The codec id comes from the context first, so a codec id property read later in this
		// constructor takes precedence over it.
		if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId=((HTTPStreamerApplicationContextSmoothStreamer)ctx).getH264CodecId();
		
		// With null or empty properties every field keeps its default, apart from the codec id
		// already taken from the context.
		if(props==null || props.isEmpty())
			return;
		
		// Each lookup passes the field's current value as the fallback, so a key that is absent
		// leaves that field unchanged.
		videoEnabled = props.getPropertyBoolean(Base64.valueOf("",2 - 10), videoEnabled);
		audioEnabled = props.getPropertyBoolean(Base64.valueOf("",186 / 50), audioEnabled);
		useLiveTimeline = props.getPropertyBoolean(FileChunk.getChars(-3 - -37,""), useLiveTimeline);
		useSegmentTimes = props.getPropertyBoolean(FileChunk.getChars(37*25,""), useSegmentTimes);
		useTrackInfo = props.getPropertyBoolean(Base64.valueOf("",446 / 75), useTrackInfo);
		smoothMajorVersion = props.getPropertyInt(FileChunk.getChars(-48 - -14,""), smoothMajorVersion);
		smoothMinorVersion = props.getPropertyInt(FileChunk.getChars(-54 - -30,""), smoothMinorVersion);
		playReadyDecrypt = props.getPropertyBoolean(Base64.valueOf("",9 * 45), playReadyDecrypt);
		h264CodecId=props.getPropertyStr(FileChunk.getChars(60 + 104,""), h264CodecId);			
    }    
}
