/*
 * Holds this streaming mode's per-application settings: a flag for debugging fragment request
 * errors, plus the cache-control strings for playlist and media-chunk responses. Defaults are set
 * at construction and replaced in init from the context's properties, so the getters return
 * configured values only after init has run. The setters can override them later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;

	private String cacheControlPlaylist = FileChunk.getChars(49 - 28, "");
	private String cacheControlMediaChunk = FileChunk.getChars(1367 / 218, "");

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem applicationContextCfg)
	{
		super.init(appInstance, applicationContextCfg);
		
		WMSProperties props = getProperties();
		
		// Each lookup passes the current field value as its default, so a missing property keeps
		// the built-in value rather than turning false or null.
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.valueOf("", 59 - -34), sanjoseDebugFragmentRequestErrors);

		cacheControlPlaylist = props.getPropertyStr(Base64.valueOf("", 18 + 66), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.valueOf("", -60 - 8), cacheControlMediaChunk);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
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
}
