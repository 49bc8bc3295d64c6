/*
 * Describes one timed-text output by name, timed-text type and node type, all fixed at
 * construction, plus a property set for further settings.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	private String name = null;
	private String timedTextType = null;
	private String nodeType = null;
	/**
	 * Created empty per item and returned by reference, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String nodeType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.nodeType = nodeType;
	}

	public String getName()
	{
		return name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "TimedTextOutputTypeItem[" + name + " " + timedTextType + " " + nodeType + "]";
	}
}
