/*
 * Declares the policy for versioned stores of one base stream name: it picks which existing store
 * to record into or to play from, and it decides how to handle or delete archived stores found in
 * storage.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName);

	/**
	 * Gets the archived stream's name, the set of versions already seen for the base name and its
	 * manifest values, and returns a boolean result.
	 */
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore store);
}
