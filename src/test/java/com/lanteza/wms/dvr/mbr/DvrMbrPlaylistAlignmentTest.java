/*
 * Builds DVR stores for several renditions through live stream managers, then checks how an
 * alignment maps each store's chunk index to a shared playlist index. Renditions are shifted by
 * whole chunks on one packet clock, or given separate packet clocks with the same UTC start, which
 * steers the choice between packet and UTC time. Alignments come from the manager singleton, which
 * returns the same object for equal arguments, or are built directly and filled by a resolver.
 * Each test uses its own application instance name.
 */
package com.lanteza.wms.dvr.mbr;

import static com.lanteza.wms.dvr.DvrTestSupport.PACKETIZER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrTestSupport;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Multi-bitrate alignment of DVR stores as DvrMbrAlignmentManager builds it (DvrMbrPlaylistAlignment with
 * DvrMbrAlignmentResolver): chunks of the renditions are matched on the time scale DvrMbrUtils chooses.
 */
public class DvrMbrPlaylistAlignmentTest
{
	/**
	 * Base UTC start in milliseconds; the gap test adds 2592000000 ms, which is 30 × 86400000.
	 */
	private static final long UTC = 1700000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call creates a new Application on a DVR host rooted in this test's temporary folder and
	 * returns its instance of the given name.
	 */
	private IApplicationInstance appInstance(String name) throws Exception
	{
		return new Application("live", DvrTestSupport.dvrVHost(tmp.getRoot())).getAppInstance(name);
	}

	// a rendition whose recording starts at the given packet and UTC time, 2 s chunks from DVR time 0
	private static IDvrStreamStore rendition(IApplicationInstance appInstance, String name, int chunks, long packetStart, long utcStart)
	{
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer(name, PACKETIZER, true);
		// Entries for the store named name + ".0" are added between initialManifest and
		// initialManifestEnd, and the store is read only after the end call.
		manager.initialManifest(name + ".0", null);
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// A single time map entry ties DVR time 0 to packetStart and utcStart.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, packetStart, utcStart, new TimeMapRecord(0, packetStart, utcStart)));
		// Chunk i spans DVR time 2000·i to 2000·(i+1), and its packet and UTC starts are shifted
		// by the same amount; for example, cam_720 at 102000 has chunk 0 at packet time 102000,
		// the same as cam_360 chunk 1 (100000 + 2000). The leading 9 is the alignment type read
		// back later.
		for (int i = 0; i < chunks; i++)
			entries.add(new DvrManifestChunkEntry(9, i, 2000L * i, 2000L * (i + 1), packetStart + 2000L * i, utcStart + 2000L * i, new DvrChunkArtifact("0", "v" + i, 1000)));
		manager.addManifestEntries(name + ".0", entries);
		manager.initialManifestEnd(name + ".0");
		return manager.getStreamStore(name + ".0");
	}

