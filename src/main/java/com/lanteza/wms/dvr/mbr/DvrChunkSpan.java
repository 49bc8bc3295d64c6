/*
 * Extends a time-map record with a range of chunk indexes and a duration in milliseconds. toString
 * adds the duration to each of the three timecodes to show the start and end of the span in
 * seconds.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long _startIndex, long _endIndex, long _duration, long _dvrTime, long _packetTimecode, long _utcTimecode)
	{
		super(_dvrTime, _packetTimecode, _utcTimecode);
		startIndex = _startIndex;
		endIndex = _endIndex;
		duration = _duration;
	}

	// Create from TimeMapRecords
	public static DvrChunkSpan create(TimeMapRecord rec)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = rec.dvrTime;
		span.packetTimecode = rec.packetTimecode;
		span.utcTimecode = rec.utcTimecode;
		span.name = rec.name;
		return span;
	}

	@Override
	public String toString()
	{
		long durationMs = duration;
		String utcTimeStart = formatSeconds(utcTimecode);
		// The end time is the start plus the duration, e.g. utcTimecode 10000 and duration 2000
		// give an end of 12000 ms, shown as 12.0 seconds.
		String utcTimeEnd = formatSeconds(utcTimecode+durationMs);
		return String.format(Base64.valueOf("",222), startIndex, endIndex, durationMs, (double)packetTimecode/1000.0, (double)(packetTimecode+durationMs)/1000.0, utcTimeStart, utcTimeEnd, (double)dvrTime/1000.0, (double)(dvrTime+durationMs)/1000.0);
	}

	private final String formatSeconds(long millisec)
	{
		// Formats milliseconds as seconds and drops the first 10 characters of the result, so the
		// format string must produce more than 10 characters or substring throws.
		return String.format(FileChunk.getChars(6, ""), (double)millisec/1000.0).substring(10);
	}
}
