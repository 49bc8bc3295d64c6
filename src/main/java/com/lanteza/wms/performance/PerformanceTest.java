package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/** A performance test of the configuration: its name, its action and its properties. */
public class PerformanceTest
{
	private String name = null;
	private String action = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Name and action are only stored; the properties start empty and are filled through
	 * getProperties.
	 */
	public PerformanceTest(String name, String action)
	{
		this.name = name;
		this.action = action;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
