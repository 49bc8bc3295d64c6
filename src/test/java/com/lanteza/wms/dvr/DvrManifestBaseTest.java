/*
 * Builds a recorded manifest on an origin DVR stream manager, replays the repeater items it
 * produces into an edge manager the way the edge receiver would, and compares the two stores entry
 * by entry. A second test checks how the time map turns packet and UTC times into DVR time,
 * including times inside, between and past the recording periods. Managers come from an
 * application instance's live stream packetizer lookup; origin and edge use different instances
 * and so hold separate stores. The tests call initialManifest, then addManifestEntries, then
 * stateChange or initialManifestEnd.
 */
package com.lanteza.wms.dvr;

import static com.lanteza.wms.dvr.DvrTestSupport.PACKETIZER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DVR manifest and its time map: an origin manager's manifest goes to an edge manager as the DVR repeater sends
 * it (DvrRepeaterHolder items), and the time map maps packet and UTC times to DVR time.
 */
public class DvrManifestBaseTest
{
	/**
	 * Base UTC time of the recording; every UTC time in it is an offset from this value.
	 */
	private static final long UTC = 1700000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a new Application on a DVR-configured virtual host in the temporary folder.
	 */
	private IApplicationInstance appInstance(String name) throws Exception
	{
		return new Application("live", DvrTestSupport.dvrVHost(tmp.getRoot())).getAppInstance(name);
	}

