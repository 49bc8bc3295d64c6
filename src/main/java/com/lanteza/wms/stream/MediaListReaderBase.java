/*
 * Abstract base for readers of media lists: init stores the application instance, stream, base
 * path, media name, extension and HTTP session in protected fields for subclasses, which implement
 * properties, open, close, open state and the MediaList getter.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected IHTTPStreamerSession httpSession = null;
	/**
	 * Lock object shared with subclasses; nothing in this class synchronizes on it.
	 */
	protected Object lock = new Object();

	/**
	 * Only assigns fields and accepts nulls; it opens nothing, so open must still be called.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.httpSession = httpSession;
	}

	public abstract void setProperties(WMSProperties properties);

	public abstract void open(String streamName, String query);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract MediaList getMediaList();
}
