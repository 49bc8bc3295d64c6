package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	/**
	 * Converts a playlist request given in packet or UTC time to DVR time through the time map. A start or end of 0
	 * (from the beginning, no end) stays 0.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// Returns the same object, not a copy, when nothing needs converting.
		if (request == null || timeMap == null || request.getTimeScale() == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// Only start and end are set on the new request.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		// A start of 0 or below stays 0 in the DVR request.
		if (request.getPlaylistStart() > 0)
			dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));

		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));

		return dvrRequest;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// Without a manifest there is no time map, so the request passes through unchanged.
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}
}
