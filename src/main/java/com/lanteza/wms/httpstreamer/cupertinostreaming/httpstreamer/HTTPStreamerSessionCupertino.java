/*
 * Keeps, for one HTTP streaming session, the VOD indexes built for its requests and tracks how far
 * the client has streamed. getIndex looks an index up by extension, resolved name, start and
 * duration, and builds one through createIndex only on a miss. createIndex runs create, init, open
 * and indexFile in that order and reports each step to the context's VOD listener when the context
 * is the Cupertino one. shutdown empties the cache and closes each index, notifying its
 * destruction, before the base session shuts down.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of built indexes; every access holds the map's own monitor, and only indexes that were
	 * built without an exception are stored.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();

	public HTTPStreamerSessionCupertino()
	{
		super();

		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(25000);
	}

	/**
	 * Snapshots and clears the map under its lock, then closes outside it, so listener callbacks
	 * and index close never hold up getIndex; a later getIndex builds a fresh index.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
			closeIndex(index);
	}

	/**
	 * The listener is told before close, so it still sees an open index; with any other context
	 * type the index is only closed.
	 */
	private static void closeIndex(IHTTPStreamerCupertinoIndex index)
	{
		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
		if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
		index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();
	}

	// creates, opens and indexes the VOD file or media list (SMIL) behind a playlist request
	private static IHTTPStreamerCupertinoIndex createIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration, TimedTextRequest captionRequest)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean indexOK = false;

		HTTPStreamerApplicationContextCupertinoStreamer notifyContext = null;
		if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			notifyContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		// Read once and passed to every listener call; a null session gives null for all three,
		// and a session not derived from HTTPStreamerSessionBase gives no user agent.
		String ipAddress = httpSession == null ? null : httpSession.getIpAddress();
		String userAgent = (httpSession instanceof HTTPStreamerSessionBase) ? ((HTTPStreamerSessionBase)httpSession).getUserAgent() : null;
		String url = httpSession == null ? null : httpSession.getUri();

		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			// Media reader content type 2 selects the playlist index; any other value gets the
			// single file index.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			if (notifyContext != null)
				notifyContext.notifyVODListenerOnCreate(index, appContext, httpSession, ipAddress, userAgent, url);

			index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration, captionRequest);
			if (notifyContext != null)
				notifyContext.notifyVODListenerOnInit(index, appContext, httpSession, ipAddress, userAgent, url);

			index.open();
			if (notifyContext != null)
				notifyContext.notifyVODListenerOnOpen(index, appContext, httpSession, ipAddress, userAgent, url);

			index.indexFile(httpSession);
			if (notifyContext != null)
				notifyContext.notifyVODListenerOnIndex(index, appContext, httpSession, ipAddress, userAgent, url);

			indexOK = true;
		}
		catch (Exception e)
		{
			// Any failure lands here, a null appContext included; notifyVODListenerOnCreate,
			// OnInit or OnOpen may already have run for an index that is then dropped without a
			// destroy notification.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.createIndex: " + e.toString());
		}

		if (!indexOK)
		{
			try
			{
				// A partly built index is closed with its close errors ignored, and null is
				// returned so it is never cached.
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

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;

		IHTTPStreamerCupertinoIndex index = createIndex(appContext, httpSession, streamName, streamExt, resolvedName, 0, -1, new TimedTextRequest());
		if (index != null)
		{
			// The probe index, built with start 0 and duration -1, counts as present when a
			// playlist names at least one stream or a file yields at least one index entry;
			// closeIndex then sends its destroy notification too.
			if (index instanceof HTTPStreamerCupertinoIndexPlaylist)
				exists = index.getStreamNamesRaw().size() > 0;
			else
				exists = index.getIndexCount() > 0;

			closeIndex(index);
		}

		return exists;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration, TimedTextRequest captionRequest)
	{
		// Example: extension mp4, resolved name a.mp4, start 0, duration -1 give mp4:a.mp4:0:-1.
		// streamName and captionRequest are not in the key, so a request differing only in them
		// gets the cached index.
		String key = streamExt + ":" + resolvedName + ":" + playStart + ":" + playDuration;

		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				// Built while holding the map lock, so this session's other requests wait even for
				// other keys; a null result is not stored and the next request retries.
				index = createIndex(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration, captionRequest);
				if (index != null)
					indexes.put(key, index);
			}
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// The position becomes the chunk's end: start 10000 with duration 2000 sets 12000.
				super.setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				super.setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
