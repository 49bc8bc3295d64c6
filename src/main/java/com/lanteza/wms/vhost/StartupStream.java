/*
 * Plain holder for one startup stream entry: an application name, a media caster type and a stream
 * name, each readable and replaceable through its own getter and setter pair.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class StartupStream
{
	private String applicationName = FileChunk.getChars(75 + 76, "");
	private String mediaCasterType = FileChunk.getChars(615 / 135, "");
	/**
	 * Stream name starts empty, while the other two fields start with strings returned by
	 * FileChunk.getChars.
	 */
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
