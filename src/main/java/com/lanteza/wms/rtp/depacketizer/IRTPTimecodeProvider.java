package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	/**
	 * The implementations here return -1 until RTCP time sync is ready for the track.
	 */
	public long getAdjTimecode(RTPTrack track);
}
