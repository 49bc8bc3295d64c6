/*
 * Holds one language's AMF captions in a list kept sorted by start time, along with the track
 * index it uses. It converts between caption sample numbers, timecodes and sizes. All list access
 * is synchronized on the object.
 */
package com.lanteza.wms.timedtext.amf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TimedTextLanguageRenditionAMF
{
	private String languageId = null;
	/**
	 * Stays -1 until a track index is set.
	 */
	private int trackIndex = -1;
	private List<TimedTextAMF> entries = new ArrayList<TimedTextAMF>();

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		this.languageId = languageId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	// keeps the entries ordered by start time
	public synchronized void addTimedText(List<TimedTextAMF> timedText)
	{
		if (timedText == null)
			return;
		for (TimedTextAMF entry : timedText)
		{
			// Scans back from the end past any later start. For example, starts 0, 2000, 4000 put
			// 3000 at index 2. An equal start goes after the existing entries, so ties keep
			// arrival order.
			int pos = entries.size();
			while (pos > 0 && entries.get(pos - 1).getStartTime() > entry.getStartTime())
				pos--;
			entries.add(pos, entry);
		}
	}

	public synchronized int getNumberCaptions()
	{
		return entries.size();
	}

	// the entries starting within the window
	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		List<TimedTextAMF> ret = new ArrayList<TimedTextAMF>();
		for (TimedTextAMF entry : entries)
		{
			// Because the list is sorted, the scan stops at the first start past endTime. Both
			// bounds are inclusive.
			if (entry.getStartTime() > endTime)
				break;
			if (entry.getStartTime() >= startTime)
				ret.add(entry);
		}
		return ret;
	}

	// caption samples are numbered in start time order, in milliseconds
	public synchronized long sampleToTimecode(long sample)
	{
		// A sample outside the list gives 0.
		if (sample < 0 || sample >= entries.size())
			return 0;
		return entries.get((int)sample).getStartTime();
	}

	public synchronized long sampleToSize(int sample)
	{
		if (sample < 0 || sample >= entries.size())
			return 0;
		String text = entries.get(sample).getText();
		// The size is the UTF-8 byte count of the text, e.g. "é" counts 2.
		return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
	}

	public synchronized long timecodeToSample(long timecode)
	{
		// Finds the last sample whose start is at or before the timecode. For example, starts 0,
		// 2000, 4000 at 3000 give sample 1. An empty list or an earlier timecode gives 0.
		long sample = 0;
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getStartTime() > timecode)
				break;
			sample = i;
		}
		return sample;
	}
}
