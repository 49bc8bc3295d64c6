/*
 * Records DVR chunks for one stream into a storage container named after the application instance
 * and the stream. The constructor fixes the container path, and init may install an interceptor
 * that can veto each storeChunks call. initializeStorageSystem creates the file system and
 * manifest writer once; createManifest and removeArtifacts depend on them. Recording stops when
 * the main track's recorded duration passes the configured maximum by more than 10%, and purging
 * deletes chunk files before purging the per-container manifests.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{

	private static final Class<DvrRecordableStreamStore> ownClass = DvrRecordableStreamStore.class;

	/**
	 * Guards initializeStorageSystem so it runs once; it is set even when creating the file system
	 * fails.
	 */
	protected boolean storageSystemInitialized;
	protected String streamContainer;
	/**
	 * Stays null unless init finds a configured interceptor class name.
	 */
	private IDvrChunkInterceptorDelegate interceptorDelegate = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;

		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int audioSequenceNumber, DvrPacketHolder audioPackets, int videoSequenceNumber, DvrPacketHolder videoPackets, int dataSequenceNumber, DvrPacketHolder dataPackets)
	{
		// When the interceptor declines, base storage is skipped and the caller gets a storage
		// info of -1.
		if (interceptorDelegate != null && !interceptorDelegate.shouldStoreChunk(audioSequenceNumber, audioPackets, videoSequenceNumber, videoPackets, dataSequenceNumber, dataPackets))
		{
			DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1l);
			return info;
		}

		return super.storeChunks(audioSequenceNumber, audioPackets, videoSequenceNumber, videoPackets, dataSequenceNumber, dataPackets);
	}

	@Override
	public void init()
	{
		super.init();
		// An empty or absent property leaves storage running with no interceptor.
		String interceptorName = super.properties.getPropertyStr(FileChunk.getChars(11 * 47, ""), "");

		if (!StringUtils.isEmpty(interceptorName))
		{
			interceptorDelegate = DvrChunkInterceptorFactory.createInstance(this, interceptorName);
		}
	}

	@Override
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			// A failed creation is only logged; the store still counts as initialized.
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{
					String errStr = String.format(Base64.valueOf("", 568 / 179), FileChunk.getChars(-4 - 12, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(ownClass).error(errStr);

				}
			}

			this.storageSystemInitialized = true;

		}
	}

	@Override
	protected void stopIfMaximumRecordingReached()
	{
		// 8 = audio, 9 = video
		int storeType = IVHost.CONTENTTYPE_AUDIO;

		// Video is the main track when present; audio-only streams are measured by their audio
		// duration.
		if (hasVideo())
		{
			storeType = IVHost.CONTENTTYPE_VIDEO;
		}

		if (super.manifest == null)
		{
			return;
		}

		// The limit is in seconds and the duration in milliseconds: a limit of 3600 stops
		// recording past 3600 × 1000 × 1.1 = 3,960,000. A limit of zero or less disables the
		// check.
		long duration = super.manifest.getRecordedDuration(storeType);

		// allow 10% over the configured maximum
		if (super.maxRecordingLengthSeconds > 0 && duration > super.maxRecordingLengthSeconds * 1000L * 1.1)
		{
			String errStr = String.format(FileChunk.getChars(42 + 56, ""), getContextStr(), super.maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(ownClass).warn(errStr);
			stopRecording();

		}

	}

	@Override
	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String fileName)
	{
		String normalizedName = normalizeStreamName(fileName);
		// The container is the application instance's context string, the file-system separator
		// and the normalized stream name.
		String container = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedName;
		return container;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunk headerChunk = null;
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		headerChunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
		return headerChunk;
	}

	@Override
	public void createManifest()
	{

		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;

	}

	/**
	 * Collects the containers of all chunk entries; the sorted set drops duplicates, so each
	 * container appears once.
	 */
	protected void getUniqueContainerSet(SortedSet<String> uniqueSet, Collection<DvrManifestEntry> manifestEntries)
	{

		if (manifestEntries == null)
		{
			return;
		}

		for (DvrManifestEntry entry : manifestEntries)
		{
			addUniqueContainer(uniqueSet, entry);
		}

	}

	/**
	 * Entries that aren't chunk entries, or that have no artifact, add nothing.
	 */
	protected void addUniqueContainer(SortedSet<String> uniqueSet, DvrManifestEntry entry)
	{
		if (entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();

			if (artifact != null)
			{
				String container = artifact.container;
				uniqueSet.add(container);
			}
		}

	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries)
	{

		// Returns early when there is nothing to remove or storage was never initialized.
		if (manifestEntries == null || manifestEntries.isEmpty() || super.fileSystem == null)
		{
			return;
		}

		SortedSet<String> uniqueSet = new TreeSet<String>();

		// Containers are gathered before any file is deleted, so the manifest purge below sees
		// every affected container.
		getUniqueContainerSet(uniqueSet, manifestEntries);

		for (DvrManifestEntry entry : manifestEntries)
		{
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry manifestChunkEntry = (DvrManifestChunkEntry) entry;
				DvrChunkArtifact artifact = manifestChunkEntry.getDvrArtifact();
				super.fileSystem.delete(artifact.getPath());
			}

		}

		// Runs once, after all chunk files are deleted, with the sorted list of affected
		// containers.
		super.manifestWriter.purgeIndividualManifests(uniqueSet);

	}

}
