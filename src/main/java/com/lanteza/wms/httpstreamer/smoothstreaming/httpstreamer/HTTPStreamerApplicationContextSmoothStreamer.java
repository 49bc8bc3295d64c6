/*
 * Holds the Smooth Streaming settings for one application: playlist start duration, key-frame
 * alignment tolerance, SMIL bitrate use, the H.264 codec id, three cache-control values and an
 * authentication handler. Each field starts with a built-in default. init then overrides each one
 * from the application's properties and builds the authentication handler from the configured
 * method. Other code reads the results through the getters, and the setters let them be changed
 * later.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of minPlaylistStartDuration; init may replace it from the properties.
	 */
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public final static String CODECID_VIDEO_H264_H264 = "";
	public final static String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Starting value of the tolerance; init may replace it from the properties.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	/**
	 * The codec id and cache-control defaults come from FileChunk.getChars lookups rather than
	 * literals; the values from init, when set, take their place.
	 */
	private String h264CodecId = FileChunk.getChars(15 - 46, "");
	
	private String cacheControlPlaylist = FileChunk.getChars(24 - 38, "");
	private String cacheControlMediaChunk = FileChunk.getChars(75+32,"");
	private String cacheControlDataChunk = FileChunk.getChars(122+101,"");
	
	private IAuthenticate authenticateHandler = null;
	/**
	 * Method name passed to AuthenticationFactory in init; no setter exists for it, so changing it
	 * afterwards cannot rebuild the handler.
	 */
	private String authenticateMethod = Base64.valueOf("", 788 / 118);
	
	/**
	 * Each property read passes the field's current value as the fallback, so a property that is
	 * not set keeps the default written above.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamer)
	{
		super.init(appInstance, httpStreamer);
		// Read only after super.init, because the properties are fetched from the base context
		// that super.init has just set up.
		WMSProperties props = getProperties();
		minPlaylistStartDuration = props.getPropertyInt(Base64.valueOf("", 63 - 61), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.valueOf("", 597 / 157), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.getChars(833 / 156, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.valueOf("", 402 / 73), h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.getChars(47 - 36, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.valueOf("", 35 - -11), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(FileChunk.getChars(1415 / 208, ""), cacheControlDataChunk);
		
		// The method must be read before the factory call below, so the handler is built for the
		// configured method and not for the default one.
		authenticateMethod = props.getPropertyStr(Base64.valueOf("", 5 - -29), authenticateMethod);
		// The handler is tied to the application's virtual host; setAuthenticateHandler can later
		// replace it outright.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticateMethod);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
