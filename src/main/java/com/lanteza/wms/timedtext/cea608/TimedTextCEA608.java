/*
 * Holds one caption's start and end times with its CEA-608 command words. toString reports the
 * number of commands, or 0 when there are none.
 */
package com.lanteza.wms.timedtext.cea608;

public class TimedTextCEA608
{
	private long startTime = 0;
	private long endTime = 0;
	private short[] cea608Commands = null;

	public TimedTextCEA608(long startTime, long endTime, short[] cea608Commands)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.cea608Commands = cea608Commands;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public short[] getCEA608Commands()
	{
		return cea608Commands;
	}

	public String toString()
	{
		return "TimedTextCEA608[" + startTime + "-" + endTime + " commands:" + (cea608Commands == null ? 0 : cea608Commands.length) + "]";
	}
}
