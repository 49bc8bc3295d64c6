/*
 * Decides at each media packet whether an RTCP sender report is due and builds it when it is. A
 * template is copied and filled with the SSRC, the NTP time, the RTP timestamp, and the packet and
 * octet counts from the packetizer, then sent through the track. Reports are timed by wall clock:
 * 1 second apart for the first three, then 5 seconds apart.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerRTCPSender extends RTPPacketizerRTCPSenderBase
{
	public static final int RTCP_FREQUENCY = 5000; // send one packet every
													// 5000 ms = 5 s
	public static final int RTCP_FREQUENCY_FREQ = 1000;
	
	/**
	 * Copied for each report so that the written fields never alter this shared array.
	 */
	public static final byte[] SR_PACKET = new byte[]{
		     
	};

	/**
	 * -1 means no report has been sent yet, so the first call always sends one.
	 */
	protected long lastSentRTCP = -1;
	protected long sendCount = 0;

	@Override
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream mediaStream, RTPTrack videoTrack, AMFPacket amfPacketVideo, long timecode)
	{
		int bytesWrittenToSocket = 0;
		try
		{
			long currentTimecode = System.currentTimeMillis();
			// Example: reports go out at about 0, 1 and 2 seconds, and then only after more than
			// 5000 ms has passed since the last one.
			int rtcpFrequencyFreq = RTCP_FREQUENCY;
			if (sendCount < 3)
				rtcpFrequencyFreq = RTCP_FREQUENCY_FREQ;
			
			if (lastSentRTCP == -1 || (currentTimecode - lastSentRTCP) > rtcpFrequencyFreq)
			{
				
				lastSentRTCP = currentTimecode;
				sendCount++;

				// Skips the report's first 4-byte word, which the template supplies.
				int rtcpOffset = 4;
				byte[] newPacket = new byte[SR_PACKET.length];
				System.arraycopy(SR_PACKET, 0, newPacket, 0, newPacket.length);

				long ssrc = videoTrack.getSSRC();
				
				// Media time converted to the track clock. Example: 2000 ms at 90000 gives 180000.
				long timecodeRTP = Math.round(timecode * videoTrack.getTimescale() / 1000.0);
				
				long timecodeNTP = videoTrack.getRTPStream().getNormalizedNTPTimecode(timecode + 0);
				
				long packetCount = packetizer.getPacketCount();
				long octetCount = packetizer.getRTCPOctetCount();

				BufferUtils.longToByteArray(ssrc, newPacket, rtcpOffset, 4); rtcpOffset += 4;
				BufferUtils.longToByteArray(timecodeNTP, newPacket, rtcpOffset, 8); rtcpOffset += 8;
				BufferUtils.longToByteArray(timecodeRTP, newPacket, rtcpOffset, 4); rtcpOffset += 4;
				BufferUtils.longToByteArray(packetCount, newPacket, rtcpOffset, 4); rtcpOffset += 4;
				BufferUtils.longToByteArray(octetCount, newPacket, rtcpOffset, 4);

				bytesWrittenToSocket += videoTrack.sendRCTPMessage(outputStream, newPacket, 0, newPacket.length);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error(Base64.valueOf("",122+62) + e.toString());
			e.printStackTrace();
		}
		// Returns 0 when no report was due or when sending failed.
		return bytesWrittenToSocket;
	}
}
