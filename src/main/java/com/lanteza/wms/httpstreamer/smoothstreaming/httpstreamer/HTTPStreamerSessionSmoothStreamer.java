/*
 * Tracks one Smooth Streaming client session and the stream indexes it has opened. getIndex builds
 * an index on first request for a URL path and caches it in a map guarded by the map's own lock.
 * shutdown closes every cached index before the base session shuts down, and it writes a
 * disconnect log entry only for validated sessions. The session also holds an optional live
 * playlist. It forwards create and destroy notifications to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by URL path; every read or write synchronizes on this map, so concurrent requests
	 * share one index per path.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	/**
	 * Fixes this session's connection type, protocol and timeout; the numeric codes are
	 * interpreted by the base classes.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();

		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);		
	}
	
	/**
	 * Copies and empties the map under the lock, then closes outside it, so slow close calls never
	 * hold the lock and later lookups see no stale index.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> v = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			v.addAll(indexes.values());
			indexes.clear();
		}
		
		for (IHTTPStreamerSmoothStreamerIndex index : v)
		{
			index.close();
		}
	}
	
	/**
	 * Indexes are closed before the base shutdown runs.
	 */
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			// Log values are set just for this one entry and cleared straight after, so they do
			// not leak into later log lines.
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.getChars(19*33,""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlPath)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlPath);
		}		
	}
	
	/**
	 * Returns the cached index for urlPath, or builds, opens and indexes a new one; returns null
	 * when building fails. Creation runs inside the lock, so two requests for the same path never
	 * build two indexes, though other paths wait meanwhile.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession stream, IHTTPStreamerApplicationContext httpAppContext, String streamName, String urlPath, long type, long offset)
	{
		IApplicationInstance appInstance = httpAppContext.getAppInstance();

		IHTTPStreamerSmoothStreamerIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(urlPath);
			if (index == null)
			{
				boolean initok = false;
				
				try
				{
					// content type 2 is a playlist
					if (appInstance.getMediaReaderContentType(streamName) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist(); 
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
			
					// init must precede open and indexFile; the index is cached only after all
					// three succeed.
					index.init(stream, httpAppContext, streamName, urlPath, type, offset);
					index.open();
					index.indexFile();
					
					indexes.put(urlPath, index);
					
					initok = true;
				}
				catch(Exception e)
				{
					 WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.getChars(68+102,"") + e.toString());
					 e.printStackTrace();
				}
				
				// A partly built index is closed and not cached, so the next request for this path
				// tries again from scratch; any error from close is swallowed.
				if (!initok)// cleanup if init was not successful
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e2){}
					index = null;
				}				
			}
		}

		return index;
	}
	
	public void updateLoggingValues()
    {
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",17*53), "http (smooth)");
    }
    
    public void clearLoggingValues()
    {
    	super.clearLoggingValues();
    }

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	/**
	 * Hook for live fragment delivery; it does nothing in this class.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
		
	}

	/**
	 * Hook for on-demand fragment delivery; it does nothing in this class.
	 */
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
		
	}

	/**
	 * Casts the given session, so any other session type throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,	IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}	
}
