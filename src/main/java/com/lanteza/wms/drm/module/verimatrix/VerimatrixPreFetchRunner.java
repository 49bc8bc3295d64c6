/*
 * Caches Verimatrix keys by position id and fetches them from the key server, either on demand in
 * getKey or in the background on a thread pool. preFetchKey queues a resource unless it is cached
 * or already queued. runIfNeeded hands this runner to the pool only while it is active, idle and
 * has queued work, and run then drains the queue one resource at a time. trim drops entries whose
 * last access is older than trimTimeout. Shared collections and flags are read and written under
 * the one lock, and init must be called before any lookup or prefetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VerimatrixPreFetchRunner class: Fetches keys from the Verimatrix server on the thread pool and caches them. Queued keys are fetched one after another
 * until the queue is empty.
 */

public class VerimatrixPreFetchRunner implements Runnable
{
    /**
     * True from submission to the pool until run finds no more work; it keeps the runner from
     * being submitted twice.
     */
    protected boolean isRunning = false;
    /**
     * Cleared by deactivate; it blocks new runs, ends a running drain at its next queue check, and
     * makes trim return early.
     */
    protected boolean active = true;
    protected Object lock = new Object();
    protected ThreadPool threadPool = null;
    protected ModuleDRMVerimatrix module = null;
    /**
     * Resources waiting for a background fetch, taken from the front in the order they were
     * queued.
     */
    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
    protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
    /**
     * Age in milliseconds after which trim evicts an entry: 1000 * 60 * 10 = 600000 ms, ten
     * minutes.
     */
    protected int trimTimeout = 1000 * 60 * 10;

    /**
     * Sets the thread pool used for fetching and the module holding the server settings.
     * 
     * @param threadPool
     * @param module
     */
    public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
    {
        this.threadPool = threadPool;
        this.module = module;
    }

    /**
     * getKey method returns the cached key for the position, requesting it from the server if it is not cached.
     * 
     * @param startTime
     * @param position
     * @param streamName
     * @return the resource holding the key, or null if no key was available
     */
    public VerimatrixResource getKey(long startTime, long position, String streamName)
    {
        VerimatrixResource resource = null;
        // The id built from start time, position and stream name is the cache key shared with
        // preFetchKey and trim.
        String positionId = VerimatrixResource.getPositionId(startTime, position, streamName);

        if (resource == null)
        {
            synchronized (lock)
            {
                // A cache hit here does not refresh lastAccessTime, so only preFetchKey keeps an
                // entry from being trimmed.
                resource = resourceList.get(positionId);
            }
            if (resource != null && module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.getChars(1064 / 229, "") + positionId);
        }

        if (resource == null)
        {
            try
            {
                // only request the key while the server is available
                if (module.isServerAvailable())
                {
                    VerimatrixKeyResponse keyResponse = null;
                    // On a miss the key is fetched synchronously on the caller's thread, with the
                    // module's ping timeout.
                    keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, startTime,streamName, position);

                    // A response without a good key leaves resource null, so nothing is cached and
                    // null is returned.
                    if (keyResponse.isGoodKey())
                    {
                        // Fill in the resource to be cached
                        resource = new VerimatrixResource(startTime, position, streamName);
                        resource.keyBytes = keyResponse.key;
                        resource.keyUrl = keyResponse.location;
                        resource.baseKeyUrl = keyResponse.locationBase;
                        resource.lastAccessTime = System.currentTimeMillis();

                        // Insert resource into cache
                        synchronized (lock)
                        {
                            resourceList.put(positionId, resource);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failed request is logged and treated as a miss, so the caller gets null.
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.valueOf("", 267 / 82) + e.toString());
            }

            if (resource != null && module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.getChars(1280 / 215, "") + positionId);
        }

        if (resource == null && module.debugLog)
            WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.valueOf("", 1413 / 230) + positionId);

        return resource;
    }

    public void preFetchKey(long startTime, long position, String streamName)
    {
        preFetchKey(new VerimatrixResource(startTime, position, streamName));
    }

