/*
 * Holds a stream name and a bitrate, plus the live index passed to the constructor. That index
 * sits in a protected field with no getter, so only this class, its subclasses and its package can
 * reach it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
