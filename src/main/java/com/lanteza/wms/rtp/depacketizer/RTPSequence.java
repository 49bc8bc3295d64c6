package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends 16 bit sequence numbers into a running count. longValue is -1 until the first packet of
 * at least 4 bytes arrives.
 */
public class RTPSequence
{
	private long cycles = 0;
	private int maxSeq = -1;
	private long value = -1;

	// extends the 16 bit RTP sequence number across rollovers
	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;

		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (maxSeq == -1)
		{
			maxSeq = seq;
			value = seq;
			return;
		}

		int delta = seq - maxSeq;
		if (delta < -32768)
		{
			cycles += 65536;
			maxSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 32768)
		{
			// late packet from before the last rollover
			value = cycles - 65536 + seq;
		}
		else
		{
			// Only newer packets move maxSeq; reordered ones keep it.
			if (delta > 0)
				maxSeq = seq;
			value = cycles + seq;
		}
	}

	public long longValue()
	{
		return value;
	}
}
