/*
 * Checks how the window drives purging of a DVR manifest. A helper fills one stream store with a
 * time map, two codec entries and twenty 2 s video chunks. Each test then hands the purge
 * controller a DVR time and reads what the manifest still holds. With a 10 s window, the cutoff is
 * the DVR time minus the window, and another purge waits until 10 s of DVR time have passed since
 * the previous check. With a zero window, nothing is removed.
 */
package com.lanteza.wms.dvr;

import static com.lanteza.wms.dvr.DvrTestSupport.PACKETIZER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The purge controller made by DvrPurgeControllerFactory keeps a store's manifest inside the DVR window of its
 * application, checking at most once every 10 s of DVR time.
 */
public class DvrPurgeControllerBaseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * windowSeconds is in seconds, so 10 here becomes the 10000 ms gap between the DVR time and
	 * the purge cutoff that the tests assert.
	 */
	private IDvrStreamStore store(String appInstanceName, int windowSeconds) throws Exception
	{
		IApplicationInstance appInstance = new Application("live", DvrTestSupport.dvrVHost(tmp.getRoot())).getAppInstance(appInstanceName);
		appInstance.getDvrApplicationContext().setWindowDuration(windowSeconds);

		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		manager.initialManifest("cam.0", null);
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 0, 0, new TimeMapRecord(0, 0, 0)));
		entries.add(new DvrManifestCodecEntry(0, 0, 0, 0, null, new MediaCodecInfoVideo()));
		// The second codec entry at 12000 ms supersedes the first, so a cutoff past 12000 can drop
		// index 0 while index 1 stays in force.
		entries.add(new DvrManifestCodecEntry(1, 12000, 12000, 0, null, new MediaCodecInfoVideo()));
		// Chunk i spans 2000·i to 2000·(i+1) ms. For example, chunk 9 spans 18000 to 20000, so it
		// is the last chunk removed at a 20000 cutoff.
		for (int i = 0; i < 20; i++)
			entries.add(new DvrManifestChunkEntry(9, i, 2000L * i, 2000L * (i + 1), 2000L * i, 0, new DvrChunkArtifact("0", "v" + i, 1000)));
		manager.addManifestEntries("cam.0", entries);
		return manager.getStreamStore("cam.0");
	}

	@Test
	public void purgeKeepsDvrWindow() throws Exception
	{
		IDvrStreamStore store = store("_definst_", 10);
		IDvrPurgeController purger = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		assertTrue(purger instanceof DvrPurgeController);
		IDvrManifest manifest = store.getManifest();

		// 10 s window at 30 s: chunks ending by 20 s go, the codec entry replaced before 20 s goes, the time map stays
		purger.setCurrentDvrTime(30000);
		assertEquals(30000, purger.getCurrentTime());
		// The cutoff is 30000 − 10 × 1000 = 20000.
		assertEquals(20000, purger.getLastPurgeTime());
		assertEquals(10, manifest.getFirstEntry(9).getIndex());
		assertEquals(20000, manifest.getFirstEntry(9).getStartTimecode());
		assertEquals(1, manifest.getFirstEntry(999).getIndex());
		assertEquals(0, manifest.getFirstEntry(998).getIndex());

		// less than 10 s of DVR time later: no purge yet
		purger.setCurrentDvrTime(39999);
		// 39999 is 9999 ms after the check at 30000, which is under the 10 s step, so the manifest
		// is untouched.
		assertEquals(10, manifest.getFirstEntry(9).getIndex());
		assertEquals(20000, purger.getLastPurgeTime());

		purger.setCurrentDvrTime(40000);
		// At 40000 the step is met: the cutoff of 30000 removes chunks 10 to 14 (chunk 14 ends
		// exactly at 30000), leaving chunks 15 to 19.
		assertEquals(15, manifest.getFirstEntry(9).getIndex());
		assertEquals(5, manifest.getRecordedEntries(9).size());
		// The codec entry at 12000 is still the one in force at 30000, so it stays.
		assertEquals(1, manifest.getFirstEntry(999).getIndex());
	}

	@Test
	public void noWindowNoPurge() throws Exception
	{
		IDvrStreamStore store = store("nowindow", 0);
		IDvrPurgeController purger = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		// With a zero window, setting the DVR time purges nothing and the last purge time keeps
		// its starting value of 0.
		purger.setCurrentDvrTime(40000);
		assertEquals(0, purger.getLastPurgeTime());
		assertEquals(20, store.getManifest().getRecordedEntries(9).size());
		// Both codec entries remain, including the one that was superseded.
		assertEquals(2, store.getManifest().getRecordedEntries(999).size());
	}
}
