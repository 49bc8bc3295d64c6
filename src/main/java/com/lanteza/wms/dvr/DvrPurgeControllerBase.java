package com.lanteza.wms.dvr;

/**
 * Purges the entries of a store that fell out of its DVR window. The purge is checked as the store's DVR time
 * moves forward, at most once every purge interval of DVR time.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected static final long PURGE_INTERVAL = 10000;

	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public DvrPurgeControllerBase()
	{
	}

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		if (store != null)
			this.dvrWindowSize = store.getDvrStorageWindowSeconds();
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long dvrTime)
	{
		currentDvrTime = dvrTime;

		// Without a store or a positive window nothing is purged, but the DVR time is still
		// recorded.
		if (store == null || dvrWindowSize <= 0 || dvrTime < nextPurgeTime)
			return;

		// This is set before the remaining checks, so a check that purges nothing still waits
		// another 10000 of DVR time.
		nextPurgeTime = dvrTime + PURGE_INTERVAL;

		// The window is in seconds and DVR time in milliseconds: time 125000 with a 60 second
		// window gives a purge time of 65000.
		long purgeTime = dvrTime - dvrWindowSize * 1000L;
		if (purgeTime <= lastPurgeTime)
			return;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
		lastPurgeTime = purgeTime;
		lastDvrTimePurgeOccurred = dvrTime;

		if (group != null && !group.isEmpty())
			store.purgeEntries(group);
	}
}
