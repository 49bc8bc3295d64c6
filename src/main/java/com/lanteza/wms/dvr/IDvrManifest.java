/*
 * Declares the manifest a DVR store works through: adding and importing entries, purging, lookups
 * of entries by type, index, time key or time window, the next index of each entry kind, time
 * conversion through getTimeMap, and a byte form through serialize and deserialize. Purging takes
 * two calls, getEntriesToPurge to compute index ranges for a time and purgeEntries to remove them.
 * Entry types are plain ints; DvrManifestBase creates a channel for any type on first use.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean persistEntries);

	/**
	 * Only computes ranges; nothing is removed until the group is passed to purgeEntries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public long getDvrTime(int type);

	public long getRecordedDuration(int type);

	public long getClosestStartTime(int type, long time);

	public long expandStartTime(int type, long time);

	public long expandEndTime(int type, long time);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime);

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);

	public int getNumberLiveEntries(int type, long startTime);

	public int getNumberRecordedEntries(int type, long startTime, long stopTime);

	/**
	 * DvrManifestBase passes omitEntries on to each channel's serialize.
	 */
	public byte[] serialize(boolean omitEntries);

	public void deserialize(byte[] data);
}
