/*
 * Holds fast-play parameters: a multiplier defaulting to 1.0, a direction defaulting to 1, and a
 * start timecode and start offset, both 0 until set.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
