/*
 * Holds one bitrate's mapping between continuous playlist chunk indexes, the store's own chunk
 * indexes and DVR time. Each item marks where a run begins in playlist terms together with a time
 * delta, and lookups take the item at or below a key and extend from it by offset. Three sorted
 * maps are kept in step by addSpan, addGaps and removeItem, with gap items left out of the
 * store-index map. markLastAlignment records where the next item would start, and
 * removeAlternatesOnEnd moves that point back over trailing gap items.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{

	/**
	 * An item with a null altEntry stands for a run of real store chunks; a non-null one stands
	 * for a gap covered by an alternate entry.
	 */
	public class AlignerItem
	{
		public long					   playlistIndex;
		public long					   storeIndex;
		public long					   dvrStart;
		/**
		 * DVR start time minus the store's start timecode for this run; subtracting it from a DVR
		 * time yields store time.
		 */
		public long					   delta;
		public DvrMbrAlternateEntry	altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.getChars(12 - 14, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(FileChunk.getChars(97 - 64, ""), playlistIndex, dvrStart, delta, altEntry);
		}

	}

	private String								streamName	= null;
	private IDvrStreamStore						store;
	private long								bitRate;
	/**
	 * Keyed by playlist index; the floor lookups below depend on this ordering.
	 */
	private final TreeMap<Long, AlignerItem>	itemsByPlaylistIndex	= new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long>			dvrTimeToPlaylistIndex	= new TreeMap<Long, Long>();
	private final TreeMap<Long, Long>			storeIndexToPlaylistIndex	= new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment			alignment      = null;
	/**
	 * Stop timecode of the last recorded manifest entry when markLastAlignment last ran.
	 */
	private long								lastAlignmentTime = 0;
	private int								lastAlignmentStoreIndex = 0;
	/**
	 * Playlist index and DVR time at which the next item would begin.
	 */
	private long								nextPlaylistIndex = 0;
	private long								nextPlaylistDvrTime = 0;
	private DvrChunkSpan						lastSpan		= null;
	private boolean							endedOnGap	       = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment PlaylistAlignment, IDvrStreamStore storeEntry, long bitRate)
	{
		this.alignment = PlaylistAlignment;
		this.store = storeEntry;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Returns a copy taken under the lock, in ascending playlist-index order.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> slist = new ArrayList<AlignerItem>();
		slist.addAll(itemsByPlaylistIndex.values());
		return slist;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * A repeated playlist index or DVR start replaces the earlier mapping in that map.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		AlignerItem a = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null);

		itemsByPlaylistIndex.put(playlistIndex, a);
		dvrTimeToPlaylistIndex.put(dvrStart, playlistIndex);
		// Keyed by absolute value, so a negative store index is found by its magnitude in
		// getPlaylistIndex.
		storeIndexToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Gap items are not added to the store-index map, so getPlaylistIndex never lands on one.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		AlignerItem a = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry);

		itemsByPlaylistIndex.put(playlistIndex, a);
		dvrTimeToPlaylistIndex.put(dvrStart, playlistIndex);
	}

	public synchronized void removeItem(AlignerItem item)
	{
		long pidx = item.playlistIndex;
		long dvr = item.dvrStart;
		long sidx = item.storeIndex;

		itemsByPlaylistIndex.remove(pidx);
		dvrTimeToPlaylistIndex.remove(dvr);

		// The store-index key is removed only for nonnegative indexes.
		if (sidx >= 0)
			storeIndexToPlaylistIndex.remove(sidx);
	}

	/**
	 * Example: items at 0 (span), 10 (gap, time 20000) and 12 (gap, time 24000) lose 12 and then
	 * 10, leaving next index 10 and next time 20000; the span at 0 stops the loop.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!itemsByPlaylistIndex.isEmpty())
		{
			Long playlistIndex = itemsByPlaylistIndex.lastKey();
			AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
			if (item == null)
				break;
			if (item.altEntry != null)
			{
				this.nextPlaylistDvrTime = item.dvrStart;
				this.nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
				continue;
			}
			break;
		}
	}

	/**
	 * Uses the item at or below the index. With a span at 0 and a gap at 10, index 7 is true and
	 * 11 is false; hasAlternative needs an exact key.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean found = false;
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (item != null)
		{
			found = (item.altEntry == null);
		}
		return found;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		boolean found = false;
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
		{
			found = (item.altEntry != null);
		}
		return found;
	}

	/**
	 * Same rule as hasEntry, keyed by DVR time; a time before the first item returns false.
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		boolean found = false;
		Long dvrKey = CollectionUtils.floorKey(dvrTimeToPlaylistIndex, dvrTime);

		if (dvrKey == null)
			return found;

		Long pindex = dvrTimeToPlaylistIndex.get(dvrKey);
		if (pindex == null)
			return found;

		AlignerItem item = itemsByPlaylistIndex.get(pindex);
		if (item != null)
			found = (item.altEntry == null);
		return found;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean found = false;

		Long dvrKey = CollectionUtils.floorKey(dvrTimeToPlaylistIndex, dvrTime);

		if (dvrKey == null)
			return found;

		Long pindex = dvrTimeToPlaylistIndex.get(dvrKey);
		if (pindex == null)
			return found;

		AlignerItem item = itemsByPlaylistIndex.get(pindex);
		if (item != null)
			found = (item.altEntry != null);
		return found;
	}

	/**
	 * Example: an item at playlist 10 holding store index 15 gives offset -5, so playlist 12 maps
	 * to store 17. Indexes before the first item come back unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long key = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
		if (key == null)
			return playlistIndex;

		AlignerItem item = itemsByPlaylistIndex.get(key);
		long offset = key - item.storeIndex;
		return playlistIndex - offset;
	}

	/**
	 * Inverse of getStoreIndex: store 17 floors to key 15, which maps to playlist 10, giving 12. A
	 * store index below every key returns -1.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long key = CollectionUtils.floorKey(storeIndexToPlaylistIndex, storeIndex);
		if (key == null)
			return -1;
		Long pidx = storeIndexToPlaylistIndex.get(key);
		if (pidx == null)
			return -1;
		long offset = storeIndex - key;

		return pidx + offset;
	}

	/**
	 * Subtracts the delta of the item at or before dvrTime; with no such item the time is returned
	 * unchanged.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long dvrKey = CollectionUtils.floorKey(dvrTimeToPlaylistIndex, dvrTime);
		if (dvrKey == null)
			return dvrTime;
		Long pindex = dvrTimeToPlaylistIndex.get(dvrKey);
		if (pindex == null)
			return dvrTime;
		AlignerItem item = itemsByPlaylistIndex.get(pindex);
		long adjustedDvrTime = dvrTime - item.delta;
		return adjustedDvrTime;
	}

	public long getStoreDelta(long dvrTime)
	{
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, dvrTime);
		if (item == null)
			return 0;
		return item.delta;
	}

	/**
	 * Manifest DVR time at the given index minus the last alignment stop time.
	 */
	public long getDeltaSinceLastAlignment(int pindex)
	{
		return this.store.getManifest().getDvrTime(pindex) - this.lastAlignmentTime;
	}

	/**
	 * A null span keeps the previous lastSpan, and an empty manifest leaves the last alignment
	 * time and store index as they were.
	 */
	public void markLastAlignment(long playlistIndex, long endTime, DvrChunkSpan span, boolean endOnGap)
	{
		this.endedOnGap = endOnGap;
		nextPlaylistIndex = playlistIndex;
		nextPlaylistDvrTime = endTime;

		IDvrManifest storeManifest = store.getManifest();
		DvrManifestEntry mle = storeManifest.getLastRecordedEntry(this.alignment.getAlignmentType());
		if (mle != null)
		{
			this.lastAlignmentTime = mle.getStopTimecode();
			this.lastAlignmentStoreIndex = mle.getIndex();
		}

		if (span != null)
			this.lastSpan = span;
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}

	/**
	 * Last item's key, which can be lower than nextPlaylistIndex; -1 when there are no items.
	 */
	public long getLastPlaylistIndex()
	{
		if (itemsByPlaylistIndex.isEmpty())
			return -1;
		return itemsByPlaylistIndex.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.alignment.getTimeScale();
	}

	/**
	 * Writes a header with bitrate and stream name, then one line per item in playlist-index
	 * order.
	 */
	@Override
	public String toString()
	{
		String fString = "";
		fString += Base64.valueOf("", 326 / 81) + this.bitRate + Base64.valueOf("", 49 + 61) + this.streamName + FileChunk.getChars(1 - -15, "");
		if (itemsByPlaylistIndex != null && !itemsByPlaylistIndex.isEmpty())
		{
			for (Iterator<Long> iterator = itemsByPlaylistIndex.keySet().iterator(); iterator.hasNext();)
			{
				long key = iterator.next();
				AlignerItem item = itemsByPlaylistIndex.get(key);
				fString += String.format(FileChunk.getChars(63 * 3, ""), key, item);
			}
		}
		return fString;
	}

}
