/*
 * Holds application-level settings for the DVR chunk HTTP streamer: a flag for debugging fragment
 * request errors and a cache control value. Both start with defaults and are replaced from the
 * application properties during init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{	
	private boolean debugFragmentRequestErrors = false;
	private String cacheControl = Base64.valueOf("", 889 / 188);
	
	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem options)
	{
		super.init(appInstance, options);
		
		// The current field values act as defaults when the properties are absent, and super.init
		// runs first.
		debugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.getChars(23 * 33, ""), debugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(FileChunk.getChars(109 - 90, ""), cacheControl);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}


	public void setDvrChunkDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}
	
	

}
