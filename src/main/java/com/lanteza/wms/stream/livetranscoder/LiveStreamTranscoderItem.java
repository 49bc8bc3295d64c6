/*
 * Describes one transcoder definition: its name, the class to instantiate, an optional
 * description, and properties that LiveStreamTranscoderBase copies at init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Joins the fields with spaces; a null name or class appears as the word null.
		return name + " " + description + " " + baseClass + " " + properties;
	}
}
