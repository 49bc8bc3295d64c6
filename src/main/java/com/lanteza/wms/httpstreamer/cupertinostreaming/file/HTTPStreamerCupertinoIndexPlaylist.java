/*
 * Builds a master playlist from a parsed media list. indexFile parses the list and takes the
 * renditions of its first segment. For each video-type rendition it makes a PlaylistNode, appends
 * it to playlistNodes (kept in rendition order) and stores it in nodesByBitrate. The name, bitrate
 * and size getters read those two collections. getPlaylistStr writes header lines, then for each
 * node an entry line with bitrate, codecs and resolution, followed by a chunklist line built from
 * a template. Until indexFile has run, both collections are empty, so the getters return empty
 * lists and getPlaylistStr writes only the header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Per-rendition data copied from a MediaListRendition in indexFile. A width or height of 0
	 * means the size is unknown. playStart 0 and playDuration -1 mean unset, because
	 * getPlaylistStr adds these values only when they are positive.
	 */
	class PlaylistNode {

		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart=0;
		long playDuration = -1;

		/**
		 * Debug text listing every field; the codecs part goes through getCodecsStr, so it may
		 * show the combined audio and video value.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(31 * 17, ""));
			sb.append(Base64.valueOf("", 72 + 116)+name+Base64.valueOf("", 36 - 17));
			sb.append(Base64.valueOf("", 35 * 41)+bitrate+FileChunk.getChars(648 / 203, ""));
			sb.append(Base64.valueOf("", 23 * 7)+audioOnly+Base64.valueOf("", 51 * 39));
			sb.append(FileChunk.getChars(43 * 63, "")+width+Base64.valueOf("", 55 * 13));
			sb.append(FileChunk.getChars(47 * 39, "")+height+FileChunk.getChars(52 - -9, ""));
			sb.append(FileChunk.getChars(447 / 122, "")+getCodecsStr(1)+FileChunk.getChars(114 - 55, ""));
			sb.append(Base64.valueOf("", 41 - 40)+audioCodecsStr+Base64.valueOf("", 1579 / 234));
			sb.append(FileChunk.getChars(7 + 109, "")+videoCodecsStr+"");
			
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
		
		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Resolves the codec text in priority order: an explicit codecsStr wins; otherwise, when
		 * both are present, video and audio are joined video-first with a separator; otherwise
		 * whichever one is present; otherwise null. Example: codecsStr null, video "v", audio "a"
		 * gives "v", the separator, then "a".
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+FileChunk.getChars(300 / 91, "")+audioCodecsStr;
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
		
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

	}

	/**
	 * playlistNodes fixes the output order, and nodesByBitrate serves lookups by bitrate; in this
	 * class only indexFile adds to them.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	Map<Long,PlaylistNode> nodesByBitrate = new HashMap<Long,PlaylistNode>();
	
	private long bufferSize = 65 * 1024;

	public HTTPStreamerCupertinoIndexPlaylist()
	{
	}


	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doEndList)
	{
	}

	/**
	 * Names exactly as stored, in playlist order, including any that adjustStreamName would drop.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> mappedStreamNames = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
		{
			mappedStreamNames.add(node.name);
		}
		
		return mappedStreamNames;
	}

	/**
	 * Each name passes through the inherited adjustStreamName, and null results are dropped, so
	 * this list can be shorter than getStreamBitrates and its positions need not match.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> adjustedStreamNames = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
		{
			String adjStreamName = adjustStreamName(node.name);
			if (adjStreamName != null)
				adjustedStreamNames.add(adjStreamName);
		}
		
		return adjustedStreamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(PlaylistNode node : playlistNodes)
		{
			bitrates.add(Long.valueOf(node.bitrate));
		}
		
		return bitrates;
	}

	/**
	 * Exact-bitrate lookup that returns null when no rendition matches; when bitrates repeat, the
	 * map holds the rendition indexed last.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		PlaylistNode node = nodesByBitrate.get(new Long(bitrate));
		if (node != null)
			streamName = node.name;
		
		return streamName;
	}
	
	/**
	 * itemNum is a position in playlist order; an index at or past the end, or a node of unknown
	 * size, gives 0.
	 */
	public int getItemWidth(int itemNum) 
	{
		int width = 0;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(itemNum);
			if (node != null)
				width = node.getWidth();
		}
		
		return width;
	}

	public int getItemHeight(int itemNum) 
	{
		int height = 0;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(itemNum);
			if (node != null)
				height = node.getHeight();
		}
		
		return height;
	}

	/**
	 * Returns false for an index at or past the end of the list.
	 */
	public boolean isAudioOnlyItem(int itemNum) 
	{
		boolean audioOnly = false;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(itemNum);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		
		return audioOnly;
	}

	/**
	 * Each failure case (no media list, no first segment, no renditions) is logged as a warning
	 * and adds nothing. Exceptions are caught and logged as errors, so nodes added before the
	 * failure stay in place.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Identifies the stream only in log messages; it joins application name, instance name,
		// extension and stream name.
		String indexKey = appInstance.getApplication().getName()+
				""+appInstance.getName()+
				""+streamExt+""+streamName;
		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);	
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(1402 / 212, "")+indexKey+FileChunk.getChars(19 * 17, ""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(-64 + 68, "")+indexKey+Base64.valueOf("", 49 * 31));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(371 / 56, "")+indexKey+Base64.valueOf("", 38 - -55));
					}
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							// Only renditions of type IVHost.CONTENTTYPE_VIDEO become nodes; the
							// audio-only flag is still read from such a rendition.
							if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;
							
							String name = rendition.getName();
							long bitrate = rendition.getBitrateTotal();
							boolean audioOnly = rendition.isWowzaAudioOnly();
							String codecsStr = rendition.getCodecId();
							String audioCodecsStr = rendition.getAudioCodecId();
							String videoCodecsStr = rendition.getVideoCodecId();
							int width = rendition.getWidth();
							int height = rendition.getHeight();
							
							
							PlaylistNode node = new PlaylistNode(name, bitrate, audioOnly);
							// The size is kept only when both dimensions are positive; otherwise
							// both stay 0 and the playlist entry omits resolution.
							if (width > 0 && height > 0)
							{
								node.setWidth(width);
								node.setHeight(height);
							}
							node.setCodecsStr(codecsStr);
							node.setAudioCodecsStr(audioCodecsStr);
							node.setVideoCodecsStr(videoCodecsStr);
							node.setPlayStart(rendition.getPlayStart());
							node.setPlayDuration(rendition.getPlayDuration());
							
							// The node is appended before the duplicate check, so a repeated
							// bitrate still yields two playlist entries. The map then keeps the
							// later node. Example: two renditions at 800000 produce two entries,
							// and getStreamNameByBitrate(800000) returns the second one's name.
							playlistNodes.add(node);

							Long bitrateKey = new Long(bitrate);
							
							if (nodesByBitrate.containsKey(bitrateKey))
								WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.valueOf("", 966 / 231)+indexKey+Base64.valueOf("", 27 * 19)+bitrateKey);
							
							nodesByBitrate.put(bitrateKey,node);
						}
					}			
				}			
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.getChars(35 * 43, "")+indexKey+Base64.valueOf("", 41 * 31) + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean applyChangeFilters)
	{
		StringBuffer sbPlaylist = new StringBuffer();
		// Without a cupertino application context, the defaults stay in force: EXTXVERSIONDEFAULT,
		// codec format 1 and a built-in chunklist name.
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		int extXversion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		int codecStringFormatId = 1;
		String chunklistName = FileChunk.getChars(-2 - -52, "");
		if (appContextCupertinoStreamer != null)
		{
			extXversion = appContextCupertinoStreamer.getExtXVersion();
			codecStringFormatId = appContextCupertinoStreamer.getCodecStringFormatId();
			appContextCupertinoStreamer.isFloatingPointDurations();
			chunklistName = appContextCupertinoStreamer.getChunklistName();
		}
		
		sbPlaylist.append(FileChunk.getChars(55 * 17, ""));
		// The version line is written only for a positive extXversion.
		if (extXversion > 0)
			sbPlaylist.append(Base64.valueOf("", 59 * 57).replace("",extXversion+"")+"\n");
		

		for(PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecs = node.getCodecsStr(codecStringFormatId);
			String bitrate = node.getBitrate()+"";

			// The codecs and resolution attributes are left out entirely when codecs are null or
			// the size is unknown.
			String codecsStrEntry = "";
			if (codecs != null)
				codecsStrEntry = Base64.valueOf("", 57 * 41)+codecs+"";
			
			String resolutionStrEntry = "";
			if (width > 0 && height > 0)
				resolutionStrEntry = FileChunk.getChars(24 + 69, "")+width+""+height;
			
			sbPlaylist.append(FileChunk.getChars(27 * 21, "")+node.bitrate+codecsStrEntry+resolutionStrEntry+"\n"); 
	         
			// The template is chosen by the inherited relativePlaylistPlaylists flag. A
			// placeholder is then replaced with chunklistName plus the bitrate, so each rendition
			// gets its own chunklist name, for example chunklistName, separator, "800000", suffix.
			String chunklistEntry = Base64.valueOf("", 765 / 185);
			if (relativePlaylistPlaylists)
				chunklistEntry = Base64.valueOf("", 1699 / 245);
			
			chunklistEntry = chunklistEntry.replace(Base64.valueOf("", 47 - -27),chunklistName+Base64.valueOf("", 7 * 9)+bitrate+Base64.valueOf("", 10 - -54));
	         
			// Play start and duration are spliced in through placeholders only when positive, so
			// the defaults 0 and -1 add nothing.
			if (node.getPlayStart() > 0)
			{
				String playStartVal = FileChunk.getChars(514 / 152, "").replace(Base64.valueOf("", 141 / 41),node.getPlayStart()+"");
				chunklistEntry = chunklistEntry.replace(Base64.valueOf("", 23 * 11),Base64.valueOf("", 19 * 15)+playStartVal);
			}
			
			if (node.getPlayDuration() > 0)
			{
				String playDurationVal = FileChunk.getChars(45 * 39, "").replace(FileChunk.getChars(58 - 36, ""),node.getPlayDuration()+"");
				chunklistEntry = chunklistEntry.replace(FileChunk.getChars(39 - -26, ""),FileChunk.getChars(-16 - 56, "")+playDurationVal);
			}
			
			// For audio-only nodes, a fixed substring is removed from the chunklist line.
			if (node.isAudioOnly())
				chunklistEntry = chunklistEntry.replace(FileChunk.getChars(-26 - 43, ""), "");
			
			sbPlaylist.append(chunklistEntry+"\n");
	    }
		
		return sbPlaylist.toString();
	}
	
}
