package com.lanteza.wms.rtp.depacketizer;

import java.util.Map;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Listener for RTCP events. Depacketizers set its timecode provider before adding it to their RTCP
 * handler.
 */
public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> itemMap);
}
