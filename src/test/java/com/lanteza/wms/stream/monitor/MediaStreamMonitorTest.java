/*
 * Checks that a MediaStreamMonitor stays healthy when a stream's packets are replaced by ones
 * whose sequence numbers restart lower, as after a republish. The monitor is initialised with an
 * anonymous live stream whose getPlayPackets returns one shared list, which setPackets refills
 * between monitor() calls.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMonitorTest
{
	private static void setPackets(List<AMFPacket> packets, long firstSeq)
	{
		// Clearing first means each call leaves exactly three packets, with nothing from the
		// previous run.
		packets.clear();
		for (int i = 0; i < 3; i++)
		{
			// Three type 8 packets 20 apart in timecode (0, 20, 40), numbered firstSeq to
			// firstSeq+2; for firstSeq 100 that is 100, 101, 102.
			AMFPacket packet = HTTPStreamerTestSupport.packet(8, i * 20, new byte[] {(byte)0xaf, 1});
			packet.setSeq(firstSeq + i);
			packets.add(packet);
		}
	}

	/** A stream republished with lower sequence numbers keeps being examined and stays healthy. */
	@Test
	public void restartedSequenceStaysHealthy() throws Exception
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.setStreamMonitorStreamTimeout(1);
		monitor.init(new MediaStreamLiveAbstract()
		{
			public List<AMFPacket> getPlayPackets()
			{
				return packets;
			}
		});

		setPackets(packets, 100);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		// Sequence numbers 1 to 3 now fall below the 100 to 102 seen on the first pass, and the
		// state must still read healthy.
		setPackets(packets, 1);
		Thread.sleep(20);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
	}
}
