/*
 * Declares a strategy, set up with a store, that derives a UTC time from a reference timecode and
 * the timecodes and first packets of audio and video.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long referenceTimecode, long audioTimecode, long audioFirstPacketTimecode, AMFPacket firstAudioPacket, long videoTimecode, long videoFirstPacketTimecode, AMFPacket firstVideoPacket);
}
