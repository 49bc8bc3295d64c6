/*
 * Declares the per-stream DVR manager that owns a stream's stores: one recording store, a default
 * streaming store and versioned stores looked up by name. Recording control, chunk storage,
 * onMetadata storage and time resets reach the stores through it. It also exposes storage settings
 * (window, archive strategy, directory, file system class), encryption, listener registration and
 * the repeater side, which sends state changes, manifests, added entries and purges for a base
 * stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getStreamBaseName();

	/**
	 * The store that receives new chunks, which may differ from the default streaming store that
	 * players read.
	 */
	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore recordingStore);

	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public List<IDvrStreamStore> getStreamStores();

	/**
	 * Picks, among the stores, the one with the highest stream version.
	 */
	public IDvrStreamStore getHighestVersionedStore();

	public IDvrStreamStore getStreamStore(String streamName);

	/**
	 * Each recording control returns an IDvrStreamStore, the store the change was applied to.
	 */
	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	/**
	 * Registers a store read back from storage, named by name, with the values read from its main
	 * manifest.
	 */
	public IDvrStreamStore loadArchivedStore(String name, DvrManifestHolder manifestHolder);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	/**
	 * Takes, for video, audio and data in turn, a byte count and the packet holder those bytes
	 * came from, and returns how the chunks were stored.
	 */
	public DvrChunkStorageInfo storeChunks(int videoBytesRead, DvrPacketHolder videoInfoHolder, int audioBytesRead, DvrPacketHolder audioInfoHolder, int dataBytesRead, DvrPacketHolder dataInfoHolder);

	public void notifyTimeReset(IDvrStreamStore dvrStore, long previousTimecode, long currentTimecode, TimeMapRecord timeMapRecord);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem deletedFileSystem, boolean success);

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public String getContextStr();

	public boolean isActive();

	/**
	 * Records timestamp as the time of last activity; isActive reports whether the manager counts
	 * as active.
	 */
	public void touch(long timestamp);

	/**
	 * Length, in seconds, of the recorded window that is kept in storage.
	 */
	public int getDvrStorageWindowSeconds();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public String getDvrFileSystemClass();

	public void addRepeaterHeartBeatItem();

	public void stateChange(String streamBaseName, DvrStreamStoreState dvrState);

	public void initialManifest(String streamBaseName, IDvrManifest manifest);

	public void initialManifestEnd(String streamBaseName);

	/**
	 * Fills the given list with the repeater items needed to start a repeater; the list is an
	 * output argument.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repItems);

	public void purgeManifestEntries(String streamBaseName, DvrManifestEntryRangeGroup rangeGroup);

	public void addManifestEntries(String streamBaseName, List<DvrManifestEntry> entries);

	/**
	 * Fills repItems with the repeater items that start at repeaterStartSequence.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repItems, long repeaterStartSequence);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();

	/**
	 * Gets the current wall clock time in milliseconds, the packet timecode and the metadata
	 * packet, and returns whether it was stored.
	 */
	public boolean storeOnMetadata(long currentMillis, long timecode, AMFPacket amfPacket);

	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener);

	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener);

	public int getMinimumAvailableChunks();
}
