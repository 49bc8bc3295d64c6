package com.lanteza.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The fragments of one packet or media fragment in order, with the total of their lengths. */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// The length is added once. Changing a fragment's len later, or changing the list from
		// getFragmentsInternal, leaves size stale.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// The same fragment objects are shared, not copied.
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	/** The fragments, read only: the list's size is kept with it. */
	public List<IPacketFragment> getFragments()
	{
		return Collections.unmodifiableList(fragments);
	}

	/** The list itself, without a wrapper. */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/** Without forceCopy a single fragment that spans its whole array is handed back as it is. */
	public byte[] toByteArray(boolean forceCopy)
	{
		if (!forceCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// The returned array is the fragment's own, so writes to it change the fragment.
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		// Sized from size, so the fragments' lengths must still sum to it.
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
