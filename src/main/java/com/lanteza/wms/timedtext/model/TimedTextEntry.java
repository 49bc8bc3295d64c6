/*
 * Holds one caption cue between a start and end time, carrying either text or typed binary data
 * depending on the constructor. The text constructor leaves the type 0 and no bytes. The binary
 * constructor leaves text null. toString prints only the part that is set.
 */
package com.lanteza.wms.timedtext.model;

public class TimedTextEntry
{
	private long startTime = 0;
	private long endTime = 0;
	private String text = null;
	private int dataType = 0;
	private byte[] binaryData = null;

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public TimedTextEntry(long startTime, long endTime, int dataType, byte[] binaryData)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.dataType = dataType;
		this.binaryData = binaryData;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public String toString()
	{
		return "TimedTextEntry[" + startTime + "-" + endTime + " type:" + dataType + (text != null ? " text:" + text : "") + (binaryData != null ? " bytes:" + binaryData.length : "") + "]";
	}
}
