/*
 * Collects what one write pass produced: packet counts per track, whether the end was hit, the
 * first and last timecodes, and a total size. reset sets every field back to zero, false or -1 so
 * the object can be reused.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;

	public void reset()
	{
		hitEnd = false;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call also fixes firstTC: calls with 100, 140 and 180 leave firstTC 100 and
		// lastTC 180. A negative value leaves firstTC still open.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
