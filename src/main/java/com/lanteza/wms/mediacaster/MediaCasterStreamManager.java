/*
 * Keeps a name-keyed registry of media-cast stream items started on demand, backed by a
 * MediaCasterStreamMap that does the actual acquire and release. startStream looks up a caster
 * definition by name in the virtual host's list, acquires an item and records it under the parsed
 * stream name; stopStream removes that entry and releases the item. streamExists, startStream and
 * stopStream parse the full name the same way before touching the registry. The registry is read
 * or changed only under one lock, while stream map calls happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by the stream name left after extension decoding and the name cut; the values wrap the
	 * acquired items.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
    class MediaCasterHolder
    {
    	MediaCasterStreamItem item = null;
    	public MediaCasterHolder(MediaCasterStreamItem pc)
		{
			this.item = pc;
		}
    }
    
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;		
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		// Builds a new list from the keys under the lock, so callers can iterate it while streams
		// start and stop.
		List<String> streamNames = new ArrayList<String>();
		synchronized (lock)
		{
			streamNames.addAll(holders.keySet());
		}
		
		return streamNames;
	}
	
	public boolean streamExists(String fullStreamName)
	{
		// check for an extension appended to the stream name
		String defaultStreamExt = Base64.valueOf("", 31 + 67);
		String streamName = "";
		String streamNameWithoutExtension = streamName;
		String streamExt = defaultStreamExt;
		String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];
		
		// cut the stream name at the separator unless it contains the marker
		boolean renameOnEnd = false;
		if (streamName.indexOf(Base64.valueOf("", 930 / 235)) >= 0)
			renameOnEnd = true;

		
		int queryStart = streamName.indexOf("");
		streamNameWithoutExtension = streamName;
		if (!renameOnEnd)
		{
			if (queryStart >= 0 )
			{
				streamNameWithoutExtension = streamName.substring(queryStart + 1);
				streamName = streamName.substring(0, queryStart);
			}
		}
		
		boolean streamExists = false;
		
		synchronized (lock)
		{
			// This lookup only matches if the name is parsed exactly as in startStream; changing
			// the parsing in one method alone breaks the lookups.
			streamExists = holders.containsKey(streamName);
		}
		
		return streamExists;
	}

	public boolean stopStream(String fullStreamName)
	{
		boolean success = false;
		
		// check for an extension appended to the stream name
		String defaultStreamExt = Base64.valueOf("", 51 * 3);
		String streamName = "";
		String streamNameWithoutExtension = streamName;
		String streamExt = defaultStreamExt;
		String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];
		
		// cut the stream name at the separator unless it contains the marker
		boolean renameOnEnd = false;
		if (streamName.indexOf(FileChunk.getChars(-41 - 19, "")) >= 0)
			renameOnEnd = true;

		int queryStart = streamName.indexOf("");
		streamNameWithoutExtension = streamName;
		if (!renameOnEnd)
		{
			if (queryStart >= 0 )
			{
				streamNameWithoutExtension = streamName.substring(queryStart + 1);
				streamName = streamName.substring(0, queryStart);
			}
		}
		
		MediaCasterHolder holder = null;
		synchronized (lock)
		{
			// Removal is done under the lock, so when two stops race only one of them gets the
			// holder and releases it.
			holder = holders.remove(streamName);
		}
		
		if(holder != null)
		{
			try
			{
				// Released with true here, whereas the duplicate path in startStream passes false.
				streamMap.release(holder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.getChars(34 - -61, "")+streamName+Base64.valueOf("", 454 / 66)+e.toString());
			}
			// Counts as success once the entry was removed, even if the release threw.
			success = true;
		}
		
		return success;
	}

	public boolean startStream(String fullStreamName, String mediaCasterName)
    {
    	boolean startedMediaCaster = false;
		MediaCasterStreamItem item = null;

		try
		{
			MediaCasterList mediaCasterList = this.streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			// Without a caster list nothing is acquired and the method returns false.
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterDef = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.getChars(0x1c0/0x53, "")+mediaCasterName);
				}
				else
				{
					// The item is acquired before its name is checked against the registry, so a
					// duplicate start still acquires an item that must be released further down.
					item = streamMap.acquire(fullStreamName, mediaCasterDef);
                    if (item == null)
                    {
                    	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.getChars(215 / 36, "")+fullStreamName);
                    }
				}
			}
		}
		catch(Exception e)
		{
			// Any exception here leaves item null, so the method logs and returns false.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 226/71)+fullStreamName+Base64.valueOf("", 47 + 39)+e.toString());
		}
		

        if (item != null)
        {
        	boolean shutdownCreatedStreamItem = false;
        	
			// check for an extension appended to the stream name
			String defaultStreamExt = Base64.valueOf("", -45 - -41);
			String streamName = "";
			String streamNameWithoutExtension = streamName;
			String streamExt = defaultStreamExt;
			String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];
			
			// cut the stream name at the separator unless it contains the marker
			boolean renameOnEnd = false;
			if (streamName.indexOf(FileChunk.getChars(1 + 27, "")) >= 0)
				renameOnEnd = true;

			
			int queryStart = streamName.indexOf("");
			streamNameWithoutExtension = streamName;
			if (!renameOnEnd)
			{
				if (queryStart >= 0 )
				{
					streamNameWithoutExtension = streamName.substring(queryStart + 1);
					streamName = streamName.substring(0, queryStart);
				}
			}
    		
			synchronized (lock)
			{
				// Check and insert are one locked step, so of two concurrent starts for the same
				// name only one is recorded.
				if(!holders.containsKey(streamName))
				{
					holders.put(streamName,new MediaCasterHolder(item));
					startedMediaCaster = true;
				}
				else
				{
					shutdownCreatedStreamItem = true;
				}
			}
			
			if (shutdownCreatedStreamItem)
			{
				try
				{
					// The extra item is released outside the lock, and the caller gets false even
					// though a stream by that name is already registered.
					this.streamMap.release(item, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.valueOf("", 894/134)+streamName+Base64.valueOf("", 27*7)+e.toString());
				}
			}
        }

        return startedMediaCaster;
    }

}
