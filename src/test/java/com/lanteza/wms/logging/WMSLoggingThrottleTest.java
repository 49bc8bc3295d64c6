package com.lanteza.wms.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The RTP depacketizers let a repeating warning through the throttle at most once an interval. */
public class WMSLoggingThrottleTest
{
	@Test
	public void onceAnInterval() throws Exception
	{
		WMSLoggingThrottle throttle = new WMSLoggingThrottle();
		assertTrue(throttle.doLog());
		assertFalse(throttle.doLog());
		assertFalse(throttle.doLog());
		// Sleeping 50 ms past the interval puts the next call in a new interval. Timing on a slow
		// machine can still affect the result.
		Thread.sleep(WMSLoggingThrottle.DEFAULT_INTERVAL + 50);
		assertTrue(throttle.doLog());
		assertFalse(throttle.doLog());
	}
}
