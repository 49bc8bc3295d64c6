/*
 * Keeps an in-memory index of DVR manifest entries for one channel, stored twice: by segment index
 * and by start timecode, in two sorted maps that every insert and removal keeps in step under the
 * object's monitor. purge() trims old entries and moves the live window forward by setting
 * liveStartIndex and baseTime. The "live" queries are bounded below by that window and, when the
 * shorter-playlist option is on, leave out the newest playlistShorterCount entries. The "recorded"
 * queries ignore both limits. serialize() and deserialize() write and read the same field order,
 * followed by length-prefixed entry blobs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest
  implements IDvrChannelManifest
{
  private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
  protected static final boolean debugManifest = false;
  /**
   * Number of entries kept below the live start on each purge; purge removes everything from the
   * lowest index up to truncateIndex - retainCount - 1.
   */
  private int retainCount = 10;
  /**
   * Number of newest entries hidden from live results when supportsPlaylistShorter is true; it is
   * also subtracted from the last index in getLastLiveEntry.
   */
  private int playlistShorterCount = 2;
  /**
   * Stop timecode of the most recently added entry, or the value given to setDvrTime; deserialize
   * does not restore it.
   */
  protected long dvrTime = 0L;
  protected int type;
  protected boolean supportsPlaylistShorter = false;
  
  /**
   * Start time of the first live entry, set by purge from the entry at liveStartIndex; time-based
   * live queries use it as their lower bound.
   */
  private long baseTime = 0L;
  /**
   * First index of the live window, set to truncateIndex + 1 by purge; it starts at 0, so before
   * any purge every index from 0 up is live.
   */
  private int liveStartIndex = 0;
  
  protected String contextStr = "";
  /**
   * Same entries as indexMap, keyed by start timecode; insertions and removals update both maps
   * together so that lookups by time and by index agree.
   */
  private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap();
  protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap();
  
  public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistShorterCount)
  {
    this.type = type;
    this.retainCount = retainCount;
    this.playlistShorterCount = playlistShorterCount;
    this.supportsPlaylistShorter = supportsPlaylistShorter;
    if (!this.supportsPlaylistShorter) {
      playlistShorterCount = 0;
    }
  }
  
  public void setContextStr(String contextStr)
  {
    this.contextStr = contextStr;
  }
  
  /**
   * Keys the entry by its own index and start timecode; an entry already stored under either key
   * is replaced in that map.
   */
  public void addToManifest(DvrManifestEntry dme)
  {
    long timeKey = dme.getStartTimecode();
    

    putEntry(Integer.valueOf(dme.getIndex()), Long.valueOf(timeKey), dme);
  }
  
  /**
   * Writes both maps and dvrTime as one step under the lock. dvrTime follows the latest insert
   * even when that entry stops earlier than ones already stored, so out-of-order inserts can move
   * it backwards.
   */
  private final void putEntry(Integer index, Long timeKey, DvrManifestEntry dme)
  {
    synchronized (this)
    {
      this.indexMap.put(index, dme);
      
      this.entriesByTime.put(timeKey, dme);
      
      this.dvrTime = dme.getStopTimecode();
    }
  }
  
  /**
   * Moves the live window to truncateIndex + 1 and, when that index is present, drops old entries
   * while keeping retainCount below it. Example with retainCount 10, lowest index 20 and
   * truncateIndex 50: liveStartIndex becomes 51, baseTime becomes entry 51's dvrStart,
   * purgeEndIndex is 39, and indexes 20..39 are removed and returned. If index 51 is absent, only
   * liveStartIndex changes and an empty list is returned.
   */
  public synchronized List<DvrManifestEntry> purge(int truncateIndex)
  {
    List<DvrManifestEntry> entryList = new ArrayList();
    DvrManifestEntryRange target = new DvrManifestEntryRange(this.type);
    try
    {
      // On an empty manifest firstKey throws NoSuchElementException, so the catch below runs
      // before liveStartIndex is touched and nothing changes.
      int currentIndex = this.indexMap.firstKey().intValue();
      this.liveStartIndex = (truncateIndex + 1);
      DvrManifestEntry startEntry = this.indexMap.get(Integer.valueOf(this.liveStartIndex));
      if (startEntry != null)
      {
        this.baseTime = startEntry.dvrStart;
        int purgeEndIndex = truncateIndex - this.retainCount - 1;
        // Skips the removal when every entry is already inside the retained span or the end would
        // be negative, e.g. lowest index 45 with purgeEndIndex 39.
        if ((purgeEndIndex >= currentIndex) && (purgeEndIndex >= 0))
        {
          target = new DvrManifestEntryRange(this.type, currentIndex, purgeEndIndex);
          entryList = remove(target);
        }
      }
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(61 * 23, ""), Base64.valueOf("", 331 / 63), this.contextStr, Integer.valueOf(this.type), Integer.valueOf(truncateIndex), ex.getMessage()), ex);
      
      ex.printStackTrace();
    }
    return entryList;
  }
  
  /**
   * Removes every stored entry whose index lies in the range, both ends inclusive through
   * getIndexRange, and returns them in index order; gaps in the range are skipped. A null or empty
   * range returns an empty list without taking the lock.
   */
  public List<DvrManifestEntry> remove(DvrManifestEntryRange entryRange)
  {
    List<DvrManifestEntry> result = new ArrayList();
    try
    {
      if ((entryRange == null) || (entryRange.isEmpty())) {
        return result;
      }
      synchronized (this)
      {
        // getIndexRange returns a copy, so removing entries from the live maps while iterating
        // does not disturb this loop.
        for (DvrManifestEntry dme : getIndexRange(entryRange.getStartIndex(), entryRange.getEndIndex()).values())
        {
          result.add(dme);
          removeEntry(dme);
        }
      }
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(57 * 35, ""), FileChunk.getChars(1314 / 191, ""), this.contextStr, ex.getMessage()), ex);
    }
    return result;
  }
  
  /**
   * Removes the entry from both maps using its own index and start timecode, not by object
   * identity, so any entry stored under those keys is removed.
   */
  private final void removeEntry(DvrManifestEntry dme)
  {
    try
    {
      if (dme == null) {
        return;
      }
      synchronized (this)
      {
        int index = dme.getIndex();
        long timeKey = dme.getStartTimecode();
        
        this.indexMap.remove(Integer.valueOf(index));
        
        this.entriesByTime.remove(Long.valueOf(timeKey));
      }
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-22 - 23, ""), FileChunk.getChars(964 / 146, ""), this.contextStr, dme, ex.getMessage()), ex);
    }
  }
  
  /**
   * Tests the time-keyed map; it agrees with indexMap only while the two maps stay in step.
   */
  public boolean isEmpty()
  {
    return this.entriesByTime.isEmpty();
  }
  
  public long getDvrTime()
  {
    return this.dvrTime;
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setDvrTime(long dvrTime)
  {
    this.dvrTime = dvrTime;
  }
  
  /**
   * Returns 0 for an empty manifest, which looks the same as a manifest whose highest index is 0.
   */
  public int getLastRecordedIndex()
  {
    if (this.indexMap.isEmpty()) {
      return 0;
    }
    return this.indexMap.lastKey().intValue();
  }
  


  /**
   * Returns only entries with index 0 or above, ignoring the live window and the shorter-playlist
   * trimming.
   */
  public List<DvrManifestEntry> getRecordedEntries()
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getRecordedIndexMap().values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(41 - 62, ""), Base64.valueOf("", 67 - 26), this.contextStr, Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  


  /**
   * Both bounds are inclusive; if startIndex is greater than stopIndex the result is empty.
   */
  public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int stopIndex)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getIndexRange(startIndex, stopIndex).values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 40 - -15), Base64.valueOf("", 78 + 67), this.contextStr, 
          Integer.valueOf(this.type), Integer.valueOf(startIndex), Integer.valueOf(stopIndex), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  


  /**
   * Returns a read-only view of the live map, not a copy, so it changes as entries are added or
   * purged, and it is read without the lock.
   */
  public Map<Integer, DvrManifestEntry> getIndexMap()
  {
    return Collections.unmodifiableMap(this.indexMap);
  }
  

  public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
  {
    DvrManifestEntry dvrManifestEntry = null;
    synchronized (this)
    {
      dvrManifestEntry = this.entriesByTime.get(Long.valueOf(timeKey));
    }
    return dvrManifestEntry;
  }
  
  /**
   * Returns the entry that starts exactly at timeKey, otherwise the one with the greatest start
   * below it. When nothing starts at or before timeKey, headMap is empty and lastKey throws; the
   * silent catch then leaves null.
   */
  private final DvrManifestEntry findEntryNearTime(long timeKey)
  {
    DvrManifestEntry dme = null;
    synchronized (this)
    {
      try
      {
        dme = this.entriesByTime.get(Long.valueOf(timeKey));
        if (dme != null) {
          return dme;
        }
        SortedMap<Long, DvrManifestEntry> headMap = this.entriesByTime.headMap(Long.valueOf(timeKey));
        long headKey = headMap.lastKey().longValue();
        dme = this.entriesByTime.get(Long.valueOf(headKey));
      }
      catch (Exception ignore) {}
    }
    return dme;
  }
  

  public DvrManifestEntry getRecordedEntryByIndex(int segmentIndex)
  {
    DvrManifestEntry dvrManifestEntry = null;
    synchronized (this)
    {
      try
      {
        dvrManifestEntry = this.indexMap.get(Integer.valueOf(segmentIndex));
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(45 * 39, ""), FileChunk.getChars(851 / 141, ""), this.contextStr, 
          Integer.valueOf(this.type), Integer.valueOf(segmentIndex), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntry;
  }
  

  /**
   * Latest entry starting before timeKey, or at it when includeTimeKey is true. Example with
   * starts 0, 6000, 12000: timeKey 12000 gives the 6000 entry when exclusive and the 12000 entry
   * when inclusive. Returns null if nothing qualifies.
   */
  public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timeKey, boolean includeTimeKey)
  {
    DvrManifestEntry dvrManifestEntry = null;
    synchronized (this)
    {
      try
      {
        SortedMap<Long, DvrManifestEntry> headMap = getEntriesBeforeTime(timeKey, includeTimeKey);
        if (!headMap.isEmpty())
        {
          long lastKey = headMap.lastKey().longValue();
          dvrManifestEntry = headMap.get(Long.valueOf(lastKey));
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 21 * 25), Base64.valueOf("", -11 - -21), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(timeKey), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntry;
  }
  




  /**
   * Entries starting at or after startTimecode, in time order, without the live-window lower
   * bound.
   */
  public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getRecordedTimeMapTail(startTimecode, true).values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(814 / 186, ""), FileChunk.getChars(53 * 33, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  




  /**
   * Start inclusive, stop exclusive; a start greater than the stop gives an empty list.
   */
  public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long stopTimecode)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getRecordedTimeSubMap(startTimecode, true, stopTimecode, false).values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 17 * 51), Base64.valueOf("", 23 * 39), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  






  /**
   * TreeMap.subMap includes the lower key and excludes the upper one, so the two flags are applied
   * afterwards: the start key is removed when inclusiveStart is false, and the stop entry is added
   * when inclusiveStop is true. Example with starts 0, 6000, 12000: (0, true, 12000, true) returns
   * all three, and (0, false, 12000, false) returns only 6000.
   */
  protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean inclusiveStart, long stopTimecode, boolean inclusiveStop)
  {
    SortedMap<Long, DvrManifestEntry> recordedEntries = new TreeMap();
    synchronized (this)
    {
      try
      {
        // subMap throws IllegalArgumentException when start is greater than stop, so a reversed
        // range gives an empty map instead.
        if (startTimecode <= stopTimecode)
        {


          recordedEntries.putAll(this.entriesByTime.subMap(Long.valueOf(startTimecode), Long.valueOf(stopTimecode)));
          



          if ((!inclusiveStart) && (recordedEntries.containsKey(Long.valueOf(startTimecode))))
          {
            recordedEntries.remove(Long.valueOf(startTimecode));
          }
          



          if (inclusiveStop)
          {
            DvrManifestEntry dme = this.entriesByTime.get(Long.valueOf(stopTimecode));
            if (dme != null) {
              recordedEntries.put(Long.valueOf(stopTimecode), dme);
            }
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 34 - 28), FileChunk.getChars(19 * 31, ""), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return recordedEntries;
  }
  





  /**
   * Takes the first limit recorded entries starting at or after startTimecode. The result is a
   * subList view of a fresh local list, and a negative limit makes subList throw, which the catch
   * logs and answers with an empty list.
   */
  public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int limit)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        List<DvrManifestEntry> entryList = getRecordedEntries(startTimecode);
        dvrManifestEntryList = entryList.subList(0, Math.min(entryList.size(), limit));
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(39 * 47, ""), FileChunk.getChars(96 + 82, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), Integer.valueOf(limit), ex.getMessage()), ex);
        




        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  




  /**
   * Stop of the highest-index entry minus the start of the entry at getFirstIndex(); once purge
   * has run, that first entry is the live start rather than the oldest kept entry. Returns -1 when
   * the manifest is empty or no entry is stored at that first index.
   */
  public long getRecordedDuration()
  {
    long duration = -1L;
    synchronized (this)
    {
      try
      {
        DvrManifestEntry firstEntry = getFirstEntry();
        DvrManifestEntry lastEntry = getLastRecordedEntry();
        if ((firstEntry != null) && (lastEntry != null)) {
          duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1584 / 230, ""), Base64.valueOf("", 837 / 174), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return duration;
  }
  




  /**
   * Same as getRecordedDuration except the end entry is the last live one, which is shorter by
   * playlistShorterCount indexes when that option is on; -1 if either end is missing.
   */
  public long getLiveDuration()
  {
    long duration = -1L;
    synchronized (this)
    {
      try
      {
        DvrManifestEntry firstEntry = getFirstEntry();
        DvrManifestEntry lastEntry = getLastLiveEntry();
        if ((firstEntry != null) && (lastEntry != null)) {
          duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 31 - 10), Base64.valueOf("", -35 - -26), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return duration;
  }
  




  /**
   * Picks whichever stored start time is nearer to startTimecode: the smallest start at or above
   * it, or the largest start below it. A tie goes to the later one. Example with starts 0, 6000,
   * 12000: 7000 gives 6000 (deltas 5000 and 1000), 9000 gives 12000 (deltas 3000 and 3000), and
   * 13000 gives 12000 because an empty tailMap falls back to lastKey. An empty manifest returns
   * the input unchanged.
   */
  public long getClosestStartTime(long startTimecode)
  {
    long closestTime = startTimecode;
    synchronized (this)
    {
      try
      {
        if (this.entriesByTime.isEmpty()) {
          return startTimecode;
        }
        // Defaults used when the tailMap or headMap below is empty and its firstKey or lastKey
        // throws; the empty catch blocks rely on these fallback values.
        long closestStartTIme = this.entriesByTime.lastKey().longValue();
        try
        {
          closestStartTIme = this.entriesByTime.tailMap(Long.valueOf(startTimecode)).firstKey().longValue();
        }
        catch (Exception ex2) {}
        long closestEndTime = this.entriesByTime.firstKey().longValue();
        try
        {
          closestEndTime = this.entriesByTime.headMap(Long.valueOf(startTimecode)).lastKey().longValue();
        }
        catch (Exception ex2) {}
        long deltaStart = Math.abs(startTimecode - closestStartTIme);
        long deltaEnd = Math.abs(startTimecode - closestEndTime);
        // A deltaStart of 0 means startTimecode is itself a stored start, so that start is chosen
        // without comparing it to the earlier one.
        if ((deltaStart != 0L) && (deltaStart > deltaEnd)) {
          closestTime = closestEndTime;
        } else {
          closestTime = closestStartTIme;
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 35 * 43), FileChunk.getChars(30 - 28, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return closestTime;
  }
  


  /**
   * Entries from liveStartIndex upward, with the newest playlistShorterCount removed when that
   * option is on.
   */
  public List<DvrManifestEntry> getLiveEntries()
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getLiveIndexMap().values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 53 + 42), FileChunk.getChars(103 - 64, ""), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  




  /**
   * Like getLiveEntries but starting at the caller's index; liveStartIndex is not applied, so
   * indexes below the live window can be returned.
   */
  public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getIndexMapTail(startIndex).values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 49 * 25), FileChunk.getChars(9 * 55, ""), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  


  /**
   * Counts live entries starting at or after max(baseTime, startTimecode), after the newest
   * entries are excluded.
   */
  public int getNumberLiveEntries(long startTimecode)
  {
    synchronized (this)
    {
      return getLiveTimeTail(startTimecode, true).size();
    }
  }
  
  /**
   * Counts live entries from the start (inclusive) up to stopTimecode (exclusive), with baseTime
   * as the lower bound.
   */
  public int getNumberLiveEntries(long startTimecode, long stopTimecode)
  {
    synchronized (this)
    {
      return getLiveTimeRange(startTimecode, true, stopTimecode, false).size();
    }
  }
  
  /**
   * Recorded counts apply neither baseTime nor the shorter-playlist exclusion.
   */
  public int getNumberRecordedEntries(long startTimecode)
  {
    synchronized (this)
    {
      return getRecordedTimeMapTail(startTimecode, true).size();
    }
  }
  
  public int getNumberRecordedEntries(long startTimecode, long stopTimecode)
  {
    synchronized (this)
    {
      return getRecordedTimeSubMap(startTimecode, true, stopTimecode, false).size();
    }
  }
  
  public List<DvrManifestEntry> getLiveEntries(long startTimecode)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        dvrManifestEntryList.addAll(getLiveTimeTail(startTimecode, true).values());
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", -48 - -34), Base64.valueOf("", 1062 / 222), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  




  /**
   * The live counterpart of getRecordedEntriesWithLimit, with the same subList view and the same
   * handling of a negative limit.
   */
  public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int limit)
  {
    List<DvrManifestEntry> dvrManifestEntryList = new ArrayList();
    synchronized (this)
    {
      try
      {
        List<DvrManifestEntry> entryList = getLiveEntries(startTimecode);
        dvrManifestEntryList = entryList.subList(0, Math.min(entryList.size(), limit));
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(43 * 21, ""), Base64.valueOf("", 4 + 93), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), Integer.valueOf(limit), ex.getMessage()), ex);
        




        ex.printStackTrace();
      }
    }
    return dvrManifestEntryList;
  }
  



  /**
   * The larger of liveStartIndex and the lowest stored index, so before the first purge this is
   * the lowest index. It is not synchronized and throws NoSuchElementException on an empty
   * manifest; getFirstEntry checks for empty before calling it.
   */
  public int getFirstIndex()
  {
    return Math.max(this.liveStartIndex, this.indexMap.firstKey().intValue());
  }
  
  /**
   * Can return null even when entries exist, if no entry is stored under liveStartIndex.
   */
  public DvrManifestEntry getFirstEntry()
  {
    synchronized (this)
    {
      if (this.indexMap.isEmpty()) {
        return null;
      }
      int firstIndex = getFirstIndex();
      return this.indexMap.get(Integer.valueOf(firstIndex));
    }
  }
  
  /**
   * Steps back playlistShorterCount indexes from the highest one when the option is on, e.g.
   * highest 100 with count 2 gives entry 98. Returns null if that index has no entry.
   */
  public DvrManifestEntry getLastLiveEntry()
  {
    synchronized (this)
    {
      if (this.indexMap.isEmpty()) {
        return null;
      }
      int lastIndex = this.indexMap.lastKey().intValue();
      if (this.supportsPlaylistShorter) {
        lastIndex -= this.playlistShorterCount;
      }
      return this.indexMap.get(Integer.valueOf(lastIndex));
    }
  }
  
  public DvrManifestEntry getLastRecordedEntry()
  {
    synchronized (this)
    {
      if (!this.indexMap.isEmpty()) {
        return this.indexMap.get(this.indexMap.lastKey());
      }
    }
    return null;
  }
  




  /**
   * Turns the live entries that end strictly before timecode into an index range from the first to
   * the last of them. The bounds are taken from the entries' index fields, so the range may cover
   * gaps. An empty result gives an empty range of this manifest's type.
   */
  public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
  {
    SortedMap<Long, DvrManifestEntry> entryMap = getLiveEntriesBeforeTime(timecode);
    if (entryMap.isEmpty()) {
      return new DvrManifestEntryRange(this.type);
    }
    long firstKey = entryMap.firstKey().longValue();
    int startIndex = entryMap.get(Long.valueOf(firstKey)).index;
    
    long lastKey = entryMap.lastKey().longValue();
    int endIndex = entryMap.get(Long.valueOf(lastKey)).index;
    
    return new DvrManifestEntryRange(this.type, startIndex, endIndex);
  }
  






  /**
   * Same as the single-argument form, but with removeLast it also drops the latest qualifying
   * entry and needs at least two entries to return anything. Example: entries with indexes 5..9
   * qualify, so the range is 5..8, while a single qualifying entry gives an empty range.
   */
  public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long stopTimecode, boolean removeLast)
  {
    SortedMap<Long, DvrManifestEntry> entryMap = getLiveEntriesBeforeTime(stopTimecode);
    if ((entryMap.isEmpty()) || ((removeLast) && (entryMap.size() < 2))) {
      return new DvrManifestEntryRange(this.type);
    }
    if (removeLast)
    {
      long lastKey = entryMap.lastKey().longValue();
      // entryMap is a fresh TreeMap built by getLiveTimeHead, so removing from it does not touch
      // the manifest.
      entryMap.remove(Long.valueOf(lastKey));
    }
    long firstKey = entryMap.firstKey().longValue();
    int startIndex = entryMap.get(Long.valueOf(firstKey)).index;
    
    long lastKey = entryMap.lastKey().longValue();
    int endIndex = entryMap.get(Long.valueOf(lastKey)).index;
    
    return new DvrManifestEntryRange(this.type, startIndex, endIndex);
  }
  

  /**
   * Copies headMap, which excludes timeKey, and adds the entry at timeKey itself when inclusive,
   * so the caller can read the last key and change the copy freely.
   */
  private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timeKey, boolean inclusive)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        resultMap.putAll(this.entriesByTime.headMap(Long.valueOf(timeKey)));
        if (inclusive)
        {
          DvrManifestEntry dme = this.entriesByTime.get(Long.valueOf(timeKey));
          if (dme != null) {
            resultMap.put(Long.valueOf(timeKey), dme);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(50 + 122, ""), FileChunk.getChars(-39 + 50, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(timeKey), Boolean.valueOf(inclusive), ex.getMessage()), ex);
        



        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  




  /**
   * tailMap already includes startTimeKey, so only the exclusive case needs the removal below.
   */
  protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTimeKey, boolean inclusive)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        resultMap.putAll(this.entriesByTime.tailMap(Long.valueOf(startTimeKey)));
        if ((!inclusive) && (resultMap.containsKey(Long.valueOf(startTimeKey)))) {
          resultMap.remove(Long.valueOf(startTimeKey));
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(98 - 60, ""), FileChunk.getChars(53 * 33, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimeKey), Boolean.valueOf(inclusive), ex.getMessage()), ex);
        



        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  
  /**
   * Index range with both ends inclusive: subMap excludes stopIndex, so that entry is added
   * afterwards. Example with indexes 3, 4, 5, 6: (3, 5) returns 3, 4 and 5. A reversed range
   * returns an empty map instead of letting subMap throw.
   */
  private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int startIndex, int stopIndex)
  {
    SortedMap<Integer, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        if (startIndex <= stopIndex)
        {
          resultMap.putAll(this.indexMap.subMap(Integer.valueOf(startIndex), Integer.valueOf(stopIndex)));
          

          DvrManifestEntry stopEntry = this.indexMap.get(Integer.valueOf(stopIndex));
          if (stopEntry != null) {
            resultMap.put(Integer.valueOf(stopIndex), stopEntry);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 2 + 25), FileChunk.getChars(94 + 20, ""), this.contextStr, 
          Integer.valueOf(this.type), Integer.valueOf(startIndex), Integer.valueOf(stopIndex), ex.getMessage()), ex);
        




        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  



  /**
   * Copies only non-negative indexes; getRecordedEntries, and through it serialize, use this map,
   * so entries with negative indexes are left out of both.
   */
  protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
  {
    SortedMap<Integer, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        resultMap.putAll(this.indexMap.tailMap(Integer.valueOf(0)));
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 3 * 35), Base64.valueOf("", 23 * 37), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  




  /**
   * Starts from the live head that ends before timecode, which is keyed by start time, then
   * removes the last entry if it is still running at timecode. Only the last entry is checked, on
   * the basis that earlier starts also end earlier. Example: starts 0 and 6000, each 6000 long,
   * with timecode 11000: the 6000 entry stops at 12000, so only the 0 entry is kept.
   */
  private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long timecode)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = null;
    synchronized (this)
    {
      resultMap = getLiveTimeHead(timecode, false);
      try
      {
        if (!resultMap.isEmpty())
        {
          DvrManifestEntry entity = resultMap.get(Long.valueOf(resultMap.lastKey().longValue()));
          if (entity.getStopTimecode() >= timecode) {
            resultMap.remove(Long.valueOf(resultMap.lastKey().longValue()));
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-8 + 126, ""), FileChunk.getChars(47 * 53, ""), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(timecode), ex.getMessage()), ex);
        



        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  






  /**
   * Start keys at or above max(baseTime, startTimecode), so a request earlier than the live window
   * is moved up to baseTime. When inclusive is false it is that adjusted key that is removed.
   */
  private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTimecode, boolean inclusive)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        long tailKey = Math.max(this.baseTime, startTimecode);
        resultMap.putAll(this.entriesByTime.tailMap(Long.valueOf(tailKey)));
        if ((!inclusive) && (resultMap.containsKey(Long.valueOf(tailKey)))) {
          resultMap.remove(Long.valueOf(tailKey));
        }
        if (this.supportsPlaylistShorter) {
          excludeShortenedEntries(resultMap);
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 15 + 49), Base64.valueOf("", 933 / 162), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(startTimecode), Boolean.valueOf(inclusive), ex.getMessage()), ex);
        



        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  
  /**
   * Live entries starting from baseTime (inclusive) up to stopTimecode (exclusive, or inclusive
   * when the flag is set). If stopTimecode is below baseTime the map stays empty, and the
   * exclusion step then has nothing to remove.
   */
  private final SortedMap<Long, DvrManifestEntry> getLiveTimeHead(long stopTimecode, boolean inclusive)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        if (this.baseTime <= stopTimecode)
        {






          resultMap.putAll(this.entriesByTime.subMap(Long.valueOf(this.baseTime), Long.valueOf(stopTimecode)));
          if (inclusive)
          {
            DvrManifestEntry dme = this.entriesByTime.get(Long.valueOf(stopTimecode));
            if (dme != null) {
              resultMap.put(Long.valueOf(stopTimecode), dme);
            }
          }
        }
        if (this.supportsPlaylistShorter) {
          excludeShortenedEntries(resultMap);
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1046 / 174, ""), Base64.valueOf("", -63 - 28), this.contextStr, 
          Integer.valueOf(this.type), Long.valueOf(stopTimecode), Boolean.valueOf(inclusive), ex.getMessage()), ex);
        



        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  



  /**
   * Range query bounded below by baseTime; subMap includes the lower bound and excludes the upper
   * one, and the flags adjust each end afterwards.
   */
  private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTimecode, boolean inclusiveStart, long stopTimecode, boolean inclusiveStop)
  {
    SortedMap<Long, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        long startTime = Math.max(this.baseTime, startTimecode);
        if (startTime <= stopTimecode)
        {


          resultMap.putAll(this.entriesByTime.subMap(Long.valueOf(startTime), Long.valueOf(stopTimecode)));
          



          if ((!inclusiveStart) && (resultMap.containsKey(Long.valueOf(startTimecode))))
          {
            resultMap.remove(Long.valueOf(startTimecode));
          }
          



          if (inclusiveStop)
          {
            DvrManifestEntry dme = this.entriesByTime.get(Long.valueOf(stopTimecode));
            if (dme != null) {
              resultMap.put(Long.valueOf(stopTimecode), dme);
            }
          }
        }
        if (this.supportsPlaylistShorter) {
          excludeShortenedEntries(resultMap);
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 31 - -25), Base64.valueOf("", 33 * 53), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  
  /**
   * Walks down from the highest stored index playlistShorterCount times and removes from resultMap
   * any key equal to that entry's dvrStart. Missing indexes still use up a step. Example with
   * highest index 100 and count 2: entries 100 and 99 are removed if present. The walk stops early
   * once resultMap is empty.
   */
  private final void excludeShortenedEntries(SortedMap<Long, DvrManifestEntry> resultMap)
  {
    if (CollectionUtils.isEmpty(this.indexMap)) {
      return;
    }
    int index = this.indexMap.lastKey().intValue();
    for (int i = 0; (i < this.playlistShorterCount) && (!resultMap.isEmpty()); i++)
    {
      DvrManifestEntry dme = this.indexMap.get(Integer.valueOf(index));
      if (dme != null)
      {
        long key = dme.dvrStart;
        if (resultMap.containsKey(Long.valueOf(key)))
        {
          DvrManifestEntry entry = resultMap.remove(Long.valueOf(key));
        }
      }
      index--;
    }
  }
  
  /**
   * The live window by index starts at liveStartIndex, which is 0 until purge has run.
   */
  private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
  {
    return getIndexMapTail(this.liveStartIndex);
  }
  
  /**
   * Unlike the time-based helpers, this removes the last playlistShorterCount keys of the result
   * itself rather than the manifest's newest indexes, so it trims even when startIndex is above
   * them.
   */
  private final SortedMap<Integer, DvrManifestEntry> getIndexMapTail(int startIndex)
  {
    SortedMap<Integer, DvrManifestEntry> resultMap = new TreeMap();
    synchronized (this)
    {
      try
      {
        resultMap.putAll(this.indexMap.tailMap(Integer.valueOf(startIndex)));
        if (this.supportsPlaylistShorter) {
          for (int i = 0; (i < this.playlistShorterCount) && (!resultMap.isEmpty()); i++) {
            resultMap.remove(resultMap.lastKey());
          }
        }
      } catch (Exception ex) {
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(61 * 11, ""), FileChunk.getChars(11 * 21, ""), this.contextStr, 
          Integer.valueOf(this.type), ex.getMessage()), ex);
        


        ex.printStackTrace();
      }
    }
    return resultMap;
  }
  







  /**
   * Writes, in order: a version byte 1, type, playlistShorterCount and retainCount as ints, a flag
   * byte, liveStartIndex as an int, baseTime as a long, then an entry count followed by a length
   * and the serialized bytes for each entry. With omitEntries the count is 0. Only non-negative
   * indexes are written, and dvrTime is not written. deserialize reads the same order, so the two
   * must change together.
   */
  public void serialize(DataOutputStream dos, boolean omitEntries)
  {
    try
    {
      int version = 1;
      dos.writeByte(version);
      dos.writeInt(this.type);
      dos.writeInt(this.playlistShorterCount);
      dos.writeInt(this.retainCount);
      dos.writeByte(this.supportsPlaylistShorter ? 1 : 0);
      dos.writeInt(this.liveStartIndex);
      dos.writeLong(this.baseTime);
      
      if (omitEntries)
      {
        dos.writeInt(0);
      }
      else
      {
        // getRecordedEntries takes the lock and returns a snapshot list, so entries added during
        // the writing loop are not included.
        Collection<DvrManifestEntry> tmp = getRecordedEntries();
        if ((tmp != null) && (!tmp.isEmpty()))
        {
          dos.writeInt(tmp.size());
          for (DvrManifestEntry dme : tmp)
          {
            byte[] buffer = dme.serialize();
            dos.writeInt(buffer.length);
            dos.write(buffer);
          }
        }
        else
        {
          dos.writeInt(0);
        }
      }
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(55 - -59, "") + ex.toString());
      
      ex.printStackTrace();
    }
  }
  





  /**
   * A failed write is logged inside serialize(DataOutputStream, ...), so this can return a partial
   * byte array instead of throwing.
   */
  public byte[] serialize(boolean omitEntries)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serialize(new DataOutputStream(baos), omitEntries);
    return baos.toByteArray();
  }
  





  public void deserialize(byte[] buffer)
  {
    deserialize(ByteBuffer.wrap(buffer));
  }
  





  /**
   * Reads the layout written by serialize, with big-endian order on both sides (DataOutputStream
   * and ByteBuffer's default). Entries are added to whatever the manifest already holds, without
   * clearing it first, and each add sets dvrTime to that entry's stop.
   */
  public void deserialize(ByteBuffer buffer)
  {
    try
    {
      // version byte, read but not checked
      buffer.get();
      int typeTmp = buffer.getInt();
      int playlistShorterCountTmp = buffer.getInt();
      int retainCountTmp = buffer.getInt();
      boolean supportsPlaylistShorterTmp = buffer.get() != 0;
      int liveStartIndexTmp = buffer.getInt();
      long baseTimeTmp = buffer.getLong();
      
      int numEntries = buffer.getInt();
      // Entries with a zero or negative length consume no bytes and are skipped.
      for (int i = 0; i < numEntries; i++)
      {
        int entryBufferLength = buffer.getInt();
        DvrManifestEntry dme = null;
        if (entryBufferLength > 0)
        {
          byte[] entryBuffer = new byte[entryBufferLength];
          buffer.get(entryBuffer, 0, entryBuffer.length);
          dme = DvrManifestEntryFactory.deserialize(entryBuffer);
          addToManifest(dme);
        }
      }
      // The header fields are assigned only after every entry has been read, so a buffer that ends
      // early leaves the entries read so far in place but keeps the old header values.
      this.type = typeTmp;
      this.liveStartIndex = liveStartIndexTmp;
      this.baseTime = baseTimeTmp;
      this.supportsPlaylistShorter = supportsPlaylistShorterTmp;
      this.playlistShorterCount = playlistShorterCountTmp;
      this.retainCount = retainCountTmp;
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -7 - 59) + buffer.capacity() + "" + buffer.position() + FileChunk.getChars(37 - -8, "") + ex.toString());
      


      ex.printStackTrace();
    }
  }
  

  /**
   * Moves timecode back to the start of the entry that contains it or starts at it, using the
   * nearest start at or below timecode. Example with starts 0 and 6000: 7500 becomes 6000. The
   * input is returned unchanged when no entry starts at or before it.
   */
  public long expandStartTime(long timecode)
  {
    long startTimecode = timecode;
    synchronized (this)
    {
      DvrManifestEntry dme = findEntryNearTime(timecode);
      if (dme != null) {
        startTimecode = dme.getStartTimecode();
      }
    }
    return startTimecode;
  }
  

  /**
   * Moves timecode to the stop of the nearest entry starting at or before it. Example with an
   * entry covering 6000..12000: 7500 becomes 12000. If timecode is past the last entry's stop, the
   * result is that earlier stop, not a later time.
   */
  public long expandEndTime(long timecode)
  {
    long endTimecode = timecode;
    synchronized (this)
    {
      DvrManifestEntry dme = findEntryNearTime(timecode);
      if (dme != null) {
        endTimecode = dme.getStopTimecode();
      }
    }
    return endTimecode;
  }
}
