package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

// start positions of the atoms that are open while a fragment is written
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	/**
	 * Returns and removes the most recently pushed position; throws IndexOutOfBoundsException when
	 * nothing was pushed.
	 */
	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
