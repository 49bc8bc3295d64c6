package com.lanteza.wms.logging;

/** Lets a repeating log message through at most once per interval. */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 1000;

	private long interval = DEFAULT_INTERVAL;
	/**
	 * Negative until the first call, which always passes. If the clock is set back, logging is
	 * blocked until it catches up.
	 */
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
