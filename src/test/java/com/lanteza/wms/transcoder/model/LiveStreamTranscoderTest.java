/*
 * Covers three parts of live transcoding: the factory's answer for the transcoder in the host's
 * list, a packet sorter that releases packets in timecode order for each destination, and the
 * rounding of frame sizes. The first test runs against a started virtual host with a published
 * stream. The host is shut down by name after every test. The sorter test drives a sorter thread
 * with recording senders, and because delivery is asynchronous it polls with time limits.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class LiveStreamTranscoderTest
{
	// takes the sorted packets of one destination, as the sort adder does, and notes them as "type@timecode"
	static class RecordingSender implements ITranscoderWorkerSorterSender
	{
		/**
		 * The list is synchronized because the sorter thread adds to it while the test thread
		 * reads its size and string form.
		 */
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		public boolean addVideo(TranscoderPacketSorterHolder holder)
		{
			// The prefix matches the type codes the test gives its holders: 9 for video, 8 for
			// audio, 18 for data.
			return sent.add("9@" + holder.packetTimecode);
		}

		public boolean addAudio(TranscoderPacketSorterHolder holder)
		{
			return sent.add("8@" + holder.packetTimecode);
		}

		public boolean addData(TranscoderPacketSorterHolder holder)
		{
			return sent.add("18@" + holder.packetTimecode);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The same name builds the host and shuts it down after each test.
	 */
	private static final String VHOSTNAME = "livestreamtranscodertest";

	// a virtual host on a temp home with one application instance, the live stream type and the transcoder in the host's list
	private IApplicationInstance startAppInstance() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		// This registers the "live" stream type so the application instance can be switched to it
		// below.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("transcoder", new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName()));
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		appInstance.setStreamType("live");
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		// This runs after every test, including the ones that never start a host.
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void transcoderOfTheHostsListIsRefusedAndNotMade() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("camera");
		IMediaStream stream = publisher.getStream();
		LiveStreamTranscoderList transcoders = appInstance.getVHost().getLiveStreamTranscoderList();
		// The item is read back from the host's list, so it is the one registered in
		// startAppInstance.
		LiveStreamTranscoderItem item = transcoders.getLiveStreamTranscoderDef("transcoder");
		assertNotNull(item);

		// no engine library is loaded (its names are hidden), and behind it the licence check refuses
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		// A second call with the same item is refused as well.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		// the live receiver asks first whether a transcoder is available: the system property it reads has a hidden name
		try
		{
			// The call must throw IllegalArgumentException; if it returns, fail() ends the test.
			LiveStreamTranscoder.isTranscoderAvailable(false);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	@Test
	public void packetSorterHandsEachDestinationItsPacketsInTimecodeOrder() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		// Timecodes and the buffer size share one unit, and with a buffer of 10000 a packet is
		// held until the newest source timecode is that far ahead of it.
		sorter.setBufferSize(10000);
		sorter.setFlushInterval(5);
		// As a daemon, the sorter thread cannot keep the JVM alive if a test leaves it running.
		sorter.setDaemon(true);
		sorter.start();
		RecordingSender high = new RecordingSender();
		RecordingSender low = new RecordingSender();

		// Packets arrive out of order and for two destinations: high gets 300, 100, 200, 100 and
		// 10500, and low gets 150.
		sorter.addVideoPacket("high", new TranscoderPacketSorterHolder(high, 9, 300));
		sorter.addAudioPacket("high", new TranscoderPacketSorterHolder(high, 8, 100));
		sorter.addVideoPacket("low", new TranscoderPacketSorterHolder(low, 9, 150));
		sorter.addVideoPacket("high", new TranscoderPacketSorterHolder(high, 9, 200));
		sorter.addDataPacket("high", new TranscoderPacketSorterHolder(high, 18, 100));
		sorter.addVideoPacket("high", new TranscoderPacketSorterHolder(high, 9, 10500));
		// No submit timecode has been given yet, so after 50 ms nothing has been released.
		Thread.sleep(50);
		assertEquals(0, high.sent.size() + low.sent.size());

		// packets leave once they are the buffer size behind the newest source timecode
		sorter.addVideoSubmitTimecode(20000);
		sorter.addAudioSubmitTimecode(19000);
		// The loop polls for up to 2 seconds until high has four packets and low has one; the
		// sleep after it leaves time for any further release to show in the lists.
		long end = System.currentTimeMillis() + 2000;
		while ((high.sent.size() < 4 || low.sent.size() < 1) && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Thread.sleep(50);
		// Audio and data at 100 share a timecode and come out audio first; video at 10500 is still
		// held.
		assertEquals("[8@100, 18@100, 9@200, 9@300]", high.sent.toString());
		assertEquals("[9@150]", low.sent.toString());

		// the rest on shutdown
		sorter.shutdown();
		// join waits for the sorter thread to end, so the packet released on shutdown is in the
		// list before the assertion.
		sorter.join(2000);
		assertEquals("[8@100, 18@100, 9@200, 9@300, 9@10500]", high.sent.toString());
	}

	@Test
	public void frameSizeRoundsToTheNearestStepAndAStepOfOneKeepsTheSize()
	{
		// fit mode 6 takes the source size, then rounds it to the step
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(0, 0, 6, null, null, 0, 1));
		// The source width and height go in, and the holder keeps the result for the getters.
		holder.calculateActualSize(641, 361);
		assertEquals("641x361", holder.getActualWidth() + "x" + holder.getActualHeight());

		// With a step of 4, 641 goes to 640, which is 1 away against 3 for 644. 362 sits 2 from
		// both 360 and 364 and goes up to 364.
		holder.setRound(4);
		holder.calculateActualSize(641, 362);
		assertEquals("640x364", holder.getActualWidth() + "x" + holder.getActualHeight());
	}
}
