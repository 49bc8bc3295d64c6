/*
 * Extends the base manifest so that it persists its changes: initialize writes the main manifest
 * without truncating it, refreshManifest rewrites it with truncation unless refresh is disabled,
 * and addToManifest adds entries in memory and then writes them as a record. A null persister
 * turns each of these into memory-only work.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest of a recording store: the main manifest and every new entry are written through the manifest persister.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	/**
	 * May be null; each method checks for that before persisting.
	 */
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public void refreshManifest()
	{
		// manifestRefreshDisabled is inherited from the base manifest and can stop a refresh even
		// when a persister is set.
		if (manifestRefreshDisabled || persister == null)
			return;
		persister.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries join the in-memory manifest first, so they stay there even if persisting them
		// fails.
		addEntries(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}
}
