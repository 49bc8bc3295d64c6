/*
 * Builds a Smooth Streaming live playlist from a named media list, and looks up PlayReady key info
 * for a stream. parseLivePlaylist parses the media list through MediaListUtils and reads the
 * renditions of its first segment in two passes. Audio renditions set the playlist's audio stream
 * name and bitrate; then each video rendition becomes an entry keyed by its total bitrate. The
 * playlist is created lazily by whichever rendition reaches that point first, and only that
 * rendition sets the playlist-level bitrate and type fields. getEncInfo reads a key file under the
 * application instance's stream key path and returns it only when complete, while the public
 * constants hold XML fragments and brace-delimited placeholder tokens.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
    /**
     * A manifest document with a root element and no stream indexes.
     */
    public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
    public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
    public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";

	/**
	 * Matches the literal attribute text Index="0" as it appears in a quality level element.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns either a complete PlayReadyKeyInfo or null, where null covers a missing key file, a
	 * null parse result and an incomplete key.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String name)
	{
		PlayReadyKeyInfo keyInfo = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The key file sits directly in the stream key directory, named by the stream name
		// followed by a fixed suffix.
		File keyInfoFile = new File(streamKeyPath + "/" + name + Base64.valueOf("", 8 - 49));
		if (keyInfoFile.exists())
		{
			keyInfo = PlayReadyUtils.parseKeyFile(keyInfoFile, FileChunk.getChars(-54 - 29, ""));
		}
		// An incomplete key is dropped so callers never receive partial key data.
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;
		return keyInfo;
	}

	
    /**
     * Returns null when the media list is missing, has no first segment or no renditions, or when
     * no audio or video rendition resolves to a name. If an exception is thrown midway, the
     * playlist built up to that point is returned.
     */
    public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String mediaListName, String listType, IHTTPStreamerSession httpSession)
    {
    	SmoothStreamingLivePlaylist livePlaylist = null;
    	
    	IApplicationInstance appInstance = appContext.getAppInstance();
    	
        // Used only in log messages; for example, application "live", instance "_definst_", type
        // "smil" and name "x" give "live/_definst_/smil:x".
        String fullMediaListName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + listType + ":" + mediaListName; 

    	try
    	{
    		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListName, listType, httpSession);
    		if (mediaList == null)
    		{
            	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(-4 - 4, "") + fullMediaListName + FileChunk.getChars(68 - 7, ""));
    		}
    		else
    		{
	        	MediaListSegment firstSegment = mediaList.getFirstSegment();
	        	if (firstSegment == null)
	        	{
	        		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.valueOf("", -56 - -54) + fullMediaListName + FileChunk.getChars(-1 - -35, ""));
	        	}
	        	else
	        	{
	        		List<MediaListRendition> renditions = firstSegment.getRenditions();
	        		// An empty rendition list is logged, and the method then returns null.
	        		if (renditions.size() <= 0)
	        		{
	        			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(531 / 174, "") + fullMediaListName + Base64.valueOf("", 31 * 21));
	        		}
	        		else
	        		{
		        		// Audio pass: each qualifying audio rendition overwrites the audio stream
		        		// name and bitrate, so the last one in list order wins.
		        		for(MediaListRendition rendition:renditions)
		        		{
		        			if (rendition.getType() == IVHost.CONTENTTYPE_AUDIO && !rendition.isWowzaAudioOnly())
		        			{
		        			    String SMIL_EXT = Base64.valueOf("%9~", -41 - 15);
		    		        	String name = rendition.getName();
		    		        	// The total bitrate as decimal text, e.g. 128000 becomes "128000";
		    		        	// it serves as the audio bitrate here and as the entry key in the
		    		        	// video pass.
		    		        	String entryName = rendition.getBitrateTotal()+"";

		    		        	MediaListRendition mediaListRendition = rendition;

		    		        	// The cast requires the concrete ApplicationInstance; a
		    		        	// ClassCastException would be caught by the outer catch. A null
		    		        	// resolved name skips the rendition.
		    		        	name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
		    		            if (name != null)
		    		            {
		    		    	        String[] streamParts = ModuleUtils.decodeStreamExtension(name, SMIL_EXT);
		    		    	        String streamName = streamParts[0];
		    		    	        String streamExt = streamParts[1];

		    		    	        String queryStr = "";

		    		    	        // When the marker substring is present, any '?' stays part of
		    		    	        // the stream name; otherwise "myStream?x=1" splits into
		    		    	        // streamName "myStream" and queryStr "x=1".
		    		    	        boolean bliveFull = streamName.indexOf(Base64.valueOf("", 11 * 29)) >= 0;
		    		    	        
		    		    	        int qstridx = streamName.indexOf("?");
		    		    	        if (!bliveFull && qstridx >= 0)
		    		    	        {
		    		    	        	queryStr = streamName.substring(qstridx + 1);
		    		    	        	streamName = streamName.substring(0, qstridx);
		    		    	        }
		    		    	        
		    		    	        // only the rendition that creates the playlist sets its bitrate info
		    		    	        boolean addBitRateInfo = false;
		    		    	        // Only the first rendition to reach this point, audio or
		    		    	        // video, creates the playlist and sets its bitrate fields.
		    		    	        if(livePlaylist == null)
		    		    	        {
		    		    	        	addBitRateInfo = true;
		    		    	        	livePlaylist = new SmoothStreamingLivePlaylist();
		    		    	        }
		    		    	        livePlaylist.setAudioStreamName(streamName);
		    		    	        livePlaylist.setAudioBitrate(entryName);
		    		    	        
		    		    	        if(addBitRateInfo)
		    		    	        {
		    		    	        	livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
		    		    	        	livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
		    		    	        	livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
		    		    	        	livePlaylist.setEntryType(mediaListRendition.getType());
		    		    	        }
		    		            }

		        			}
		        		}
	        					        		
		            	// Video pass, run after the audio pass, so if an audio rendition created
		            	// the playlist, no video rendition sets the playlist-level bitrate fields.
		            	for(MediaListRendition rendition:renditions)
		            	{
		        			if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO)
		        				continue;
		        			
	    		        	String SMIL_EXT = FileChunk.getChars(85 + 124, "7>%");
	    		        	String name = rendition.getName();
	    		        	String entryName = rendition.getBitrateTotal()+"";
		        			
		    		        int bitRate = 0;
		    		        try
		    		        {
		    		        	// bitRate stays 0 if the text does not parse as an int; the
		    		        	// failure is ignored.
		    		        	bitRate = Integer.parseInt(entryName);
		    		        }
		    		        catch(Exception e)
		    		        {}

	    		        	String playlistName = "";
	    		        	MediaListRendition mediaListRendition = rendition;
		    		        
	    		            // As in the audio pass, a null resolved alias skips this rendition
	    		            // without creating an entry.
	    		            name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
	    		            if (name != null)
	    		            {
		    		    	    String[] streamParts = ModuleUtils.decodeStreamExtension(name, SMIL_EXT);
		    		    	    String streamName = streamParts[0];
		    		    	    String streamExt = streamParts[1];
		
		    		    	    String queryStr = "";

		    		    	    // Same query split rule as the audio pass: the query is cut off
		    		    	    // only when the marker substring is absent.
		    		    	    boolean bliveFull = streamName.indexOf(Base64.valueOf("9+*", 662 / 213)) >= 0;
		    		    	    int qstridx = streamName.indexOf("?");
		    		    	    if (!bliveFull && qstridx >= 0)
		    		    	    {
		    		    	    	queryStr = streamName.substring(qstridx + 1);
		    		    	    	streamName = streamName.substring(0, qstridx);
		    		    	    }
		    		    	    
	    		    	        // only the rendition that creates the playlist sets its bitrate info
	    		    	        boolean addBitRateInfo = false;
	    		    	        if(livePlaylist == null)
	    		    	        {
	    		    	        	addBitRateInfo = true;
	    		    	        	livePlaylist = new SmoothStreamingLivePlaylist();
	    		    	        }

	    		    	        // Entries are keyed by total bitrate, so a second video rendition
	    		    	        // at the same bitrate, e.g. two at 800000, is logged and dropped,
	    		    	        // and the first is kept.
	    		    	        if(livePlaylist.contains(entryName))
	    		    	        {
	    		    	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.valueOf("", 116 / 31) + fullMediaListName + Base64.valueOf("", 43 * 55) + entryName);
	    		    	        }
	    		    	        else
	    		    	        {
		    		    	        // The entry carries the bitrate both as text and as a number,
		    		    	        // together with the rendition's total, audio and video
		    		    	        // bitrates and content type.
		    		    	        SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
		    		    	        playlistEntry.setBitrate(entryName);
		    		    	        playlistEntry.setPlaylistBitrate(entryName);
		    		    	        playlistEntry.setStreamName(streamName);
		    		    	        playlistEntry.setStreamExt(streamExt);
		    		    	        playlistEntry.setBitrateNum(bitRate); 
		    		    	        
		    		    	        playlistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
		    		    	        playlistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
		    		    	        playlistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
		    		    	        playlistEntry.setEntryType(mediaListRendition.getType());

		    		    	        if(addBitRateInfo)
		    		    	        {
		    		    	        	livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
		    		    	        	livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
		    		    	        	livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
		    		    	        	livePlaylist.setEntryType(mediaListRendition.getType());
		    		    	        }
		    		    	        // Stored under the bitrate text, the same key that the
		    		    	        // contains check above tests.
		    		    	        livePlaylist.put(entryName, playlistEntry);
	    		    	        }
	    		            }
		            	}
	        		}
	        	}
    		}
    	}
    	catch(Exception e)
    	{
        	// Any exception in parsing or alias resolution is logged with the list name, and
        	// livePlaylist is returned as far as it was built.
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.valueOf("", 122 + 95) + fullMediaListName + Base64.valueOf("", 37 * 13) + e.toString());
    	}
    	
    	return livePlaylist;
    }


}
