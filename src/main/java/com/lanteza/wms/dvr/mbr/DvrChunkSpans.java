/*
 * Collects, for one store identified by name, its spans of recorded time in the order they were
 * added, a sorted set of the gaps between them and a bitrate. getSpansAndGaps merges spans and
 * gaps into one time-ordered list on a chosen time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of continuous time of one store of a playlist alignment, with the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * A TreeSet, so gaps are kept in DvrSpanGap order, and a gap that compares equal to one
	 * already present is not added.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Kept in insertion order with no sorting, so callers must add spans in start order.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		// Returns null for no spans rather than throwing.
		if (spans.isEmpty())
			return null;
		return spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		if (spans.isEmpty())
			return null;
		return spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		// Returns the live list, so changes made through it change these spans.
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Any time scale other than packet or UTC, null included, falls back to dvrTime.
	 */
	private final long getStartTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	/**
	 * Returns the spans and the gaps in order of their start time on the given time scale.
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);

		int gapIndex = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanStart = getStartTime(span, timeScale);
			// Places each gap that starts at or before the span start ahead of that span: spans at
			// 0 and 100 and a gap at 100 give span 0, gap 100, span 100.
			while (gapIndex < gapList.size() && gapList.get(gapIndex).startTime <= spanStart)
				result.add(gapList.get(gapIndex++));
			result.add(span);
		}

		// Gaps that start after the last span go at the end; with no spans, every gap is returned.
		while (gapIndex < gapList.size())
			result.add(gapList.get(gapIndex++));

		return result;
	}
}
