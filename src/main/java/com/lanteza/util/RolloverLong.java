package com.lanteza.util;

/**
 * A counter of the given bit width (an RTP or MPEG-TS timestamp) extended to a long: each set() takes the
 * low bits and carries a wrap into the high bits.
 */
public class RolloverLong
{
	private long mask;
	private long range;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	public long get()
	{
		return value;
	}

	public void set(long newValue)
	{
		newValue &= mask;
		long high = value & ~mask;
		if (isSet)
		{
			long diff = newValue - (value & mask);
			// A jump of over half the range counts as a wrap: with 8 bits, 250 then set(5) gives
			// 261, and set(250) after that returns to 250.
			if (diff < -(range / 2))
				high += range;
			else if (diff > range / 2 && high >= range)
				high -= range;
		}
		value = high | newValue;
		isSet = true;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}
}
