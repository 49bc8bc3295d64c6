package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The RTP and MPEG-TS depacketizers keep their 32 and 33 bit timestamps in RolloverLong. */
public class RolloverLongTest
{
	@Test
	public void rtpTimestampWrapsForwardAndLatePacketsStayBefore()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, ts.get());
		ts.set(0x00000100L);
		// A drop from near the top to a low value counts as a wrap: 0x100 + 2^32 = 0x100000100.
		assertEquals(0x100000100L, ts.get());
		// a late packet from before the wrap
		ts.set(0xFFFFFFF0L);
		// 0xFFFFFFF0 lies just behind the wrap, so it maps back to the previous cycle instead of
		// jumping ahead.
		assertEquals(0xFFFFFFF0L, ts.get());
		ts.set(0x00000200L);
		assertEquals(0x100000200L, ts.get());
		ts.set(0x7FFFFFFFL);
		// 0x7FFFFFFF is under half the range ahead of 0x200, so it stays in the current cycle.
		assertEquals(0x17FFFFFFFL, ts.get());
	}

	@Test
	public void mpegTsHighBitsSetBeforeTheFirstValue()
	{
		RolloverLong ts = new RolloverLong(33);
		ts.setHighBits(0x600000000L);
		ts.set(0x1FFFFFF00L);
		// High bits set before the first value become its base: 0x600000000 + 0x1FFFFFF00 =
		// 0x7FFFFFF00.
		assertEquals(0x7FFFFFF00L, ts.get());
		ts.set(0x100L);
		assertEquals(0x800000100L, ts.get());

		ts.setAbs(5);
		ts.set(7);
		// After setAbs, the next value is taken as it is, with no wrap added.
		assertEquals(7, ts.get());
	}
}
