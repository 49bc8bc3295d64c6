/*
 * Index that only lists renditions: it produces no chunks, playlist or ABST data, and open, close
 * and indexFile do nothing. init builds a disconnected media stream that carries the request's
 * name and session. For content type 2 it also reads the media list and records one entry per
 * video rendition. Entries are held in a map keyed by the bitrate as a decimal string and in a
 * list in media-list order. Both change under the map's lock, and the getters work on a copy of
 * the list.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by bitrate + "", for example "800000". A later rendition with the same bitrate
	 * replaces the earlier one here, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
		super();
	}

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamType, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		super.init(appContext, httpStreamerSession, streamType, streamExt, streamName, playStart, playDuration, timedTextRequest);
		MediaStreamMap streams = appInstance.getStreams();
		// Gives the index a stream object named after the request and tied to the session, with no
		// live source behind it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Only content type 2 is indexed; for any other value the index stays empty.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}

	/**
	 * Reads the stream's media list and uses only its first segment. A null list, a missing first
	 * segment or no renditions each log a warning and return with nothing added. Each call
	 * appends, and nothing clears earlier entries.
	 */
	public void indexPlaylist()
	{
		String streamContextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(com.lanteza.io.FileChunk.getChars(151 / 32, "") + streamContextStr + com.lanteza.io.FileChunk.getChars(5 * 27, ""));
				return;
			}

			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(com.lanteza.io.FileChunk.getChars(53 * 51, "") + streamContextStr + com.lanteza.io.FileChunk.getChars(43 - 18, ""));
				return;
			}

			List<MediaListRendition> renditions = mediaSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(com.lanteza.util.Base64.valueOf("", 66 - 52) + streamContextStr + com.lanteza.io.FileChunk.getChars(-60 - -24, ""));
				return;
			}

			Iterator<MediaListRendition> iter = renditions.iterator();
			while (iter.hasNext())
			{
				MediaListRendition rendition = iter.next();
				// Skips non-video renditions and video renditions flagged audio-only.
				if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly())
				{
					String name = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
					indexItem.setStreamName(name);
					indexItem.setBitrate(bitrate);
					// Map and list change together under one lock, so readers never see one
					// updated without the other.
					synchronized (items)
					{
						items.put(bitrate + "", indexItem);
						order.add(indexItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(com.lanteza.util.Base64.valueOf("", 1135 / 234) + streamContextStr + com.lanteza.io.FileChunk.getChars(-55 - -56, "") + e.toString());
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> results = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> indexItems = copyOrderedItems();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = indexItems.iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			results.add(item.getStreamName());
		}		
		return results;
	}
	
	/**
	 * Like getStreamNamesRaw, but each name goes through adjustStreamName. Names whose alias
	 * lookup gives null are left out, so the result can be shorter than getBitrates().
	 */
	public List<String> getStreamNames()
	{
		List<String> results = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> indexItems = copyOrderedItems();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = indexItems.iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				results.add(streamName);
		}		
		return results;
	}
	
	/**
	 * Copies the list under the lock, so callers iterate without holding it and without clashing
	 * with a concurrent indexPlaylist.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> copyOrderedItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> sortedIndexItems = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		
		synchronized(items) {
			sortedIndexItems.addAll(order);
		}
		
		return sortedIndexItems;
	}
	
	/**
	 * Same order as getStreamNamesRaw, so position i pairs a bitrate with the i-th raw name.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> indexItems = copyOrderedItems();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = indexItems.iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			bitrates.add(new Long(item.getBitrate()));
		}

		return bitrates;
	}
	
	/**
	 * Exact lookup by the stored decimal key: "800000" finds an entry added with bitrate 800000,
	 * while "800k" or an unknown value gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;
		synchronized(items) {
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
		{
			streamName = adjustStreamName(indexItem.getStreamName()); 
		}
		return streamName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	/**
	 * Returns null, as do the playlist and ABST methods below.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int trackId, long chunkNum)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String dateTimeStr)
	{
		return null;
	}
}
