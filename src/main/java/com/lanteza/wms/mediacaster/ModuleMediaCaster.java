/*
 * Exposes media caster operations as functions that clients can call on this module. Each function
 * reads the stream name from parameter index 3 and works through the application instance's
 * MediaCasterStreamMap. acquireMediaCaster and releaseMediaCaster keep a holder for each name that
 * counts the locks this module took, guarded by synchronized(holders). onAppStop releases every
 * count still held. The lock-count, player-count and name queries send a result back; reset and
 * shutdown send nothing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Module that lets clients call media caster actions on the server
 */
public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

    /**
     * Records one name's item and how many acquires this module has made on it. Each count must be
     * matched by exactly one item.release.
     */
    class MediaCasterHolder
    {
        int refCount = 0;
        String name = null;
        String streamType = null;
        MediaCasterStreamItem item = null;

        public MediaCasterHolder(String name, String streamType, MediaCasterStreamItem item)
        {
            this.name = name;
            this.streamType = streamType;
            this.item = item;
        }
    }

    /**
     * Keyed by stream name only. All reads and writes happen inside synchronized(holders).
     */
    Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.valueOf("", 921 / 196) + appInstance.getApplication().getName() + "" + appInstance.getName());
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        getLogger().info(FileChunk.getChars(277 / 85, "") + appInstance.getApplication().getName() + "" + appInstance.getName());

        synchronized (holders)
        {
            for (MediaCasterHolder holder : holders.values())
            {
                // Releases the item once per remaining count, so the item's lock count drops by
                // exactly what this module added.
                while (holder.refCount > 0)
                {
                    getLogger().info(FileChunk.getChars(13 * 15, "") + holder.name);
                    holder.item.release();
                    holder.refCount--;
                }
            }
            // Cleared after the loop, so a later acquire for any name starts a new holder.
            holders.clear();
        }
    }

    /**
     * Returns the lock count of the media caster
     */
    public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
    {
        int count = 0;

        String name = params.getString(3);

        // getMediaCaster only looks the item up and never creates it. An unknown name is logged
        // and the count stays 0.
        MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
        if (mediaCasterItem != null)
        {
            count = mediaCasterItem.getLockCount();
        }
        else
        {
            getLogger().info(FileChunk.getChars(3 * 29, "") + name);
        }

        sendResult(client, params, count);
    }

    /**
     * Returns the number of players reading from the media caster
     */
    public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
    {
        int count = 0;

        String name = params.getString(3);

        MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
        if (mediaCasterItem != null)
        {
            count = mediaCasterItem.getPlayerCount();
        }
        else
        {
            getLogger().info(FileChunk.getChars(58 - 54, "") + name);
        }

        sendResult(client, params, count);
    }

    /**
     * Returns the names of the current media casters
     */
    public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
    {
        // Sent as an empty array when there are no media casters.
        AMFDataArray data = new AMFDataArray();

        List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
        for (String name : names)
            data.add(new AMFDataItem(name));

        sendResult(client, params, data);
    }

    /**
     * Resets the media caster
     */
    public void resetStream(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = params.getString(3);

        MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
        if (mediaCasterItem != null)
        {
            // No result is sent back to the client, whether or not the name was found.
            mediaCasterItem.reset();
        }
        else
        {
            getLogger().info(FileChunk.getChars(65 + 24, "") + name);
        }
    }

    /**
     * Shuts down the media caster
     */
    public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = params.getString(3);

        MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
        if (mediaCasterItem != null)
        {
            // Shuts the item down without removing it from the map or touching this module's
            // holder for that name.
            mediaCasterItem.shutdown(false);
        }
        else
        {
            getLogger().info(FileChunk.getChars(53 * 57, "") + name);
        }
    }

    /**
     * Creates or acquires a lock on a media caster
     */
    public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = params.getString(3);
        String streamType = null;

        // The stream type at index 4 is optional. When it is absent, the application's default
        // type is used below.
        if (4 < params.size())
            streamType = params.getString(4);

        MediaCasterHolder holder;
        synchronized (holders)
        {
            holder = holders.get(name);
            if (holder == null)
            {
                IApplicationInstance appInstance = client.getAppInstance();
                if (streamType == null)
                    streamType = appInstance.getStreamType();
                // The map-level acquire takes the first lock. The new holder's count starts at 1
                // to match it, and when the result is null no holder is stored.
                MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(name, streamType);
                if (item != null)
                {
                    holder = new MediaCasterHolder(name, streamType, item);
                    holder.refCount++;
                    holders.put(name, holder);
                }
                else
                {
                    getLogger().error(FileChunk.getChars(124 - 53, "") + name + Base64.valueOf("", 46 - -31) + streamType + Base64.valueOf("", 47 + 63));
                }
            }
            else
            {
                // An existing holder takes one more lock on the same item. The streamType argument
                // is then ignored and stays null in the log line.
                holder.item.acquire();
                holder.refCount++;
            }

            if (holder != null)
                getLogger().info(FileChunk.getChars(29 * 29, "") + name + FileChunk.getChars(16 + 10, "") + streamType + Base64.valueOf("", 955 / 152));
        }
    }

    /**
     * Release a lock on a media caster
     */
    public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = params.getString(3);

        synchronized (holders)
        {
            MediaCasterHolder holder = holders.get(name);
            if (holder != null)
            {
                holder.item.release();
                holder.refCount--;
                // Removed at zero, so the next acquire for this name goes back through the map and
                // resolves its stream type again.
                if(holder.refCount == 0)
                {
                    holders.remove(name);
                }
                getLogger().info(FileChunk.getChars(49 * 25, "") + name + FileChunk.getChars(1020 / 227, ""));
            }
            else
            {
                // An unknown name is logged and nothing is released.
                getLogger().error(Base64.valueOf("", 12 + 68) + name + Base64.valueOf("", 51 * 31));
            }
        }
    }
}
