/*
 * Builds a time-aligned playlist for a multi-bitrate recording, where every rendition (one stream
 * store per bitrate) gets its own sequence of playlist entries. For each store it groups recorded
 * chunks into spans that follow the time map records, then finds gaps inside each rendition and at
 * its edges against the shared timeline. Gap portions that every rendition shares are removed, so
 * only gaps that another rendition can fill remain. Finally each rendition's spans become playlist
 * entries, and its gaps are filled with chunks taken by time from other bitrate stores. The call
 * order is fixed: span building, interior gaps, exterior gaps, duplicate-gap removal, then
 * playlist map creation or update, all through the shared playlistAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * When set, every span and gap of each rendition is logged as spans are built and after
	 * duplicate gaps are removed; it also traces the playlist map steps.
	 */
	private boolean						logSpans								= false;
	
	/**
	 * When set, enables per-record tracing in span building, gap deduction, alternate lookup and
	 * gap subtraction.
	 */
	private boolean						logDetails								= false;
			
	/**
	 * When set, traces the low-level gap tests: overlap checks, single-gap intersections and
	 * overlap searches.
	 */
	private boolean						logGaps									= false;
	
	/**
	 * Sends log output to standard output instead of the class logger; read by log().
	 */
	private boolean						logToSystem								= false;
	
	/**
	 * Cached from playlistAlignment at construction; used by isGapWiderThanMinimum and the
	 * gap-fill loop start test. Other methods re-read the value from playlistAlignment into a
	 * local of the same name.
	 */
	private int							minimumGapSize;

	
	/**
	 * Largest time distance at which a chunk from another bitrate still counts as matching a
	 * requested time; it can be overridden through the integer property read in the constructor.
	 */
	private int							maxTimeDifference						= 1000;

    private IDvrMbrPlaylistAlignment			playlistAlignment		= null;
	
	private static final Class<DvrMbrAlignmentResolver>	loggerClass			= DvrMbrAlignmentResolver.class;
	
    /**
     * Captures the alignment owner and caches its minimum gap size, then lets the alignment's
     * properties override each logging flag and the time tolerance, with the current field value
     * as the default when a property is absent.
     */
    public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment )
    {
        super();
        this.playlistAlignment = playlistAlignment;
        this.minimumGapSize = playlistAlignment.getMinimumGapSize();
        
        WMSProperties props = playlistAlignment.getProperties();
		
        logSpans = props.getPropertyBoolean(Base64.valueOf("", -16), logSpans);
		logDetails = props.getPropertyBoolean(FileChunk.getChars(34, ""), logDetails);
		logGaps = props.getPropertyBoolean(FileChunk.getChars(102, ""), logGaps);
		logToSystem = props.getPropertyBoolean(Base64.valueOf("", 132), logToSystem);
		
		maxTimeDifference = props.getPropertyInt(FileChunk.getChars(4, ""), maxTimeDifference);
    }
	
	public boolean isLogToSystem(){return logToSystem;};
	
	/**
	 * Replaces all four logging flags at once, overriding whatever the constructor read from the
	 * properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans,boolean logDetails,boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGaps = logGaps;
	}

    /**
     * Full rebuild: spans cover every recorded chunk from each manifest's first entry, and the
     * resulting entries are written as new alignment entries starting at playlist index 0 and time
     * 0.
     */
    public void createAlignment()
    {
        DvrChunkSpans[] spans = getStoreSpans();
        
        deduceInteriorGaps(spans);        
        deduceExteriorGaps(spans);        
        removeDuplicateGaps(spans);
                
        createPlaylistMap(spans);
    }
    
    /**
     * Incremental pass: spans cover only chunks recorded after each rendition's last aligned store
     * index, and they are appended to the existing alignment entries.
     */
    public void updateAlignment()
    {
        DvrChunkSpans[] spans = getStoreSpansUpdate();
        deduceInteriorGaps(spans);
        deduceExteriorGaps(spans);
        removeDuplicateGaps(spans);
        
        updatePlaylistMap(spans);
    }
    
    /**
     * Returns one span set per bitrate that has a store, in the iteration order of getBitRates.
     * Bitrates without a store are skipped without advancing i, so the slots stay packed, and
     * Arrays.copyOf trims the unused tail. createPlaylistMap depends on this same packing when it
     * walks the bitrates again.
     */
    public DvrChunkSpans[] getStoreSpans()
    {
        Set<Long> bitrates = playlistAlignment.getBitRates();
        DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
        
        int i = 0;
        for(Long bitrate: bitrates)
        {
            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
            
        	spans[i] = buildSpans(store, playlistAlignment.getAlignmentType());
        	spans[i].setBitrate(bitrate);
        	
        	if (logSpans)
        		logSpans(FileChunk.getChars(21, "") + store.getContextStr(), spans[i]);
        	
            i++;
        }
        
        if (logSpans)
        {
        	// The second logging pass walks the bitrates again with its own packed index, so spani
        	// points at the same span set the first loop stored for that store.
        	int spani = 0;
        	for(Long bitrate: bitrates)
            {
	            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;

				logSpans(Base64.valueOf("", 195) + store.getContextStr(), spans[spani]);
			    spani++;
            }
        }
        
        return Arrays.copyOf(spans, i);
    }

    /**
     * Same packing and ordering as getStoreSpans, but each span set is built from the chunks after
     * the bitrate's existing alignment entry.
     */
    public DvrChunkSpans[] getStoreSpansUpdate()
    {
        Set<Long> bitrates = playlistAlignment.getBitRates();
        DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
        
        int i = 0;
        for(Long bitrate: bitrates)
        {
            DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;

            spans[i] = buildSpansFromAlignment(alignment,store,playlistAlignment.getAlignmentType());
            spans[i].setBitrate(bitrate);
            
            if (logSpans)
        		logSpans(Base64.valueOf("", 1595) + store.getContextStr(), spans[i]);
            
            i++;
        }

        if (logSpans)
        {
        	int spani = 0;
        	for(Long bitrate: bitrates)
            {
	            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;

				logSpans(Base64.valueOf("", 228) + store.getContextStr(), spans[spani]);
			    spani++;
            }
        }
		
        return Arrays.copyOf(spans, i);
    }

	/**
	 * Logs each span with its position in the set, then hands the set's gaps to logGaps, using the
	 * context joined with the set identifier.
	 */
	private final void logSpans(String ctx,DvrChunkSpans spans)
	{
		int l = spans.size();
        for(int i = 0; i < l; i++)
        {
            DvrChunkSpan span = spans.get(i);
            log(String.format(Base64.valueOf("", 513), ctx, spans.identifier, i, span));
        }
        
        TreeSet<DvrSpanGap> gaps = spans.gaps;
        
        logGaps(ctx + " " + spans.identifier, gaps);  
	}
	
	private final void logGaps(String ctx,TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap:gaps)
        {
            log(String.format(FileChunk.getChars(-19, ""), ctx, gap));
        }		
	}
	
    /**
     * Locks the store so the manifest and time map stay consistent while they are read. Each time
     * map record between the first and last recorded entries starts a span. A span runs from its
     * record's chunk index up to the chunk before the next record's index. Its duration is the gap
     * in DVR time between those records, or, for the last span, the time up to the last entry's
     * stop timecode. Returns an empty set when the manifest has no first or last recorded entry.
     */
    private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
    {
		synchronized(store)
		{
			DvrChunkSpans map = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (firstEntry == null || lastEntry == null)
				return map;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// adjust to the proper time map record
			DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			// The start index comes from the record found by the lookup just above, so the range
			// begins with the record that covers the first chunk.
			int startIndex = timeEntry.getIndex();
			int lastIndex = ((DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry()).getIndex();
	
			// Records are taken by time map index from that covering record through the last
			// recorded record, inclusive.
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(startIndex, lastIndex);
			
			int count = entries.size();
			// duration holds one value per span; entryIndex has one extra slot so that the end of
			// span i can be read as entryIndex[i+1]-1.
			long[] duration = new long[count];
			long[] entryIndex = new long[count + 1];
			
			// The first span starts at the first manifest entry rather than at its time map
			// record, so its duration is measured from that entry's start timecode.
			long previousUpdate = firstEntry.getStartTimecode();
			entryIndex[0] = firstEntry.getIndex();
			for(int i = 1 ; i < count ; i++)
			{
				DvrManifestTimeMapEntry testEntry = entries.get(i);
	
				TimeMapRecord timeMapping = testEntry.getTimeMapping();
				
				long updateTime = timeMapping.dvrTime;
				int testIndex = testEntry.getChunkIndex();
				// A record counts as a span boundary only when the manifest still has a recorded
				// entry at its chunk index.
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType,testIndex);
				
				if (logDetails)
					log(String.format(FileChunk.getChars(92, ""), Base64.valueOf("", 1015), timeMapping, manifestEntry));
	
				if (manifestEntry != null)
				{
					entryIndex[i] = testIndex;
					// Closes the previous span. Example: records at DVR time 0 and 10000 give the
					// first span a duration of 10000 once the second record is reached.
					duration[i - 1] = updateTime - previousUpdate;
					previousUpdate = updateTime;
				}
			}
			
			// The final span ends at the last recorded entry's stop timecode, not at another
			// record.
			duration[count - 1] = lastEntry.getStopTimecode() - previousUpdate;
			
			// Placing one past the last entry's index here makes the final span's endIndex equal
			// to the last recorded index. Example: chunk boundaries 0, 5, 10 with last index 14
			// give spans 0..4, 5..9 and 10..14.
			entryIndex[count] = lastEntry.getIndex() + 1;
			
			for(int i = 0;i < count;i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(entries.get(i).getTimeMapping());
				span.duration = duration[i];
			
				span.startIndex = entryIndex[i];
				span.endIndex = entryIndex[i + 1] - 1;
				
				// The first record can start before the first recorded chunk, so its DVR, UTC and
				// packet times are raised to the first entry's own start times.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				
				map.addSpan(span);
			}
			
			return map;
		}
    }
    
    /**
     * Same span construction as buildSpans, except the first entry is the chunk right after the
     * alignment's last aligned store index. This way only chunks recorded since the previous
     * alignment pass become spans, and the result is empty when nothing new has been recorded.
     */
    private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignment, IDvrStreamStore store, int alignmentType)
    {
		synchronized(store)
		{
			DvrChunkSpans map = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, alignment.getLastAlignmentStoreIndex() + 1);

			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (firstEntry == null || lastEntry == null)
				return map;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
	
			// adjust to the proper time map record
			DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			int startIndex = timeEntry.getIndex();
			int lastIndex = ((DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry()).getIndex();
	
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(startIndex, lastIndex);
			
			int count = entries.size();
			long[] duration = new long[count];
			long[] entryIndex = new long[count + 1];
			
			long previousUpdate = firstEntry.getStartTimecode();
			entryIndex[0] = firstEntry.getIndex();
			for(int i=1;i<count;i++)
			{
				DvrManifestTimeMapEntry testEntry = entries.get(i);
	
				TimeMapRecord timeMapping = testEntry.getTimeMapping();
				
				long updateTime = timeMapping.dvrTime;
				int testIndex = testEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType,testIndex);
				
				if (logDetails)
					log(String.format(Base64.valueOf("", 40), Base64.valueOf("", -51), timeMapping, manifestEntry));
	
				if (manifestEntry != null)
				{
					entryIndex[i] = testIndex;
					duration[i - 1] = updateTime - previousUpdate;
					previousUpdate = updateTime;
				}
			}
			
			duration[count-1] = lastEntry.getStopTimecode() - previousUpdate;
			
			// entryIndex.length-1 equals count, so this is the same end sentinel as in buildSpans.
			entryIndex[entryIndex.length-1] = lastEntry.getIndex()+1;
			
			for(int i = 0;i<count;i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(entries.get(i).getTimeMapping());
				span.duration = duration[i];
			
				span.startIndex = entryIndex[i];
				span.endIndex = entryIndex[i+1]-1;
				
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				
				map.addSpan(span);
			}
			
			return map;
		}
    }
    
    /**
     * Looks for a chunk near the given time in another bitrate's store, checking lower bitrates
     * first and then higher ones. A candidate store must carry audio if this store does, and video
     * if this store does. The first candidate whose start time is within maxTimeDifference in the
     * requested scale is returned at once. Otherwise the closest candidate seen is returned, or
     * null when no store yields an entry.
     */
    final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store,int alignmentType,long time,IDvrConstants.DvrTimeScale timeScale,Long bitrate)
    {
    	// The best fallback so far and its distance; Long.MAX_VALUE ensures the first usable
    	// candidate becomes the fallback.
    	DvrMbrAlternateEntry result = null;
    	long resultDiff = Long.MAX_VALUE;
    	
    	if (logDetails)
    		log(FileChunk.getChars(133, "") + time + FileChunk.getChars(-1, "") + timeScale + FileChunk.getChars(169, "") + bitrate);
    	
    	boolean checkForAudio = false;
		if (store.hasAudio())
			checkForAudio = true;
		
		boolean checkForVideo = false;
		if (store.hasVideo())
			checkForVideo = true;
		
		// Lower bitrates are searched before higher ones, so a close enough lower-bitrate match is
		// always preferred.
		Set<Long> set = playlistAlignment.getLowerBitRates(bitrate);

		if (!CollectionUtils.isEmpty(set))
        {
			String direction = Base64.valueOf("", 371);
			
    		Long[] bitrates = set.toArray(new Long[0]);
			
    		// Walks the lower set from its last element back to its first.
    		for (int i=bitrates.length-1;i>=0;i--)
			{
				Long b = bitrates[i];
				IDvrStreamStore s = playlistAlignment.getStore(b);
				if (s == null)
					continue;
				
				if (checkForAudio && !s.hasAudio())
					continue;
				
				if (checkForVideo && !s.hasVideo())
					continue;

				// findManifestEntry already rejects stores whose nearest chunk start is more than
				// maxTimeDifference away on the DVR scale.
				DvrManifestEntry entry = findManifestEntry(alignmentType, time, timeScale, s);

				if (entry == null)
					continue;
				
				DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(entry,s);
	
				// The distance is measured on the timescale of the request, using the entry's
				// start time in that same scale; every scale other than packet and UTC uses the
				// DVR start timecode.
				long diff = Long.MAX_VALUE;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					diff = Math.abs(entry.getPacketStartTime() - time);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					diff = Math.abs(entry.getUtcStartTime() - time);
				}
				else
					diff = Math.abs(entry.getStartTimecode() - time);
				
				// A strict less-than test: a distance exactly equal to maxTimeDifference does not
				// return early and is only kept as a fallback.
				if (diff < maxTimeDifference)
				{
					if (logDetails)
						log(String.format(FileChunk.getChars(3, ""), Base64.valueOf("", 154), direction, bitrate, s.getStreamName(), entry));
					return alternate;
				}
				
				if (diff < resultDiff)
				{
					if (logDetails)
						log(String.format(Base64.valueOf("", 61), FileChunk.getChars(1643, ""), direction, bitrate, diff, s.getStreamName(), entry));
					result = alternate;
					resultDiff = diff;
				}
			}
        }

		// Higher bitrates are walked in the set's own iteration order, and they can still beat the
		// lower-bitrate fallback by being closer.
		set = playlistAlignment.getHigherBitRates(bitrate);

		if (!CollectionUtils.isEmpty(set))
        {
			String direction = FileChunk.getChars(1015, "");
			
    		for (Long b : set)
			{
    			IDvrStreamStore s = playlistAlignment.getStore(b);
    			if (s == null)
    				continue;
			
    			if (checkForAudio && !s.hasAudio())
    				continue;
    			
    			if (checkForVideo && !s.hasVideo())
    				continue;
			
    			DvrManifestEntry entry = findManifestEntry(alignmentType, time, timeScale, s);
				
    			if (entry == null)
    				continue;
    			
    			DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(entry,s);

    			long diff = Long.MAX_VALUE;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					diff = Math.abs(entry.getPacketStartTime() - time);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					diff = Math.abs(entry.getUtcStartTime() - time);
				}
				else
					diff = Math.abs(entry.getStartTimecode() - time);
				
    			if (diff < maxTimeDifference)
    			{
    				if (logDetails)
    					log(String.format(Base64.valueOf("", 6), FileChunk.getChars(6, ""), direction, bitrate, s.getStreamName(), entry));
    				return alternate;
    			}
				
    			if (diff < resultDiff)
    			{
    				if (logDetails)
    					log(String.format(Base64.valueOf("", 56), FileChunk.getChars(775, ""), direction, bitrate, diff, s.getStreamName(), entry));
    				result = alternate;
    				resultDiff = diff;
    			}
			}
        }
		
		// A missing alternate is reported as a warning, but only when detail logging is on.
		if (logDetails && result == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 51), Base64.valueOf("", 116)));
			
    	return result;
    }
    
    /**
     * Converts the time into the store's DVR timeline through its time map, finds the closest
     * chunk start, and returns the recorded entry at that start. Returns null when the time map
     * does not cover the time or the closest start is more than maxTimeDifference away.
     */
    private final DvrManifestEntry findManifestEntry(int alignmentType,long time,IDvrConstants.DvrTimeScale timeScale,IDvrStreamStore store)
    {
    	
		IDvrManifest manifest = store.getManifest();
		
		IDvrTimeMap timeMap = manifest.getTimeMap();
		
		if (!timeMap.containsTime(time, timeScale))
			return null;

		long dvrTime = timeMap.toDvr(time, timeScale);
		
		long testTime = manifest.getClosestStartTime(alignmentType, dvrTime);
		
		long diff = Math.abs(testTime - dvrTime);
		
		if (diff > maxTimeDifference)
			return null;
		
		return manifest.getRecordedEntryByTimeKey(alignmentType, testTime);
    }
    
    /**
     * Walks each rendition's spans in order and records a gap wherever a span begins later than
     * the previous span's start plus its duration by more than the minimum gap size. Packet time
     * is used when that is the alignment scale; every other scale uses UTC timecodes here. Null
     * and empty span sets are skipped.
     */
    protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
	
		long lastUpdatePktTime = 0;
		long lastUpdateUtcTime = 0;
		long lastUpdateDvrTime = 0;
	    
	    long previousUpdatePktTime = 0;
		long previousUpdateUtcTime = 0;
		long previousUpdateDvrTime = 0;

		long previousUpdateDuration = 0;
		
		for(int i = 0, l = spans.length;i < l;i++)
		{
	        DvrChunkSpans currentMap = spans[i];
	        if (currentMap == null)
	            continue;
	        
	        int count = currentMap.size();
	        
	        if (count == 0)
	            continue;
	        
	        // The first span only seeds the previous-span state; gaps can appear only from the
	        // second span onward.
	        DvrChunkSpan update = currentMap.get(0);
	        lastUpdatePktTime = update.packetTimecode;
	        lastUpdateUtcTime = update.utcTimecode;
	        
	        previousUpdatePktTime = lastUpdatePktTime;
	        previousUpdateUtcTime = lastUpdateUtcTime;
	        previousUpdateDuration = update.duration;
	        
			for(int j = 1;j < count;j++)
			{
				// get the next update
				update = spans[i].get(j);
				
				if (logDetails)
					log(String.format(Base64.valueOf("", 5), Base64.valueOf("", 46), i, j, update, timeScale));
					
				if (update == null)
					continue;
				
				lastUpdatePktTime = update.packetTimecode;
				lastUpdateUtcTime = update.utcTimecode;
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					// Example: a previous span at packet time 1000 lasting 4000 ends at 5000; with
					// a next span at 9000 and a minimum of 500, the gap is 5000 to 9000.
					long previousUpdateEndTime = previousUpdatePktTime + previousUpdateDuration;
	
					// there is a gap on the packet timeline
					if (Math.abs(previousUpdateEndTime - lastUpdatePktTime) > minimumGapSize)
					{
						// positive just means missing data
						if (lastUpdatePktTime > previousUpdateEndTime)
						{
							// The gap runs from where the previous span should have ended to where
							// the next one actually starts.
							DvrSpanGap gap = new DvrSpanGap(timeScale, previousUpdateEndTime, lastUpdatePktTime);
							currentMap.addGap(gap);
							
							if (logDetails)
								log(String.format(Base64.valueOf("", 147), Base64.valueOf("", 945), gap));
		
						}
						// in the case of simulcast circumstances
						// the packet time will be negative and indicate
						// a valid overlap which should be ignored
						else
						{
							// The next span starts earlier than the previous one ends, which is an
							// overlap, so no gap is recorded and the overlap is only logged.
							if (logDetails)
								log(String.format(FileChunk.getChars(-20, ""), FileChunk.getChars(57, ""), previousUpdateEndTime, lastUpdatePktTime));
						}
					}
				}
				else
				{
					// Every non-packet scale uses UTC timecodes plus duration here.
					long previousUpdateEndTime = previousUpdateUtcTime + previousUpdateDuration;
	
					// there is a gap on the UTC timeline
					if (Math.abs(previousUpdateEndTime - lastUpdateUtcTime) > minimumGapSize)
					{
						// positive just means missing data
						if (lastUpdateUtcTime > previousUpdateEndTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, previousUpdateEndTime, lastUpdateUtcTime);
							currentMap.addGap(gap);		
							
							if (logDetails)
								log(String.format(FileChunk.getChars(969, ""), Base64.valueOf("", 1053), gap));
						}
						else
						{
							if (logDetails)
								log(String.format(Base64.valueOf("", 169), FileChunk.getChars(162, ""), previousUpdateEndTime, lastUpdateUtcTime));
						}
					}
				}
	
				// The current span becomes the reference for the next comparison even when no gap
				// was recorded.
				previousUpdatePktTime = lastUpdatePktTime;
				previousUpdateUtcTime = lastUpdateUtcTime;
				previousUpdateDuration = update.duration;
			}
		}
	}
    
    /**
     * Finds the shared timeline bounds across all renditions, then adds leading and trailing gaps
     * to each rendition that starts after or ends before those bounds. In the first pass
     * minTimecode is the earliest first-span start, and maxTimecode is the latest span end, which
     * also counts the previously aligned end of renditions with no new spans. In the second pass
     * each rendition's reference start is its previously aligned end if it has one, else
     * minTimecode.
     */
    protected void deduceExteriorGaps(DvrChunkSpans[] spans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
	    boolean containsUpdates = false;
		// -1 means not set yet, so a real timecode of -1 would be treated as unset.
		long minTimecode = -1;
		long maxTimecode = -1;
		
		int l = spans.length;
		
		for(int i = 0;i < l;i++)
		{
	        DvrChunkSpans currentMap = spans[i];
	        if (currentMap == null)
	            continue;
	        
	        int count = currentMap.size();
	        
	        long absoluteMapStartTime = 0;
	        // A rendition with no new spans adds nothing to minTimecode, but its previous aligned
	        // end can still extend maxTimecode.
	        if (count == 0)
	        {
	        	long bitrate = currentMap.getBitrate();
	        	DvrPlaylistAlignmentEntry map = playlistAlignment.getAlignmentByBitrate(bitrate);
	        	if (map != null)
	        	{
		        	DvrChunkSpan lastSpan = map.getLastSpan();
		        	if (lastSpan != null)
		        	{
			        	long duration = lastSpan.duration;
		
			        	if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						{
							absoluteMapStartTime = lastSpan.getPacketTimecode() + duration;
						}
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						{
							absoluteMapStartTime = lastSpan.getUtcTimecode() + duration;
						}
						else
							absoluteMapStartTime = lastSpan.getDvrTime() + duration;
						
			        	if (maxTimecode == -1)
			        		maxTimecode = absoluteMapStartTime;
		        		else
			        		maxTimecode = Math.max(maxTimecode, absoluteMapStartTime);
	
		        	}
	        	}
	            continue;
	        }
	        
	        // At least one rendition has spans; without any, the method returns before adding
	        // gaps.
	        containsUpdates = true;
	        
	        // build the absolute time map
	        TimeMapRecord firstUpdate = currentMap.getFirstSpan();
	        
	        DvrChunkSpan lastSpan = currentMap.getLastSpan();
	        long lastUpdateDuration = lastSpan.duration;

	        // In the first pass the end value is computed in the alignment scale: packet, UTC, or
	        // otherwise DVR time plus the last span's duration.
	        long lastUpdatePktTime = lastSpan.packetTimecode + lastUpdateDuration;
	        
	        if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
	        	absoluteMapStartTime = firstUpdate.packetTimecode;
	        	absoluteMapStartTime = Math.min(absoluteMapStartTime, firstUpdate.packetTimecode);
		        
		        lastUpdatePktTime = lastSpan.packetTimecode + lastUpdateDuration;
		        lastUpdatePktTime = Math.min(lastUpdatePktTime, lastSpan.packetTimecode+ lastUpdateDuration);
	        }
	        else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
	        	absoluteMapStartTime = firstUpdate.utcTimecode;
	        	absoluteMapStartTime = Math.min(absoluteMapStartTime, firstUpdate.utcTimecode);
		        
		        long lastUpdateUtcTime = lastSpan.utcTimecode + lastUpdateDuration;
		        lastUpdatePktTime = lastUpdateUtcTime;	
			}
	        else
	        {
	        	absoluteMapStartTime = firstUpdate.dvrTime;
	        	absoluteMapStartTime = Math.min(absoluteMapStartTime, firstUpdate.dvrTime);
		        
		        lastUpdatePktTime = lastSpan.dvrTime + lastUpdateDuration;
		        lastUpdatePktTime = Math.min(lastUpdatePktTime, lastSpan.dvrTime + lastUpdateDuration);
	        }
	        
	        // Example: renditions with spans starting at 0 and 5000 and ending at 30000 and 28000
	        // give minTimecode 0 and maxTimecode 30000.
	        if (minTimecode == -1)
	        	minTimecode = absoluteMapStartTime;
	        else
	        	minTimecode = Math.min(minTimecode, absoluteMapStartTime);
	        
	        if (maxTimecode == -1)
	        	maxTimecode = lastUpdatePktTime;
	        else
	        	maxTimecode = Math.max(maxTimecode, lastUpdatePktTime);
		}
	        
		// bomb out if we have no updates
		if (!containsUpdates)
			return;
		
		
		for(int i = 0;i < l;i++)
		{
	        DvrChunkSpans currentMap = spans[i];
	        if (currentMap == null)
	            continue;
	        
	        long absoluteMapStartTime = 0;
	        long absoluteMapEndTime = 0;
	        
			long bitrate = currentMap.getBitrate();
			// -1 stays as the marker when the bitrate has no earlier alignment entry or that entry
			// has no last span.
			long previousMapTime = -1;
			
	    	DvrPlaylistAlignmentEntry map = playlistAlignment.getAlignmentByBitrate(bitrate);
	    	if (map != null)
	    	{
	        	DvrChunkSpan lastSpan = map.getLastSpan();
	        	if (lastSpan != null)
	        	{
		        	long lastUpdateDuration = lastSpan.duration;
	
		        	if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						previousMapTime = Math.max(lastSpan.getPacketTimecode() + lastUpdateDuration, previousMapTime);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						previousMapTime = Math.max(lastSpan.getUtcTimecode() + lastUpdateDuration, previousMapTime);
					}
					else
						previousMapTime = Math.max(lastSpan.getDvrTime() + lastUpdateDuration, previousMapTime);
	        	}
	    	}
	    	
	    	// Without a previous alignment, the rendition is measured against the earliest start
	    	// of all renditions.
	    	if (previousMapTime == -1)
				previousMapTime = minTimecode;
					
	        int count = currentMap.size();
	        if (count == 0)
	        {
	        	// A rendition with no new spans gets a single gap covering the whole stretch from
	        	// its reference start to the shared end, if that stretch exceeds the minimum.
	        	if (Math.abs(previousMapTime - maxTimecode) > minimumGapSize)
	        	{
	                absoluteMapStartTime = previousMapTime;
	                absoluteMapEndTime = maxTimecode;
	                
	            	currentMap.addGap(new DvrSpanGap(timeScale, absoluteMapStartTime, absoluteMapEndTime));	
	        	}
	        	
	            continue;
	        }
	        
	        // build the absolute time map
	        TimeMapRecord firstUpdate = currentMap.get(0);

	        long firstUpdatePktTime = firstUpdate.packetTimecode;
	        long firstUpdateUtcTime = firstUpdate.utcTimecode;
			
			// Continuing the example with a minimum of 500: the rendition starting at 5000 gets a
			// leading gap 0 to 5000, and the one ending at 28000 gets a trailing gap 28000 to
			// 30000.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
	            // add the first gap if we have something
	            if (Math.abs(previousMapTime - firstUpdatePktTime) > minimumGapSize)
                {
                    currentMap.addGap(new DvrSpanGap(timeScale, previousMapTime, firstUpdatePktTime));
                }
	            
	            DvrChunkSpan lastSpan = currentMap.getLastSpan();
	            long lastUpdatePktTime = lastSpan.packetTimecode + lastSpan.duration;
	            
	            // add the last gap as needed as well
		        if (Math.abs(lastUpdatePktTime - maxTimecode) > minimumGapSize)
		        {
		            DvrSpanGap gap = new DvrSpanGap(timeScale, lastUpdatePktTime, maxTimecode);
		            currentMap.addGap(gap);
		        }
	        }
	        else
	        {
	        	// Every non-packet scale measures the leading and trailing edges with UTC
	        	// timecodes in this pass.
	        	long previousUpdateStart = previousMapTime;
				
	            // add the first gap if we have something
	            if (Math.abs(previousUpdateStart - firstUpdateUtcTime) > minimumGapSize)
                {
                    currentMap.addGap(new DvrSpanGap(timeScale, previousUpdateStart, firstUpdateUtcTime));
                }
	            
	            DvrChunkSpan lastSpan = currentMap.getLastSpan();
	            long lastUpdateUtcTime = lastSpan.utcTimecode + lastSpan.duration;
				
		        // add the last gap as needed as well
		        if (Math.abs(lastUpdateUtcTime - maxTimecode) > minimumGapSize)
		        {
		            DvrSpanGap gap = new DvrSpanGap(timeScale, lastUpdateUtcTime, maxTimecode);
		            currentMap.addGap(gap);
		        }
			}
		}
	}
    
    /**
     * Removes, from every rendition's gaps, the portions that all renditions share, because no
     * other bitrate has data there to fill them. What remains is only where at least one other
     * rendition has content. With a single rendition every gap is cleared, since there is nothing
     * to take alternates from.
     */
    public void removeDuplicateGaps(DvrChunkSpans[] spans)
    {
    	if (spans == null || spans.length == 0)
    		return;
    	
    	if (logDetails)
		{
			String ctx = String.format(Base64.valueOf("", 4), Base64.valueOf("", 123));
    		for(DvrChunkSpans map:spans)
    			logSpans(ctx,map);
		}
    	
    	TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();
    	
    	// we can't do it if we don't have a recorded version to compare with
    	if (spans.length == 1)
    	{
    		// The lone rendition's gap set is cleared in place, so createPlaylistMap then sees
    		// only its spans.
    		DvrChunkSpans map = spans[0];
    		if (map != null)
    			map.getGaps().clear();
    	}
    	else
    	{
			// compute the intersection of all streams
	    	commonGaps = spans[0].getGaps();
	    	// Folds the intersection across renditions; a copy is passed so the first rendition's
	    	// own gap set is never changed by this step. Example: gaps 0 to 100 and 50 to 150
	    	// leave a common gap of 50 to 100.
	    	for(int i = 1;i < spans.length;i++)
	    	{
	    		TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
	    		copy.addAll(commonGaps);
	
	    		commonGaps = intersectGaps(copy, spans[i].getGaps());
	    	}
	    	
	    	if (logSpans)
	    		logGaps(Base64.valueOf("", 93), commonGaps);
	    	
	    	// Each common gap is subtracted from every rendition's gaps, including the renditions
	    	// whose gaps produced it.
	    	for(DvrSpanGap gap:commonGaps)
	    	{
	        	for(DvrChunkSpans map:spans)
	        	{
	        		if (logDetails)
	        			log(String.format(FileChunk.getChars(34, ""), map.identifier));
	        		
	        		TreeSet<DvrSpanGap> originalGaps = map.getGaps();
	        		
	        		// Iterating over a copy lets originalGaps be changed inside the loop without
	        		// disturbing the iteration.
	        		TreeSet<DvrSpanGap> testGaps = new TreeSet<DvrSpanGap>();
	        		
	        		testGaps.addAll(originalGaps);
	        		
	        		for(DvrSpanGap testGap:testGaps)
	        		{
	        			if (logDetails)
	        				log(String.format(Base64.valueOf("", 3), gap, testGap));
	        			
	        			if (overlaps(gap, testGap))
	        			{
	        				if (logDetails)
	        					log(String.format(FileChunk.getChars(3, ""), Base64.valueOf("", 106)));
	        				
	        				// The overlapping gap is removed first and replaced by whatever pieces
	        				// survive the subtraction, if any.
	        				originalGaps.remove(testGap);
	        				
	        				List<DvrSpanGap> remainderGaps = subtractGap(testGap, gap);
	        				
	        				if (!CollectionUtils.isEmpty(remainderGaps))
	        				{
	        					if (logDetails)
	        						log(String.format(Base64.valueOf("", 197), remainderGaps));
	        					
	        					originalGaps.addAll(remainderGaps);
	        				}
	        			}
	        			else
	        			{
	        				if (logDetails)
	        					log(String.format(FileChunk.getChars(5, ""), Base64.valueOf("", 3)));
	        			}
	        		}
	        	}
	    	}
    	}
    	
    	if (logSpans)
		{
			String ctx = String.format(Base64.valueOf("", 629), Base64.valueOf("", 1161));
    		for(DvrChunkSpans map:spans)
    			logSpans(ctx,map);
		}
    }
   
    /**
     * Intersects two sets of gaps
     */
    private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1,TreeSet<DvrSpanGap> gaps2)
    {
    	TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
    	
    	DvrSpanGap intersectedGap = null;
    	ArrayList<DvrSpanGap> overlapGaps = null;
    	for(DvrSpanGap gap1:gaps1)
    	{
    		// For each gap in the first set, only gaps in the second set that share a
    		// positive-length stretch with it are intersected. The result holds every such
    		// intersection, so one gap can produce several pieces.
    		overlapGaps = findOverlappingGaps(gap1,gaps2);
    		for(DvrSpanGap gap2:overlapGaps)
    		{
    			intersectedGap = intersectGap(gap2, gap1);
    			if (intersectedGap == null)
    				continue;
    			
    			gaps.add(intersectedGap);
    		}
    	}

    	if (logDetails)
		{
			log(String.format(Base64.valueOf("", 1947), gaps1));
			log(String.format(Base64.valueOf("", 111), gaps2));
			log(String.format(Base64.valueOf("", -22), gaps));
		}
    	
    	return gaps;
    }
    
    /**
     * Returns the shared stretch of two gaps, from the later start to the earlier end, tagged with
     * the first gap's timescale. Returns null when either gap is null or when they only touch or
     * do not meet.
     */
    private final DvrSpanGap intersectGap(DvrSpanGap gap1,DvrSpanGap gap2)
    {
    	if (logGaps)
			log(String.format(FileChunk.getChars(-38, ""), gap1, gap2));
    	
    	DvrSpanGap result = null;
    	
    	if (gap1 == null || gap2 == null)
    		return null;

    	if (overlaps(gap1, gap2))
    		result = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
	
    	if (logGaps)
			log(String.format(Base64.valueOf("", 6), gap1, gap2, result));

    	return result;
    }

    /**
     * Returns the parts of primaryGap left after taking out gapToRemove, dropping any part no
     * wider than the minimum gap size. Example: removing 30 to 60 from 0 to 100 leaves 0 to 30 and
     * 60 to 100, each kept only if wider than the minimum. Returns an empty list when gapToRemove
     * is null or equal to primaryGap, and primaryGap unchanged when they do not overlap.
     */
    private final List<DvrSpanGap> subtractGap(DvrSpanGap primaryGap, DvrSpanGap gapToRemove)
    {
    	if (logDetails)
			log(String.format(Base64.valueOf("", -24), primaryGap, gapToRemove));
    	
    	List<DvrSpanGap> list = new ArrayList<DvrSpanGap>();
    	
    	if (gapToRemove == null)
			return list;
    	
    	if (!overlaps(primaryGap, gapToRemove))
    	{
    		if (logDetails)
    			log(String.format(Base64.valueOf("", 139), primaryGap));
  		    		
    		list.add(primaryGap);
    		return list;
    	}
    	
    	// identical gaps, nothing remains
    	if (gapToRemove.startTime == primaryGap.startTime && gapToRemove.endTime == primaryGap.endTime)
    	{
    		if (logDetails)
    			log(String.format(FileChunk.getChars(5, ""), FileChunk.getChars(108, "")));
    		
    		return list;
    	}
    	
    	// the removed gap covers the start of the primary gap
    	if (gapToRemove.startTime <= primaryGap.startTime && gapToRemove.endTime >= primaryGap.startTime)
    	{
    		// create a new update based on the end of the intersecting gap to 
    		// the end of the gap we're considering
    		DvrSpanGap newGap = new DvrSpanGap(primaryGap.timeScale, gapToRemove.endTime, primaryGap.endTime);
    		
    		if (logDetails)
    			log(String.format(Base64.valueOf("", 475), newGap));
    		
    		// When gapToRemove also covers the primary gap's end, this branch already matches, and
    		// the piece has zero or negative width, so the width check drops it and nothing
    		// remains.
    		if (isGapWiderThanMinimum(primaryGap.timeScale, newGap))
    			list.add(newGap);
    		else
    		{
    			if (logDetails)
    				log(String.format(FileChunk.getChars(-30, ""), newGap));
    		}
    	}
    	// the removed gap covers the end of the primary gap
    	else if (gapToRemove.startTime <= primaryGap.endTime && gapToRemove.endTime >= primaryGap.endTime)
    	{
    		// create a new update based on the beginning of the intersecting gap to 
    		// the beginning of the gap we're considering
    		DvrSpanGap newGap = new DvrSpanGap(primaryGap.timeScale, primaryGap.startTime, gapToRemove.startTime);
    		if (logDetails)
    			log(String.format(FileChunk.getChars(163, ""), newGap));
    		
    		// Keeps the piece from the primary start to the removed gap's start only if it is wide
    		// enough.
    		if (isGapWiderThanMinimum(primaryGap.timeScale, newGap))
    			list.add(newGap);
    		else
    		{
    			if (logDetails)
    				log(String.format(FileChunk.getChars(48, ""), newGap));
    		}
    	}
    	// completely removing an update 
    	else if (gapToRemove.startTime <= primaryGap.startTime && gapToRemove.endTime >= primaryGap.endTime)
    	{
    		// The primary gap is wholly covered, so nothing is added.
    		if (logDetails)
    			log(String.format(FileChunk.getChars(111, ""), Base64.valueOf("", 3)));
    	}
    	// completely splitting an update 
    	else if (gapToRemove.startTime >= primaryGap.startTime && gapToRemove.endTime <= primaryGap.endTime)
    	{
    		// The removed gap lies strictly inside, so the primary gap splits into a left piece
    		// and a right piece that are checked separately.
    		DvrSpanGap newGap1 = new DvrSpanGap(primaryGap.timeScale, primaryGap.startTime, gapToRemove.startTime);
    		DvrSpanGap newGap2 = new DvrSpanGap(primaryGap.timeScale, gapToRemove.endTime, primaryGap.endTime);
    		
    		if (logDetails)
    			log(String.format(FileChunk.getChars(3, ""), newGap1, newGap2));
    		
    		if (isGapWiderThanMinimum(primaryGap.timeScale, newGap1))
    			list.add(newGap1);
    		else
    		{
    			if (logDetails)
    				log(String.format(FileChunk.getChars(25, ""), newGap1));
    		}
    		
    		if (isGapWiderThanMinimum(primaryGap.timeScale, newGap2))
    			list.add(newGap2);
    		else
    		{
    			if (logDetails)
    				log(String.format(Base64.valueOf("", -67), newGap2));
    		}
    	}
    	
    	return list;
    }

	/**
	 * Uses the cached minimumGapSize field and counts only widths strictly greater than it. Any
	 * scale other than packet or UTC always returns false, so pieces cut from gaps on other scales
	 * are always dropped.
	 */
	private final boolean isGapWiderThanMinimum(DvrTimeScale scale, DvrSpanGap gap)
	{
		if (scale == DvrTimeScale.PACKET_TIME)
		{
			long diff = gap.endTime - gap.startTime;
			if (diff <= minimumGapSize)
				return false;
			
			return true;
		}
		else if (scale == DvrTimeScale.UTC_TIME)
		{
			long diff = gap.endTime - gap.startTime;
			if (diff <= minimumGapSize)
				return false;
			
			return true;
		}
		
		return false;
	}

    /**
     * Linear scan returning every gap in the set that overlaps the given gap, in the set's
     * iteration order.
     */
    private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> list = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap testUpdate:gaps)
		{
			if (overlaps(gap, testUpdate))
				list.add(testUpdate);
		}
		
		if (logGaps)
			log(String.format(Base64.valueOf("", 3), gap, gaps, list));
		
		return list;
	}

	/**
	 * Returns true only when the two intervals share a stretch of positive length. Example: 0 to
	 * 10 and 10 to 20 only touch and return false, while 0 to 10 and 5 to 20 return true.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean disjoint = true;

		if (gap1.endTime <= gap2.startTime)
			disjoint = false;

		else if (gap2.endTime <= gap1.startTime)
			disjoint = false;

		if (logGaps)
			log(String.format(Base64.valueOf("", 6), gap1, disjoint ? FileChunk.getChars(5, "") : FileChunk.getChars(-19, ""), gap2));
		
		return disjoint;
	}

    /**
     * Writes a fresh alignment entry per bitrate, starting at playlist index 0 and time 0. Each
     * span adds entries that map playlist positions onto that store's own chunks, and each gap is
     * filled with alternate chunks from other bitrates until too little time is left. Returns
     * without writing anything when there are no spans or no bitrates.
     */
    public void createPlaylistMap(DvrChunkSpans[] spans)
    {
    	String ctx = Base64.valueOf("", 1813);
        Set<Long> bitrates = playlistAlignment.getBitRates();
        
        if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
            return;
        
        DvrPlaylistAlignmentEntry currentList = null;
        boolean lastIsGap = false;
        
        DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        
        int minimumGapSize = playlistAlignment.getMinimumGapSize();
        
        int storeType = playlistAlignment.getAlignmentType();
        
        if (logSpans)
        	log(String.format(FileChunk.getChars(297, ""), ctx, timeScale, storeType));
        
        // l must advance exactly as getStoreSpans advanced its index, so that spans[l] belongs to
        // this bitrate; this holds only while getBitRates and getStore give the same results as
        // when the spans were built.
        int l = -1;
        for(long bitrate:bitrates)
        {
            if (playlistAlignment.getStore(bitrate) == null)
                continue;
        	l++;
            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
            IDvrManifest manifest = store.getManifest();
            
            DvrChunkSpans map = spans[l];
            
            if (logSpans)
            	log(String.format(Base64.valueOf("", 6), ctx, bitrate, store.getStreamName()));
            	
            currentList = new DvrPlaylistAlignmentEntry(playlistAlignment,store,bitrate);
            
            // Spans and gaps come back as one mixed collection for the alignment timescale and are
            // handled in the order it yields them.
            Collection<?> updates = map.getSpansAndGaps(timeScale);
            
            long currentPlaylistIndex = 0;
            long currentPlaylistTime = 0;

            DvrChunkSpan lastUpdateEntry  = null;
            
            for(Object update:updates)
            {
		        if (logSpans)
		        	log(String.format(FileChunk.getChars(6, ""), ctx, currentPlaylistIndex, currentPlaylistTime));
		        
		        // Reset for every item, so the flag ends true only when the final item was a gap
		        // that received at least one alternate.
		        lastIsGap = false;
		        
				if (update instanceof DvrChunkSpan)
				{
					DvrChunkSpan updateSpan = (DvrChunkSpan)update;
					
					lastUpdateEntry  = updateSpan;
			        
			        if (logSpans)
			        	log(String.format(FileChunk.getChars(4, ""), ctx, updateSpan));

			        // find the offsets
				    DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(storeType, (int)updateSpan.startIndex);
				    // A span whose first chunk can no longer be found is logged and skipped
				    // without moving the playlist index or time forward.
				    if (startEntry == null)
				    {
				    	log(String.format(Base64.valueOf("", 3), ctx, updateSpan));
				    	continue;
				    }
				    
				    // The offset turns the chunk's own start timecode into playlist time. Example:
				    // playlist time 20000 and a chunk starting at 18000 give an offset of 2000.
				    long offsetEntry = currentPlaylistTime - startEntry.getStartTimecode();
			        
			        if (logSpans)
		        	{
			        	log(String.format(FileChunk.getChars(25, ""),
								ctx, currentPlaylistTime, startEntry, currentPlaylistIndex, updateSpan.startIndex, updateSpan.endIndex, offsetEntry));
		        	}
					// add a playlist entry
				    currentList.addSpan(currentPlaylistIndex,updateSpan.startIndex,currentPlaylistTime,offsetEntry);
				    
		        	currentPlaylistTime += updateSpan.duration;
		        	// The index advances by the number of chunks in the span. Example: chunks 5 to
		        	// 9 add 5 positions, so index 7 becomes 12, and a duration of 10000 moves time
		        	// from 20000 to 30000.
		        	currentPlaylistIndex += updateSpan.endIndex + 1 - updateSpan.startIndex;
				}
				else if (update instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)update;
			        
					if (logSpans)
						log(String.format(Base64.valueOf("", 6), ctx, gap));
					
					// Gap filling starts at the gap's start time and moves forward by each
					// alternate's duration, independent of the playlist time.
					long spanTime = gap.startTime;
					
					// fill the gap with alternate entries
					while(true)
					{
						// make sure we have room to fit a gap
						if (spanTime + this.minimumGapSize <= gap.endTime)
						{
							// look for an alternate entry
							DvrMbrAlternateEntry alternate = findAlternateEntry(store, storeType, spanTime, gap.timeScale, bitrate);
							
							if (logSpans)
								log(String.format(Base64.valueOf("", 149), ctx, spanTime, alternate));
							
							// Filling stops at the first time no alternate is found, so the rest
							// of the gap stays empty.
							if (alternate == null || alternate.entry == null || alternate.store == null)
								break;
							
							DvrManifestEntry entry = alternate.entry;
							
							// find the offsets
							long offsetEntry = currentPlaylistTime - entry.getStartTimecode();
		
							if (logSpans)
							{
								log(String.format(FileChunk.getChars(30, ""),
												ctx, currentPlaylistTime, currentPlaylistIndex, -entry.getIndex(), offsetEntry));
							}
							
							// An alternate takes one playlist position, and its store index is
							// passed as a negative value, unlike a span's own store index.
							currentList.addGaps(currentPlaylistIndex, alternate, -entry.getIndex(),currentPlaylistTime,offsetEntry);
							spanTime+= entry.getDuration();
							currentPlaylistTime += entry.getDuration();
							currentPlaylistIndex++;
							lastIsGap = true;
							
							// continue while there is room for another alternate
							if (spanTime + minimumGapSize <= gap.endTime && spanTime + (entry.getDuration() / 3) <= gap.endTime)
								continue;
							
							// Reached when the remaining room is below the minimum gap size or
							// below a third of the last alternate's duration. Example: a gap of 0
							// to 10000 filled with 4000-long chunks and a minimum of 500 gets
							// alternates at 0, 4000 and 8000, then stops at 12000.
							break;
						}
						
						if (logSpans)
						{
							log(String.format(Base64.valueOf("", -69),
									ctx, spanTime, gap.endTime));
						}
						
						// Reached when the gap has less room left than the minimum gap size,
						// including a gap that was too short from the start.
						break;
					}
				}
			}
            
            if (logSpans)
            	log(String.format(FileChunk.getChars(129, ""), ctx, currentList));
			
			// Stores where the next pass should continue: the next playlist index and time, the
			// last span used, and whether the list ended on alternates.
			currentList.markLastAlignment(currentPlaylistIndex, currentPlaylistTime, lastUpdateEntry, lastIsGap);

            // add it to the playlist map
            playlistAlignment.add(currentList);
        }
    }
    
    /**
     * Extends each bitrate's existing alignment entry with the spans and gaps found since the last
     * pass, using the same span and gap-fill logic as createPlaylistMap. It continues from the
     * entry's next playlist index and time instead of zero. Bitrates with nothing new are left
     * unchanged.
     */
    public void updatePlaylistMap(DvrChunkSpans[] spans)
    {
    	String ctx = Base64.valueOf("", 3477);
        Set<Long> bitrates = playlistAlignment.getBitRates();
        
        if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
            return;
        
        DvrPlaylistAlignmentEntry currentList = null;
        boolean lastIsGap = false;
        
        DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        
        int minimumGapSize = playlistAlignment.getMinimumGapSize();
        
        int storeType = playlistAlignment.getAlignmentType();
        
        if (logSpans)
        	log(String.format(Base64.valueOf("", 74), ctx, timeScale, storeType));
        
        int l = -1;
        for(long bitrate:bitrates)
        {
            if (playlistAlignment.getStore(bitrate) == null)
                continue;
        	l++;
            IDvrStreamStore store = playlistAlignment.getStore(bitrate);
            IDvrManifest manifest = store.getManifest();
            
            DvrChunkSpans map = spans[l];
            
            if (logSpans)
            	log(String.format(Base64.valueOf("", 3), ctx, bitrate, store.getStreamName()));
            	
            // The existing entry is extended in place rather than replaced with a new one.
            currentList = playlistAlignment.getAlignmentByBitrate(bitrate);
            
            Collection<?> updates = map.getSpansAndGaps(timeScale);
            
            // Skipping here leaves the entry untouched, including any alternates at its end.
            if (updates.isEmpty())
            {
		        if (logSpans)
		        	log(String.format(FileChunk.getChars(5, ""), ctx, currentList));
            	continue;
            }
            
    		// we need to remove any alternate gaps from the end of the list
    		currentList.removeAlternatesOnEnd();
            
            // Trailing alternates are removed before these are read, so the continuation point
            // reflects the list after that removal.
            long currentPlaylistIndex = currentList.getNextPlaylistIndex();
            long currentPlaylistTime = currentList.getNextPlaylistDvrTime();
            
            DvrChunkSpan lastUpdateEntry  = null;
            
            for(Object update:updates)
            {
		        if (logSpans)
		        	log(String.format(FileChunk.getChars(5, ""), ctx, currentPlaylistIndex, currentPlaylistTime));
		        
		        lastIsGap = false;
		        
				if (update instanceof DvrChunkSpan)
				{
					DvrChunkSpan updateSpan = (DvrChunkSpan)update;
					
					lastUpdateEntry  = updateSpan;
			        
			        if (logSpans)
			        	log(String.format(FileChunk.getChars(51, ""), ctx, updateSpan));

			        // find the offsets
				    DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(storeType, (int)updateSpan.startIndex);
				    if (startEntry == null)
				    {
				    	log(String.format(Base64.valueOf("", 3), ctx, updateSpan));
				    	continue;
				    }
				    
				    long offsetEntry = currentPlaylistTime - startEntry.getStartTimecode();
			        
			        if (logSpans)
		        	{
			        	log(String.format(FileChunk.getChars(517, ""),
								ctx, currentPlaylistTime, startEntry, currentPlaylistIndex, updateSpan.startIndex, updateSpan.endIndex, offsetEntry));		        		
		        	}
					// add a playlist entry
					currentList.addSpan(currentPlaylistIndex, updateSpan.startIndex, currentPlaylistTime, offsetEntry);				    
				    
		        	// Same advance as in createPlaylistMap: time by the span's duration, index by
		        	// its chunk count.
		        	currentPlaylistTime += updateSpan.duration;
		        	currentPlaylistIndex += updateSpan.endIndex + 1 - updateSpan.startIndex;
				}
				else if (update instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)update;
			        
					if (logSpans)
						log(String.format(FileChunk.getChars(1265, ""), ctx, gap));
					
					// Gap filling follows the same stopping rules as createPlaylistMap: stop when
					// no alternate is found or the remaining room falls below the minimum or below
					// a third of the last alternate's duration.
					long spanTime = gap.startTime;
					
					// fill the gap with alternate entries
					while(true)
					{
						// make sure we have room to fit a gap
						if (spanTime + this.minimumGapSize <= gap.endTime)
						{
							// look for an alternate entry
							DvrMbrAlternateEntry alternate = findAlternateEntry(store, storeType, spanTime, gap.timeScale, bitrate);
							
							if (logSpans)
								log(String.format(Base64.valueOf("", 525), ctx, spanTime, alternate));
							
							if (alternate == null || alternate.entry == null || alternate.store == null)
								break;
							
							DvrManifestEntry entry = alternate.entry;
							
							// find the offsets
							long offsetEntry = currentPlaylistTime - entry.getStartTimecode();
		
							if (logSpans)
							{
								log(String.format(Base64.valueOf("", 190),
												ctx, currentPlaylistTime, currentPlaylistIndex, -entry.getIndex(), offsetEntry));
							}
							
							// Alternates appended here are the kind a later update pass removes
							// from the end of the list if it has new data.
							currentList.addGaps(currentPlaylistIndex, alternate, -entry.getIndex(),currentPlaylistTime,offsetEntry);
							spanTime+= entry.getDuration();
							currentPlaylistTime += entry.getDuration();
							currentPlaylistIndex++;
							lastIsGap = true;
							
							// continue while there is room for another alternate
							if (spanTime + minimumGapSize <= gap.endTime && spanTime + (entry.getDuration() / 3) <= gap.endTime)
								continue;
							
							break;
						}
						
						if (logSpans)
						{
							log(String.format(FileChunk.getChars(703, ""),
									ctx, spanTime, gap.endTime));
						}
						
						break;
					}
				}
			}
            
            if (logSpans)
            	log(String.format(FileChunk.getChars(507, ""), ctx, currentList));
			
			// The flag matters for the next update pass, which removes trailing alternates before
			// appending.
			currentList.markLastAlignment(currentPlaylistIndex, currentPlaylistTime, lastUpdateEntry, lastIsGap);
			
            // add it to the playlist map
            playlistAlignment.add(currentList);
        }
		
	}

	/**
	 * Logging only reaches this method when a caller's flag is set; logToSystem then chooses
	 * standard output or the class logger at info level.
	 */
	private final void log(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
}
