/*
 * Declares callbacks run on both sides of each chunk addition and each purge; after a purge, the
 * listener also gets the manifest entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group);

	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> removedEntries);
}
