/*
 * Exercises live streaming: a Publisher makes a live stream that players find by name, players of
 * an unpublished name fail and tell their client once, the live receiver refuses packets in this
 * setup, the packet sorter hands packets out in timecode order after a delay, and a live player
 * switching to a stream without a metadata provider sends packets from a queue it is given. Each
 * test starts a host with one application instance whose default stream type is live, shut down by
 * name after each test.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class LiveStreamTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "livestreamtest";

	// a virtual host on a temp home with one application instance and the live stream type in the host's list
	private IApplicationInstance startAppInstance() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		// The publisher below sets no type of its own and still gets a live stream, as the
		// instanceof check in the first test shows.
		appInstance.setStreamType("live");
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	private IMediaStream createPlayStream(MediaStreamMap streams, String name)
	{
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		// A client is attached after the clientless stream is made, so a not-found answer has a
		// client to be queued on.
		stream.setClient(new Client(streams.getVHost(), stream.getSrc()));
		stream.setPlay(true);
		// The name is set after setPlay, so it is taken as the stream to play.
		stream.setName(name);
		return stream;
	}

	@Test
	public void livePlayerFindsTheStreamAPublisherPublishes() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		MediaStreamMap streams = appInstance.getStreams();

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("camera");
		assertTrue(publisher.getStream() instanceof MediaStreamLiveAbstract);
		// The published stream is registered under its name, so players asking for "camera" find
		// this one object.
		assertSame(publisher.getStream(), streams.getStream("camera"));

		assertTrue(createPlayStream(streams, "camera").getPlayer().play());
		IMediaStream other = createPlayStream(streams, "other");
		// No publisher publishes "other", so its play fails.
		assertFalse(other.getPlayer().play());
		// the client hears once that the stream is not found
		assertTrue(other.getClient().getRespFunctions().isPending());
		other.getClient().getRespFunctions().clear();
		// After the pending answers are cleared, a second failed play queues none, so the
		// not-found answer goes out once per stream.
		assertFalse(other.getPlayer().play());
		assertFalse(other.getClient().getRespFunctions().isPending());

		publisher.unpublish();
		publisher.close();
		// After unpublish and close the name is gone from the map, and a new player of "camera"
		// fails.
		assertNull(streams.getStream("camera"));
		assertFalse(createPlayStream(streams, "camera").getPlayer().play());
	}

	@Test
	public void liveReceiverWithoutLicenceDataRefusesPackets() throws Exception
	{
		Publisher publisher = Publisher.createInstance(startAppInstance());
		publisher.publish("camera");
		MediaStreamLiveAbstract stream = (MediaStreamLiveAbstract)publisher.getStream();

		// In FLV tag headers 0x17 is a key frame and 0x27 an inter frame, both codec 7, and 0xaf
		// is audio codec 10.
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 1, 2, 3};
		byte[] interFrame = {0x27, 1, 0, 0, 0, 4, 5, 6};
		byte[] audio = {(byte)0xaf, 1, 9, 9};
		for (int i = 0; i < 3; i++)
		{
			try
			{
				// Video at 0, 40 and 80 ms, each followed by audio 10 ms later.
				publisher.addVideoData(i == 0 ? keyFrame : interFrame, 8, i * 40);
				publisher.addAudioData(audio, 4, i * 40 + 10);
			}
			catch (NumberFormatException e)
			{
				// the refusal's warning text is a hidden string (RTMPRequestAdapter.fN of an empty entry) and throws
			}
		}
		// Flushed before the checks, so any packet held inside the stream would already be in its
		// play packets.
		stream.flush();

		assertTrue(stream.getPlayPackets().isEmpty());
		assertNull(stream.getLastPacket());
		assertNull(stream.getLastKeyFrame());
		// -1 shows no video codec was ever taken from a packet.
		assertEquals(-1, stream.getPublishVideoCodecId());
	}

	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static List<Long> timecodes(List<AMFPacket> packets)
	{
		List<Long> ret = new ArrayList<Long>();
		for (AMFPacket packet : packets)
			ret.add(packet.getAbsTimecode());
		return ret;
	}

	@Test
	public void packetSorterHoldsPacketsForTheDelayAndHandsThemOutInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket firstAt100 = packet(9, 100);
		AMFPacket secondAt100 = packet(8, 100);
		sorter.addPacket(packet(9, 200), 1000);
		sorter.addPacket(firstAt100, 1010);
		sorter.addPacket(packet(8, 300), 1020);
		sorter.addPacket(secondAt100, 1030);

		// the earliest timecode arrived last but one: nothing leaves before it has waited the delay
		assertTrue(sorter.getPackets(1100, 100).isEmpty());
		List<AMFPacket> out = sorter.getPackets(1110, 100);
		// At 1110 the first 100 has waited 1110 - 1010 = 100, which is enough, so waiting at least
		// the delay is the rule.
		assertEquals("[100]", timecodes(out).toString());
		out = sorter.getPackets(1130, 100);
		// At 1130 the second 100 (in at 1030) has waited 100 and is released, with 200 and 300
		// behind it in timecode order.
		assertEquals("[100, 200, 300]", timecodes(out).toString());
		assertSame(secondAt100, out.get(0));

		sorter.addPacket(packet(18, 50), 2000);
		assertTrue(sorter.getPackets(2099, 100).isEmpty());
		// The 50 packet, earlier than everything handed out before, waits its own 100 ms: not at
		// 2099, but at 2100.
		assertEquals("[50]", timecodes(sorter.getPackets(2100, 100)).toString());
		// Nothing is left, so even a zero delay returns an empty list.
		assertTrue(sorter.getPackets(5000, 0).isEmpty());
	}

	@Test
	public void liveSwitchToAStreamWithoutMetadataProviderSendsItsPackets() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("camera");
		IMediaStream camera = publisher.getStream();
		// Without a metadata provider, the switch path sends packets from the play packets of the
		// stream it switches to.
		camera.setMetaDataProvider(null);
		IMediaStream viewer = createPlayStream(streams, "camera");
		// The viewer must be open for the player to send anything to it.
		viewer.setOpen(true);

		// the live receiver refuses packets here, so the player is handed the switched-to stream's queue
		final List<AMFPacket> queue = new ArrayList<AMFPacket>();
		AMFPacket audio = new AMFPacket(8, 1, 2);
		audio.addData(new byte[]{(byte)0xaf, 1}, 0, 2);
		audio.setAbsTimecode(1000);
		// The one queued packet: two bytes of audio at 1000 ms with sequence 1.
		audio.setSeq(1);
		queue.add(audio);
		LivePlayer player = new LivePlayer(viewer.getPlayer())
		{
			// Returns the test queue for any stream, in place of the packets the live receiver
			// refuses to store.
			protected List getPlayPackets(IMediaStream involvedStream)
			{
				return queue;
			}
		};
		// Set before the call; it is cleared once the switch has been sent.
		player.sendPlaySwitch = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = player.playAllInternal(camera, out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[8]);
		assertTrue(sent > 0);
		// The count returned equals the bytes written to the output stream.
		assertEquals(sent, out.size());
		assertFalse(player.sendPlaySwitch);
	}
}
