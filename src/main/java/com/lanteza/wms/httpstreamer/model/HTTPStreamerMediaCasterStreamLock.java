package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties a session to the MediaCaster streams it repeats: lockRepeaterStreams acquires one stream
 * item per repeater stream name from the application's MediaCaster stream map, and
 * unlockRepeaterStreams releases them. The repeaterStreams field serves only as the monitor both
 * methods synchronize on. repeaterStreamsLocked makes locking happen at most once per object,
 * since unlock never clears it. Acquire and release both run under the map's write lock, and
 * logging waits until that lock is released.
 */
public class HTTPStreamerMediaCasterStreamLock
{
    protected List<String> repeaterStreams = new ArrayList<String>();
    protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    protected boolean repeaterStreamsLocked = false;  

    public void lockRepeaterStreams(String repeaterStream, IApplicationInstance appInstance, String sessionId, String contextStr, String streamTypeStr)
    {
    	// Wraps the single name in a list so both overloads share one path.
    	List<String> repeaterStreams = new ArrayList<String>();
    	repeaterStreams.add(repeaterStream);
    	lockRepeaterStreams(repeaterStreams, appInstance, sessionId, contextStr, streamTypeStr);
    }
    
    public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String sessionId, String contextStr, String streamTypeStr)
    {
    	synchronized(this.repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// Set before any lookup, so even when no definition is found or acquisition fails,
				// later calls on this object do nothing.
				repeaterStreamsLocked = true;
		        IVHost vhost = appInstance.getVHost();
		        StreamItem si = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				String defaultMediaCasterName = FileChunk.getChars(45 - 35, "");
				String streamsMediaCasterName = defaultMediaCasterName;
				// The MediaCaster name is layered: a built-in default, overridden by the stream
				// type's property and then by the application's stream property.
				streamsMediaCasterName = si.getProperties().getPropertyStr(Base64.valueOf("", -64 - 40), streamsMediaCasterName);
				streamsMediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.valueOf("", -35 - -31),streamsMediaCasterName);

				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(streamsMediaCasterName);
				// Without a definition only a warning is logged and no stream is acquired.
				if (mediaCasterDef == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
					logger.warn(Base64.valueOf("", 7 - 33)+streamsMediaCasterName);
				}
				else
				{
			        WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreamMap.getLock();
			        mediaCasterStreamLock.writeLock().lock();
			        try
			        {
						for(String repeaterStream : repeaterStreams)
						{
							// Each name is first mapped through MediaStreamMediaCasterUtils; a
							// null item is skipped, so repeaterStreamItems may hold fewer entries
							// than names, and an exception ends the loop while keeping the items
							// already acquired.
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStream), sessionId, contextStr, mediaCasterDef);
							if (mediaCasterStreamItem != null)
								repeaterStreamItems.add(mediaCasterStreamItem);
						}
					}
			        catch (Exception e)
			        {
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
						logger.error(FileChunk.getChars(-8 - -21, "")+e.toString());				
					}
			        finally
			        {
			        	// Released in finally so that a failure inside acquire cannot leave the
			        	// shared map locked.
			        	mediaCasterStreamLock.writeLock().unlock();
			        }
					
					// Logs one line per requested name, including names that yielded no item.
					for(String repeaterStream : repeaterStreams)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
						logger.info(Base64.valueOf("", 37 * 37)+sessionId+""+contextStr+""+streamsMediaCasterName+FileChunk.getChars(13 * 61, "")+repeaterStream);
					}
				}
			}
		}
    }

    public void unlockRepeaterStreams(IApplicationInstance appInstance)
    {
    	synchronized(repeaterStreams)
		{
    		// Does nothing unless streams were locked and at least one item was acquired; a null
    		// appInstance also skips the release.
    		if (repeaterStreamsLocked && repeaterStreamItems.size()>0 && appInstance != null)
    		{
    			List<String> repeaterStreamNames = new ArrayList<String>();
    			
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
		        WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreamMap.getLock();
		        mediaCasterStreamLock.writeLock().lock();
		        try
		        {
	    			for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
	    			{
	    				if (mediaCasterStreamItem != null)
	    				{
		    				// Names are collected during release so they can be logged after the
		    				// write lock is dropped.
		    				mediaCasterStreamItem.release();
		    				repeaterStreamNames.add(mediaCasterStreamItem.getMediaCasterId());
	    				}
	    			}
				}
		        catch (Exception e)
		        {
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
					logger.error(FileChunk.getChars(80 - 44, "")+e.toString());				
		        }
		        finally
		        {
		        	mediaCasterStreamLock.writeLock().unlock();
		        }
		        
    			for(String repeaterStreamName : repeaterStreamNames)
    			{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
					logger.info(Base64.valueOf("", 15 * 33)+repeaterStreamName);    				
    			}

    		}
		}
    }	
}