	@Test
	public void renditionsAlignOnPacketTime() throws Exception
	{
		IApplicationInstance appInstance = appInstance("_definst_");
		// the 720 rendition started one chunk later
		IDvrStreamStore low = rendition(appInstance, "cam_360", 5, 100000, UTC);
		// Starting 2000 ms later in both packet and UTC time puts cam_720 chunk i at the same
		// start as cam_360 chunk i + 1.
		IDvrStreamStore high = rendition(appInstance, "cam_720", 4, 102000, UTC + 2000);
		List<IDvrStreamStore> stores = Arrays.asList(low, high);

		// Bitrates pair with stores by position: 500000 with cam_360 and 1000000 with cam_720.
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), stores);
		assertTrue(alignment instanceof DvrMbrPlaylistAlignment);
		// A second call with equal arguments must return the same alignment object.
		assertSame(alignment, DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), stores));
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, alignment.getTimeScale());
		// 9 is the type given to every chunk entry in rendition().
		assertEquals(9, alignment.getAlignmentType());
		assertEquals(2, alignment.size());
		assertSame(high, alignment.getStore(1000000L));

		for (int i = 0; i < 4; i++)
		{
			// Trace: cam_360 chunk i starts at 100000 + 2000i and takes playlist index i; cam_720
			// chunk i starts at 102000 + 2000i and takes i + 1, so the playlist has indexes 0 to
			// 4.
			assertEquals(i, alignment.getPlaylistIndexByStoreIndex(low, i));
			assertEquals(i + 1, alignment.getPlaylistIndexByStoreIndex(high, i));
		}

		// the first playlist chunk has no 720 chunk: the 360 one stands in
		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 0);
		assertSame(low, entry.actualStore);
		assertEquals(0, entry.actualStoreIndex);
		entry = alignment.getAlignedEntryByIndex(high, 4);
		assertSame(high, entry.actualStore);
		assertEquals(3, entry.actualStoreIndex);
	}

	@Test
	public void renditionsWithoutCommonPacketTimeAlignOnUtc() throws Exception
	{
		IApplicationInstance appInstance = appInstance("utc");
		// separate encoders: packet times do not overlap, UTC times do
		IDvrStreamStore low = rendition(appInstance, "cam_360", 5, 100000, UTC);
		// cam_720's packet times begin at 900000, well past cam_360's span of 100000 to 110000,
		// while both UTC starts are equal.
		IDvrStreamStore high = rendition(appInstance, "cam_720", 5, 900000, UTC);
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(low, high)));

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, alignment.getTimeScale());
		// With equal UTC starts and five chunks each, chunk i of both stores maps to the same
		// playlist index.
		for (int i = 0; i < 5; i++)
			assertEquals(alignment.getPlaylistIndexByStoreIndex(low, i), alignment.getPlaylistIndexByStoreIndex(high, i));

		// a single store, or one without UTC times, stays on packet time
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(low)));
		// A utcStart of 0 gives this rendition no UTC times, so the pair falls back to packet
		// time.
		IDvrStreamStore noUtc = rendition(appInstance, "cam_1080", 5, 900000, 0);
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(low, noUtc)));
	}

	@Test
	public void storeWithoutAlignmentEntryHasNoPlaylistIndex() throws Exception
	{
		IApplicationInstance appInstance = appInstance("entries");
		IDvrStreamStore low = rendition(appInstance, "cam_360", 3, 100000, UTC);
		IDvrStreamStore high = rendition(appInstance, "cam_720", 3, 100000, UTC);
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		// Both renditions start together, so indexes map straight through: cam_720 chunk 1 is
		// playlist index 1.
		assertEquals(1, alignment.getPlaylistIndexByStoreIndex(high, 1));

		// a rendition the alignment was not made with
		IDvrStreamStore other = rendition(appInstance, "cam_1080", 3, 100000, UTC);
		// -1 marks a store that is not part of the alignment, even though its chunks line up in
		// time with the others.
		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(other, 1));
	}

	@Test
	public void gapsThirtyDaysApartSortByStartTime()
	{
		// Gaps are added latest first; first() and last() must still follow start time, not
		// insertion order.
		DvrChunkSpans spans = new DvrChunkSpans("cam_360");
		// This start lies 2592000000 ms after the other, more than Integer.MAX_VALUE (2147483647),
		// so the ordering must hold for differences beyond int range.
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.UTC_TIME, UTC + 2592000000L, UTC + 2592002000L));
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.UTC_TIME, UTC, UTC + 2000));
		assertEquals(UTC, spans.getGaps().first().startTime);
		assertEquals(UTC + 2592000000L, spans.getGaps().last().startTime);
	}

	@Test
	public void renditionWhoseStoreIsGoneIsLeftOut() throws Exception
	{
		IApplicationInstance appInstance = appInstance("gone");
		IDvrStreamStore low = rendition(appInstance, "cam_360", 5, 100000, UTC);
		IDvrStreamStore mid = rendition(appInstance, "cam_540", 5, 100000, UTC);
		IDvrStreamStore high = rendition(appInstance, "cam_720", 4, 102000, UTC + 2000);
		List<Long> bitrates = Arrays.asList(500000L, 750000L, 1000000L);
		List<IDvrStreamStore> stores = Arrays.asList(low, mid, high);

		// the 540 rendition's store is not available while the alignment is built
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(bitrates, stores)
		{
			// key == 750000L unboxes the Long, so only the 750000 bitrate yields null and every
			// other key reaches the real store.
			public synchronized IDvrStreamStore getStore(Long key)
			{
				return key == 750000L ? null : super.getStore(key);
			}
		};
		new DvrMbrAlignmentResolver(alignment).createAlignment();
		// Only cam_360 and cam_720 remain, and their mapping is the same as in the two-rendition
		// case above.
		assertEquals(2, alignment.size());
		for (int i = 0; i < 4; i++)
		{
			assertEquals(i, alignment.getPlaylistIndexByStoreIndex(low, i));
			assertEquals(i + 1, alignment.getPlaylistIndexByStoreIndex(high, i));
		}
		assertSame(low, alignment.getAlignedEntryByIndex(high, 0).actualStore);

		DvrMbrSimplePlaylistAlignment simpleAlignment = new DvrMbrSimplePlaylistAlignment(bitrates, stores)
		{
			public synchronized IDvrStreamStore getStore(Long key)
			{
				return key == 750000L ? null : super.getStore(key);
			}
		};
		new DvrMbrSimpleAlignmentResolver(simpleAlignment).createAlignment();
		assertEquals(2, simpleAlignment.size());
		// The simple variant also keeps two renditions but maps cam_720 chunk 3 to index 3, that
		// is by position rather than by start time.
		assertEquals(3, simpleAlignment.getPlaylistIndexByStoreIndex(high, 3));
	}
}
