/*
 * Indexes caption entries by start time in a sorted map. Of entries sharing a start time, the last
 * one wins, and a null list gives an empty set.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	private SortedMap<Long, TimedTextAMF> entries = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<TimedTextAMF> entries)
	{
		if (entries != null)
		{
			for (TimedTextAMF entry : entries)
				this.entries.put(entry.getStartTime(), entry);
		}
	}

	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return entries;
	}
}
