/*
 * Holds per-application settings for Cupertino DVR playback, read from properties. Each setting
 * falls back to its field default when the properties are null or empty, or when a key is absent.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;

	public boolean useGzip = true;
	public int gzipThreshold = 4000;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		if (props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean(Base64.valueOf("", 99 - 78), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(FileChunk.getChars(21*47, ""), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(Base64.valueOf("", 17*15), useGzip);
			gzipThreshold = props.getPropertyInt(FileChunk.getChars(9+70, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(FileChunk.getChars(-16-(-37), ""), allowCaching);
			
			onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.getChars(115+18, ""), onChunkStartResetCounter);
		}
	}
	
	/**
	 * Declared after the constructor, but Java runs field initializers before the constructor
	 * body, so the value read from properties is kept.
	 */
	public boolean onChunkStartResetCounter = false;	
	
	public boolean allowCaching = false;
}
