/*
 * Holds one rendition's bitrate key, a second bitrate string, a numeric bitrate, the stream name
 * and extension, per-media bitrates and the content type. SmoothStreamingLivePlaylist orders
 * entries by bitrateNum and stores each entry's position in index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.vhost.IVHost;

// one rendition of a live multi bitrate playlist
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position in the playlist order, with the highest bitrate at 0; the playlist rewrites it on
	 * every put.
	 */
	private int index = 0;
	/**
	 * The key under which the playlist holds this entry. remapBitrates updates it, but put never
	 * sets it.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	/**
	 * Used only for ordering. It is separate from the string key, so the two can disagree.
	 */
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = IVHost.CONTENTTYPE_VIDEO;

	public SmoothStreamingLivePlaylistEntry()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
