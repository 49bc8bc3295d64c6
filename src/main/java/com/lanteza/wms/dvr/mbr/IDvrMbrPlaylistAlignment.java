/*
 * Declares a playlist alignment across the bitrates of a multi-bitrate stream: it holds one entry
 * per stream, keyed by bitrate and by stream name, and it maps a store's own chunk index or time
 * to an aligned playlist entry on a given time scale, with a minimum gap size.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();

	public void add(DvrPlaylistAlignmentEntry alignment);

	public int size();

	/**
	 * Converts a chunk index within dvrStore into the shared playlist index.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long storeIndex);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long time);

	public String getId();

	public int getAlignmentType();

	public Set<Long> getBitRates();

	/**
	 * Returns the bitrates below the given bitrate key; getHigherBitRates returns those above it.
	 */
	public Set<Long> getLowerBitRates(Long key);

	public Set<Long> getHigherBitRates(Long key);

	public IDvrStreamStore getStore(Long key);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long key);

	public IDvrConstants.DvrTimeScale getTimeScale();

	public int getMinimumGapSize();

	public DvrPlaylistAlignmentEntry get(String streamName);
}
