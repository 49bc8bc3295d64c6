/*
 * Builds a DVR playlist request by taking the store's default range and then narrowing it with
 * start and duration query parameters. The query keys and the logging switch are read from the DVR
 * properties on every call, and the constants are passed as fallbacks. An override is kept only if
 * it falls inside the default range. Values that fail to parse or fall out of range are dropped,
 * and the default stays in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";	
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * This is instance state that applyQueryOverrides rewrites on every call. The value from the
	 * previous call is passed as the fallback when the property is absent.
	 */
	private boolean logRequests = false;
	
	public DvrStartDurationPlaylistRequestDelegate()
	{
		super();
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> queryMap)
	{
		// Both public overloads build the default range in DVR time scale and differ only in
		// whether one store or a list of stores feeds it.
		return applyQueryOverrides(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store));
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> queryMap)
	{
		return applyQueryOverrides(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores));
	}

	private final DvrPlaylistRequest applyQueryOverrides(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryMap, DvrPlaylistRequest playlistRequest)
	{
		// A fresh request is filled in, so the default request is only read and never changed.
		DvrPlaylistRequest pr = new DvrPlaylistRequest();
		
		if(playlistRequest != null)
		{
			pr.setPlaylistEnd(playlistRequest.getPlaylistEnd());
			pr.setPlaylistStart(playlistRequest.getPlaylistStart());
		}	
		
		WMSProperties dvrProperties = getDvrProperties(appCtx);

		String keyStart = dvrProperties.getPropertyStr(Base64.valueOf("", -30), DVR_QUERYSTR_PLAYLIST_START);
		String keyDuration = dvrProperties.getPropertyStr(Base64.valueOf("", 87), DVR_QUERYSTR_PLAYLIST_DURATION);
				
		logRequests = dvrProperties.getPropertyBoolean(FileChunk.getChars(4, ""), logRequests);

		String startStr = queryMap.get(keyStart);
		String durationStr = queryMap.get(keyDuration);
		
		if(logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 88), Base64.valueOf("", -15), keyStart, startStr, keyDuration, durationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 5), Base64.valueOf("", 98), playlistRequest));
		}
		
		// With no default range there is nothing to check the overrides against, so the query
		// parameters are ignored.
		if(playlistRequest == null)
		{
			if(logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(4, ""), Base64.valueOf("", 1357)));
			return pr;
		}

		if(startStr != null)
		{
			try
			{
				// A start is accepted only if it lies between the default start and, when one is
				// set, the default end. For example, with a default of 1000 to 5000, a start of
				// 500 is rejected, 3000 is kept and 6000 is rejected.
				long start = Long.parseLong(startStr);
				
				if(start < playlistRequest.getPlaylistStart())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 841), FileChunk.getChars(6, ""), start, playlistRequest.getPlaylistStart()));
					}
				}
				else if(playlistRequest.hasSpecifiedEnd() && start > playlistRequest.getPlaylistEnd())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 111), Base64.valueOf("", -66), start, playlistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					pr.setPlaylistStart(start);
				}
			}
			catch(Exception ignore){}
		}
		
		if(durationStr != null)
		{
			try
			{
				long iDuration = Long.parseLong(durationStr);
				// The end is measured from pr's start, which is either the accepted override or
				// the default start. It is then checked against the default bounds. For example,
				// start 3000 with duration 1000 gives an end of 4000, which is kept, while
				// duration 3000 gives 6000 and is rejected when the default end is 5000.
				long iEnd = pr.getPlaylistStart() +iDuration;
				
				if(iEnd < playlistRequest.getPlaylistStart())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(226, ""), FileChunk.getChars(2331, ""), iEnd, playlistRequest.getPlaylistStart()));
					}
				}
				else if(playlistRequest.hasSpecifiedEnd() && iEnd > playlistRequest.getPlaylistEnd())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(6, ""), FileChunk.getChars(3, ""), iEnd, playlistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					pr.setPlaylistEnd(iEnd);
				}
			}
			catch(Exception ignore){}
		}

		if(logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(6, ""), FileChunk.getChars(969, ""), pr));
		}
		
		return pr;
	}
}
