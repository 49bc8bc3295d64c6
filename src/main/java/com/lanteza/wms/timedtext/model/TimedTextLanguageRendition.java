/*
 * Holds the timed-text entries of one language in a list kept sorted by start time, so that both
 * lookups can stop scanning at the first entry that starts too late. The list getter and all
 * lookups are synchronized, and the getter hands out a copy.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextLanguageRendition
{
	private String languageId = null;
	private WMSProperties properties = new WMSProperties();
	private List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();

	public TimedTextLanguageRendition(String languageId)
	{
		this.languageId = languageId;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// keeps the entries ordered by start time
	public synchronized void addTimedText(TimedTextEntry entry)
	{
		int pos = entries.size();
		// The walk stops at the first entry whose start is not above the new one, so equal start
		// times keep arrival order; e.g. starts 0,5,9 plus a new 5 gives index 2.
		while (pos > 0 && entries.get(pos - 1).getStartTime() > entry.getStartTime())
			pos--;
		entries.add(pos, entry);
	}

	public synchronized int getNumberCaptions()
	{
		return entries.size();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entries);
	}

	// the last entry showing at the given time
	public synchronized TimedTextEntry getTimedText(long time)
	{
		TimedTextEntry ret = null;
		for (TimedTextEntry entry : entries)
		{
			// Because the list is sorted, no later entry can cover the time either.
			if (entry.getStartTime() > time)
				break;
			// End time is inclusive and later matches overwrite earlier ones; e.g. entries 0-10
			// and 5-8 at time 6 return the second.
			if (entry.getEndTime() >= time)
				ret = entry;
		}
		return ret;
	}

	// the entries starting within the window
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		List<TimedTextEntry> ret = new ArrayList<TimedTextEntry>();
		for (TimedTextEntry entry : entries)
		{
			if (entry.getStartTime() > endTime)
				break;
			// Both window ends are inclusive: with window 10-20, entries starting at 10 and at 20
			// are included.
			if (entry.getStartTime() >= startTime)
				ret.add(entry);
		}
		return ret;
	}

	public String toString()
	{
		return "TimedTextLanguageRendition[" + languageId + " captions:" + getNumberCaptions() + "]";
	}
}
