/*
 * Holds the limits a reader applies to one write: a maximum timecode, a bit mask of the video
 * frame types to let through, audio filter and skip flags, and a chunk size. reset restores every
 * default except chunkSize, which keeps its last set value.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	// frame type of the FLV video byte: 1 key, 2 inter, 3 disposable; the filter holds one bit a type
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte & 0xF0) >> 4;
		if (frameType < 1 || frameType > 3)
			return true;
		// Example: filter 7 passes all three types. Filter 1 passes only key frames, so a byte of
		// 0x27 (type 2) is rejected. Any frame type outside 1 to 3 is always let through.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
