/*
 * Default policy for choosing which DVR stream store to reuse for recording or playback, and
 * whether archived versions are loaded or deleted. The decisions rest mostly on the archive
 * strategy string. getArchiveStrategy is the one place that reads it, and it substitutes a fixed
 * fallback when the manager throws. The other methods compare its result with fixed strategy names
 * using equals, so the comparisons are case-sensitive.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	/**
	 * Any exception from the manager is swallowed and replaced with the fixed fallback strategy.
	 */
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName) {

		String archiveStrategy = null;
		try {
			archiveStrategy = dvrStreamManager.getArchiveStrategy();
		} catch (Exception e) {
			archiveStrategy = Base64.valueOf("", 43 * 9);
		}
		return archiveStrategy;
	}

	/**
	 * An existing store is reused for recording only under one strategy; otherwise the result is
	 * null. Collections.reverse reorders the list returned by getStreamStores itself, not a copy,
	 * so the search picks the last listed store that canRecord.
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName) {

		IDvrStreamStore existingStore = null;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);

		if (Base64.valueOf("", 100 + 15).equals(archiveStrategy)) {
			List<IDvrStreamStore> streamStores = dvrStreamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty()) {
				Collections.reverse(streamStores); // get the last store we had (we want to add to it!)
				for (IDvrStreamStore store : streamStores) {
					if (store.canRecord()) {
						existingStore = store;
						break;
					}
				}
			}
		}
		return existingStore;
	}

	/**
	 * Prefers the manager's current recording store when it canPlay; otherwise it takes the last
	 * listed store that canPlay, or null.
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName) {

		IDvrStreamStore existingStore = null;

		// check if latest IDvrStreamStore is available...
		existingStore = dvrStreamManager.getRecordingStreamStore();
		if (existingStore != null && existingStore.canPlay()) {
			// use existing
		} else {
			// Cleared so that a recording store that cannot play is not returned when no listed
			// store can play either.
			existingStore = null;
			List<IDvrStreamStore> streamStores = dvrStreamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty()) {
				Collections.reverse(streamStores); 
				for (IDvrStreamStore store : streamStores) {
					if (store.canPlay()) {
						existingStore = store;
						break;
					}
				}
			}
		}
		return existingStore;
	}

	/**
	 * Returns true only after loadArchivedStore has been called; a skipped archive is logged at
	 * info level with the context and archive name.
	 */
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder) {

		boolean success = false;

		boolean loadStream = shouldLoadArchivedStream(dvrStreamManager, streamBaseName, archivedStreamName, versions, manifestHolder);
		if (loadStream) {
			dvrStreamManager.loadArchivedStore(archivedStreamName, manifestHolder);
			success = true;

		} else {
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 35 - -11), FileChunk.getChars(86 - 78, ""), dvrStreamManager.getApplicationInstance().getContextStr(), archivedStreamName));
		}

		return success;
	}
	
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	/**
	 * Under one strategy, only the archive whose parsed version equals the highest in versions is
	 * loaded. For example, with versions {1,2,3} version 3 loads and version 2 does not; an empty
	 * set makes last() throw NoSuchElementException. Under any other strategy, the archive is
	 * loaded when the manifest's live or seekable flag is true, and both flags default to false.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder) {

		boolean load = false;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamBaseName);
		
		if (archiveStrategy.equals(Base64.valueOf("", 65 + 27))) {
			
			int archiveVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);

			int maxVersion = versions.last().intValue();
			if (maxVersion == archiveVersion) {
				load = true;
			}
		} else {

			boolean isLive = manifestHolder.getPropertyBoolean(Base64.valueOf("", -46 - -34), false);
			boolean isSeekable = manifestHolder.getPropertyBoolean(FileChunk.getChars(1250 / 182, ""), false);
			if (isLive || isSeekable) { 
				load = true;
			}
		}

		return load;
	}

	/**
	 * Deletion is allowed only when the strategy equals one fixed name.
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore store) {

		boolean shouldDelete = false;

		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		if (archiveStrategy.equals(Base64.valueOf("", 25 * 57))) {
			shouldDelete = true;
		}
		return shouldDelete;
	}
}
