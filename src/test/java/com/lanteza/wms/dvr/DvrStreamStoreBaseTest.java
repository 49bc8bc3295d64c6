package com.lanteza.wms.dvr;

import static com.lanteza.wms.dvr.DvrTestSupport.PACKETIZER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrRepeaterManifest;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DVR stores as the stream map makes them (the DVR packetizer definition names DvrLiveStreamManager): the store a
 * manager makes holds the manifest entries it is given and answers playlist requests; storing chunks is refused or
 * stops where the program stops it.
 */
public class DvrStreamStoreBaseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IApplicationInstance appInstance(int windowSeconds) throws Exception
	{
		IApplicationInstance appInstance = new Application("live", DvrTestSupport.dvrVHost(tmp.getRoot())).getAppInstance("_definst_");
		appInstance.getDvrApplicationContext().setWindowDuration(windowSeconds);
		return appInstance;
	}

	private static List<DvrManifestEntry> videoChunks(int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < count; i++)
			entries.add(new DvrManifestChunkEntry(9, i, 2000L * i, 2000L * (i + 1), 100000 + 2000L * i, 1700000000000L + 2000L * i, new DvrChunkArtifact("0", "v" + i, 1000)));
		return entries;
	}

	@Test
	public void managerStoreAnswersPlaylistRequests() throws Exception
	{
		IApplicationInstance appInstance = appInstance(4);
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		assertTrue(manager instanceof DvrLiveStreamManager);

		// without a DVR store definition the manager has no storage: its stores are repeater stores
		manager.initialManifest("cam.0", null);
		IDvrStreamStore store = manager.getStreamStore("cam.0");
		assertTrue(store instanceof DvrRepeaterStreamStore);
		assertSame(store, manager.getDefaultStreamingStore());
		assertFalse(store.startRecording());
		assertEquals(-1, store.storeChunks(2000, new DvrPacketHolder(), 0, null, 0, null).index);

		manager.addManifestEntries("cam.0", videoChunks(3));
		assertTrue(store.hasVideo());
		assertFalse(store.hasAudio());
		// no memory cache (class name hidden), no local storage, no repeater origin: the entry has no chunk here
		assertEquals(null, store.getDvrChunkByIndex(9, 1));
		assertEquals(2000, store.getRecordedEntryByIndex(9, 1).getStartTimecode());

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		Map<String, String> query = new HashMap<String, String>();

		// not live: from the start of the 4 s window to the end of the recording
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(null, store, query);
		assertEquals(2000, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
		assertFalse(adapter.isPlaylistReady(store, request));
		manager.initialManifestEnd("cam.0");
		assertTrue(store.isLoaded());
		assertTrue(adapter.isPlaylistReady(store, request));

		// live: no end
		manager.stateChange("cam.0", new DvrStreamStoreState(true, false, true, false, true));
		assertTrue(store.isLive());
		request = adapter.getDvrPlaylistRequest(null, store, query);
		assertEquals(2000, request.getPlaylistStart());
		assertTrue(request.isLiveRequest());

		// several stores: the later start, and no end while one of them is live
		manager.initialManifest("cam.1", null);
		IDvrStreamStore other = manager.getStreamStore("cam.1");
		manager.addManifestEntries("cam.1", videoChunks(4));
		request = adapter.getDvrPlaylistRequest(null, Arrays.asList(store, other), query);
		assertEquals(4000, request.getPlaylistStart());
		assertTrue(request.isLiveRequest());
		manager.stateChange("cam.0", new DvrStreamStoreState(false, false, false, false, true));
		request = adapter.getDvrPlaylistRequest(null, Arrays.asList(store, other), query);
		assertEquals(4000, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
	}

	@Test
	public void startDurationDelegateKeepsRequestInsideRecording() throws Exception
	{
		IApplicationInstance appInstance = appInstance(0);
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		manager.initialManifest("cam.0", null);
		manager.addManifestEntries("cam.0", videoChunks(3));
		IDvrStreamStore store = manager.getStreamStore("cam.0");

		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());
		assertTrue(delegate instanceof DvrStartDurationPlaylistRequestDelegate);

		// the start and duration query names are hidden strings, so one (empty) name carries both values
		String key = DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_START;
		assertEquals(key, DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_DURATION);
		Map<String, String> query = new HashMap<String, String>();

		query.put(key, "2000");
		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(2000, request.getPlaylistStart());
		assertEquals(4000, request.getPlaylistEnd());

		// start at the end is kept, the end past the recording is not
		query.put(key, "6000");
		request = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(6000, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());

		// start past the end and a bad number leave the default request
		query.put(key, "6001");
		request = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(0, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
		query.put(key, "x");
		request = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(0, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
	}

	private static DvrPacketHolder holder(int type, long timecode)
	{
		byte[] data = type == 9 ? new byte[] {0x17, 1, 0, 0, 0, 0x65} : new byte[] {(byte)0xaf, 1, 0x21};
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(timecode, timecode);
		DvrPacketHolder holder = new DvrPacketHolder();
		holder.setType(type);
		holder.setUtcTimecode(1700000000000L);
		holder.addHolder(new DvrPacketHolder(packet, type, type == 9 ? 7 : 10, false, timecode, timecode * 90));
		return holder;
	}

	// a store with a manifest and no storage
	private static DvrStreamStoreBase bareStore(IDvrStreamManager manager, String name)
	{
		DvrStreamStoreBase store = new DvrStreamStoreBase(manager, name)
		{
			protected void initializeStorageSystem()
			{
			}

			protected void initPurgeController()
			{
			}

			public void createManifest()
			{
				manifest = new DvrRepeaterManifest(this);
			}

			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
			{
				return null;
			}

			protected void removeArtifacts(Collection<DvrManifestEntry> entries)
			{
			}
		};
		store.init();
		return store;
	}

	@Test
	public void firstPacketOfChunkWhoseFirstPartIsAGroup()
	{
		// a chunk whose first part is itself a group of two audio packets
		DvrPacketHolder firstPart = holder(8, 1000);
		firstPart.addHolder(holder(8, 1023).getHolders().get(0));
		DvrPacketHolder chunk = new DvrPacketHolder();
		chunk.addHolder(firstPart);
		chunk.addHolder(holder(8, 1046));

		assertEquals(1000, DvrPacketHolder.getFirstPacket(chunk).getAbsTimecode());
		assertEquals(1046, DvrPacketHolder.getLastPacket(chunk).getAbsTimecode());
	}

	@Test
	public void recordingStoreRejectsBadChunksAndStopsAtChunkWriting() throws Exception
	{
		IApplicationInstance appInstance = appInstance(0);
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);

		// the program's recording store finds no file system: its class name is a hidden string
		try
		{
			new DvrRecordableStreamStore(manager, "cam.3").init();
			fail("no DVR file system can be made");
		}
		catch (NullPointerException e)
		{
		}

		DvrStreamStoreBase store = bareStore(manager, "cam.2");
		assertEquals(-1, store.storeChunks(40, holder(9, 1000), 0, null, 0, null).index);
		assertTrue(store.startRecording());
		assertFalse(store.startRecording());

		// durations must be above 0 and at most the maximum chunk duration (2 minutes)
		assertEquals(-1, store.storeChunks(0, holder(9, 1000), 0, null, 0, null).index);
		assertEquals(-1, store.storeChunks(120001, holder(9, 1000), 0, null, 0, null).index);
		assertEquals(-1, store.storeChunks(40, holder(9, 1000), -1, holder(8, 1000), 0, null).index);
		// audio and video more than 2 s apart, or audio more than 2 s longer than video
		assertEquals(-1, store.storeChunks(40, holder(9, 1000), 40, holder(8, 3001), 0, null).index);
		assertEquals(-1, store.storeChunks(40, holder(9, 1000), 2041, holder(8, 1000), 0, null).index);
		assertTrue(store.pauseRecording());
		assertEquals(-1, store.storeChunks(40, holder(9, 1000), 0, null, 0, null).index);
		assertTrue(store.resumeRecording());
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());

		// a valid chunk goes to the chunk converter, which stops at the hidden fragment box names
		try
		{
			store.storeChunks(40, holder(9, 1000), 40, holder(8, 1000), 0, null);
			fail("the chunk cannot be written");
		}
		catch (NullPointerException e)
		{
		}
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
	}

	@Test
	public void timeResetIsAnnouncedWithItsTimeMapRecord() throws Exception
	{
		IApplicationInstance appInstance = appInstance(0);
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		final List<TimeMapRecord> resets = new ArrayList<TimeMapRecord>();
		manager.addDvrRecordingListener(new IDvrRecordingListener()
		{
			public void recordingStarted(IDvrStreamStore dvrStream)
			{
			}

			public void recordingPaused(IDvrStreamStore dvrStream)
			{
			}

			public void recordingResumed(IDvrStreamStore dvrStream)
			{
			}

			public void recordingReset(IDvrStreamStore dvrStream)
			{
			}

			public void recordingStopped(IDvrStreamStore dvrStream)
			{
			}

			public void timeReset(IDvrStreamStore dvrStream, long resetPacketTime, long offsetTime, TimeMapRecord timeMapRecord)
			{
				resets.add(timeMapRecord);
			}
		});

		DvrStreamStoreBase store = bareStore(manager, "cam.4");
		// without a chunk converter the chunk is not written, but its time mapping is made
		store.packetConverter = null;
		assertTrue(store.startRecording());

		// the first chunk of a recording resets the time
		store.storeChunks(40, holder(9, 1000), 0, null, 0, null);
		assertEquals(1, resets.size());
		assertEquals(0, resets.get(0).dvrTime);
		assertEquals(1000, resets.get(0).packetTimecode);
		assertEquals(1700000000000L, resets.get(0).utcTimecode);
	}

	@Test
	public void utcDelegateGetsTheFirstPacketOfEachType() throws Exception
	{
		IApplicationInstance appInstance = appInstance(0);
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		DvrStreamStoreBase store = bareStore(manager, "cam.5");
		final List<AMFPacket> firstPackets = new ArrayList<AMFPacket>();
		store.utcDelegate = new IDvrChunkUtcDelegate()
		{
			public void init(IDvrStreamStore store)
			{
			}

			public long determineUtcTime(long referenceTimecode, long audioTimecode, long audioFirstPacketTimecode, AMFPacket firstAudioPacket, long videoTimecode, long videoFirstPacketTimecode, AMFPacket firstVideoPacket)
			{
				firstPackets.add(firstAudioPacket);
				firstPackets.add(firstVideoPacket);
				return referenceTimecode;
			}
		};

		DvrPacketHolder audio = holder(8, 1000);
		DvrPacketHolder video = holder(9, 1000);
		store.determineUtcTimes(audio, video, null);
		assertSame(audio.getPacket(), firstPackets.get(0));
		assertSame(video.getPacket(), firstPackets.get(1));

		// a chunk without audio
		store.determineUtcTimes(null, video, null);
		assertEquals(null, firstPackets.get(2));
		assertSame(video.getPacket(), firstPackets.get(3));
	}
}
