/*
 * Builds a Smooth Streaming index for one stream and serves its manifest text and media fragments.
 * init must run first: it sets the application context and session, picks the media version every
 * entry is opened with, and decides whether PlayReady encryption applies. Video and audio entries
 * added through addVideoEntry and addAudioEntry go into shared maps, and videoOrder, primaryVideo
 * and primaryAudio track them. indexFile opens the entries, drops those that fail, and re-keys the
 * survivors by bitrate. getPlaylistStr and getFragment then read the rebuilt maps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{	
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;

	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
  
	/**
	 * Keyed by the caller's key until indexFile runs, then by a bitrate string; getFragment and
	 * getPlaylistStr use these keys as track identifiers.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>(); 
	/**
	 * Keys in the order addVideoEntry received them, because a HashMap keeps no order; indexFile
	 * walks this list to choose primaryVideo and to decide which entry wins a bitrate clash.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the first video entry added, and after indexFile the first surviving one;
	 * getPlaylistStr takes the duration, fragment list and play range from this entry.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	/**
	 * Application name, instance name and stream name joined together; it is built in init and is
	 * part of the log line written when PlayReady is set up.
	 */
	protected String contextStr = "";

	/**
	 * Defaults used when no property overrides them; the major version chooses between the two
	 * manifest layouts in getPlaylistStr (2 or more, or less), and both values are passed to every
	 * entry's open.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Non-null only when init ended with complete key info, and in that case both encryptors below
	 * are set as well.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
		
	/**
	 * Stored by init; getPlaylistStr reads each entry's own play start and duration instead of
	 * these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Stays -1 until setIndexVideoStartTimecode is called; this class only stores and returns the
	 * value.
	 */
	protected long indexVideoStartTimecode = -1;
	

	/**
	 * Serializes getFragment, so only one thread at a time looks up an entry and asks it for a
	 * fragment.
	 */
	protected Object fragLock = new Object();
	
	/**
	 * Always a one-element list holding streamName, which is still null if init has not run.
	 */
	public List<String> getStreamNames()
	{
		List<String> lstStreamNames = new ArrayList<String>();
		lstStreamNames.add(streamName);
		return lstStreamNames;
	}


	/**
	 * Sets up the shared state that indexFile and the entries rely on, and must be called before
	 * either of them.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
		
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties props = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		// Application-context properties are read first and application-instance properties
		// second, so an instance setting wins; each read falls back to the value already held,
		// which ends at the field defaults of 2 and 1.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.valueOf("", 38),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.getChars(3,""),smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.valueOf("", -39),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.valueOf("", 5),smoothStreamingMediaMinorVersion);
		
		// Built before setPlayReadyKeyInfo is called, because the log line written there includes
		// it.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// When no key info is found, a blank PlayReadyKeyInfo is passed on instead, so the module
		// hook below can still fill it in.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		
		// The session is cast without a check, so a session of any other type throws a
		// ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession,encInfo);
		
		// Incomplete key info is discarded, so the stream is served without encryption and no
		// encryptors are created.
		if (!encInfo.isComplete())
			encInfo = null;
		
		setPlayReadyKeyInfo(encInfo);
	}

	/**
	 * With a null argument only the key info field is cleared, and any encryptors created earlier
	 * stay as they were.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			// Audio and video each get their own encryptor instance, both initialised from the
			// same key info.
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 5)+contextStr+FileChunk.getChars(5,"")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.getChars(116,"")+playReadyKeyInfo.getKeyIdAsString());
		}
	}

   
	/**
	 * Links the entry back to this index and marks it as video; the first key added becomes
	 * primaryVideo.
	 */
	protected void addVideoEntry(String key,HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(key, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		// A repeated key replaces the map value but is appended to videoOrder a second time.
		videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}

	/**
	 * Audio entries have no order list, so only the first key added is remembered, as
	 * primaryAudio.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(key, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}
	
	
    /**
     * Opens every video entry and the primary audio entry, drops the entries that fail, and
     * rebuilds both maps keyed by bitrate before numbering the entries. It returns at once when no
     * entries exist.
     */
    public void indexFile()
    {
		int audioEntryCnt = audioEntries.size();
		int videoEntryCnt = videoEntries.size();
		if (audioEntryCnt == 0 && videoEntryCnt == 0)
			return;

		// The primary audio entry is fetched before the maps are rebuilt, because primaryAudio is
		// reset below.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		List<String> removeKeys = new ArrayList<String>();

		Set<String> keys = videoEntries.keySet();
		
		for(String key : keys)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			// Opening may clear the entry's video flag, and entries whose flag is cleared are
			// collected here and removed after the loop, which avoids changing the key set while
			// iterating it.
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeKeys.add(key);
		}

		if(removeKeys.size() > 0)
		{
			for(String key : removeKeys)
				videoEntries.remove(key);

			primaryVideo = null;
			// The new primaryVideo is the earliest key in videoOrder that survived; if none did,
			// it stays null.
			for(String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		
		// The unchecked cast requires the application context to be the Smooth Streaming type.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// re-key the audio entry by its bitrate
		if (audioEntry != null)
		{
			// The replacement map holds at most the primary audio entry, so every other audio
			// entry that was added is dropped from the index here.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			String key;
			indexEntry(audioEntry);
			// When the entry fails to open as audio, or reports no positive bitrate, audioEntries
			// ends up empty and primaryAudio stays null.
			if (audioEntry.isAudio())
			{
				int mediaInfoBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (mediaInfoBitrate > 0)
				{
					// Example: media bitrate 128000, entry bitrate 0 and playlist bitrate "96000"
					// give the key "96000" when SMIL bitrates are enabled, and "128000" otherwise.
					key = mediaInfoBitrate+"";
					
					String playlistBitrate = null;
					// A positive entry bitrate takes priority over the playlist bitrate string.
					if (audioEntry.getEntryBitrateAudio() > 0)
				    	playlistBitrate = audioEntry.getEntryBitrateAudio()+"";
					else if (audioEntry.getPlaylistBitrate() != null)
						playlistBitrate = audioEntry.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
						key = playlistBitrate;
					
				    newAudioEntries.put(key, audioEntry);
				    if (primaryAudio == null)
				        primaryAudio = key;
				}
			}
			audioEntries = newAudioEntries;
		}
		
		// Video entries are re-keyed in videoOrder order, with the same key rule as audio.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		
		// Keys of removed entries are still in videoOrder and are skipped by the null check; when
		// two entries share a bitrate key, the later one replaces the earlier one in the map.
		for(String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			if (videoEntry == null)
				continue;
			int mediaInfoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			// Entries without a positive media bitrate are left out of the rebuilt map.
			if (mediaInfoBitrate <= 0)
				continue;
			
			key = mediaInfoBitrate+"";

			String playlistBitrate = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
		    	playlistBitrate = videoEntry.getEntryBitrateVideo()+"";
			else if (videoEntry.getPlaylistBitrate() != null)
				playlistBitrate = videoEntry.getPlaylistBitrate();
			
			
			if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
				key = playlistBitrate;
			
			newVideoEntries.put(key, videoEntry);
		    if (primaryVideo == null)
		        primaryVideo = key;
		}
		videoEntries = newVideoEntries;

		// Numbering runs last, so the indexes match the final bitrate-keyed maps.
		setEntryIndexes(); 
    }
    
	
	/**
	 * Numbers the video entries from 0 and the audio entries from 0, separately, in HashMap
	 * iteration order rather than in videoOrder.
	 */
	private final void setEntryIndexes()
	{
		Iterator<String> it = null;
		
		int idx = 0;
		it = videoEntries.keySet().iterator();
		while(it.hasNext())
			videoEntries.get(it.next()).setIndex(idx++);
		
		idx = 0;
		it = audioEntries.keySet().iterator();
		while(it.hasNext())
			audioEntries.get(it.next()).setIndex(idx++);
	}

    
    /**
     * Opens the entry with this index's session, application instance and media version; indexFile
     * ignores the result and checks the entry's video or audio flag instead.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	return entry.isOpen();
    }


    /**
     * Returns a new set built from both maps, so an entry present in both maps appears only once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
        Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
        allEntries.addAll(videoEntries.values());
        allEntries.addAll(audioEntries.values());
    	return allEntries;
    }
    
    
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
    	Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = allEntries.iterator();
    	while(it.hasNext())
    	{
    		// Exceptions are caught for each entry, so one failure does not stop the remaining
    		// entries from closing.
    		try{ it.next().close(); }catch(Exception e) {}
    	}
    	allEntries.clear();
    }

    /**
     * Does nothing in this class.
     */
    public void open()
    {
    	
    }

    
    /**
     * Builds the manifest text from the primary video and audio entries: a header with the media
     * version and overall duration, then one stream block per media type with its quality levels
     * and fragment durations, then an optional protection block.
     */
    public String getPlaylistStr()
    {
    	HTTPStreamerSmoothStreamerIndexEntry entryVideo = null;
    	HTTPStreamerSmoothStreamerIndexEntry entryAudio = null;

    	SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
    	SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
    	PlayReadyMediaInfo playReadyMediaInfo = null;

    	StringBuffer sb = new StringBuffer();
    	sb.append(Base64.valueOf("", -53));
    	
    	long durationFirstVideo = 0;
    	// Expects primaryVideo to name an entry in the map; if the key were missing, entryVideo
    	// would be null here.
    	if (videoEntries.size() > 0)
    	{
    		entryVideo = videoEntries.get(primaryVideo);
    		// An entry that decrypts PlayReady content contributes no protection info.
    		if (entryVideo.getPlayReadyMediaInfo() != null)
    		{
    			playReadyMediaInfo = entryVideo.getPlayReadyMediaInfo();
    			if (entryVideo.isPlayReadyDecrypt())
    				playReadyMediaInfo = null;
    		}
			mediaInfoVideo = entryVideo.getMediaInfoVideo();
			long duration = mediaInfoVideo.getVideoTrackDuration();
			long playStart = entryVideo.getPlayStart();
			long playDuration = entryVideo.getPlayDuration();
			// Example: with a play window set and fragments from timecode 10000000 up to a last
			// fragment with endTimecode -1 and a track duration of 60000000, the duration becomes
			// 60000000 - 10000000 = 50000000.
			if (playStart > 0 || playDuration > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = entryVideo.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag f1 = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag f2 = videoFrags.get(videoFrags.lastKey());
					long endTimecode = f2.endTimecode<0?duration:f2.endTimecode;
					duration = endTimecode - f1.timecode;
				}
			}
			if (duration > durationFirstVideo)
				durationFirstVideo = duration;
    	}

    	long durationFirstAudio = 0;
    	if (audioEntries.size() > 0)
    	{
    		// This block runs after the video block, so the audio entry's protection info replaces
    		// the video entry's, and an audio entry that decrypts clears it.
    		entryAudio = audioEntries.get(primaryAudio);
    		if (entryAudio.getPlayReadyMediaInfo() != null)
    		{
    			playReadyMediaInfo = entryAudio.getPlayReadyMediaInfo();
    			if (entryAudio.isPlayReadyDecrypt())
    				playReadyMediaInfo = null;
    		}
    		mediaInfoAudio = entryAudio.getMediaInfoAudio();
			long duration = mediaInfoAudio.getAudioTrackDuration();
			long playStart = entryAudio.getPlayStart();
			long playDuration = entryAudio.getPlayDuration();
			if (playStart > 0 || playDuration > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = entryAudio.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag f1 = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag f2 = audioFrags.get(audioFrags.lastKey());
					long endTimecode = f2.endTimecode<0?duration:f2.endTimecode;
					duration = endTimecode - f1.timecode;
				}
			}
			if (duration > durationFirstAudio)
				durationFirstAudio = duration;
    	}
    	
		// The header carries the longer of the two durations.
		long firstTrackDuration = durationFirstAudio;
		if (firstTrackDuration < durationFirstVideo)
			firstTrackDuration = durationFirstVideo;

		sb.append(FileChunk.getChars(1,"")+smoothStreamingMediaMajorVersion+Base64.valueOf("", 175)+smoothStreamingMediaMinorVersion+FileChunk.getChars(177,"")+firstTrackDuration+Base64.valueOf("", 82)+"\n");

		if (entryAudio != null)
		{
			// Each part of the play range is added only when its value is positive; when neither
			// is, a default text takes the place of the range.
			String playRange = "";
			long playStart = entryAudio.getPlayStart();
			long playDuration = entryAudio.getPlayDuration();
			if (playStart > 0)
			{
				if (playRange.length() > 0)
					playRange += Base64.valueOf("", 1425);
				playRange += FileChunk.getChars(245,"")+playStart;
			}

			if (playDuration > 0)
			{
				if (playRange.length() > 0)
					playRange += FileChunk.getChars(5,"");
				playRange += FileChunk.getChars(109,"")+playDuration;
			}

			
			if (playRange.length() > 0)
				playRange = Base64.valueOf("", 295)+playRange;
			else
				playRange = Base64.valueOf("", 72);
			               
			// The stream block carries the primary audio entry's fragment count and the number of
			// audio quality levels.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.getChars(4,"")+entryAudio.getAudioFrags().size()+Base64.valueOf("", 68)+audioEntries.size()+Base64.valueOf("", 1755)+FileChunk.getChars(95,"")+FileChunk.getChars(56,"")+playRange+Base64.valueOf("", 15)+"\n");
			else
				sb.append(Base64.valueOf("", -102)+entryAudio.getAudioFrags().size()+FileChunk.getChars(66,"")+Base64.valueOf("", 1)+FileChunk.getChars(-41,"")+playRange+Base64.valueOf("", 2385)+"\n");
				
			// One quality line is written per audio entry, named by its map key, which after
			// indexFile is a bitrate string.
			Iterator<String> it = audioEntries.keySet().iterator();
			while(it.hasNext())
			{
				String entryName = it.next();
				
				SmoothStreamingMediaInfoAudio miAudio = audioEntries.get(entryName).getMediaInfoAudio();
				String formatStr = "";
				// The wave format bytes are written as hex, under an attribute name that depends
				// on the major version.
				if (miAudio.getAudioWaveFormatEx() != null)
				{
					String aName = smoothStreamingMediaMajorVersion>=2?FileChunk.getChars(28,""):FileChunk.getChars(1357,"");
					formatStr = " "+aName+FileChunk.getChars(37,"")+BufferUtils.encodeHexString(miAudio.getAudioWaveFormatEx())+"";
				}
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = miAudio.getAudioFourCC();
					sb.append(Base64.valueOf("", -30)+entryName+Base64.valueOf("", -14)+fourCC+FileChunk.getChars(57,"")+miAudio.getAudioSamplingRate()+Base64.valueOf("", 92)+miAudio.getAudioChannels()+Base64.valueOf("", -59)+miAudio.getAudioBitsPerSample()+Base64.valueOf("", -44)+miAudio.getAudioPacketSize()+FileChunk.getChars(191,"")+miAudio.getAudioTag()+""+formatStr+Base64.valueOf("", 3)+"\n");
				}
				else
					sb.append(Base64.valueOf("", 61)+entryName+""+formatStr+FileChunk.getChars(-33,"")+"\n");	
			}
			
			// Each fragment after the first writes the gap from the previous timecode. Example:
			// timecodes 0, 20 and 41, last endTimecode -1 and track duration 60 give 20, 21, then
			// 60 - 41 = 19. A single fragment writes only its own duration.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = entryAudio.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long frag_timecode = -1;
				Iterator<Long> fragsIt = audioFrags.keySet().iterator();
				while (fragsIt.hasNext())
				{
					long duration = 0;
					Long timecodeKey = fragsIt.next();
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(timecodeKey);
					if (timecodeKey.equals(audioFrags.firstKey()))
					{
						frag_timecode = frag.timecode;
					}
					else
					{
						duration = frag.timecode - frag_timecode;
						frag_timecode = frag.timecode;
						sb.append(Base64.valueOf("", 4)+duration+FileChunk.getChars(5,"")+"\n");
					}
	
					if (timecodeKey.equals(audioFrags.lastKey()))
					{
						// The last fragment's duration comes from its end timecode when that is
						// positive, and otherwise from the primary audio track duration.
						if (frag.endTimecode > 0)
							duration = frag.endTimecode - frag_timecode;
						else
							duration = mediaInfoAudio.getAudioTrackDuration() - frag_timecode;
						// A negative result is written as 0.
						if (duration < 0)
							duration = 0;
						sb.append(FileChunk.getChars(3355,"")+duration+FileChunk.getChars(3,"")+"\n");
					}
				}
			}
			sb.append(Base64.valueOf("", 20));
		}
		
		if (entryVideo != null)
		{
			// Finds the quality with the most pixels (width times height) and takes its display
			// size from the same entry; on a tie, the entry met first keeps the place.
			int maxWidth = 0,maxHeight = 0;
			int maxDisplayWidth = 0, maxDisplayHeight = 0;
			int pixels = 0;
			Iterator<String> it = videoEntries.keySet().iterator();
			while(it.hasNext())
			{
				SmoothStreamingMediaInfoVideo miVideo = videoEntries.get(it.next()).getMediaInfoVideo();
				int p = miVideo.getVideoWidth() * miVideo.getVideoHeight();
				if (p > pixels)
				{
					pixels = p;
					maxWidth = miVideo.getVideoWidth();
					maxHeight = miVideo.getVideoHeight();
					maxDisplayWidth = miVideo.getDisplayWidth();
					maxDisplayHeight = miVideo.getDisplayHeight();
				}
			}
			
			// The play range is built the same way as for audio, but from the video entry's
			// values.
			String playRange = "";
			long playStart = entryVideo.getPlayStart();
			long playDuration = entryVideo.getPlayDuration();
			if (playStart > 0)
			{
				if (playRange.length() > 0)
					playRange += Base64.valueOf("", -63);
				playRange += FileChunk.getChars(40,"")+playStart;
			}

			if (playDuration > 0)
			{
				if (playRange.length() > 0)
					playRange += Base64.valueOf("", 48);
				playRange += FileChunk.getChars(3,"")+playDuration;
			}
			
			if (playRange.length() > 0)
				playRange = FileChunk.getChars(33,"")+playRange;
			else
				playRange = Base64.valueOf("", 4);
			
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.getChars(1677,"")+entryVideo.getVideoFrags().size()+Base64.valueOf("", -28)+videoEntries.size()+FileChunk.getChars(3,"")+maxWidth+FileChunk.getChars(4,"")+maxHeight+Base64.valueOf("", 799)+maxDisplayWidth+FileChunk.getChars(144,"")+maxDisplayHeight+FileChunk.getChars(15,"")+FileChunk.getChars(5,"")+Base64.valueOf("", 2205)+playRange+Base64.valueOf("", 187)+"\n");
			else
				sb.append(Base64.valueOf("", 3355)+mediaInfoVideo.getVideoFourCC()+Base64.valueOf("", 16)+entryVideo.getVideoFrags().size()+Base64.valueOf("", 1449)+FileChunk.getChars(107,"")+Base64.valueOf("", -18)+playRange+FileChunk.getChars(3,"")+"\n");

			// Numbers the quality lines from 0 by walking the same map as setEntryIndexes; with
			// the map unchanged in between, both walks use the same order, so keyIdx equals each
			// entry's index.
			int keyIdx=0;
			Iterator<String> it2 = videoEntries.keySet().iterator();
			while(it2.hasNext())
			{
				String entryName = it2.next();

				SmoothStreamingMediaInfoVideo miVideo = videoEntries.get(entryName).getMediaInfoVideo();
				String codecPrivateData = "";
				// The codec private data is written as hex only when the entry has it.
				if(miVideo.getVideoCodecPrivateData() != null)
					codecPrivateData = Base64.valueOf("", 6)+BufferUtils.encodeHexString(miVideo.getVideoCodecPrivateData())+"";
				String videoFourCC = miVideo.getVideoFourCC();
				// for this FourCC use the codec id configured in the application context
				if(appContext != null && FileChunk.getChars(5,"").equals(videoFourCC))
					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				if (smoothStreamingMediaMajorVersion >= 2)
					sb.append(Base64.valueOf("", 10)+keyIdx+Base64.valueOf("", 455)+entryName+FileChunk.getChars(-66,"")+videoFourCC+FileChunk.getChars(215,"")+miVideo.getVideoWidth()+FileChunk.getChars(171,"")+miVideo.getVideoHeight()+""+codecPrivateData+FileChunk.getChars(34,"")+"\n");
				else
					sb.append(FileChunk.getChars(45,"")+entryName+Base64.valueOf("", -42)+videoFourCC+Base64.valueOf("", 110)+miVideo.getVideoWidth()+FileChunk.getChars(1121,"")+miVideo.getVideoHeight()+""+codecPrivateData+FileChunk.getChars(78,"")+"\n");	
				keyIdx++;
			}
			
			// Fragment durations follow the same rule as for audio, with the primary video track
			// duration as the fallback for the last fragment.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = entryVideo.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long frag_timecode = -1;
				Iterator<Long> fragsIt = videoFrags.keySet().iterator();
				while (fragsIt.hasNext())
				{
					long duration = 0;
					Long timecodeKey = fragsIt.next();
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(timecodeKey);
					if (timecodeKey.equals(videoFrags.firstKey()))
					{
						frag_timecode = frag.timecode;
					}
					else
					{
						duration = frag.timecode - frag_timecode;
						frag_timecode = frag.timecode;
						sb.append(Base64.valueOf("", 83)+duration+Base64.valueOf("", 4)+"\n");
					}
	
					if (timecodeKey.equals(videoFrags.lastKey()))
					{
						if (frag.endTimecode > 0)
							duration = frag.endTimecode - frag_timecode;
						else
							duration = mediaInfoVideo.getVideoTrackDuration() - frag_timecode;

						if (duration < 0)
							duration = 0;
						sb.append(Base64.valueOf("", -45)+duration+FileChunk.getChars(64,"")+"\n");
					}
				}
			}
			sb.append(Base64.valueOf("", 6));
		}
		
		// Protection info taken from the entries takes priority, and its extra data bytes are
		// Base64-encoded into the block.
		if (playReadyMediaInfo != null)
		{
			String systemId = "";
			
			String systemIDStr = playReadyMediaInfo.getSystemIdAsString();
			if(systemIDStr != null)
				systemId = Base64.valueOf("", 73)+systemIDStr+"";
			
			String extraData = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if (extraDataBytes != null)
				extraData = Base64.encodeBytes(extraDataBytes, 8);
			
			sb.append(FileChunk.getChars(93,""));
			sb.append(FileChunk.getChars(95,"")+systemId+""+extraData+FileChunk.getChars(27,"")+"\n");
			sb.append(Base64.valueOf("", 189));
		}
		else if(playReadyKeyInfo != null)
		{
			// When no entry supplied protection info, the protection header of the key info from
			// init is written instead.
			String protectionHeader = "";
			byte[] phBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (phBytes != null)
				protectionHeader = Base64.encodeBytes(phBytes, 8);
			sb.append(Base64.valueOf("", 77));
			sb.append(Base64.valueOf("", 6)+protectionHeader+FileChunk.getChars(1479,"")+"\n");
			sb.append(FileChunk.getChars(79,""));
		}
		
		sb.append(Base64.valueOf("", 39));
		return sb.toString();
    }
    
    public String getTitleStr()
    {
    	return titleStr;
    }
    
    public void setTitleStr(String titleStr)
    {
    	this.titleStr = titleStr;
    }

    
    
    /**
     * Looks up an entry by the decimal text of trackId, so a lookup after indexFile succeeds only
     * when trackId equals a bitrate key. It returns null for an unknown key or for a track type
     * that is neither audio nor video.
     */
    public PacketFragmentList getFragment(int trackType,int trackId,long timecode, boolean throwException)
    {
    	PacketFragmentList fragment = null;
 		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
 		synchronized(fragLock)
 		{
            // track type 8 is audio, 9 is video
            if (trackType == IVHost.CONTENTTYPE_AUDIO)
            {
            	indexEntry = audioEntries.get(trackId+"");
            	if (indexEntry != null)
            		fragment = indexEntry.getAudioFragment(timecode, throwException);
            }
            else if (trackType == IVHost.CONTENTTYPE_VIDEO)
            {
            	indexEntry = videoEntries.get(trackId+"");
            	if (indexEntry != null)
            		fragment = indexEntry.getVideoFragment(timecode, throwException);
             }        
 		}
    	return fragment;
    }
    
    public IHTTPStreamerSession getHttpStreamerSession()
    {
    	return httpStreamerSession;
    }

    public String getStreamName()
    {
    	return streamName;
    }
    
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}


	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}
}
