/*
 * All three add calls go to one synchronized insert, so audio, video and data share a single queue
 * ordered by absolute timecode; getPackets takes only from its head.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

// holds packets for a delay after their arrival and hands them out in timecode order
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortEntry> pending = new LinkedList<SortEntry>();

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		ListIterator<SortEntry> iter = pending.listIterator(pending.size());
		while (iter.hasPrevious())
		{
			SortEntry entry = iter.previous();
			// Scanning from the tail, the packet lands after the last entry with an equal or lower
			// timecode, so ties keep their arrival order: 10, 20, 30 plus a new 20 gives 10, 20,
			// 20, 30.
			if (entry.packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new SortEntry(packet, arrivalTime));
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long currentTime, int delay)
	{
		List<T> packets = new ArrayList<T>();
		while (!pending.isEmpty())
		{
			SortEntry entry = pending.getFirst();
			// Example: with delay 500 at time 1000, an entry that arrived at 500 is released, but
			// one from 600 waits, and so does everything behind it.
			if (entry.arrivalTime + delay > currentTime)
				break;
			pending.removeFirst();
			packets.add((T)entry.packet);
		}
		return packets;
	}
}
