/*
 * Keeps the media caster stream items of one application instance, keyed by an id that
 * MediaCasterItem.getIdString builds from stream name, packetizer and repeater, plus a second map
 * from a player's stream source key to the id that player was last registered under. Every access
 * to either map holds the application instance's clients read/write lock, so this registry
 * contends with any other code that uses that lock. Items are made on demand by getOrCreateItem
 * under the write lock, and each gets a number from a counter. They leave the map through watchdog
 * expiry, release with dontLockIfUnused, remove or shutdown. Watchdog checks and item shutdowns
 * run outside the lock, on snapshot lists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
    private IApplicationInstance appInstance = null;
    /**
     * Items keyed by media caster id. An entry stays until doWatchdog expires it, release(item,
     * true) drops its last lock, remove is called or shutdown clears the map.
     */
    private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
    /**
     * Maps the key from getPlayStreamKey to the media caster id that player is registered with.
     * Only keys above zero are ever stored or looked up.
     */
    private Map<Long, String> mediaCasterIdBySrc = new HashMap<Long, String>();
    /**
     * Taken from the application instance rather than created here, so any other code using that
     * instance's clients lock contends with this registry.
     */
    private WMSReadWriteLock lock = null;
    private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
    /**
     * Read and incremented only under the write lock in getOrCreateItem, so the first item gets 1
     * and each later one a higher value. doWatchdog uses this number to tell a replacement item
     * from the expired one it replaced.
     */
    private long lastUniqueId = 0;

    public MediaCasterStreamMap(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        // appInstance must not be null, because the lock is read from it here and every method
        // uses that lock.
        this.lock = appInstance.getClientsLockObj();
    }

    public WMSReadWriteLock getLock()
    {
        return lock;
    }

    public MediaCasterStreamManager getStreamManager()
    {
        return streamManager;
    }

    public IApplicationInstance getApplicationInstance()
    {
        return appInstance;
    }

    public int getMediaCasterCount()
    {
        // Stays 0 if reading the map throws. The error is logged and not rethrown.
        int count = 0;
        lock.readLock().lock();
        try
        {
            count = mediaCasterItems.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 3 - 33) + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        return count;
    }

    public void doWatchdog()
    {
        // Works in three phases: snapshot the items under the read lock, run each item's watchdog
        // with no lock held, then remove the expired ones under the write lock.
        List<MediaCasterStreamItem> mediaCasterClones = null;

        lock.readLock().lock();
        try
        {
            mediaCasterClones = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 109 - 22) + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }

        List<MediaCasterStreamItem> expiredMediaCasterClones = new ArrayList<MediaCasterStreamItem>();
        if (mediaCasterClones != null)
        {
            // The validator, when one is set, brackets the whole pass with start and stop calls.
            // Neither call is made if the snapshot failed.
            IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
            if (validate != null)
                validate.onValidateMediaCastersStart(appInstance);
            for (MediaCasterStreamItem streamItem : mediaCasterClones)
            {
                // A true result marks the item as expired. Only those items are collected for
                // removal.
                if (streamItem.doWatchdog())
                    expiredMediaCasterClones.add(streamItem);
            }
            if (validate != null)
                validate.onValidateMediaCastersStop(appInstance);
        }

        if (expiredMediaCasterClones.size() > 0)
        {
            lock.writeLock().lock();
            try
            {
                for (MediaCasterStreamItem streamItemClone : expiredMediaCasterClones)
                {
                    String mediaCasterId = streamItemClone.getMediaCasterId();
                    MediaCasterStreamItem streamItem = mediaCasterItems.get(mediaCasterId);
                    // Removes the entry only if the map still holds the very item that expired,
                    // compared by number. Example: the snapshot item numbered 4 expires, but
                    // meanwhile getOrCreateItem has replaced it under the same key with number 7;
                    // 7 differs from 4, so the new item stays.
                    if (streamItem != null && streamItem.getUniqueId() == streamItemClone.getUniqueId())
                        mediaCasterItems.remove(mediaCasterId);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 61 * 35) + e.toString());
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }

    public void shutdown(boolean lazy)
    {
        List<MediaCasterStreamItem> activeMediaCasterClones = null;
        // Both maps are emptied in one write-locked step, so no new lookup can find an item that
        // is about to be shut down.
        lock.writeLock().lock();
        try
        {
            activeMediaCasterClones = new ArrayList<MediaCasterStreamItem>();
            activeMediaCasterClones.addAll(mediaCasterItems.values());
            mediaCasterItems.clear();
            mediaCasterIdBySrc.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1481 / 221, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }

        if (activeMediaCasterClones != null)
        {
            // Items are shut down after the lock is released. A failure in one item is logged and
            // the loop goes on to the next.
            for (MediaCasterStreamItem activeMediaCasterClone : activeMediaCasterClones)
            {
                try
                {
                    activeMediaCasterClone.shutdown(lazy);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(-38 - 10, "") + e.toString());
                }
            }
        }
    }

    private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCaster)
    {
        // The id comes only from the play's parent stream: name, packetizer and repeater. This
        // must match what buildIdString produces for the same stream, or register and unregister
        // would use different keys.
        IMediaStream inStream = play.getParent();
        return MediaCasterItem.getIdString(inStream.getName(), inStream.getLiveStreamPacketizer(), inStream.getLiveStreamRepeater());
    }

    private final String buildIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
    {
        return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
    }

    public List<String> getMediaCasterNames()
    {
        List<String> nameList = new ArrayList<String>();
        lock.readLock().lock();
        try
        {
            // Returns a copy of the keys, so the caller may change the list without touching the
            // map. The list is empty if there are no items or the copy fails.
            nameList.addAll(mediaCasterItems.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 58 + 76) + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        return nameList;
    }

    /**
     * Returns the current item for the id, or a new one when the id is absent or its item reports
     * isValid() false. The whole lookup-and-create step holds the write lock, so two concurrent
     * calls with the same id get the same item. Exceptions are logged, not rethrown, which is why
     * callers check the result for null.
     */
    private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamName, MediaCasterItem mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
    {
        MediaCasterStreamItem streamItem = null;
        lock.writeLock().lock();
        try
        {
            streamItem = mediaCasterItems.get(mediaCasterId);
            if (streamItem != null)
            {
                if (!streamItem.isValid())
                    streamItem = null;
            }
            if (streamItem == null)
            {
                // The counter is bumped before construction, so numbers are never reused, even
                // when a stale item is replaced.
                lastUniqueId++;
                streamItem = new MediaCasterStreamItem(lastUniqueId);
                streamItem.init(mediaCasterId, streamName, mediaCaster, this, liveStreamPacketizer, liveStreamRepeater);
                mediaCasterItems.put(mediaCasterId, streamItem);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(3 - 22, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return streamItem;
    }

    /**
     * Treats the argument as a stream name with no packetizer or repeater and recomputes the key
     * from it. A raw id is not looked up as given.
     */
    public MediaCasterStreamItem getMediaCaster(String mediaCasterId)
    {
        return getMediaCaster(mediaCasterId, null, null);
    }

    public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
    {
        String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
        MediaCasterStreamItem streamItem = null;
        lock.readLock().lock();
        try
        {
            // Lookup only: an absent id yields null, and no item is created.
            streamItem = mediaCasterItems.get(mediaCasterId);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(12 - 9, "") + mediaCasterId + FileChunk.getChars(43 * 53, "") + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        return streamItem;
    }

    public MediaCasterStreamItem acquire(String mediaCasterId, String liveStreamPacketizer, String liveStreamRepeater)
    {
        // The (String) null cast picks the stream-type overload, which finds the media caster
        // definition from the application's default stream type.
        return acquire(mediaCasterId, liveStreamPacketizer, liveStreamRepeater, (String)null);
    }

    public MediaCasterStreamItem acquire(String mediaCasterId)
    {
        return acquire(mediaCasterId, (String) null, (String) null, (String) null);
    }

    public MediaCasterStreamItem acquire(String mediaCasterId, MediaCasterItem mediaCaster)
    {
        // Passes the definition straight through, so no stream-type lookup is done.
        return acquire(mediaCasterId, null, null, mediaCaster);
    }

    public MediaCasterStreamItem acquire(String streamId, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
    {
        MediaCasterStreamItem streamItem = null;

        String streamName = streamId;
        String streamExt = null;
        String extToken = FileChunk.getChars(23 - -61, "");
        String altExtToken = "";
        // Element 0 of the result is the name without its extension and element 1 is the
        // extension. The extension, not the name, is what gets passed on to getOrCreateItem.
        String streamNameSplit[] = ModuleUtils.decodeStreamExtension(streamName, extToken);
        streamName = streamNameSplit[0];
        streamExt = streamNameSplit[1];

        boolean hasMarker = streamName.indexOf(FileChunk.getChars(51 - 20, "")) >= 0;
        int pos2 = streamName.indexOf(altExtToken);
        // Runs only when the marker is absent and altExtToken is found, and then cuts streamName
        // down to the text before it.
        if (!hasMarker && pos2 >= 0)
        {
            streamName.substring(pos2 + 1);
            streamName = streamName.substring(0, pos2);
        }

        String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster);

        // Each successful acquire is meant to be paired with a release through this map.
        MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
        if (mediaCasterStreamItem != null)
            mediaCasterStreamItem.acquire();
        streamItem = mediaCasterStreamItem;
        return streamItem;
    }

    /**
     * Same name handling as acquire, but it calls the item's acquireAndRelease. The item is
     * created or kept in the map even though the caller ends up holding no lock on it.
     */
    public MediaCasterStreamItem acquireAndRelease(String streamId, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
    {
        MediaCasterStreamItem streamItem = null;

        String streamName = streamId;
        String streamExt = null;
        String extToken = FileChunk.getChars(103 + 126, "");
        String altExtToken = "";
        String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, extToken);
        streamName = streamNameSplit[0];
        streamExt = streamNameSplit[1];

        boolean hasMarker = streamName.indexOf(Base64.valueOf("", -17 - 49)) >= 0;
        int pos2 = streamName.indexOf(altExtToken);
        if (!hasMarker && pos2 >= 0)
        {
            streamName.substring(pos2 + 1);
            streamName = streamName.substring(0, pos2);
        }

        String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster);

        MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
        if (mediaCasterStreamItem != null)
            mediaCasterStreamItem.acquireAndRelease();
        streamItem = mediaCasterStreamItem;
        return streamItem;
    }

    public MediaCasterStreamItem acquire(String streamName, String streamType)
    {
        return acquire(streamName, null, null, streamType);
    }

    /**
     * Resolves the media caster definition in a chain: stream type, then its stream definition,
     * then the property naming the media caster, then the definition from the virtual host's list.
     * Each missing link logs an error and leaves the result null.
     */
    public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterStreamType)
    {
        MediaCasterStreamItem streamItem = null;

        String streamId = streamName;
        String streamExt = null;
        String extToken = FileChunk.getChars(19 - -58, "");
        String altExtToken = "";
        String streamNameSplit[] = ModuleUtils.decodeStreamExtension(streamId, extToken);
        streamId = streamNameSplit[0];
        streamExt = streamNameSplit[1];

        boolean hasMarker = streamId.indexOf(FileChunk.getChars(530 / 83, "")) >= 0;
        int pos2 = streamId.indexOf(altExtToken);
        if (!hasMarker && pos2 >= 0)
        {
            streamId.substring(pos2 + 1);
            streamId = streamId.substring(0, pos2);
        }

        IVHost vhost = appInstance.getVHost();
        // A null type falls back to the application's default stream type.
        if(mediaCasterStreamType == null)
            mediaCasterStreamType = appInstance.getStreamType();
        StreamItem streamDef = vhost.getStreamTypes().getStreamDef(mediaCasterStreamType);
        if(streamDef == null)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(11 * 27, "") + mediaCasterStreamType);
        }
        else
        {
            String mediaCasterName = null;
            WMSProperties props = streamDef.getProperties();
            if(props != null)
            {
                // The default passed here is null, so if the property is absent the name stays
                // null and the next branch logs it.
                mediaCasterName = props.getPropertyStr(Base64.valueOf("", 961 / 143), mediaCasterName);
            }
            if(mediaCasterName == null)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(53 - 14, "") + mediaCasterStreamType);
            }
            else
            {
                MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
                if(mediaCaster == null)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 34 + 25) + mediaCasterName);
                }
                else
                {
                    String mediaCasterId = buildIdString(streamId, liveStreamPacketizer, liveStreamRepeater, mediaCaster);
    
                    MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
                    if (mediaCasterStreamItem != null)
                        mediaCasterStreamItem.acquire();
                    streamItem = mediaCasterStreamItem;
                    return streamItem;
                }
            }
        }
        return streamItem;
    }

    /**
     * Drops one lock without taking the map lock. The item stays in the map even when its count
     * reaches zero.
     */
    public void release(MediaCasterStreamItem mediaCasterStreamItem)
    {
        mediaCasterStreamItem.release();
    }

    /**
     * When dontLockIfUnused is true and this release brings the lock count to 0, the item is
     * marked invalid and removed under the write lock, then shut down after the lock is released.
     * Example: a count of 1 goes to 0, so the item is removed; a count of 2 goes to 1, so it
     * stays. Marking it invalid makes getOrCreateItem replace it if the same id returns.
     */
    public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean dontLockIfUnused)
    {
        boolean shutdown = false;

        lock.writeLock().lock();
        try
        {
            mediaCasterStreamItem.release();
            if (dontLockIfUnused && mediaCasterStreamItem.getLockCount() == 0)
            {
                mediaCasterStreamItem.setValid(false);
                mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
                shutdown = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 417 / 60) + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }

        if (shutdown)
            mediaCasterStreamItem.shutdown(false);
    }

    /**
     * Only removes the entry: the item is not shut down or marked invalid, and stream source
     * mappings to its id stay in place.
     */
    public void remove(MediaCasterStreamItem mediaCasterStreamItem)
    {
        lock.writeLock().lock();
        try
        {
            mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 36 + 104) + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /*
     * SRC to MediaCaster
     */

    public String streamSrcToMediaCaster(long streamSrc)
    {
        // getPlayStreamKey returns -1 when there is no play or parent stream, so such players
        // always resolve to null here.
        if (streamSrc <= 0)
            return null;

        String mediaCasterId = null;

        lock.readLock().lock();
        try
        {
            mediaCasterId = mediaCasterIdBySrc.get(new Long(streamSrc));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", -12 - 26) + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }

        return mediaCasterId;
    }

    public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
    {
        if (streamSrc <= 0)
            return;

        lock.writeLock().lock();
        try
        {
            // Overwrites any earlier id stored for the same key.
            mediaCasterIdBySrc.put(new Long(streamSrc), mediaCasterId);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 44 + 73) + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public void clearStreamSrcToMediaCaster(long streamSrc)
    {
        if (streamSrc <= 0)
            return;

        lock.writeLock().lock();
        try
        {
            mediaCasterIdBySrc.remove(new Long(streamSrc));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1098 / 163, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Packs the source number into the low bits and the client id, shifted left 32, into the high
     * bits. Example: source 5 with client id 3 gives (3 << 32) + 5 = 12884901893. With no client
     * the key is the source alone, and with no play or parent stream it is -1.
     */
    private final long getPlayStreamKey(IMediaStreamPlay play)
    {
        long key = -1;
        if (play != null)
        {
            IMediaStream inStream = play.getParent();
            if (inStream != null)
            {
                key = inStream.getSrc();
                IClient client = inStream.getClient();
                if (client != null)
                    key += ((long) client.getClientId()) << 32;
            }
        }
        return key;
    }

    /**
     * Two nulls count as different, so a player with no mapping is always treated as changed.
     */
    private final boolean isSameNonNull(String id1, String id2)
    {
        if (id1 == null)
            return false;
        if (id2 == null)
            return false;
        return id1.equals(id2);
    }

    // player is starting
    public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCaster)
    {
        // key (stream source id + client id) to mediaCasterId
        long streamSrcKey = getPlayStreamKey(play);
        // Null when the player has no mapping yet or its key is not positive.
        String mediaCasterIdBySrc = streamSrcToMediaCaster(streamSrcKey);
        // mediaCasterId for player

        String newMediaCasterId = getPlayIdString(play, mediaCaster);

        String extension = play.getParent().getExt();
        String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
        String liveStreamRepeater = play.getParent().getLiveStreamRepeater();

        // Does nothing when the player is already mapped to the same id. Otherwise it detaches the
        // player from the old item, attaches it to the new one and updates the mapping.
        if (!isSameNonNull(mediaCasterIdBySrc, newMediaCasterId))
        {
            MediaCasterStreamItem mediaCasterStreamItem = null;

            if (mediaCasterIdBySrc != null)
            {
                // unregister from the previously mapped media caster
                mediaCasterStreamItem = getOrCreateItem(mediaCasterIdBySrc, extension, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
                if (mediaCasterStreamItem != null)
                    mediaCasterStreamItem.unregisterPlayer(play);
            }

            // add new and register streamsrc
            mediaCasterStreamItem = getOrCreateItem(newMediaCasterId, extension, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
            if (mediaCasterStreamItem != null)
                mediaCasterStreamItem.registerPlayer(play);

            // map the stream source to the new media caster id
            addStreamSrcToMediaCaster(streamSrcKey, newMediaCasterId);
        }
    }

    /**
     * Uses the id computed from the play as it stands now, not the id stored for its key. The
     * stored mapping is then cleared.
     */
    public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCaster)
    {
        long streamSrcKey = getPlayStreamKey(play);
        String newMediaCasterId = getPlayIdString(play, mediaCaster);

        MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(newMediaCasterId, play.getParent().getExt(), mediaCaster, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());
        if (mediaCasterStreamItem != null)
            mediaCasterStreamItem.unregisterPlayer(play);

        clearStreamSrcToMediaCaster(streamSrcKey);
    }
}
