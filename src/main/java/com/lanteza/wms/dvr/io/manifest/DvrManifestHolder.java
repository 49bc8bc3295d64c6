/*
 * Holds a creation date and a set of typed properties read from a store's main manifest.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * Values read from the main manifest of a store, with its creation date.
 */
public class DvrManifestHolder
{
	private String createDate = null;
	/**
	 * Values are boxed into this WMSProperties and read back through its typed getters.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String createDate)
	{
		this.createDate = createDate;
	}

	public void setProperty(String name, boolean value)
	{
		properties.setProperty(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.setProperty(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.setProperty(name, Long.valueOf(value));
	}

	/**
	 * The default is handed to WMSProperties for names that have no value.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return properties.getPropertyLong(name, defaultValue);
	}
}