    public void preFetchKey(VerimatrixResource resource)
    {
        String positionId = resource.getPositionId();
        long now = System.currentTimeMillis();
        synchronized (lock)
        {
            VerimatrixResource entry = resourceList.get(positionId);
            // A cached entry only has its access time refreshed; otherwise the resource is queued
            // once, with duplicates found through contains and so through VerimatrixResource
            // equality.
            if (entry != null)
                entry.lastAccessTime = now;
            else if (!fetchQueue.contains(resource))
                fetchQueue.add(resource);
            // Called while holding the lock; runIfNeeded takes the same lock again, which a Java
            // monitor allows for the thread that already owns it.
            runIfNeeded();
        }
    }

    public void clearCache()
    {
        synchronized (lock)
        {
            resourceList.clear();
        }
    }

    public int getTrimTimeout()
    {
        return trimTimeout;
    }

    public void setTrimTimeout(int trimTimeout)
    {
        this.trimTimeout = trimTimeout;
    }

    public boolean isRunning()
    {
        boolean result = false;
        synchronized (lock)
        {
            result = isRunning;
        }
        return result;
    }

    protected void runIfNeeded()
    {
        synchronized (lock)
        {
            // Example: with active true, isRunning false and one queued resource, the flag is set
            // before execute, so a concurrent preFetchKey sees isRunning true and does not submit
            // the runner a second time.
            if (active && !isRunning && isWorkWaiting())
            {
                isRunning = true;
                threadPool.execute(this);
            }
        }
    }

    public boolean isWorkWaiting()
    {
        boolean result = false;
        synchronized (lock)
        {
            result = fetchQueue.size() > 0;
        }
        return result;
    }

    public void deactivate()
    {
        synchronized (lock)
        {
            active = false;
        }
    }

    public void trim()
    {
        // The values are copied under the lock so the scan need not hold it throughout; each entry
        // is then checked under its own short lock.
        List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
        synchronized (lock)
        {
            if (!active)
                return;
            resources.addAll(resourceList.values());
        }

        long now = System.currentTimeMillis();

        for (VerimatrixResource resource : resources)
        {
            String positionId = resource.getPositionId();
            boolean isTrimmed = false;

            synchronized (lock)
            {
                long age = now - resource.lastAccessTime;
                // Example: with the default 600000 ms timeout, an entry last accessed 700000 ms
                // ago is removed and one accessed 500000 ms ago is kept.
                if (age > trimTimeout)
                {
                    resourceList.remove(positionId);
                    isTrimmed = true;
                }

                // Deactivation during the scan ends it right after the current entry.
                if (!active)
                    return;
            }

            if (isTrimmed && module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.valueOf("", 85 + 57) + positionId);
        }
    }

    @Override
    public void run()
    {
        // Starts null so the first pass skips the fetch and goes straight to taking the first
        // queued resource.
        VerimatrixResource resource = null;

        while (true)
        {
            try
            {
                // While the server is unavailable, a dequeued resource is dropped without a fetch
                // and the loop moves on.
                if (resource != null && module.isServerAvailable())
                {
                    VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.resourceId, resource.streamName, resource.position);

                    if (keyResponse.isGoodKey())
                    {
                        // Fill in the resource to be cached
                        String positionId = resource.getPositionId();
                        // The queued object itself is filled in and cached, so it becomes the
                        // entry later lookups return.
                        resource.keyBytes = keyResponse.key;
                        resource.keyUrl = keyResponse.location;
                        resource.baseKeyUrl = keyResponse.locationBase;
                        resource.lastAccessTime = System.currentTimeMillis();
                        // Insert resource into cache
                        synchronized (lock)
                        {
                            resourceList.put(positionId, resource);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failed fetch is logged and the loop still goes on to the next queued resource.
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.valueOf("", -51 - -49) + e.toString());
            }

            synchronized (lock)
            {
                // The queue check and the clearing of isRunning share one locked block, so a
                // preFetchKey queuing work afterwards sees isRunning false and submits the runner
                // again.
                if (active && fetchQueue.size() > 0)
                    resource = fetchQueue.remove(0);
                else
                {
                    isRunning = false;
                    break;
                }
            }
        }
    }
}
