/*
 * Drives a persisted DVR manifest over the default file system in a temp folder. The file system
 * is created at the root joined with live/cam.0, and a persister is built over it and the live
 * store. DvrPersistedManifest then routes the added chunk entries through that persister. The
 * checks are that each entry's container name becomes a directory, that no artifact files appear,
 * and that purging the individual manifests removes empty containers while the base directory
 * lasts until deleteFileSystem.
 */
package com.lanteza.wms.dvr.impl;

import static com.lanteza.wms.dvr.DvrTestSupport.PACKETIZER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrTestSupport;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The manifest persister and the default DVR file system, made by their factories as DvrRecordableStreamStore makes
 * them, in a temp folder: entries go into chunk group containers; the manifest files are written by a text writer
 * named by a hidden string, so none is written.
 */
public class DvrManifestPersisterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A separate home folder keeps the host's files apart from the dvr root created later in the
	 * same temp folder.
	 */
	private IApplicationInstance appInstance() throws Exception
	{
		return new Application("live", DvrTestSupport.dvrVHost(tmp.newFolder("home"))).getAppInstance("_definst_");
	}

	@Test
	public void persistedManifestWritesContainersButNoManifestFile() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		manager.initialManifest("cam.0", null);
		IDvrStreamStore store = manager.getStreamStore("cam.0");

		File root = tmp.newFolder("dvr");
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, DvrDefaultFileSystem.class.getName(), root.getAbsolutePath(), "live/cam.0");
		// The base path does not exist until createFileSystem makes it.
		assertFalse(fileSystem.doesFileSystemExist());
		assertTrue(fileSystem.createFileSystem());
		// The base path is the root joined with the stream path given to the factory.
		assertEquals(new File(root, "live/cam.0").getAbsolutePath(), fileSystem.getBasePath());

		IDvrManifestPersister persister = DvrManifestWriterFactory.createInstance(appInstance, DvrManifestPersister.class.getName(), fileSystem, store);
		assertTrue(persister instanceof DvrManifestPersister);

		DvrPersistedManifest manifest = new DvrPersistedManifest(store, persister);
		manifest.initialize();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// chunk groups of 600 s of DVR time
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("0", "v0", 1000)));
		// Chunks 0 and 1 carry container "0" and chunk 2 carries "1". By start time, 599000 falls
		// inside the first 600 s group and 600000 opens the second.
		entries.add(new DvrManifestChunkEntry(9, 1, 599000, 601000, 0, 0, new DvrChunkArtifact("0", "v1", 1000)));
		entries.add(new DvrManifestChunkEntry(9, 2, 600000, 602000, 0, 0, new DvrChunkArtifact("1", "v2", 1000)));
		manifest.addToManifest(entries);

		assertEquals(3, manifest.getRecordedEntries(9).size());
		// The next index is one past the highest index added: 2 + 1 = 3.
		assertEquals(3, manifest.getNextChunkIndex());
		String[] containers = fileSystem.listContainers();
		// Sorting makes the comparison independent of the order in which containers are listed.
		Arrays.sort(containers);
		assertArrayEquals(new String[] {"0", "1"}, containers);
		// Only the entries are persisted; the artifacts they name (v0, v1, v2) are not written, so
		// both containers are empty.
		assertEquals(0, fileSystem.listContainerArtifacts("0").length);
		assertEquals(0, fileSystem.listContainerArtifacts("1").length);

		// empty chunk group containers are dropped
		persister.purgeIndividualManifests(new TreeSet<String>(Arrays.asList("0", "1")));
		// Both containers were empty, so both are removed; the base directory itself survives
		// until deleteFileSystem.
		assertEquals(0, fileSystem.listContainers().length);
		assertTrue(fileSystem.doesFileSystemExist());
		assertTrue(fileSystem.deleteFileSystem());
		assertFalse(fileSystem.doesFileSystemExist());
	}
}
