/*
 * Names one timed-text type and carries properties about it. The property methods delegate to one
 * WMSProperties instance, which getProperties returns directly, so changes made through either
 * path are shared.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> thisClass = TimedTextTypeItem.class;
	private String name = null;
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextTypeItem(String name)
	{
		super();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Nothing here locks, so concurrent writers must coordinate among themselves.
	 */
	public void setProperty(String key, String val)
	{
		this.properties.setProperty(key, val);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(Base64.valueOf("", 1299 / 192), Base64.valueOf("", 35 * 55), name);
	}
}
