package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// the repeater steps of one track (8 audio, 9 video) in sequence order, guarded by the packetizer's repeater lock
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long lastSequence = -1;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			// an item with no type set takes this list's type
			if (item.getType() == 0)
				item.setType(type);
			// sequences start at 0 and rise by one per item under the lock, so readers can resume
			// after the last sequence they saw
			lastSequence++;
			item.setSequence(lastSequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			// -1 while nothing has been added
			return lastSequence;
		}
	}

	// the items after the given sequence number
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > sequence)
					list.add(item);
			}
		}
	}

	// drop the oldest items up to the start of the first fragment still needed: at least minFragmentCount fragments and
	// the fragments that start within targetDuration (milliseconds) of lastFragmentStartTimecode (100ns units) are kept
	public void trim(int minFragmentCount, int targetDuration, long lastFragmentStartTimecode)
	{
		if (lastFragmentStartTimecode < 0)
			return;

		synchronized(lock)
		{
			List<Integer> startIndexes = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).getRepeaterType() == 1)
					startIndexes.add(new Integer(i));
			}
			// nothing is trimmed while the list holds no more than minFragmentCount fragment
			// starts
			if (startIndexes.size() <= minFragmentCount)
				return;

			// milliseconds times 10000 gives 100ns units, so 6000 ms is 60,000,000
			long cutoff = lastFragmentStartTimecode - (targetDuration * 10000L);
			// the starts of the last minFragmentCount fragments, and at least the last one, are
			// always kept
			int keepFrom = startIndexes.get(startIndexes.size() - Math.max(minFragmentCount, 1)).intValue();
			for (Integer startIndex : startIndexes)
			{
				if (items.get(startIndex.intValue()).getStartTime() >= cutoff)
				{
					keepFrom = Math.min(keepFrom, startIndex.intValue());
					break;
				}
			}
			// sequence numbers are unchanged by the removal, so getRepeaterItems still filters
			// correctly
			if (keepFrom > 0)
				items.subList(0, keepFrom).clear();
		}
	}
}
