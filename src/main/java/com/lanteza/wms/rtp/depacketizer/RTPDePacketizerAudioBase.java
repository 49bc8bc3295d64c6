/*
 * Abstract base for audio depacketizers that adds one helper for writing a finished packet. The
 * helper converts the packet's RTP timecode to synced milliseconds through the inherited RTCP
 * handler and writes it to the track; init only delegates to the parent.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerRegisterItem)
	{
		super.init(rtpContext, dePacketizerRegisterItem);
	}

	/**
	 * A non-positive track timescale is handled by the conversion's 1000 fallback. Any failure is
	 * logged with a stack trace and not rethrown, so only this packet is lost.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isStartTimecode) {
		try {
			int timeScale = track.getTimescale();
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
			if (debugLog) packet.setDebugLog(true);
			packet.write(track, timecode, isStartTimecode);
		} catch (Exception ex) {

			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(
					Base64.valueOf("", 1505) + ex.toString());
			ex.printStackTrace();
		}
	}
}
