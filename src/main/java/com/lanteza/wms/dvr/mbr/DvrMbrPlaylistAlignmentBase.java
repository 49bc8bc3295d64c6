/*
 * Keeps a group of DVR stream stores recorded at different bit rates, plus one alignment entry per
 * stream, and uses them to map an index or time in one stream to the matching recorded entry in
 * that stream or another. The constructor pairs bit-rate keys with stores, registers itself as a
 * recording listener on each store's DVR manager, copies the application's DVR properties and
 * chooses the time scale. Entries arrive through add and are held in two maps, one by stream name
 * and one by bit rate, which the lookups share under the object's lock. A lookup first checks
 * whether the alignment must be rebuilt. It then tries the stream's own entry and falls back to
 * the nearest lower and then the higher bit-rate entries. The rebuild itself is left to subclasses
 * through recalculateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The listener callbacks are all no-ops except timeReset, so a time reset in a registered store is
 * the only recording event that can start a rebuild on its own.
 */
public abstract class DvrMbrPlaylistAlignmentBase
    implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
    private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
    /**
     * Defaults for the minimum gap sizes that getMinimumGapSize returns; the constructor can
     * override both from the DVR properties.
     */
    protected int minimumPacketTimeGapSize = 100;
    protected int minimumUtcTimeGapSize = 750;
    
    /**
     * Both maps hold the same entries. A second entry with the same bit rate replaces the first in
     * sortedMap, but the first stays in streamMap under its own stream name.
     */
    protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
    protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
    
    /**
     * Bit-rate key to store, built once in the constructor; it is the source for getBitRates,
     * getLowerBitRates, getHigherBitRates and getStore.
     */
    protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
    /**
     * Manifest content type passed to every store lookup below; it starts as video and becomes
     * audio if any store has no video.
     */
    protected int alignmentType = IVHost.CONTENTTYPE_VIDEO;
    protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;    
    protected String id;
    protected boolean doDebug = false;
    protected boolean doAlignmentResolutionDebug = false;
    protected WMSProperties properties = new WMSProperties();

    /**
     * Keys and stores are paired by position, so stores needs at least as many elements as keys,
     * and a repeated key keeps the last store. For example, keys [800, 400] with stores [A, B]
     * give {400: B, 800: A}, and the id is then computed from the stores in that ascending
     * bit-rate order.
     */
    public DvrMbrPlaylistAlignmentBase(List<Long> keys, List<IDvrStreamStore> stores)
    {
        int offset = 0;
        
        for(Long key : keys)
            this.orderedStores.put(key, stores.get(offset++));
        
        this.id = DvrMbrAlignmentManager.getInstance().determineId(this.orderedStores.values());
               
        for(IDvrStreamStore dvrStore : stores)
            dvrStore.getDvrManager().addDvrRecordingListener(this);
        
        // The application instance comes from the first store that returns a non-null one.
        IApplicationInstance app = null;
        for(IDvrStreamStore dvrStore : stores)
        {
            if (app==null)
                app = dvrStore.getAppInstance();
            
            // a store without video switches the alignment to the other manifest type
            if (!dvrStore.hasVideo())
                this.alignmentType = IVHost.CONTENTTYPE_AUDIO;
        }
        
        // If no store supplies an application, properties stays empty and every default below is
        // kept.
        if (app != null)
        {
            WMSProperties appProps = app.getDvrProperties();
            this.properties.putAll(appProps);
        }
        
        this.minimumPacketTimeGapSize = this.properties.getPropertyInt(
                Base64.valueOf("", 3 * 17), 
                this.minimumPacketTimeGapSize);
        this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.valueOf("", 7 * 45), this.minimumUtcTimeGapSize);
        this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.valueOf("", 78 - 63), this.doDebug);
        this.doDebug = this.properties.getPropertyBoolean(FileChunk.getChars(56 - -20, ""), this.doDebug);
        // When this property is true, UTC time is used whatever the stores report; otherwise
        // DvrMbrUtils picks the scale from the stores.
        boolean forceUTCTime = properties.getPropertyBoolean(FileChunk.getChars(49 - -7, ""), false);
        if (forceUTCTime)
        	this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME; 
        else
        	this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);        
    }
    
    /**
     * Returns the object's own properties, which hold a copy of the application's DVR properties
     * merged in by the constructor.
     */
    public WMSProperties getProperties()
    {
        return this.properties;
    }
    
    
    /**
     * Adding an entry for a stream name already present replaces it in streamMap.
     */
    public synchronized void add(DvrPlaylistAlignmentEntry alignment)
    {
        this.streamMap.put(alignment.getStreamName(), alignment);
        this.sortedMap.put(alignment.getBitRate(), alignment);
    }

    public synchronized DvrPlaylistAlignmentEntry get(String streamName)
    {
        return this.streamMap.get(streamName);
    }

    public synchronized int size()
    {
        return this.streamMap.size();
    }
    
    /**
     * Walks the entries in ascending bit-rate order and collects them until the one whose stream
     * name matches the store. If no entry matches, every entry is returned. With A at 400, B at
     * 800 and C at 1200, store B gives [A].
     */
    public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore dvrStore)
    {
        List<DvrPlaylistAlignmentEntry> alignmentsBefore = new ArrayList<DvrPlaylistAlignmentEntry>();
        
        for(DvrPlaylistAlignmentEntry alignment : this.sortedMap.values())
        {
            if (alignment.getStreamName().equals(dvrStore.getStreamName()))
                break;
            
            alignmentsBefore.add(alignment);
        }
        
        return alignmentsBefore;
    }
    
    /**
     * Collects the entries that follow the matching one in ascending bit-rate order; if no entry
     * matches, the list is empty. With A at 400, B at 800 and C at 1200, store B gives [C].
     */
    public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore dvrStore)
    {
        boolean addEntries = false;
        List<DvrPlaylistAlignmentEntry> alignmentsAfter = new ArrayList<DvrPlaylistAlignmentEntry>();
        
        for(DvrPlaylistAlignmentEntry alignment : this.sortedMap.values())
        {
            if (alignment.getStreamName().equals(dvrStore.getStreamName()))
            {
                addEntries = true;
                continue;
            }
            
            if (addEntries)
                alignmentsAfter.add(alignment);
        }

        return alignmentsAfter;
    }
    
    /**
     * The debug dump runs under the lock, but the lookup only takes the lock inside get. A stream
     * with no entry yields -1.
     */
    public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex)
    {
    	if(this.doDebug)
    	{
	        synchronized(this)
	        {
	           WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-19 - -28, ""), dvrStore.getStreamName(), storeIndex));
	           for(DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
	           {
	               logManifest(entry.getStore());
	               WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(70 - 34, "") + entry);
	           }
	        }
      	}

        DvrPlaylistAlignmentEntry entry = this.get(dvrStore.getStreamName());
        long playlistIndex = (entry != null) ? entry.getPlaylistIndex(storeIndex) : -1;
        
        return playlistIndex;
    }
    
    /**
     * Always returns a DvrMbrAlignedEntry. With no entry for the stream, the aligned store is
     * null, the aligned index stays equal to storeIndex and delta is 0. Otherwise the stream's own
     * entry is used unless it reports an alternative or its mapped index is not recorded. In those
     * cases an entry from another bit rate is searched.
     */
    public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long storeIndex)
    {
        long delta = 0;
        IDvrStreamStore alignedStore = null;
        long alignedIndex = storeIndex;
        
        if (this.doDebug)
        {
            synchronized(this)
            {
               WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 103 + 119), dvrStore.getStreamName(), storeIndex));
               for(DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
               {
                   logManifest(entry.getStore());
                   WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 676 / 134) + entry);
               }
            }
        }

        // if we find a gap in alignment then run through the logic
        recalculateIfIndexGap(storeIndex);
        
        DvrPlaylistAlignmentEntry alignment = this.get(dvrStore.getStreamName());
        boolean doCheckAlternative = false;
        if (alignment != null)
        {
            // When the own entry reports an alternative for this index, its mapping is never
            // applied. If no alternative is then found, the result keeps a null store with
            // alignedIndex equal to storeIndex.
            doCheckAlternative = alignment.hasAlternative(storeIndex);
            if (!doCheckAlternative)
            {
                // A negative mapped index skips the recorded-entry check below and is returned
                // with the caller's store as it is.
                alignedIndex = alignment.getStoreIndex(storeIndex);
                delta = alignment.getStoreDelta(storeIndex);
                alignedStore = dvrStore;
                
                // verify that the aligned index exists in the store
                if (alignedIndex >= 0 && alignedStore.getRecordedEntryByIndex(alignmentType, (int)alignedIndex)==null)
                {
                    if (this.doDebug)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-39 - -30, ""), storeIndex, dvrStore.getStreamName(), alignedIndex));
                    // The alignment is rebuilt before the alternative search so that
                    // findAlignmentForIndex reads the new entries. The reset values mean that if
                    // no alternative is found, the result has no store and index -1.
                    doCheckAlternative = true;
                    this.recalculateAlignment();
                    
                    delta = 0;
                    alignedIndex = -1;
                    alignedStore = null;
                }
            }
            
            if (doCheckAlternative)
            {
                // The alternative entry maps the index into its own store, so the store, index and
                // delta all come from that entry.
                DvrPlaylistAlignmentEntry alernativeAlignment = this.findAlignmentForIndex(dvrStore, storeIndex);
                if (alernativeAlignment != null)
                {
                    alignedStore = alernativeAlignment.getStore();
                    alignedIndex = alernativeAlignment.getStoreIndex(storeIndex);
                    delta = alernativeAlignment.getStoreDelta(storeIndex);
                    
                    DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int)alignedIndex);
                    
                    if (this.doDebug)
                       WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                               FileChunk.getChars(-64 - 57, ""),
                               storeIndex, alignedStore, alignedIndex, delta, manifestEntry));

                    // An alternative whose mapped index is not recorded in its store is treated as
                    // no match at all.
                    if (manifestEntry == null)
                    {
                        alignedStore = null;
                        alignedIndex = -1;
                        delta = 0;
                    }
                }
                else
                {
                    if (this.doDebug)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                                FileChunk.getChars(14 - 46, ""), dvrStore, storeIndex));
                }
            }
        }
       
        // storeIndex is kept as the requested index, while the aligned fields describe where it
        // resolved.
        DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(dvrStore, storeIndex, alignedStore, alignedIndex, delta);
        
        if (this.doAlignmentResolutionDebug || this.doDebug)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                    FileChunk.getChars(47 * 33, ""),
                    dvrStore.getStreamName(),
                    storeIndex, 
                    alignedEntry));
            
        return alignedEntry;
    }    
    
    /**
     * Works like getAlignedEntryByIndex but on time. It uses the drift and gap test in
     * recalculateIfNeeded instead of the index gap check, and the delta in the result is time
     * minus the resolved time. alignedIndex stays -1 unless a recorded entry is found.
     */
    public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long time)
    {
        IDvrStreamStore alignedStore = null;
        long alignedTime = time;
        int alignedIndex = -1;
        
        if (this.doDebug)
        {
            synchronized(this)
            {
               WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-26 + 29, ""), dvrStore.getStreamName(), time));
               for(DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
               {
                   logManifest(entry.getStore());
                   WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 315 / 72) + entry);
               }
            }
        }
    
        // if we find a gap in alignment then run through the logic
        recalculateIfNeeded();
      
        DvrPlaylistAlignmentEntry alignment = this.get(dvrStore.getStreamName());
        boolean doCheckAlternative = false;
        if (alignment != null)
        {
            doCheckAlternative = alignment.hasAlternativeByTime(time);
            if (!doCheckAlternative)
            {
                alignedTime = alignment.getStoreAdjustedTime(time);
                DvrManifestEntry manifestEntry = dvrStore.getRecordedEntryByTime(alignmentType, alignedTime);
                
                if (manifestEntry == null)
                {
                    // When no entry sits exactly at the adjusted time, the closest start is
                    // accepted only if it lies strictly within 500 of it. An adjusted time of
                    // 10000 with a closest start of 10300 is used, while 10600 is not.
                    long actualTime = dvrStore.getClosestStartTime(alignmentType, alignedTime);
                    if (Math.abs(actualTime-alignedTime) < 500)
                        manifestEntry = dvrStore.getRecordedEntryByTime(alignmentType, actualTime);
                }
                
                if (manifestEntry != null)
                {
                    alignedIndex = manifestEntry.getIndex();
                    alignedStore = dvrStore;
                } else {
                    if (this.doDebug)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(649 / 116, ""), time, dvrStore.getStreamName(), alignedTime));
                    // Rebuild before the alternative search, as in the index path. alignedTime
                    // keeps the own entry's adjusted value, so if no alternative is found the
                    // delta still reflects it.
                    doCheckAlternative = true;
                    this.recalculateAlignment();
                    alignedStore = null;
                }
            }
            
            if (doCheckAlternative)
            {
                DvrPlaylistAlignmentEntry alernativeAlignment = this.findAlignmentForTime(dvrStore, time);
                if (alernativeAlignment != null)
                {
                    alignedTime = alernativeAlignment.getStoreAdjustedTime(time);
                    alignedStore = alernativeAlignment.getStore();
                    // The alternative path accepts only an entry at the exact adjusted time,
                    // without the closest-start tolerance used above.
                    DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, alignedTime);
                    if (manifestEntry==null)
                    {
                        alignedStore = null;
                        alignedIndex = -1;
                    }
                    else
                        alignedIndex = manifestEntry.getIndex();
                    
                    if (this.doDebug)
                       WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                               Base64.valueOf("", 82 + 83),
                               time, alignedStore, alignedTime, manifestEntry));
                } else {
                    if (this.doDebug)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                                FileChunk.getChars(1035 / 192, ""), dvrStore, time));
                }
            }
        }
       
        // With no entry for the stream, alignedTime equals time, so the delta is 0.
        DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(dvrStore, time, alignedStore, alignedIndex, (time - alignedTime));
        
        if (this.doAlignmentResolutionDebug || this.doDebug)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                    FileChunk.getChars(405 / 108, ""),
                    dvrStore.getStreamName(),
                    time, 
                    alignedEntry));
            
        return alignedEntry;
    }    
    
    /**
     * Only does work when doDebug is set. It always reads the video channel whatever alignmentType
     * is, and it dereferences the first and last entries directly.
     */
    private final void logManifest(IDvrStreamStore dvrStore)
    {
        if (this.doDebug)
        {
            DvrChannelManifest manifest = dvrStore.getManifest().getManifestChannel(IVHost.CONTENTTYPE_VIDEO);
            DvrManifestEntry startEntry = manifest.getFirstEntry();
            DvrManifestEntry lastEntry = manifest.getLastRecordedEntry();
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 113 - 59),
                    dvrStore.getStreamName(),
                    startEntry.getIndex(),
                    lastEntry.getIndex(),
                    startEntry,
                    lastEntry
                ));
        }        
    }
    
    /**
     * The entries are copied under the lock so that recalculateAlignment runs without holding it.
     * A rebuild needs at least two entries and an entry that both ends before the index and does
     * not hold it.
     */
    private final void recalculateIfIndexGap(long index)
    {
        boolean doRecalculate = false;
        
        DvrPlaylistAlignmentEntry[] entries;
        
        synchronized(this)
        {
            // This copy is in ascending bit-rate order, like every iteration of sortedMap.
            entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
        }
        
        if (entries.length > 1)
        {
            for(DvrPlaylistAlignmentEntry entry : entries)
            {
                if (index > entry.getLastPlaylistIndex())
                {
                    if (!entry.hasEntry(index))
                    {
                        doRecalculate = true;
                        break;    
                    }
                }
            }
        }
        
        if (doRecalculate)
            recalculateAlignment();
    }
    
    private final void recalculateIfNeeded()
    {
        if (this.needsRecalculated())
            this.recalculateAlignment();
    }

    /**
     * Implementations rebuild the alignment entries. It is called from the lookup paths and from
     * timeReset without this object's lock held.
     */
    public abstract void recalculateAlignment();
 
    /**
     * Answers true in three cases. Two entries may differ in drift since their last alignment by
     * more than 100. Some entry may have ended on a gap while some entry, possibly a different
     * one, has drifted by more than 500. Fewer than two entries never need it. For example, drifts
     * of 50 and 200 differ by 150 and give true.
     */
    public boolean needsRecalculated()
    {
        // Both flags carry over from one entry to the next, so a gap in the first entry and large
        // drift in a later one also trigger a rebuild.
        boolean hasIrregularGap=false, hasExcessiveDrift=false;
        
        DvrPlaylistAlignmentEntry[] entries;
        
        synchronized(this)
        {
            entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
            
            // Returning here releases the lock. With fewer than two streams there is nothing to
            // align against.
            if (entries.length <= 1)
                return false;
        }
        
        for(int i=0; i<entries.length; i++)
        {
            DvrPlaylistAlignmentEntry entry = entries[i];
            
            if (entry.endedOnGap())
                hasIrregularGap = true;
             
            long delta0 = entry.getDeltaSinceLastAlignment(this.alignmentType);
            if (Math.abs(delta0) > 500)
                hasExcessiveDrift = true;

            // recalculate for excessive drift only together with a gap
            if (hasIrregularGap && hasExcessiveDrift) 
                return true;
                
            for(int j=i+1; j<entries.length; j++)
            {
                DvrPlaylistAlignmentEntry entry1 = entries[j];
                long delta1 = entry1.getDeltaSinceLastAlignment(this.alignmentType);

                long deltaDrift = Math.abs(delta0-delta1);
                
                // drift between two entries is too large, so recalculate immediately
                if (deltaDrift > 100)  
                    return true;
            }
        }
                  
        return false;
    }
    
    /**
     * Searches the lower bit rates first, nearest first, by reversing their ascending list, and
     * then the higher bit rates in ascending order. The first entry that holds the index wins, and
     * null means no other stream has it.
     */
    private final DvrPlaylistAlignmentEntry findAlignmentForIndex(IDvrStreamStore dvrStore, long index)
    {
        DvrPlaylistAlignmentEntry result = null;
        
        List<DvrPlaylistAlignmentEntry> alignments = this.getAlignmentsBefore(dvrStore);
        if (!alignments.isEmpty())
        {
            // if it is in an alignment before this stream lets try that one first
            Collections.reverse(alignments);
            result = this.findEntryByIndex(index, alignments);
        }

        if (result == null)
        {
            alignments = this.getAlignmentsAfter(dvrStore);
            if (!alignments.isEmpty())
                result = this.findEntryByIndex(index, alignments);
        }
        
        return result;
    }
    
    /**
     * Same search order as findAlignmentForIndex, using each entry's time test instead of its
     * index test.
     */
    private final DvrPlaylistAlignmentEntry findAlignmentForTime(IDvrStreamStore dvrStore, long time)
    {
        DvrPlaylistAlignmentEntry result = null;
        
        List<DvrPlaylistAlignmentEntry> alignments = this.getAlignmentsBefore(dvrStore);
        if (!alignments.isEmpty())
        {
            // if it is in an alignment before this stream lets try that one first
            Collections.reverse(alignments);
            result = this.findEntryByTime(time, alignments);
        }

        if (result == null)
        {
            alignments = this.getAlignmentsAfter(dvrStore);
            if (!alignments.isEmpty())
                result = this.findEntryByTime(time, alignments);
        }
        
        return result;
    }

    /**
     * Linear first-match scan in list order, so the caller's ordering decides which of several
     * matching entries is returned; null when none matches.
     */
    private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> alignments)
    {
        DvrPlaylistAlignmentEntry result = null;
        
        for(DvrPlaylistAlignmentEntry entry : alignments)
        {
            if (entry.hasEntryByTime(time))
            {
                result = entry;
                break;
            }
        }

        return result;
    }
    
    /**
     * Linear first-match scan in list order; null when no entry holds the index.
     */
    private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> alignments)
    {
        DvrPlaylistAlignmentEntry result = null;
        
        for(DvrPlaylistAlignmentEntry entry : alignments)
        {
            if (entry.hasEntry(index))
            {
                result = entry;
                break;
            }
        }

        return result;
    }  
    
    public String getId()
    {
        return this.id;
    }
    
    public int getAlignmentType()
    {
        return this.alignmentType;
    }
    
    /**
     * Returns the key view of orderedStores in ascending bit-rate order rather than a copy.
     */
    public synchronized Set<Long> getBitRates()
    {
        return this.orderedStores.keySet();
    }
    
    /**
     * headMap excludes the key and is copied into a new set. Keys 400, 800 and 1200 with key 800
     * give {400}.
     */
    public synchronized Set<Long> getLowerBitRates(Long key)
    {
        SortedMap<Long, IDvrStreamStore> subMap = this.orderedStores.headMap(key);
        Set<Long> lowerRates = subMap.keySet();
        
        TreeSet<Long> rates = new TreeSet<Long>();
        rates.addAll(lowerRates);
        
        return rates;
    }

    /**
     * tailMap includes the key itself, which is why it is removed afterwards. Keys 400, 800 and
     * 1200 with key 800 give {1200}, and a key not present still gives every larger key.
     */
    public synchronized Set<Long> getHigherBitRates(Long key)
    {
        SortedMap<Long, IDvrStreamStore> subMap = this.orderedStores.tailMap(key);
        Set<Long> lowerRates = subMap.keySet();

        TreeSet<Long> rates = new TreeSet<Long>();
        rates.addAll(lowerRates);
        // remove our self
        rates.remove(key);

        return rates;
    }

    
    public synchronized IDvrStreamStore getStore(Long key)
    {
        return this.orderedStores.get(key);
    }

    /**
     * Reads the alignment entries, not orderedStores, so it returns null for a bit rate whose
     * entry has not been added yet.
     */
    public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long key)
    {
        return this.sortedMap.get(key);
    }
    
    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return this.timeScale;
    }

    /**
     * Changing the scale also changes which minimum gap size getMinimumGapSize returns.
     */
    public void setTimeScale(IDvrConstants.DvrTimeScale scale)
    {
        this.timeScale = scale;
    }
    
    /**
     * With the defaults this is 750 under UTC time and 100 under packet time.
     */
    public int getMinimumGapSize()
    {
		return (this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				? this.minimumUtcTimeGapSize : this.minimumPacketTimeGapSize;
    }
    
    @Override
    public void recordingPaused(IDvrStreamStore dvrStream)
    {
    }

    @Override
    public void recordingResumed(IDvrStreamStore dvrStream)
    {
    }

    @Override
    public void recordingStopped(IDvrStreamStore dvrStream)
    {
    }

    @Override
    public void recordingStarted(IDvrStreamStore dvrStream)
    {
    }

    @Override
    public void recordingReset(IDvrStreamStore dvrStream)
    {
    }

    /**
     * Runs the same drift and gap test as the time lookup, so a reset rebuilds only when the
     * entries have drifted or ended on a gap.
     */
    @Override
    public void timeReset(IDvrStreamStore dvrStream, long resetPacketTime, long offsetTime, TimeMapRecord timeMapRecord)
    {
        this.recalculateIfNeeded();
    }
}
