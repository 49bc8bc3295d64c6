/*
 * Both public entry points ignore the context and query map and use DVR time. The single-store
 * builder reads the first and last recorded entries of the store's main content type; the list
 * builder intersects the per-store results. getDvrProperties is a separate helper that never
 * returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

/**
 * Builds the playlist request of a DVR playlist: everything that is recorded and still inside the DVR window. For a
 * store that is no longer live the request ends at the end of the recording.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores);
	}

	/**
	 * DVR_TIME, and any scale other than packet or UTC time, uses the entry's start timecode.
	 */
	private final long getEntryStart(DvrManifestEntry entry, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return entry.getPacketStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return entry.getUtcStartTime();
		return entry.getStartTimecode();
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		// Each early return hands back a request that has only its time scale set.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		if (store == null)
			return playlistRequest;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return playlistRequest;

		// Video entries are used whenever the store has video; otherwise audio entries are used.
		int type = store.hasVideo() ? IVHost.CONTENTTYPE_VIDEO : IVHost.CONTENTTYPE_AUDIO;
		DvrManifestEntry firstEntry = manifest.getFirstEntry(type);
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(type);
		if (firstEntry == null || lastEntry == null)
			return playlistRequest;

		long start = getEntryStart(firstEntry, timeScale);
		// The end is the end of the last recorded entry: its start plus its duration.
		long end = getEntryStart(lastEntry, timeScale) + lastEntry.getDuration();

		int windowSeconds = store.getDvrStorageWindowSeconds();
		// A positive window keeps only the last windowSeconds, and 1000L keeps the product in
		// long. Example: first entry at 0 and last at 590000 for 10000 give end 600000; a
		// 300-second window moves start to 300000. A window of zero or less keeps everything.
		if (windowSeconds > 0)
			start = Math.max(start, end - windowSeconds * 1000L);

		playlistRequest.setPlaylistStart(start);
		// Live stores get no end, so the playlist stays open.
		if (!store.isLive())
			playlistRequest.setPlaylistEnd(end);

		return playlistRequest;
	}

	/**
	 * The first store's request object becomes the result. For each later store, the latest start
	 * wins. The end is the earlier of the two ends only when both the running request and this
	 * store specify one; otherwise it is set to 0. Example: starts 1000 and 4000 with ends 9000
	 * and none give start 4000 and end 0.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest playlistRequest = null;
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				DvrPlaylistRequest storeRequest = getDefaultPlaylistRequest(timeScale, store);
				if (playlistRequest == null)
				{
					playlistRequest = storeRequest;
					continue;
				}

				playlistRequest.setPlaylistStart(Math.max(playlistRequest.getPlaylistStart(), storeRequest.getPlaylistStart()));
				if (playlistRequest.hasSpecifiedEnd() && storeRequest.hasSpecifiedEnd())
					playlistRequest.setPlaylistEnd(Math.min(playlistRequest.getPlaylistEnd(), storeRequest.getPlaylistEnd()));
				else
					playlistRequest.setPlaylistEnd(0);
			}
		}

		// A null or empty list gives an empty request with only the time scale.
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest(timeScale);
		return playlistRequest;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = null;
		if (appCtx != null)
		{
			IApplicationInstance appInstance = appCtx.getAppInstance();
			if (appInstance != null)
				props = appInstance.getDvrProperties();
		}

		// Falls back to empty properties when there is no context, app instance or DVR properties.
		if (props == null)
			props = new WMSProperties();
		return props;
	}
}
