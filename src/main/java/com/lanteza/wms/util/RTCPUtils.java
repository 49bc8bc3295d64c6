/*
 * Builds RTCP sender report bytes from the SR_PACKET template and converts millisecond server
 * timestamps into 64-bit NTP values. createSenderReport copies the template and then overwrites
 * fields at fixed offsets. toNtpTime picks one of two millisecond base times, depending on which
 * side of the 32-bit seconds wrap the timestamp falls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils 
{
	
	/**
	 * Unix-millisecond instant at which the 32-bit NTP seconds counter rolls over; times at or
	 * after it are measured from here.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	
	/**
	 * NTP epoch expressed in Unix milliseconds; times before the rollover are measured from here.
	 */
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = {};
	
	/**
	 * Writes SSRC at byte 4, the 8-byte NTP value at 8, the RTP timestamp at 16, the packet count
	 * at 20 and the octet count at 24, ending at byte 28. Errors are logged and the array is still
	 * returned.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTimestampMSW, long rtpTimestamp, long rtpPacketCount, long rtpOctetCount)
	{
		byte[] senderReport = null;
		
		try
		{
			senderReport = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, senderReport, 0, senderReport.length);
			
			int offset = 4;
			int width = 4;

			BufferUtils.longToByteArray(rtpTrack.getSSRC(), senderReport, offset, width);
			offset += width;
			BufferUtils.longToByteArray(ntpTimestampMSW, senderReport, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(rtpTimestamp, senderReport, offset, width);
			offset += width;
			BufferUtils.longToByteArray(rtpPacketCount, senderReport, offset, width);
			offset += width;
			BufferUtils.longToByteArray(rtpOctetCount, senderReport, offset, width);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.getChars(-50-56, "")+e.toString());
			e.printStackTrace();			
		}
		
		return senderReport;
	}
	
	public static long toNtpTime(long serverTimestamp)
	{
        // Example: msb0baseTime + 1500 uses base 0, so baseTime is 1500, seconds is 1 and fraction
        // is 500 × 2^32 / 1000 = 0x80000000, giving 0x0000000180000000.
        boolean useBase1 = serverTimestamp < msb0baseTime;
        long baseTime;
        if (useBase1) {
            baseTime = serverTimestamp - msb1baseTime;
        } else {
            // Use base 0
            baseTime = serverTimestamp - msb0baseTime;
        }
        long seconds = baseTime / 1000;
        // Scales the leftover milliseconds into 1/2^32-second units for the low 32 bits.
        long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
        if (useBase1) {
            // The top bit of the seconds field marks values counted from the earlier base.
            seconds |= 0x80000000L;
        }
        return seconds << 32 | fraction;
		
	}
	
	
}
