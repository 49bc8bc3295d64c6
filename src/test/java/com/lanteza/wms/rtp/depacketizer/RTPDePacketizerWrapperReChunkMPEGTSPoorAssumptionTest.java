package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPTrack;

// the MPEG-TS rechunker holds 40 packets and hands on the one whose chunks continue the last one handed on
public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	// the wrapped depacketizer: notes the continuity counter of the first chunk of each packet it is handed
	static class ContinuityRecorder extends RTPDePacketizerWrapperPacketSorterOldTest.SequenceRecorder
	{
		List<Integer> firstContinuity = new ArrayList<Integer>();

		public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
		{
			firstContinuity.add(Integer.valueOf(buffer[offset + 3] & 0x0f));
		}
	}

	// packet n of a stream of 7 TS chunks a packet, continuity counters running on from 0
	static byte[] tsPacket(int n)
	{
		byte[] packet = new byte[7 * 188];
		for (int i = 0; i < 7; i++)
		{
			packet[i * 188] = 0x47;
			packet[i * 188 + 3] = (byte)(0x10 | ((n * 7 + i) % 16));
		}
		return packet;
	}

	@Test
	public void packetEndingOnTheExpectedContinuityDoesNotStopTheSearch() throws Exception
	{
		ContinuityRecorder recorder = new ContinuityRecorder();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption wrapper = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		wrapper.setDePacketizer(recorder);

		// packet 7 (counters 1..7) arrives before packet 1 (counters 7..13), which continues packet 0 (counters 0..6)
		List<Integer> order = new ArrayList<Integer>(Arrays.asList(0, 7, 1, 2, 3, 4, 5, 6));
		for (int n = 8; n < 48; n++)
			order.add(Integer.valueOf(n));
		for (int n : order)
		{
			byte[] packet = tsPacket(n);
			wrapper.handleRTPPacket(null, null, packet, 0, packet.length);
		}

		// packets 0..7 come out in stream order
		assertEquals(Arrays.asList(0, 7, 14, 5, 12, 3, 10, 1), recorder.firstContinuity);
	}
}
