/*
 * Base for transcoders that keeps the init arguments and builds one properties set from the
 * definition and the application instance.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamNameAlias = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Starts empty and is only added to, so a second init merges into what the first one put
	 * there.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		this.streamName = streamName;
		this.streamNameAlias = streamNameAlias;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = item;

		// The definition's properties are copied first and the application's transcoder properties
		// second, so the application's entries are written last. The stream argument is not kept.
		if (item != null)
			properties.putAll(item.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
