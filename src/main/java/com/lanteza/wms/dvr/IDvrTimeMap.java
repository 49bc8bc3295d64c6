/*
 * Declares a map between DVR time and packet or UTC time over a store's recorded entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public DvrManifestEntry getLastRecordedEntry();

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int stopIndex);

	/**
	 * includeTime tells whether an entry starting exactly at time counts.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean includeTime);

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	/**
	 * Converts time on the given time scale to DVR time.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