	private static MediaCodecInfoVideo videoInfo()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setType(9);
		info.setCodecId(7);
		info.setVideoWidth(1280);
		info.setVideoHeight(720);
		return info;
	}

	// two recording periods: DVR 0-6000 from packet time 100000, DVR 6000-8000 from packet time 500000 (a reset)
	private static List<DvrManifestEntry> recording()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Time map entry 0: DVR time 0 maps to packet time 100000 and to UTC.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 100000, UTC, new TimeMapRecord(0, 100000, UTC)));
		entries.add(new DvrManifestCodecEntry(0, 0, 100000, UTC, null, videoInfo()));
		// Metadata carrying four data bytes; the edge test reads the same bytes back at DVR time
		// 0.
		entries.add(new DvrManifestOnMetadataEntry(0, 0, 100000, UTC, new DvrChunkArtifact("0", "m0", 20), new byte[] {2, 0, 1, 'x'}));
		for (int i = 0; i < 3; i++)
		{
			// Chunks 0 to 2, each 2000 long, for types 9 and 8 cover DVR 0-6000 at packet times
			// 100000, 102000 and 104000.
			entries.add(new DvrManifestChunkEntry(9, i, 2000L * i, 2000L * (i + 1), 100000 + 2000L * i, UTC + 2000L * i, new DvrChunkArtifact("0", "v" + i, 1000)));
			entries.add(new DvrManifestChunkEntry(8, i, 2000L * i, 2000L * (i + 1), 100000 + 2000L * i, UTC + 2000L * i, new DvrChunkArtifact("0", "a" + i, 100)));
		}
		// Time map entry 1, from chunk index 3: DVR 6000 maps to packet 500000 and UTC + 6500, so
		// packet 500500 and UTC + 7000 both map to 6000 + 500 = 6500.
		entries.add(new DvrManifestTimeMapEntry(1, 3, 6000, 500000, UTC + 6500, new TimeMapRecord(6000, 500000, UTC + 6500)));
		// Chunk 3 exists only for type 9; it ends the recording at DVR 8000 and makes the next
		// chunk index 4.
		entries.add(new DvrManifestChunkEntry(9, 3, 6000, 8000, 500000, UTC + 6500, new DvrChunkArtifact("0", "v3", 1000)));
		return entries;
	}

	private static IDvrStreamManager manager(IApplicationInstance appInstance)
	{
		// The packetizer found for the stream name cam is used as the DVR stream manager through
		// this cast.
		return (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
	}

	@Test
	public void manifestCrossesDvrRepeaterToEdge() throws Exception
	{
		IDvrStreamManager origin = manager(appInstance("origin"));
		// null starts an empty manifest, which the entries then fill.
		origin.initialManifest("cam.0", null);
		origin.addManifestEntries("cam.0", recording());
		origin.stateChange("cam.0", new DvrStreamStoreState(true, false, true, false, true));

		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		// Collects into items what the origin sends to a newly joined edge.
		origin.getInitialRepeaterItems(items);

		// the edge's receiver stops at its start: the stream name is split at a hidden separator
		IApplicationInstance edgeInstance = appInstance("edge");
		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract();
		stream.init(edgeInstance.getStreams(), 1, new WMSProperties());
		stream.setName("cam");
		stream.setLiveStreamPacketizer(PACKETIZER);
		try
		{
			new DvrLiveRepeaterReceiver().init(stream);
			fail("the stream name cannot be parsed");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}

		// behind it: each item serialized and read back, then given to the edge manager as the receiver does
		IDvrStreamManager edge = manager(edgeInstance);
		for (DvrRepeaterHolder item : items)
		{
			// No shared secret is passed, so the header goes out unencrypted, which
			// sniffForEncryption then reports.
			DvrRepeaterHolderSerialized sent = item.serialize(null);
			assertFalse(DvrRepeaterHolder.sniffForEncryption(sent.getHeader(), sent.getHoffset(), sent.getHlen()));
			DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), null);
			assertEquals("cam.0", holder.getVersionedStreamName());
			switch (holder.getRepeaterType())
			{
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				// the manifest goes without its entries, with its next indexes
				assertTrue(holder.getManifest().getRecordedEntries(9).isEmpty());
				// The next indexes follow from recording(): chunk indexes 0-3 give 4 and time map
				// indexes 0-1 give 2.
				assertEquals(4, holder.getManifest().getNextChunkIndex());
				assertEquals(2, holder.getManifest().getNextTimeMapIndex());
				edge.initialManifest(holder.getVersionedStreamName(), holder.getManifest());
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				edge.addManifestEntries(holder.getVersionedStreamName(), holder.getManifestEntries());
				break;
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				edge.stateChange(holder.getVersionedStreamName(), holder.getState());
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				edge.initialManifestEnd(holder.getVersionedStreamName());
				break;
			default:
				fail("unexpected item " + holder.getRepeaterType());
			}
		}

		IDvrStreamStore originStore = origin.getStreamStore("cam.0");
		IDvrStreamStore edgeStore = edge.getStreamStore("cam.0");
		assertTrue(edgeStore.isLoaded());
		assertTrue(edgeStore.isLive());
		// Covers types 9, 8 and 18 and the values 0, 999 and 998, comparing index and all four
		// times of each entry.
		for (int type : new int[] {9, 8, 18, 0, 999, 998})
		{
			List<DvrManifestEntry> sentEntries = originStore.getManifest().getRecordedEntries(type);
			List<DvrManifestEntry> gotEntries = edgeStore.getManifest().getRecordedEntries(type);
			assertEquals(sentEntries.size(), gotEntries.size());
			for (int i = 0; i < sentEntries.size(); i++)
			{
				assertEquals(sentEntries.get(i).getIndex(), gotEntries.get(i).getIndex());
				assertEquals(sentEntries.get(i).getStartTimecode(), gotEntries.get(i).getStartTimecode());
				assertEquals(sentEntries.get(i).getStopTimecode(), gotEntries.get(i).getStopTimecode());
				assertEquals(sentEntries.get(i).getPacketStartTime(), gotEntries.get(i).getPacketStartTime());
				assertEquals(sentEntries.get(i).getUtcStartTime(), gotEntries.get(i).getUtcStartTime());
			}
		}
		assertEquals(4, edgeStore.getManifest().getNextChunkIndex());
		assertEquals("v3", ((DvrManifestChunkEntry)edgeStore.getManifest().getLastRecordedEntry(9)).getDvrArtifact().artifact);
		// Time 7000 lies in the second period, yet the only codec entry, recorded at 0, still
		// applies.
		assertTrue(videoInfo().equals(edgeStore.getManifest().getCodecEntryForTime(7000).getVideoCodec()));
		assertArrayEquals(new byte[] {2, 0, 1, 'x'}, edgeStore.getManifest().getMetadataEntryForTime(0).getData());
		// Goes through the edge's copy of the time map: 6000 + (500500 - 500000) = 6500.
		assertEquals(6500, edgeStore.getManifest().getTimeMap().toDvr(500500, IDvrConstants.DvrTimeScale.PACKET_TIME));

		// with a shared secret nothing is sent: the cipher names are hidden strings
		assertNull(items.get(0).serialize("secret").getHeader());
	}

	@Test
	public void timeMapMapsPacketAndUtcTimeToDvrTime() throws Exception
	{
		IDvrStreamManager manager = manager(appInstance("_definst_"));
		manager.initialManifest("cam.0", null);
		manager.addManifestEntries("cam.0", recording());
		manager.initialManifestEnd("cam.0");
		IDvrStreamStore store = manager.getStreamStore("cam.0");
		IDvrTimeMap timeMap = store.getManifest().getTimeMap();
		IDvrConstants.DvrTimeScale packet = IDvrConstants.DvrTimeScale.PACKET_TIME;
		IDvrConstants.DvrTimeScale utc = IDvrConstants.DvrTimeScale.UTC_TIME;

		// 101000 lies in the first period: 0 + (101000 - 100000) = 1000.
		assertEquals(1000, timeMap.toDvr(101000, packet));
		// 105999 is the last packet time that maps inside the first period.
		assertEquals(5999, timeMap.toDvr(105999, packet));
		assertEquals(6500, timeMap.toDvr(500500, packet));
		// UTC + 7000 is 500 after the second period's UTC start, UTC + 6500, so it gives 6000 +
		// 500.
		assertEquals(6500, timeMap.toDvr(UTC + 7000, utc));
		// A time already in DVR scale is returned unchanged.
		assertEquals(123456, timeMap.toDvr(123456, IDvrConstants.DvrTimeScale.DVR_TIME));

		// a period ends where the next one starts, the last one at the end of the recording (included)
		assertTrue(timeMap.containsTime(100000, packet));
		// 106000 is the first period's end and is excluded.
		assertFalse(timeMap.containsTime(106000, packet));
		// 502000 = 500000 + 2000 is the recording's end and is included; one past it is not.
		assertTrue(timeMap.containsTime(502000, packet));
		assertFalse(timeMap.containsTime(502001, packet));
		// outside every period: the nearest DVR time
		assertFalse(timeMap.containsTime(99999, packet));
		// 99999 comes before the first period and gives its start, 0.
		assertEquals(0, timeMap.toDvr(99999, packet));
		// 300000 falls in the gap after the first period and gives the second period's start,
		// 6000.
		assertEquals(6000, timeMap.toDvr(300000, packet));
		// 600000 is past the recording and gives its end, 8000.
		assertEquals(8000, timeMap.toDvr(600000, packet));

		// a playlist request in packet time, as the player adapter converts it
		DvrPlaylistRequest request = new DvrPlaylistRequest(packet);
		request.setPlaylistStart(500000);
		request.setPlaylistEnd(502000);
		// Packet times 500000-502000 lie in the second period and become DVR 6000-8000.
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, converted.getTimeScale());
		assertEquals(6000, converted.getPlaylistStart());
		assertEquals(8000, converted.getPlaylistEnd());
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		// The request is passed still in packet time; the adapter reports the range within the
		// recording as ready.
		assertTrue(adapter.isPlaylistReady(store, request));
		request.setPlaylistStart(600000);
		// 600000-700000 lies wholly after the recording, and the adapter reports it not ready.
		request.setPlaylistEnd(700000);
		assertFalse(adapter.isPlaylistReady(store, request));

		// a store without a time map keeps the times as they are
		DvrManifestBase empty = new com.lanteza.wms.dvr.io.manifest.DvrInternalManifest();
		assertEquals(101000, empty.getTimeMap().toDvr(101000, packet));
		assertFalse(empty.getTimeMap().containsTime(101000, packet));
		// Even an empty manifest returns a channel for type 998.
		assertNotNull(empty.getManifestChannel(998));
	}
}
