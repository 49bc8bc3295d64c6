/*
 * Supplies the bookkeeping half of IRandomAccessReader for subclasses: init stores the application
 * instance, the stream and the naming parts, and position and direction are plain fields.
 * Subclasses still supply open, close, read and the file queries, and they read the protected
 * fields directly.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// A negative position is clamped to 0, so seek(-5) leaves pos at 0; nothing caps pos at
		// the length.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// A null or empty base path yields the media name alone; the extension is never appended
		// here.
		if (basePath == null || basePath.length() == 0)
			return mediaName;
		// Exactly one slash joins the parts: "content" or "content/" with "a.mp4" both give
		// "content/a.mp4".
		return basePath.endsWith("/") ? basePath + mediaName : basePath + "/" + mediaName;
	}
}
