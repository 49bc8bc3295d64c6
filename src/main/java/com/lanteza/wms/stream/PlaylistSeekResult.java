/*
 * Carries the outcome of a seek within a playlist: the requested timecode, the timecode, packet
 * type and track count that were found, and reader stream positions for the general result and the
 * video result. Both result timecodes start equal to the search timecode, so a seek that never
 * stores a result reports the requested position back.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private int resultPacketType = 0;
	private int resultTrackCount = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	/**
	 * Sets the general result in one step; the video timecode and the video position keep their
	 * values and are set separately.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultPacketType, int resultTrackCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultPacketType = resultPacketType;
		this.resultTrackCount = resultTrackCount;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
