/*
 * Tracks one client's HTTP streaming session. It caches one index per key, creating live or
 * on-demand indexes on first request and closing them all at shutdown. The chunk logging methods
 * advance the session's stream position; for on-demand chunks they also log a seek whenever chunk
 * indexes stop being consecutive. A set of request strings remembers which ABST requests were
 * already seen. The index map and that set each use their own monitor, while chunk logging uses
 * the inherited lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
	implements IHTTPSessionNotify
{
	/**
	 * Keyed by the caller's key; an entry is added only after its index was opened and indexed
	 * without error.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Stays -1 until the first on-demand chunk is logged, so that first chunk is never treated as
	 * a seek.
	 */
	private long lastChunkIndex = -1;

	private Set<String> firstAbstRequests = new HashSet<String>();
	public HTTPStreamerSessionSanJose()
	{
		super();
		
		connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);

		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// Entries are copied and the map cleared under the lock, then closed outside it, so close
		// calls never hold the map's monitor and later lookups find no closed index.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
	
		for (IHTTPStreamerSanJoseIndex sjIndex : indexList)
			sjIndex.close();
	 }       

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect is logged only for validated
		// sessions, with logging values set just for that entry and cleared after.
		closeIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.valueOf("", 413/72), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}				
	}

	public boolean containsIndex(String key)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(key);
		}
	}

	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamFileName, String key)
	{
		boolean indexOK = false;
		IHTTPStreamerSanJoseIndex index = null;
		
		try
		{
			// init, open and indexFile run in this order. Any exception among them closes the
			// partly built index, ignoring errors from close, and the method returns null.
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, streamName, streamFileName, key, 0, -1, null);
			index.open();
			index.indexFile(httpSession);
			
			indexOK = true;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.valueOf("", 34 + 46) + e.toString());
		}
		
		if (!indexOK)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamFileName, String key)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			// Creation happens inside the lock, so concurrent requests for one key share a single
			// index. A failed creation is not stored, so the next request tries again.
			index = indexes.get(key);
			if (index == null)
			{
				index = HTTPStreamerSessionSanJose.createIndexLive(appContext, httpSession, streamName, streamFileName, key);
				if (index != null)
					indexes.put(key, index);
			}
		}
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamFileName, String key, long segmentId, long fragmentId, TimedTextRequest timedTextReq)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				// Same create-or-reuse rule as getIndexLive, but it builds an on-demand index from
				// the segment, fragment and timed-text arguments. Those arguments matter only the
				// first time a key is seen, since a cached index is returned as is.
				boolean indexOK = false;

				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, httpSession, streamName, streamFileName, key, segmentId, fragmentId, timedTextReq);
					index.open();
					index.indexFile(httpSession);
					indexes.put(key, index);
					
					indexOK = true;
				}
				catch (Exception e)
				{
		            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.valueOf("", 51 + 126) + e.toString());
				}
				
				if (!indexOK)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 21*63), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// Live position becomes the end of the chunk just delivered.
				super.setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();

				// Example: after chunk 4, chunk 5 only moves the position to its end. Chunk 9
				// first sets the position to its start and logs a seek, then moves to its end.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					super.setStreamPosition(startTimecode);
					// log seek
		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, FileChunk.getChars(258 / 59, ""), "seek", 200, super.stream.getName());
				}

				lastChunkIndex = chunkIndex;
				
				super.setStreamPosition(startTimecode + duration);
			}
		}
	}

	public boolean isFirstABSTRequest(String abstRequest)
	{
		synchronized(firstAbstRequests)
		{
			// True until addFirstABSTRequest has stored the same string; the check and the add are
			// separate calls, each locking on its own.
			return !firstAbstRequests.contains(abstRequest);
		}
	}
	
	public void addFirstABSTRequest(String abstRequest)
	{
		synchronized(firstAbstRequests)
		{
			firstAbstRequests.add(abstRequest);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast needs httpSession to be a HTTPStreamerSessionSanJose; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
