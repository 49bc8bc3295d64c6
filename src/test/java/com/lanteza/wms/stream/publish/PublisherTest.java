/*
 * Tests Publisher, PublishingProviderLive and Stream on an in-process virtual host whose streams
 * are all of the CaptureStream type. CaptureStream records each whole packet it is handed as
 * "type@timecode=bytes" and serves a packet list and key frame that the tests fill in, so each
 * test drives publishing and compares the recorded strings. startAppInstance has to run first in
 * each test because it sets vhost, which the Stream test reads; @After shuts the host down by
 * name.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class PublisherTest
{
	// a stream type named in the host's list: notes each whole packet it is given as "type@timecode=bytes" and plays the packets in playPackets
	public static class CaptureStream extends MediaStream
	{
		/**
		 * Synchronized so the polling loop in the Stream test can read its size while packets are
		 * being added.
		 */
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
		AMFPacket lastKeyFrame = null;
		/**
		 * Collects fragments until the stream's current packet size is reached; shared by all
		 * three add methods.
		 */
		private ByteArrayOutputStream pending = new ByteArrayOutputStream();

		/**
		 * Records one entry once the buffered bytes reach size, with the bytes as signed decimals
		 * joined by commas, then empties the buffer. For a 4 byte video packet sent as 2 and 2
		 * bytes, the first call returns early and the second records "9@80=23,1,0,5". A size 0
		 * packet is recorded on its first call with no bytes, as "8@5000=".
		 */
		private void add(int type, int size, long timecode, byte[] data, int offset, int len)
		{
			pending.write(data, offset, len);
			if (pending.size() < size)
				return;
			StringBuffer bytes = new StringBuffer();
			for (byte b : pending.toByteArray())
				bytes.append(bytes.length() > 0 ? "," : "").append(b);
			received.add(type + "@" + timecode + "=" + bytes);
			pending.reset();
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			add(9, getVideoSize(), getVideoTC(), data, offset, len);
		}

		public void addAudioData(byte[] data, int offset, int len)
		{
			add(8, getAudioSize(), getAudioTC(), data, offset, len);
		}

		public void addDataData(byte[] data, int offset, int len)
		{
			// The type comes from the stream rather than a constant, which is why the data packet
			// below is recorded as 18.
			add(getDataType(), getDataSize(), getDataTC(), data, offset, len);
		}

		public List<AMFPacket> getPlayPackets()
		{
			return playPackets;
		}

		public AMFPacket getLastKeyFrame()
		{
			return lastKeyFrame;
		}

		/**
		 * Empty overrides: this type does no work of its own when published or trimmed.
		 */
		public void publish()
		{
		}

		public void trim()
		{
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "publishertest";

	private VHost vhost = null;

	// a virtual host on a temp home with one application instance whose streams are of the capture type
	private IApplicationInstance startAppInstance() throws Exception
	{
		vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		vhost.getStreamTypes().getStreamDefs().put("capture", new StreamItem("capture", CaptureStream.class.getName(), null));
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		appInstance.setStreamType("capture");
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	/**
	 * The ints are narrowed to bytes, so 0xaf is stored and later recorded as -81.
	 */
	private static AMFPacket packet(int type, long timecode, long seq, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	/**
	 * The cast holds only because startAppInstance makes "capture" the instance's stream type.
	 */
	private static CaptureStream publishCapture(IApplicationInstance appInstance, String name)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish(name);
		return (CaptureStream)publisher.getStream();
	}

	@Test
	public void publisherPublishesPacketsAsATranscoderDestinationDoes() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setFileExtension("mp4");
		publisher.createStream();
		publisher.publish("out");
		CaptureStream stream = (CaptureStream)publisher.getStream();
		assertSame(stream, appInstance.getStreams().getStream("out"));
		assertEquals("mp4", stream.getExt());

		// an encoded packet in fragments, as the sort adder hands it on
		publisher.startVideoData(4, 80);
		publisher.addVideoDataInc(new byte[]{9, 0x17, 1}, 1, 2);
		publisher.addVideoDataInc(new byte[]{0, 5}, 0, 2);
		// Offset 1 and length 2 take 0xaf,1 out of the array, recorded as -81,1 at 40.
		publisher.addAudioData(new byte[]{0x7f, (byte)0xaf, 1}, 1, 2, 40);
		publisher.addDataData(new byte[]{2, 0, 1, 0x61}, 4, 60);
		assertEquals("[9@80=23,1,0,5, 8@40=-81,1, 18@60=2,0,1,97]", stream.received.toString());
		// 80 is the largest of the three timecodes 80, 40 and 60.
		assertEquals(80, publisher.getMaxTimecode());

		publisher.unpublish();
		publisher.close();
		assertNull(appInstance.getStreams().getStream("out"));
		assertNull(publisher.getStream());
	}

	@Test
	public void liveProviderStartsAtTheKeyFrameAndShiftsTimecodes() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		CaptureStream source = publishCapture(appInstance, "source");
		source.playPackets.add(packet(9, 1000, 1, 0x27, 1, 5));
		source.playPackets.add(packet(9, 1040, 2, 0x17, 1, 6));
		source.playPackets.add(packet(8, 1050, 3, 0xaf, 1, 7));
		source.lastKeyFrame = source.playPackets.get(1);

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("copy");
		CaptureStream copy = (CaptureStream)publisher.getStream();
		// The provider plays the "source" stream into this publisher, starting at timecode 5000.
		PublishingProviderLive provider = new PublishingProviderLive(publisher, 5000, "source");

		// first the last key frame and the newest packet, at the offset
		assertTrue(provider.play(publisher));
		// The 1000 packet before the key frame is not sent; the key frame at 1040 and the newest
		// packet at 1050 both land on 5000, after an empty type 8 packet.
		assertEquals("[8@5000=, 9@5000=23,1,6, 8@5000=-81,1,7]", copy.received.toString());
		assertTrue(provider.play(publisher));
		// With no new packets, play still answers true but adds nothing.
		assertEquals(3, copy.received.size());

		// then what arrives, timed from the newest packet it started with
		source.playPackets.add(packet(9, 1090, 4, 0x17, 1, 8));
		source.playPackets.add(packet(18, 1100, 5, 2, 0));
		assertTrue(provider.play(publisher));
		// Offsets are counted from 1050, the newest packet at the start: 1090 goes to 5040 and
		// 1100 to 5050.
		assertEquals("[9@5040=23,1,8, 18@5050=2,0]", copy.received.subList(3, 5).toString());

		// packets that dropped out of the source's list: wait for the next key frame
		source.playPackets.clear();
		source.playPackets.add(packet(9, 1500, 11, 0x27, 1, 9));
		source.playPackets.add(packet(9, 1540, 12, 0x17, 1, 10));
		provider.play(publisher);
		// Sequence 11 leaves a gap after 5, so the 1500 packet is dropped and the key frame at
		// 1540 goes to 5000 + 1540 - 1050 = 5490.
		assertEquals("[9@5490=23,1,10]", copy.received.subList(5, copy.received.size()).toString());

		// a source republished with its sequence numbers restarting lower goes on from its next key frame
		source.playPackets.clear();
		source.playPackets.add(packet(9, 1600, 1, 0x17, 1, 11));
		provider.play(publisher);
		// Sequence 1 is lower than the last one seen (12); the 1600 packet is sent at 5000 + 1600
		// - 1050 = 5550.
		assertEquals("[9@5550=23,1,11]", copy.received.subList(6, copy.received.size()).toString());
	}

	@Test
	public void streamWaitsForItsLiveItemAndPublishesItUntilClosed() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		// The Stream publishes "channel" on the "live/_definst_" instance, and its Publisher owns
		// the instance's "channel" stream.
		Stream stream = Stream.createInstance(vhost, "live/_definst_", "channel");
		CaptureStream channel = (CaptureStream)appInstance.getStreams().getStream("channel");
		assertSame(channel, stream.getPublisher().getStream());

		// a live only item waits until its stream is published
		assertTrue(stream.play("source", -1, -1, true));
		Thread.sleep(150);
		assertTrue(channel.received.isEmpty());
		Publisher sourcePublisher = Publisher.createInstance(appInstance);
		// The packets and key frame are set before publish so they are already in place when the
		// waiting item finds "source".
		sourcePublisher.createStream();
		CaptureStream source = (CaptureStream)sourcePublisher.getStream();
		source.playPackets.add(packet(9, 200, 1, 0x17, 1, 3));
		source.playPackets.add(packet(8, 220, 2, 0xaf, 1, 4));
		source.lastKeyFrame = source.playPackets.get(0);
		sourcePublisher.publish("source");
		// Polls for up to three seconds for the three entries.
		long end = System.currentTimeMillis() + 3000;
		while (channel.received.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The key frame at 200 and the newest packet at 220 both start at timecode 0.
		assertEquals("[8@0=, 9@0=23,1,3, 8@0=-81,1,4]", channel.received.toString());

		// Closing the Stream removes "channel" from the instance's streams.
		stream.closeAndWait();
		assertNull(appInstance.getStreams().getStream("channel"));
	}
}
