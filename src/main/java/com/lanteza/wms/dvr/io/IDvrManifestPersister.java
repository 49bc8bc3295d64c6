/*
 * Declares how a store's manifest is written to its file system: init binds it to an owner store,
 * then it writes the main manifest (optionally truncating it), appends batches of entries and
 * deletes individual manifests by location.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore ownerStore);

	public void purgeIndividualManifests(SortedSet<String> location);

	public void persistMainManifest(boolean truncate);

	public void persistManifestRecord(List<DvrManifestEntry> batchResult);
}
