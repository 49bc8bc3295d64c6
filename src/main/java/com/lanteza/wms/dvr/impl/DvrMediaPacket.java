package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * One media packet of a DVR chunk, held as a smooth streaming media packet with its 90kHz timecode.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	/**
	 * 90 kHz timecode of the packet, set by DvrPacketConverter.toMediaPacket.
	 */
	private long timecode90 = 0;

	/**
	 * The smooth packet must be non-null, because packetsToBytes and computeBitrate read it
	 * without a check.
	 */
	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
