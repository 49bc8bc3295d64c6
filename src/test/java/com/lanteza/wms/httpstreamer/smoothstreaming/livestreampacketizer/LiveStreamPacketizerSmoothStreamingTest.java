package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static com.lanteza.util.BytesTestSupport.concat;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.AVCC;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * Timecodes are in ticks of 100 ns, so 10,000,000 ticks make one second.
	 */
	private static final long SECOND = 10000000L;

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private MediaStreamLiveAbstract stream = null;

	// the packetizer as the application's stream map creates it from the packetizer list, fed by a published stream;
	// the host's home (where the application makes its folders) lies in a temporary folder
	private LiveStreamPacketizerSmoothStreaming createPacketizer()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = VHostTestSupport.tempHomeVHost("smoothtest", home);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerTestSupport.addPacketizer(vhost, "smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class);
		stream = HTTPStreamerTestSupport.publishedStream(appInstance, 7);
		return (LiveStreamPacketizerSmoothStreaming)HTTPStreamerTestSupport.startPacketizer(appInstance, "smoothstreamingpacketizer", stream);
	}

	@Test
	public void packetHandlerStopsAtHiddenBoxNames()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = createPacketizer();
		feed(packetizer, 9, 0, concat(bytes(0x17, 0, 0, 0, 0), AVCC));
		// Frames come every 1000 ms from 0 to 8000. Timecodes that are multiples of 2000 carry key
		// frames: 0, 2000, 4000, 6000 and 8000.
		for (long timecode = 0; timecode <= 8000; timecode += 1000)
			feed(packetizer, 9, timecode, videoFrame(timecode % 2000 == 0, 2000 + (int)timecode));

		// fragments are started, filled and ended, but their headers are written by MP4FragmentWriter with hidden box names,
		// so no header is built and no fragment is stored
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		// A sequence of -1 returns every item. A real sequence returns only the items after it, as
		// the last assertions show.
		packetizer.getRepeaterVideoItems(items, -1);
		List<Integer> types = new ArrayList<Integer>();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (!types.contains(item.getRepeaterType()))
				types.add(item.getRepeaterType());
		}
		// The types follow the steps listed below: 1 start, 2 frame, 4 end and 3 header. With no
		// header built, type 3 never appears.
		assertTrue(types.toString(), types.contains(1) && types.contains(2) && types.contains(4));
		assertTrue(types.toString(), !types.contains(3));
		assertEquals(0, packetizer.videoFragments.size());
		assertNull(packetizer.getVideoPacket(0, false));
	}

	@Test
	public void repeatedFragmentsAreStoredTrimmedAndFound()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = createPacketizer();
		packetizer.setRepeaterEdge(true);

		// twenty 5 second fragments as the live repeater receiver hands them to the packetizer: start, frames, end, header
		for (int i = 0; i < 20; i++)
		{
			// Fragments start at 0, 5, ..., 95 s and each lasts 5 s.
			long start = i * 5 * SECOND;
			packetizer.startFragmentVideo(start);
			packetizer.addFragmentVideoMediaPacket(start, mediaPacket(start, 1, i));
			packetizer.addFragmentVideoMediaPacket(start, mediaPacket(start + 2 * SECOND, 2, i));
			packetizer.endFragmentVideo(start, start + 5 * SECOND);
			packetizer.setFragmentVideoHeader(start, header(i), new SmoothStreamingMediaInfoVideo());
		}

		// kept: the fragments whose followers still reach back the 50 s buffer from the newest start before the last
		// fragment (90 s), at least four
		SmoothStreamingFragments fragments = packetizer.videoFragments;
		// The twelve kept fragments start at 40, 45, ..., 95 s, so the one at 35 s is gone.
		assertEquals(12, fragments.size());
		assertNull(packetizer.getVideoPacket(35 * SECOND, false));
		assertEquals(95 * SECOND, fragments.getLastStartTimecode());
		// The values are the first kept start (40 s), the end of the last fragment (95 + 5 = 100
		// s), and 20 s, which equals 4 × 5 s.
		long[] times = fragments.getStartStopTimecodes(4);
		assertEquals(40 * SECOND, times[0]);
		assertEquals(100 * SECOND, times[1]);
		assertEquals(20 * SECOND, times[2]);

		// whole fragment: header then the frames; info only: the header without its 8 byte media box header
		PacketFragmentList whole = packetizer.getVideoPacket(50 * SECOND, false);
		assertNotNull(whole);
		assertEquals(50 * SECOND, whole.getStartTime());
		assertEquals(5 * SECOND, whole.getDuration());
		// The fragment starting at 50 s is number 10 (50 / 5). Its header comes first, then frame
		// 1, then frame 2.
		assertArrayEquals(concat(headerBytes(10), frameBytes(1, 10), frameBytes(2, 10)), bytesOf(whole));
		byte[] info = bytesOf(packetizer.getVideoPacket(50 * SECOND, true));
		// The info-only form drops the last 8 bytes of the header.
		assertArrayEquals(java.util.Arrays.copyOf(headerBytes(10), headerBytes(10).length - 8), info);

		// a start time off by less than the tolerance (milliseconds) finds the nearest fragment, else none
		assertNull(packetizer.getVideoPacket(50 * SECOND + 500000, false, 0));
		PacketFragmentList near = packetizer.getVideoPacket(50 * SECOND + 500000, false, 100);
		assertNotNull(near);
		assertEquals(50 * SECOND, near.getStartTime());
		assertNull(packetizer.getVideoPacket(50 * SECOND + 1500000, false, 100));

		// repeater steps: start, frames, end, header of each fragment; the oldest ones are trimmed to the fragments that
		// start within 24 s of the last stored fragment (90 s when the last one ended), at least four
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(items, -1);
		assertEquals(1, items.get(0).getRepeaterType());
		assertEquals(70 * SECOND, items.get(0).getStartTime());
		// The items cover the fragments at 70, 75, ..., 95 s: six fragments with five steps each.
		assertEquals(6 * 5, items.size());
		int[] steps = {1, 2, 2, 4, 3};
		for (int i = 0; i < steps.length; i++)
			assertEquals(steps[i], items.get(i).getRepeaterType());
		for (int i = 1; i < items.size(); i++)
			assertEquals(items.get(i - 1).getSequence() + 1, items.get(i).getSequence());

		List<SmoothStreamingRepeaterHolder> newer = new ArrayList<SmoothStreamingRepeaterHolder>();
		// Asking from the third-to-last sequence returns the two items after it, and the second of
		// these is the packetizer's last sequence.
		packetizer.getRepeaterVideoItems(newer, items.get(items.size() - 3).getSequence());
		assertEquals(2, newer.size());
		assertEquals(packetizer.getRepeaterVideoLastSeqence(), newer.get(1).getSequence());
	}

	private static SmoothStreamingMediaPacket mediaPacket(long timecode, int frame, int fragment)
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setTimecode(timecode);
		packet.setFrameType(frame == 1 ? 1 : 2);
		byte[] data = frameBytes(frame, fragment);
		packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
		return packet;
	}

	private static byte[] frameBytes(int frame, int fragment)
	{
		// The last byte is the fragment index, so frames of different fragments never compare
		// equal.
		return bytes(0, 0, 0, 2, frame == 1 ? 0x65 : 0x41, fragment);
	}

	// a fragment header as the origin sends it: the movie fragment box, then the 8 byte media box header
	private static byte[] headerBytes(int fragment)
	{
		// The fragment index sits at byte 11, so each header differs. The last 8 bytes are the
		// media box header that info-only requests drop.
		return bytes(0, 0, 0, 12, 0x6d, 0x6f, 0x6f, 0x66, 0, 0, 0, fragment, 0, 0, 0, 20, 0x6d, 0x64, 0x61, 0x74);
	}

	private static SmoothStreamingFragmentHeader header(int fragment)
	{
		byte[] data = headerBytes(fragment);
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(data, 0, data.length));
		return header;
	}

	private static byte[] bytesOf(PacketFragmentList list)
	{
		assertNotNull(list);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IPacketFragment fragment : list.getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return out.toByteArray();
	}

	private void feed(LiveStreamPacketizerSmoothStreaming packetizer, int type, long timecode, byte[] data)
	{
		// The packet goes in as if the published stream had delivered it.
		packetizer.internalHandlePacket(stream, packet(type, timecode, data));
	}

	private static byte[] videoFrame(boolean key, int value)
	{
		// The last two arguments carry the value high part first, so each frame's payload differs
		// from the others.
		return bytes(key ? 0x17 : 0x27, 0x01, 0, 0, 0, 0, 0, 0, 3, key ? 0x65 : 0x41, value >> 8, value);
	}
}
