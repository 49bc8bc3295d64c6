/*
 * Keeps one track's finished fragments sorted by start timecode behind one lock. Every accessor
 * takes that lock, and getLock hands it to callers. Fragments arrive through addFragment, and trim
 * drops the oldest once the buffer target is covered. The readers report time ranges, per-fragment
 * start and stop pairs, the newest fragment's media info and one fragment's bytes. Target
 * durations are milliseconds, multiplied by 10000 to compare with the 100ns timecodes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// the finished fragments of one track (8 audio, 9 video, 18 data) by start timecode (100ns units);
// durations and targets are set in milliseconds
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * The default of 50000 ms becomes 500000000 in 100ns units once trim scales it.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// An out-of-order or repeated start only logs a warning. The put still happens, so a
			// repeated start replaces the earlier fragment.
			if (fragments.size() > 0 && startTimecode <= fragments.lastKey().longValue())
				WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).warn("SmoothStreamingFragments.addFragment["+contextStr+"]: type "+type+": start "+startTimecode+" <= last start "+fragments.lastKey());
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	// drop the oldest fragments while the ones after them still reach back the buffer target from the given time
	public void trim(long pendingTimecode)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return;

			// A pending timecode of zero or less falls back to the newest start.
			long refTimecode = pendingTimecode > 0 ? pendingTimecode : fragments.lastKey().longValue();
			long targetDuration = smoothBufferTargetDuration * 10000L;
			// At least the larger of the minimum count and 1 fragments stay, so the tailMap lookup
			// always finds a second key.
			while (fragments.size() > Math.max(smoothBufferMinFragmentCount, 1))
			{
				Long firstKey = fragments.firstKey();
				long secondStart = fragments.tailMap(new Long(firstKey.longValue() + 1)).firstKey().longValue();
				// Example: a 10000 ms target gives 100000000, with ref 150000000, starts 0,
				// 50000000, 100000000 and 150000000, and minimum count 2. Then 150000000 minus
				// 50000000 is not below the target, so the fragment at 0 goes. Next, 150000000
				// minus 100000000 is below it, so the loop stops.
				if ((refTimecode - secondStart) < targetDuration)
					break;
				fragments.remove(firstKey);
			}
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 stands for no fragments held.
			if (fragments.size() <= 0)
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	// sum of the held fragment durations (100ns units)
	public long getDuration()
	{
		synchronized(lock)
		{
			long duration = 0;
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
			return duration;
		}
	}

	// [first start, last stop, span of the last minCount fragments] or null when empty
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;

			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			SmoothStreamingFragment last = list.get(list.size() - 1);
			// A minCount below 1 counts as 1, and a count beyond what is held clamps to the first
			// fragment: 10 fragments and minCount 4 give index 6.
			int minIndex = Math.max(0, list.size() - Math.max(minCount, 1));

			long[] times = new long[3];
			times[0] = list.get(0).getStartTimecode();
			times[1] = last.getStopTimecode();
			// The third value spans from that fragment's start to the newest stop.
			times[2] = last.getStopTimecode() - list.get(minIndex).getStartTimecode();
			return times;
		}
	}

	// {start, stop} of each fragment that lies in [startTimecode, stopTimecode], extended back to minCount fragments
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> times = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int firstIndex = -1;
			int lastIndex = -1;
			// Finds the first and last fragment lying wholly inside the range. Every fragment from
			// the first match to the last is returned.
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				if (fragment.getStartTimecode() >= startTimecode && fragment.getStopTimecode() <= stopTimecode)
				{
					if (firstIndex < 0)
						firstIndex = i;
					lastIndex = i;
				}
			}

			// With no fragment inside the range, the newest fragment that ends by stopTimecode
			// stands alone. If none ends by then, the list comes back empty.
			if (lastIndex < 0)
			{
				for (int i = list.size() - 1; i >= 0; i--)
				{
					if (list.get(i).getStopTimecode() <= stopTimecode)
					{
						lastIndex = i;
						break;
					}
				}
				if (lastIndex < 0)
					return times;
				firstIndex = lastIndex;
			}

			// Reaches back until minCount fragments are covered or the oldest is reached: a lone
			// match at index 5 with minCount 3 returns indexes 3 to 5.
			while (firstIndex > 0 && (lastIndex - firstIndex + 1) < minCount)
				firstIndex--;

			for (int i = firstIndex; i <= lastIndex; i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				times.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return times;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;
			// Media info comes from the newest fragment only.
			return fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly)
	{
		return getFragmentBytes(timecode, infoOnly, 0);
	}

	// the fragment that starts at timecode (or within tolerance milliseconds of it); infoOnly: the moof box alone
	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			// Tries an exact start first; tolerance applies only when that lookup misses.
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && tolerance > 0)
			{
				// Tolerance is in milliseconds times 10000, so 200 ms allows 2000000 units. The
				// nearest start wins, and on a tie the earlier key, because the comparison is
				// strict.
				long maxDiff = tolerance * 10000L;
				long bestDiff = -1;
				for (Map.Entry<Long, SmoothStreamingFragment> entry : fragments.entrySet())
				{
					long diff = Math.abs(entry.getKey().longValue() - timecode);
					if (diff <= maxDiff && (bestDiff < 0 || diff < bestDiff))
					{
						bestDiff = diff;
						fragment = entry.getValue();
					}
				}
			}
		}
		if (fragment == null)
			return null;

		PacketFragmentList result = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		if (infoOnly)
		{
			// the header ends with the 8 byte mdat box header
			if (parts.size() > 0)
			{
				IPacketFragment header = parts.get(0);
				// A header of 8 bytes or less leaves the list empty, yet the start and duration
				// below are still set.
				if (header.getLen() > 8)
					result.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
			}
		}
		else
			result.addPacketFragments(fragment.getFragmentList());

		result.setStartTime(fragment.getStartTimecode());
		// The duration is stop minus start, not the fragment's stored duration.
		result.setDuration(fragment.getStopTimecode() - fragment.getStartTimecode());
		return result;
	}
}
