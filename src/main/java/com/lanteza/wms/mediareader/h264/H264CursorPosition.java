/*
 * Snapshot of the three track cursors, holding a sample index and an end flag per track. The
 * fields are package-private so H264Cursor can read them directly when restoring.
 */
package com.lanteza.wms.mediareader.h264;

// saved position of an H264Cursor
public class H264CursorPosition
{
	/**
	 * These defaults mean no sample and ended, though the only constructor overwrites all six.
	 */
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;

	public H264CursorPosition(long videoSample, boolean videoAtEnd, long audioSample, boolean audioAtEnd, long dataSample, boolean dataAtEnd)
	{
		this.videoSample = videoSample;
		this.videoAtEnd = videoAtEnd;
		this.audioSample = audioSample;
		this.audioAtEnd = audioAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
	}
}
