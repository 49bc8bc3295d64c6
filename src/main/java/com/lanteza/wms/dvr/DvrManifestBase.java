/*
 * Keeps the manifest of a DVR store as a map of channel manifests by entry type, created on
 * demand, plus a next index for chunk, codec, onMetadata and time map entries. Added or imported
 * entries are routed to their type's channel and move the matching next index forward. Purging is
 * two steps: ranges are computed from a time, then removed. Most reads delegate to the channel for
 * a type, and the inner TimeMap converts packet or UTC time to DVR time from the 998 channel.
 * serialize and deserialize use one byte layout, and the object lock guards channel creation and
 * the index fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR store: one channel manifest for each entry type (8 audio, 9 video, 18 data, 0 onMetadata,
 * 999 codec, 998 time map) and the next index of each kind of entry.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> loggerClass = DvrManifestBase.class;

	/**
	 * The constructor creates all six channels, so each exists, even when empty, before any entry
	 * arrives; importManifest also collects entries only for these types.
	 */
	private static final int[] CHANNEL_TYPES = {IVHost.CONTENTTYPE_AUDIO, IVHost.CONTENTTYPE_VIDEO, IVHost.CONTENTTYPE_DATA, 0, 999, 998};
	/**
	 * Chunk types are purged by their stop time.
	 */
	private static final int[] CHUNK_TYPES = {IVHost.CONTENTTYPE_AUDIO, IVHost.CONTENTTYPE_VIDEO, IVHost.CONTENTTYPE_DATA};
	/**
	 * State types are purged so that the entry in effect at the purge time is kept.
	 */
	private static final int[] STATE_TYPES = {0, 999, 998};

	/**
	 * With a null store, getContextStr returns an empty string, which new channels take as their
	 * context string.
	 */
	protected IDvrStreamStore store = null;
	/**
	 * The TreeMap keeps channels sorted by type, so serialize writes them in ascending type order.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Only stored here; the base refreshManifest does nothing with it.
	 */
	protected boolean manifestRefreshDisabled = false;

	/**
	 * One counter shared by audio, video and data entries.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * Holds no data of its own; each call reads the 998 channel as it is at that moment.
	 */
	private TimeMap timeMap = new TimeMap();

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		for (int type : CHANNEL_TYPES)
			getChannel(type);
	}

	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	protected String getContextStr()
	{
		if (store == null)
			return "";
		return store.getContextStr();
	}

	/**
	 * A type not seen before gets a new empty channel, so every int type, even one outside
	 * CHANNEL_TYPES, returns a channel and never null; the lock makes two callers for a missing
	 * type get the same channel.
	 */
	protected synchronized DvrChannelManifest getChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			channel = new DvrChannelManifest(type, false, 10, 2);
			channel.setContextStr(getContextStr());
			channels.put(type, channel);
		}
		return channel;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return getChannel(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	/**
	 * Adds the entries to their channels and moves the next indexes past them.
	 */
	protected void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		// The lock is held for the whole list, so the getNext methods never see the indexes
		// halfway through a batch.
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;

				// Entries of a type outside the six still get a channel but move no next index.
				getChannel(entry.getType()).addToManifest(entry);

				// Math.max keeps a counter from going back: entries with indexes 5 then 3 leave
				// nextChunkIndex at 6.
				int next = entry.getIndex() + 1;
				switch (entry.getType())
				{
				case IVHost.CONTENTTYPE_AUDIO:
				case IVHost.CONTENTTYPE_VIDEO:
				case IVHost.CONTENTTYPE_DATA:
					nextChunkIndex = Math.max(nextChunkIndex, next);
					break;
				case 0:
					nextMetadataIndex = Math.max(nextMetadataIndex, next);
					break;
				case 999:
					nextCodecIndex = Math.max(nextCodecIndex, next);
					break;
				case 998:
					nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
					break;
				}
			}
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	public void importManifest(IDvrManifest manifest, boolean persistEntries)
	{
		if (manifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> typeEntries = manifest.getRecordedEntries(type);
			if (typeEntries != null)
				entries.addAll(typeEntries);
		}

		// In this class both branches end in addEntries; persistEntries only changes the outcome
		// where addToManifest is overridden.
		if (persistEntries)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	/**
	 * Returns the ranges of entries that lie before the purge time: chunk entries that stop at or before it, and
	 * onMetadata, codec and time map entries that were replaced by a later one starting at or before it.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();

		synchronized (this)
		{
			// For each chunk channel the range runs from the first entry to the last one, in
			// returned order, that stops at or before purgeTime; stops of 4000, 8000 and 12000
			// with purgeTime 10000 give the indexes of the first two.
			for (int type : CHUNK_TYPES)
			{
				DvrChannelManifest channel = getChannel(type);
				DvrManifestEntry firstEntry = channel.getFirstEntry();
				if (firstEntry == null)
					continue;

				int lastIndex = -1;
				for (DvrManifestEntry entry : channel.getRecordedEntries())
				{
					// Once an entry stops after purgeTime the walk ends, so later entries are not
					// included even if they stop earlier.
					if (entry.getStopTimecode() > purgeTime)
						break;
					lastIndex = entry.getIndex();
				}

				// lastIndex stays -1 when the first entry already stops after purgeTime, and then
				// no range is added.
				if (lastIndex >= 0)
					group.addRange(new DvrManifestEntryRange(type, firstEntry.getIndex(), lastIndex));
			}

			for (int type : STATE_TYPES)
			{
				DvrChannelManifest channel = getChannel(type);
				DvrManifestEntry firstEntry = channel.getFirstEntry();
				// The entry found here is the one in effect at purgeTime, so it is kept and only
				// entries before it are purged.
				DvrManifestEntry currentEntry = channel.getRecordedEntryStartingBeforeTime(purgeTime, true);
				if (firstEntry == null || currentEntry == null)
					continue;

				// With a first index of 3 and a current index of 7 the range is 3 to 6; when the
				// current entry is the first one, nothing is purged.
				if (currentEntry.getIndex() > firstEntry.getIndex())
					group.addRange(new DvrManifestEntryRange(type, firstEntry.getIndex(), currentEntry.getIndex() - 1));
			}
		}

		return group;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		if (group == null)
			return removedEntries;

		synchronized (this)
		{
			for (DvrManifestEntryRange range : group.ranges)
			{
				// Null and empty ranges are skipped; the removed entries are returned in the order
				// of the ranges.
				if (range == null || range.isEmpty())
					continue;
				removedEntries.addAll(getChannel(range.getType()).remove(range));
			}
		}

		return removedEntries;
	}

	public boolean hasVideo()
	{
		// These presence checks only test whether the channel holds entries.
		return !getChannel(IVHost.CONTENTTYPE_VIDEO).isEmpty();
	}

	public boolean hasAudio()
	{
		return !getChannel(IVHost.CONTENTTYPE_AUDIO).isEmpty();
	}

	public boolean hasData()
	{
		return !getChannel(IVHost.CONTENTTYPE_DATA).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !getChannel(0).isEmpty();
	}

	/**
	 * Synchronized so readers see values written under the lock by addEntries and deserialize.
	 */
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public long getDvrTime(int type)
	{
		return getChannel(type).getDvrTime();
	}

	public long getRecordedDuration(int type)
	{
		return getChannel(type).getRecordedDuration();
	}

	public long getClosestStartTime(int type, long time)
	{
		return getChannel(type).getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		return getChannel(type).expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		return getChannel(type).expandEndTime(time);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		// Returns the codec entry in effect at the time, or null when there is none or the entry
		// found is not a codec entry.
		DvrManifestEntry entry = getChannel(999).getRecordedEntryStartingBeforeTime(time, true);
		if (entry instanceof DvrManifestCodecEntry)
			return (DvrManifestCodecEntry)entry;
		return null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getChannel(0).getRecordedEntryStartingBeforeTime(time, true);
		if (entry instanceof DvrManifestOnMetadataEntry)
			return (DvrManifestOnMetadataEntry)entry;
		return null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		return getChannel(type).getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return getChannel(type).getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return getChannel(type).getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		return getChannel(type).getRecordedEntryByTimeKey(timeKey);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return getChannel(type).getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		return getChannel(type).getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime)
	{
		return getChannel(type).getRecordedEntries(startTime, stopTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range gives a new empty list without asking any channel.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return getChannel(range.getType()).getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		return getChannel(type).getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		return getChannel(type).getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		return getChannel(type).getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		return getChannel(type).getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long stopTime)
	{
		return getChannel(type).getNumberRecordedEntries(startTime, stopTime);
	}

	/**
	 * Serializes the next indexes and the channels (version, four next indexes, channel count, then each channel's
	 * length and bytes).
	 */
	public byte[] serialize(boolean omitEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			List<DvrChannelManifest> channelList = null;
			// The lock covers only the header and a copy of the channel list; each channel is
			// serialized after the lock is released.
			synchronized (this)
			{
				dos.writeByte(1);
				dos.writeInt(nextChunkIndex);
				dos.writeInt(nextCodecIndex);
				dos.writeInt(nextMetadataIndex);
				dos.writeInt(nextTimeMapIndex);
				channelList = new ArrayList<DvrChannelManifest>(channels.values());
			}

			// After the version byte and the four indexes come the channel count, then an int
			// length and the bytes of each channel, read back in the same order by deserialize.
			dos.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				byte[] channelData = channel.serialize(omitEntries);
				dos.writeInt(channelData.length);
				dos.write(channelData);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// On an error the exception is logged and the bytes written before it are still
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// The version byte is skipped, not checked.
			buffer.get();
			int chunkIndex = buffer.getInt();
			int codecIndex = buffer.getInt();
			int metadataIndex = buffer.getInt();
			int timeMapIndex = buffer.getInt();

			Map<Integer, DvrChannelManifest> newChannels = new TreeMap<Integer, DvrChannelManifest>();
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = buffer.getInt();
				byte[] channelData = new byte[len];
				buffer.get(channelData, 0, len);

				// Type 0 is only a starting value; channel.deserialize sets the real type, which
				// then becomes the map key.
				DvrChannelManifest channel = new DvrChannelManifest(0, false, 10, 2);
				channel.setContextStr(getContextStr());
				channel.deserialize(channelData);
				newChannels.put(channel.getType(), channel);
			}

			// All data is parsed before this block, so a failure partway leaves the indexes and
			// channels unchanged.
			synchronized (this)
			{
				nextChunkIndex = chunkIndex;
				nextCodecIndex = codecIndex;
				nextMetadataIndex = metadataIndex;
				nextTimeMapIndex = timeMapIndex;
				// The indexes are overwritten rather than maxed, and putAll replaces channels of
				// the types in the data while keeping channels of other types.
				channels.putAll(newChannels);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
	}

	/**
	 * Time map of the manifest, read from its time map channel (998). Each time map entry maps its packet time and
	 * UTC time to its DVR time up to the DVR time of the next time map entry (or the end of the recording).
	 */
	class TimeMap implements IDvrTimeMap
	{
		public DvrManifestEntry getLastRecordedEntry()
		{
			return getChannel(998).getLastRecordedEntry();
		}

		public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int stopIndex)
		{
			List<DvrManifestTimeMapEntry> result = new ArrayList<DvrManifestTimeMapEntry>();
			for (DvrManifestEntry entry : getChannel(998).getRecordedEntriesInRange(startIndex, stopIndex))
			{
				if (entry instanceof DvrManifestTimeMapEntry)
					result.add((DvrManifestTimeMapEntry)entry);
			}
			return result;
		}

		public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean includeTime)
		{
			return getChannel(998).getRecordedEntryStartingBeforeTime(time, includeTime);
		}

		private final long getRecordingEnd()
		{
			// The recording end is the largest DVR time over audio, video and data, and 0 when
			// none is above 0.
			long end = 0;
			for (int type : CHUNK_TYPES)
				end = Math.max(end, getChannel(type).getDvrTime());
			return end;
		}

		private final long getBase(DvrManifestEntry entry, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				return entry.getPacketStartTime();
			if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				return entry.getUtcStartTime();
			// DVR_TIME, or any scale not matched above, uses the start timecode itself.
			return entry.getStartTimecode();
		}

		/**
		 * Returns the DVR time for the time, or -1 when no time map entry covers it (exact is set), otherwise the
		 * nearest DVR time.
		 */
		private final long convert(long time, IDvrConstants.DvrTimeScale timeScale, boolean exact)
		{
			List<DvrManifestEntry> entries = getChannel(998).getRecordedEntries();
			if (entries.isEmpty())
				return exact ? -1 : time;

			long end = getRecordingEnd();
			long nearest = -1;
			for (int i = 0; i < entries.size(); i++)
			{
				DvrManifestEntry entry = entries.get(i);
				long dvrStart = entry.getStartTimecode();
				// Each entry covers DVR time from its own start up to the next entry's start; the
				// last one runs to the recording end, but never ends before its own start.
				long dvrEnd = (i + 1 < entries.size()) ? entries.get(i + 1).getStartTimecode() : Math.max(end, dvrStart);
				long base = getBase(entry, timeScale);

				// An entry whose base lies after the time is skipped rather than ending the
				// search.
				if (time < base)
					continue;

				// With dvrStart 1000, base 50000 and a next start of 4000, time 51500 maps to 2500
				// and is returned; time 54000 maps to 4000, which is not below 4000, so nearest
				// becomes 4000 and the search goes on.
				long dvrTime = dvrStart + (time - base);
				boolean isLast = (i + 1 == entries.size());
				// Only the last entry includes its end point.
				if (dvrTime < dvrEnd || (isLast && dvrTime <= dvrEnd))
					return dvrTime;

				nearest = dvrEnd;
			}

			// With no match, exact gives -1; otherwise a nearest of -1 means the time lies before
			// every base, so the first entry's start is used, else the end of the last span
			// passed.
			if (exact)
				return -1;
			if (nearest < 0)
				return entries.get(0).getStartTimecode();
			return nearest;
		}

		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			return convert(time, timeScale, true) >= 0;
		}

		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// DVR time and a null scale are returned unchanged without a lookup.
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
			return convert(time, timeScale, false);
		}
	}
}
