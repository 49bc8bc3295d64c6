/*
 * Tracks the bytes and packets of one response that are still to be sent. incTotalSize adds to
 * both the running total and the remaining count and returns the new remaining count, which
 * decRemaingSize then lowers as data goes out. The send and complete times hold -1 until they are
 * set.
 */
package com.lanteza.wms.rtp.model;

public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
