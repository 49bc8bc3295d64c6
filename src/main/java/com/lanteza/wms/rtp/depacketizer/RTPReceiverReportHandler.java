package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Keeps RFC 3550 reception statistics for one source and writes the matching report block; every
 * access is synchronized.
 */
public class RTPReceiverReportHandler
{
	private boolean received = false;
	private long ssrc = 0;
	private int baseSeq = -1;
	private int maxSeq = -1;
	private long cycles = 0;
	private long packetsReceived = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = Long.MIN_VALUE;
	private double jitter = 0;

	// gathers the RFC 3550 reception statistics of the incoming RTP packets
	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length < 12)
			return;

		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		long timestamp = ((long)(buffer[offset + 4] & 0xff) << 24) | ((buffer[offset + 5] & 0xff) << 16) | ((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff);
		long packetSSRC = ((long)(buffer[offset + 8] & 0xff) << 24) | ((buffer[offset + 9] & 0xff) << 16) | ((buffer[offset + 10] & 0xff) << 8) | (buffer[offset + 11] & 0xff);

		// A first packet or a changed SSRC restarts every counter, so statistics from two sources
		// never mix.
		if (!received || packetSSRC != ssrc)
		{
			received = true;
			ssrc = packetSSRC;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			packetsReceived = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			lastTransit = Long.MIN_VALUE;
			jitter = 0;
		}
		else
		{
			// A delta below -32768 means the 16 bit sequence wrapped: maxSeq 65530 then seq 3
			// gives -65527 and adds 65536 to cycles. Other negative deltas are late packets and
			// leave maxSeq alone.
			int delta = seq - maxSeq;
			if (delta < -32768)
			{
				cycles += 65536;
				maxSeq = seq;
			}
			else if (delta > 0 && delta <= 32768)
				maxSeq = seq;
		}
		packetsReceived++;

		// interarrival jitter in timestamp units
		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Wall clock in timestamp units: a timescale of 90000 gives 90 units per millisecond.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - timestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// RFC 3550 jitter filter with a gain of 1/16.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// writes one 24 byte report block at offset, returns true if a block was written
	public synchronized boolean fillInRTCP(byte[] data, int offset, long lastTimestamp)
	{
		if (!received || data.length < offset + 24)
			return false;

		// cycles already holds multiples of 65536: one wrap and maxSeq 5 give 65541.
		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - packetsReceived;
		// Cumulative loss is a signed 24 bit field, so it is clamped before masking.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = packetsReceived - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// Fraction lost is 8 bit fixed point over the interval since the last report: 5 lost of
		// 100 expected gives 12. Duplicates can make loss zero or negative, which reports 0.
		if (expectedInterval != 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);
		// The prior counters move on every call, so each block covers only the interval since the
		// previous report.
		expectedPrior = expected;
		receivedPrior = packetsReceived;

		putLong(data, offset, ssrc, 4);
		data[offset + 4] = (byte)(fraction & 0xff);
		putLong(data, offset + 5, lost & 0xffffff, 3);
		putLong(data, offset + 8, extendedMax & 0xffffffffL, 4);
		putLong(data, offset + 12, ((long)jitter) & 0xffffffffL, 4);
		// A negative lastTimestamp is sent as 0. The final field is always 0.
		putLong(data, offset + 16, lastTimestamp < 0 ? 0 : (lastTimestamp & 0xffffffffL), 4);
		putLong(data, offset + 20, 0, 4);
		return true;
	}

	/**
	 * Writes the low len bytes of value, big endian.
	 */
	private static void putLong(byte[] data, int offset, long value, int len)
	{
		for (int i = 0; i < len; i++)
			data[offset + i] = (byte)((value >> ((len - 1 - i) * 8)) & 0xff);
	}
}
