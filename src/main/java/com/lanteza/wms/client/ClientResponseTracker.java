/*
 * Tracks the sending of one response. incTotalSize grows both the total and the remaining byte
 * counts, while decRemaingSize lowers only the remaining count. Every method synchronizes on the
 * tracker; the two times stay -1 until set, and info holds arbitrary extra values by key.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		// For example, incTotalSize(1000) then decRemaingSize(400) leave 600 remaining and 400
		// sent.
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
