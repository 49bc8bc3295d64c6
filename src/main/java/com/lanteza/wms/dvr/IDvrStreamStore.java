/*
 * Declares one DVR store, a recorded version of a stream, held in a manifest on a file system. It
 * has flags for which media it holds and whether it can record, play or is encrypted, and it has
 * recording controls. Chunks come in through storeChunks and are read back by index or by time,
 * per media type. It also gives access to its purge controller, chunker, properties, application
 * instance and owning manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	/**
	 * Each recording control returns a boolean saying whether the state change took place.
	 */
	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public void reset();

	/**
	 * Each media kind gets a duration plus its timed packet holder; the manager's storeChunks
	 * passes byte counts in these same positions.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vTimedPacketHolder, int aDuration, DvrPacketHolder aTimedPacketHolder, int dDuration, DvrPacketHolder dTimedPacketHolder);

	public boolean storeOnMetadata(long absTime, long utcTime, AMFPacket packet);

	/**
	 * Finds a chunk of the given type whose time is within tolerance of time.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTime(int type, long time);

	/**
	 * Lists entries of the given type bounded by limitTime, capped at limit entries.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long limitTime, int limit);

	/**
	 * Returns the start time of the entry of the given type that is closest to time.
	 */
	public long getClosestStartTime(int type, long time);

	/**
	 * Removes the manifest entries covered by the given range group.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup group);

	public String getStreamName();

	public String getContextStr();

	public IDvrPurgeController getPurgeController();

	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();

	public void addManifestEntries(List<DvrManifestEntry> entries);
}
