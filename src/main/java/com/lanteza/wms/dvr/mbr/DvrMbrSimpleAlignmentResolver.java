/*
 * Builds, for each bitrate, the run of recorded chunks in its stream store and turns those runs
 * into playlist alignment entries registered on the shared alignment object. createAlignment
 * gathers spans through getStoreSpans and passes them to createPlaylistMap; updateAlignment takes
 * the same path through getStoreSpansUpdate and updatePlaylistMap. Span slots are filled in the
 * iteration order of the alignment's bitrate set, and a slot is consumed only for bitrates that
 * have a store. createPlaylistMap walks the same set with the same skipping rule, so both steps
 * rely on that set and its stores not changing between the two calls.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{

	/**
	 * Supplies the bitrates, stores, alignment type and properties, and receives every entry built
	 * by createPlaylistMap.
	 */
	private IDvrMbrPlaylistAlignment		playlistAlignment      = null;

	private boolean							debugLogging		   = false;
	private boolean							logToSystem			   = false;

	private final static Class<DvrMbrSimpleAlignmentResolver>	logClass			   = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * Both logging flags are read from the alignment's properties, with the current field values
	 * passed as fallbacks.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = playlistAlignment.getProperties();

		this.debugLogging = props.getPropertyBoolean(FileChunk.getChars(35 * 33, ""), this.debugLogging);
		this.logToSystem = props.getPropertyBoolean(Base64.valueOf("", 397 / 99), this.logToSystem);
	}

	@Override
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides the values read in the constructor; logToSystem sends logMessage output to
	 * standard output instead of the class logger.
	 */
	public void setLogging(boolean logToSystem, boolean debug)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = debug;
	}

	@Override
	public void createAlignment()
	{
		// Spans must be built before the map, since createPlaylistMap reads them by slot position.
		DvrChunkSpans[] storeSpans = getStoreSpans();
		createPlaylistMap(storeSpans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		updatePlaylistMap(storeSpans);
	}

	/**
	 * Returns one span set per bitrate that has a store, in bitrate-set order. When some stores
	 * are missing, the trailing array slots stay null because index advances only after a store is
	 * found.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] newSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		String debugStr;

		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			newSpans[index] = buildSpans(store, playlistAlignment.getAlignmentType());

			if (debugLogging)
			{
				debugStr = FileChunk.getChars(391 / 91, "") + store.getContextStr();
				logSpans(debugStr, newSpans[index]);
			}

			++index;
		}

		// Second pass logs the same spans again; index is reset and advanced by the same
		// null-store rule so each store lines up with the slot filled for it above.
		if (debugLogging)
		{
			index = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				debugStr = FileChunk.getChars(62 + 34, "") + store.getContextStr();
				logSpans(debugStr, newSpans[index]);
				++index;
			}
		}

		return newSpans;
	}

	/**
	 * Mirrors getStoreSpans but builds through buildSpansFromEntry, handing it the entry already
	 * registered for that bitrate.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] newSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		String debugStr;

		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			newSpans[index] = this.buildSpansFromEntry(entry, store, playlistAlignment.getAlignmentType());

			if (debugLogging)
			{
				debugStr = FileChunk.getChars(34 - 26, "") + store.getContextStr();
				logSpans(debugStr, newSpans[index]);
			}

			++index;
		}

		if (debugLogging)
		{
			index = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				debugStr = Base64.valueOf("", -61 - -48) + store.getContextStr();
				logSpans(debugStr, newSpans[index]);
				++index;
			}
		}

		return newSpans;
	}

	/**
	 * Logs one line per span with the prefix, the set identifier and the span position, then logs
	 * the set's gaps under the prefix joined to the identifier.
	 */
	private final void logSpans(String prefix, DvrChunkSpans chunkSpans)
	{
		DvrChunkSpan item = null;
		String threadMsg = "";
		int i, size = chunkSpans.size();
		for (i = 0; i < size; i++)
		{
			item = chunkSpans.get(i);
			threadMsg = String.format(Base64.valueOf("", 1 - 63), prefix, chunkSpans.identifier, i, item);
			logMessage(threadMsg);
		}

		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(prefix + " " + chunkSpans.identifier, gaps);
	}

	/**
	 * Gaps come out in TreeSet order, which for DvrSpanGap is ascending start time.
	 */
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		DvrSpanGap item = null;
		String threadMsg = "";
		for (Iterator<DvrSpanGap> iterator = gaps.iterator(); iterator.hasNext();)
		{
			item = iterator.next();
			threadMsg = String.format(Base64.valueOf("", 46 - 4), prefix, item);
			logMessage(threadMsg);
		}
	}

	// Builds a single span covering the store from its first to its last recorded entry.
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holding the store's monitor keeps any other block synchronized on the same store from
		// running between reading the first entry and the last entry.
		synchronized (store)
		{
			DvrChunkSpans tmpSpans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest storeManifest = store.getManifest();
			DvrManifestEntry firstEntry = storeManifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = storeManifest.getLastRecordedEntry(alignmentType);
			// A store with no first or no last recorded entry yields an empty span set rather than
			// null.
			if (firstEntry != null && lastEntry != null)
			{
				// Example: first entry starting at timecode 1000 and last entry stopping at 61000
				// give one span of duration 60000 from the first entry's index to the last's.
				long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				tmpSpans.addSpan(new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(),
						firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime()));
			}
			return tmpSpans;
		}
	}

	private final DvrChunkSpans buildSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans tmpSpans = buildSpans(store, alignmentType);
		return tmpSpans;
	}

	/**
	 * Returns without adding anything when either the span array or the bitrate set is empty.
	 */
	public void createPlaylistMap(DvrChunkSpans[] newSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(newSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		int alignmentType = playlistAlignment.getAlignmentType();
		int index = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			IDvrManifest storeManifest = store.getManifest();
			DvrChunkSpans spans = newSpans[index];

			if (debugLogging)
				logMessage(String.format(Base64.valueOf("", 518 / 124), FileChunk.getChars(655 / 174, ""), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			// Playlist index and DVR time run on continuously across spans, so breaks between
			// store spans are closed up. Example: spans 0..9 lasting 20000 and 15..19 lasting
			// 10000 give items at playlist 0 / time 0 and playlist 10 / time 20000, ending at next
			// index 15, time 30000.
			int playlistIdx = 0;
			long dvrTime = 0;
			DvrChunkSpan curSpan;
			DvrChunkSpan lastSpan = null;

			for (Iterator<DvrChunkSpan> iterator = spans.getSpans().iterator(); iterator.hasNext();)
			{
				curSpan = iterator.next();
				lastSpan = curSpan;

				if (debugLogging)
					logMessage(String.format(FileChunk.getChars(113 - 63, ""), FileChunk.getChars(345 / 66, ""), playlistIdx, dvrTime));

				DvrManifestEntry mEntry = storeManifest.getRecordedEntryByIndex(alignmentType, (int) curSpan.startIndex);
				// A span whose start entry is missing is logged and skipped without advancing
				// playlistIdx or dvrTime, though it is still kept as lastSpan.
				if (mEntry == null)
				{
					logMessage(String.format(FileChunk.getChars(94 + 45, ""), Base64.valueOf("", 337 / 67), curSpan));
					continue;
				}
				if (debugLogging)
					logMessage(String.format(Base64.valueOf("", 432 / 91), Base64.valueOf("", 1045 / 211), dvrTime, mEntry,
							playlistIdx, curSpan.startIndex, (dvrTime - mEntry.getStartTimecode())));

				// Delta is DVR time minus the store's own start timecode; with dvrTime 0 and a
				// start timecode of 5000 it is -5000, so getStoreAdjustedTime maps DVR time 0 back
				// to store time 5000.
				entry.addSpan(playlistIdx, curSpan.startIndex, dvrTime, (dvrTime - mEntry.getStartTimecode()));
				dvrTime += curSpan.duration;
				playlistIdx += (curSpan.endIndex - curSpan.startIndex) + 1;
			}

			// Records where the next item would begin so later appends continue from this point.
			entry.markLastAlignment(playlistIdx, dvrTime, lastSpan, false);
			playlistAlignment.add(entry);
			++index;
		}

	}

	public void updatePlaylistMap(DvrChunkSpans[] newSpans)
	{
	}

	/**
	 * The logger is looked up on every call, not cached.
	 */
	private final void logMessage(String msg)
	{
		if (this.logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
	}

}
