/*
 * Settings for the media caster network layer: a processor count and a HostPortConfig, which has
 * no setter and is returned by reference.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings
{
	/**
	 * This is read from Runtime once per instance, so it reflects the processors available when
	 * the settings object is built.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
