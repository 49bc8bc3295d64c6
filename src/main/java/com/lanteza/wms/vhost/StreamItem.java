/*
 * Describes one stream type by name, description, base class name and play class name, with a
 * WMSProperties bag for extra settings. The property helpers forward straight to that bag, and
 * toString renders the fields followed by every property entry.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created per item and never null unless replaced, so the property helpers below can call it
	 * without checks; getProperties hands out this same object, so changes through either path are
	 * seen by both.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		super();

		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public void setProperty(String key, String val)
	{
		properties.setProperty(key, val);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Field values are joined with strings from FileChunk.getChars and Base64.valueOf; null
		// fields appear as the text "null".
		String str = ""+FileChunk.getChars(615 / 150, "")+name+Base64.valueOf("", -6 - 18)+description+Base64.valueOf("", -29 - 34)+baseClass+FileChunk.getChars(1061 / 250, "")+playClass+Base64.valueOf("", 394 / 68);

		String props = "";
		// Entries are separated by a single space, with none before the first; an empty property
		// bag adds nothing between the field text and the closing string.
		for (String key : (Set<String>)properties.keySet())
		{
			if (props.length()>0)
				props += " ";
			props = props + key + "" + properties.get(key);
		}
		return str+props+FileChunk.getChars(59 * 37, "");
	}
}
