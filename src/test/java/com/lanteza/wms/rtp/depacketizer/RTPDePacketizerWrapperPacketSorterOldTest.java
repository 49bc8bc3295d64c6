/*
 * Feeds RTPDePacketizerWrapperPacketSorterOld packets that are out of order across the 16-bit
 * sequence rollover, then checks that the depacketizer it wraps gets them in extended-sequence
 * order. SequenceRecorder stands in as the wrapped depacketizer and records each sequence number
 * under a lock on its list. The test waits on that lock until all five have arrived or three
 * seconds have passed.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

// the packet sorter keys its buffer by RTPSequence's extended sequence number
public class RTPDePacketizerWrapperPacketSorterOldTest
{
	// the wrapped depacketizer: notes the sequence numbers in the order it is handed them
	static class SequenceRecorder extends RTPDePacketizerBase
	{
		/**
		 * Guarded by its own monitor, because the test thread reads it while the sorter hands
		 * packets on.
		 */
		List<Integer> sequences = new ArrayList<Integer>();

		public boolean canHandle(RTPTrack track)
		{
			return true;
		}

		public void startup(RTPTrack track)
		{
		}

		public void shutdown(RTPTrack track)
		{
		}

		public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
		{
			synchronized (sequences)
			{
				// The RTP sequence number is in header bytes 2 and 3, high byte first.
				sequences.add(Integer.valueOf(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff)));
				// Wakes the test thread that waits on the list.
				sequences.notifyAll();
			}
		}

		public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
		{
		}
	}

	@Test
	public void packetsReorderedAcrossTheSequenceRolloverComeOutInOrder() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "test");
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTimescale(90000);

		SequenceRecorder recorder = new SequenceRecorder();
		RTPDePacketizerWrapperPacketSorterOld sorter = new RTPDePacketizerWrapperPacketSorterOld();
		sorter.setDePacketizer(recorder);
		sorter.setProperties(new WMSProperties());
		// init gets no context, only an item naming the sorter's class.
		sorter.init((RTPContext)null, new RTPDePacketizerItem("test", RTPDePacketizerWrapperPacketSorterOld.class.getName()));
		sorter.startup(track);
		try
		{
			// 65534, 65535, 0, 1 and 2 sent out of order, with 0 arriving before 65535 and 2
			// before 1.
			for (int seq : new int[]{65534, 0, 65535, 2, 1})
			{
				// A 12-byte RTP header with seq in bytes 2 and 3, plus one payload byte.
				byte[] packet = new byte[]{(byte)0x80, 96, (byte)(seq >> 8), (byte)seq, 0, 0, 0x10, 0, 0, 0, 0, 1, 0x61};
				sorter.handleRTPPacket(null, track, packet, 0, packet.length);
			}

			long end = System.currentTimeMillis() + 3000;
			synchronized (recorder.sequences)
			{
				// Waits in 100 ms steps, so the check holds whether the sorter hands packets on at
				// once or later.
				while (recorder.sequences.size() < 5 && System.currentTimeMillis() < end)
					recorder.sequences.wait(100);
			}
			// Ordering by extended sequence puts 0, 1 and 2 after 65535, not before 65534.
			assertEquals(Arrays.asList(65534, 65535, 0, 1, 2), recorder.sequences);
		}
		finally
		{
			// Shut down in finally, so the sorter stops even when the assertion fails.
			sorter.shutdown(track);
		}
	}
}
