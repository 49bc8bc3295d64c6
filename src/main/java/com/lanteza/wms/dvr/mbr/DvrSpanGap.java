/*
 * A gap between two times on one time scale, ordered by start time so TreeSets keep gaps sorted.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale	= IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long			startTime	= 0;
	public long			endTime	= 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Gaps with equal start times compare as equal, so a TreeSet holds only the first one added.
	 */
	public int compareTo(DvrSpanGap g)
	{
		return Long.compare(this.startTime, g.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(27 - 20, ""), startTime, endTime, timeScale);
	}

}
