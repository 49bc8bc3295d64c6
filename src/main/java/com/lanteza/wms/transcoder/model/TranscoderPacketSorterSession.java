/*
 * Encoder threads call the add methods while this thread's run loop wakes every flushInterval ms
 * and flushes. Every field that run shares with other threads is read and written under lock.
 * Senders are called outside the lock, so a slow publisher does not hold up the producers.
 * shutdown ends the loop, and a last flush(true) then sends everything still queued.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Puts the packets the encoders of a session produce back into timecode order per destination before they are
 * published. Packets are held in timecode order; every flushInterval ms the packets that are bufferSize ms behind
 * the newest source timecode submitted (or that have waited bufferSize ms) are handed to their destination's sender.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	/**
	 * Used both as the longest time in ms a packet may wait and as the timecode lag behind the
	 * newest submitted timecode.
	 */
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = "";
	private boolean running = true;
	private long videoSubmitTimecode = -1;
	private long audioSubmitTimecode = -1;
	private long dataSubmitTimecode = -1;
	private Map<String, LinkedList<TranscoderPacketSorterHolder>> destinationPackets = new HashMap<String, LinkedList<TranscoderPacketSorterHolder>>();

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		synchronized(lock)
		{
			this.bufferSize = bufferSize;
		}
	}

	public void setFlushInterval(int flushInterval)
	{
		synchronized(lock)
		{
			// Values below 1 become 1: wait(0) would wait until notified, so nothing would flush
			// on time, and a negative value makes wait throw.
			this.flushInterval = flushInterval > 0 ? flushInterval : 1;
		}
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			// Only the maximum is kept, so a late or out-of-order timecode never pulls the
			// watermark back.
			if (timecode > videoSubmitTimecode)
				videoSubmitTimecode = timecode;
		}
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			if (timecode > audioSubmitTimecode)
				audioSubmitTimecode = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			if (timecode > dataSubmitTimecode)
				dataSubmitTimecode = timecode;
		}
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			LinkedList<TranscoderPacketSorterHolder> packets = destinationPackets.get(destinationName);
			if (packets == null)
			{
				packets = new LinkedList<TranscoderPacketSorterHolder>();
				destinationPackets.put(destinationName, packets);
			}

			// packets come mostly in order: insert after the last one with a timecode not above this one
			int index = packets.size();
			// For queued timecodes 100,200,300, a new 250 moves index from 3 to 2 and lands
			// between 200 and 300. An equal timecode goes after the packets already queued.
			while (index > 0 && packets.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			packets.add(index, holder);
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			// Wakes run from its wait at once instead of after up to flushInterval ms.
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				try
				{
					// wait releases lock, so producers can add packets meanwhile. An interrupt
					// only ends the wait early.
					lock.wait(flushInterval);
				}
				catch (InterruptedException e)
				{
				}
				if (!running)
					break;
			}
			flush(false);
		}
		// Runs after the loop ends, so queued packets are sent rather than lost.
		flush(true);
	}

	private void flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> readyPackets = new ArrayList<TranscoderPacketSorterHolder>();
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			// One watermark for all media types. While nothing has been submitted it stays -1, and
			// only the age rule below applies.
			long submitTimecode = Math.max(videoSubmitTimecode, Math.max(audioSubmitTimecode, dataSubmitTimecode));
			for (LinkedList<TranscoderPacketSorterHolder> packets : destinationPackets.values())
			{
				while (packets.size() > 0)
				{
					TranscoderPacketSorterHolder holder = packets.getFirst();
					// With bufferSize 750 and watermark 5000, a packet at 4200 is ready (4200 <=
					// 4250), but one at 4300 waits until it has been held 750 ms. Stopping at the
					// first packet that is not ready keeps each destination in order.
					boolean ready = all || (now - holder.systime) >= bufferSize || (submitTimecode >= 0 && holder.packetTimecode <= (submitTimecode - bufferSize));
					if (!ready)
						break;
					readyPackets.add(packets.removeFirst());
				}
			}
		}

		// Sending happens after the lock is released.
		for (TranscoderPacketSorterHolder holder : readyPackets)
		{
			try
			{
				if (holder.sender == null)
					continue;
				// Packets of any other type are taken off the queue without being sent. The
				// senders' boolean results are not checked.
				switch (holder.packetType)
				{
				case IVHost.CONTENTTYPE_AUDIO:
					holder.sender.addAudio(holder);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					holder.sender.addVideo(holder);
					break;
				case IVHost.CONTENTTYPE_DATA:
					holder.sender.addData(holder);
					break;
				}
			}
			catch (Exception e)
			{
				// A failing sender is logged, and the remaining ready packets are still sent.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.flush[" + sorterName + "]: " + e.toString());
			}
		}
	}
}
