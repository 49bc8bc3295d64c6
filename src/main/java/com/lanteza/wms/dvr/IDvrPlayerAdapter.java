/*
 * Declares how a player type reads DVR stores: it picks a stream version, builds a playlist
 * request from HTTP query terms, says whether that playlist is ready and reports a bitrate at a
 * time. Each request and ready check has one overload for a single store and one for a list of
 * stores. A multi-bitrate playlist alignment comes from the HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamMgr, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest dplrastered);

	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest dplrastered);

	/**
	 * mediaType selects the media kind and atTime the point in the recording at which the bitrate
	 * is measured.
	 */
	public int calcBitrate(IDvrStreamStore stream, int mediaType, long atTime);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, Map<String, String> queryTerms);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> streamStores, Map<String, String> queryTerms);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
