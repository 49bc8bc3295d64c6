package com.lanteza.wms.server;

public class ReleaseInfo
{
	private static final String PROJECT = "Lanteza Media Server";
	private static final String VERSION = "1.0";
	private static final String BUILDNUMBER = "0";

	public static String getProject()
	{
		return PROJECT;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildNumber()
	{
		return BUILDNUMBER;
	}
}
