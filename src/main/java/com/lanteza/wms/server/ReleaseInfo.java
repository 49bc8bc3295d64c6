package com.lanteza.wms.server;

import com.lanteza.wms.stream.MediaStreamBase;

public class ReleaseInfo
{
	/**
	 * Both values are logged in the first line Server writes after logging starts.
	 */
	private static final String VERSION = "1.0";
	private static final String BUILDNUMBER = "0";

	// the product name is the licence's hidden name, as the other header lines of the same callers use it
	public static String getProject()
	{
		return MediaStreamBase.p;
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
