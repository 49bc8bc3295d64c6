/*
 * Provides the shared base for file-backed index objects that keep an ordered list of index items,
 * each covering a time range, and turn them into a media playlist text or into single chunks.
 * Callers run the long init with the application context and session, which stores the request
 * parameters and loads layered boolean settings, then add items through addIndexItem.
 * getPlaylistStr lazily loads the chunk duration target through the no-argument init, then makes
 * two passes over the items: one computes the target duration, the other writes key, duration and
 * URI lines per item. getChunk maps a chunk filename back to a one-based item position and leaves
 * filling to the subclass's fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered items; the item at position i is listed and served as chunk number i+1 by
	 * getPlaylistStr and getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk duration in milliseconds; getPlaylistStr divides it by 1000 for the playlist
	 * target, so the default 10000 gives 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has loaded chunkDurationTarget; clearing it makes that load
	 * happen once per index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Chooses the chunk file extension in getPlaylistStr; audio-only playlists may use a different
	 * mode derived from audioCodec.
	 */
	protected int streamMode = 1;
	/**
	 * Both bitrates default to -1 and getStreamBitrates adds them, so with neither set the
	 * reported value is -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * Read by the audio-only branch of getPlaylistStr to pick the stream mode.
	 */
	protected int audioCodec = IVHost.CODEC_AUDIO_AAC;
	protected int videoBitrate = -1;
	
	protected double duration = 0.0;	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	public HTTPStreamerCupertinoIndexBase()
	{
		
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		this.appContext = httpStreamerAppContext;
		this.appInstance = httpStreamerAppContext.getAppInstance();
	    this.streamExt = streamExt;
	    this.streamName = streamName;
	    this.httpStreamerSession = httpStreamerSession;
	    this.playStart = playStart;
	    this.playDuration = playDuration;
	    this.timedTextRequest = timedTextRequest;
	    
	    // Codec info starts as H.264 video and AAC audio until a subclass changes it; getCodecsStr
	    // builds from these objects.
	    this.codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
	    this.codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
	    
		WMSProperties appContextProps = httpStreamerAppContext.getProperties();
		WMSProperties appInstanceProps = this.appInstance.getProperties();
	    
		// Each read passes the current value as its default, so sources apply in order context,
		// instance, context, instance: the last source that defines a key wins, and the field
		// initializer stays when none does.
		relativePlaylistItems = appContextProps.getPropertyBoolean(Base64.valueOf("", -49), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.valueOf("", 353/92), relativePlaylistItems);
		relativePlaylistItems = appContextProps.getPropertyBoolean(FileChunk.getChars(833, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.valueOf("", -1), relativePlaylistItems);
		
		// Same layering as above, for the playlist-of-playlists flag.
		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(FileChunk.getChars(1653, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.valueOf("", 675), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(Base64.valueOf("", 1045), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.valueOf("", 334/69), relativePlaylistPlaylists);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}
	
	/**
	 * Resolves the play alias for the session, then splits an extension off with
	 * ModuleUtils.decodeStreamExtension; only the bare name is returned, the extension stays
	 * local. Returns null when alias resolution gives null.
	 */
	protected String adjustStreamName(String streamNameStr)
	{
		String ext = "";
		String extensionDelimiter = Base64.valueOf("", 209);
		streamNameStr = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamNameStr, this.httpStreamerSession);
		if (streamNameStr != null)
		{
			String[] streamNameString = ModuleUtils.decodeStreamExtension(streamNameStr, extensionDelimiter);
			streamNameStr = streamNameString[0];
			ext = streamNameString[1];
	
			// When the name contains the marker checked here, the second split below is skipped.
			boolean isSmil = streamNameStr.indexOf(Base64.valueOf("", 107)) >= 0;
			if (!isSmil)
			{
				int pos = streamNameStr.indexOf("");
				if (pos >= 0)
				{
					ext = streamNameStr.substring(pos+1);
					streamNameStr = streamNameStr.substring(0, pos);
				}
			}
			
		}

		return streamNameStr;
	}
	
	@Override
	public void close()
	{

	}

	@Override
	public void open()
	{

	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns the name exactly as given to init; getStreamNames gives the alias-resolved form
		// and returns an empty list when resolution yields null.
		List<String> list = new ArrayList<String>();
		list.add(this.streamName);
		return list;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		String streamName = adjustStreamName(this.streamName); 
		if (streamName != null)
			list.add(streamName);
		return list;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		// One entry only: the int sum of video and audio bitrate, widened to long.
		list.add((long)(this.videoBitrate+this.audioBitrate));
		return list;
	}
	
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String name, boolean doAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		// Chunk numbers are one-based, matching chunkIndex in getPlaylistStr, so number 1 reads
		// items.get(0); a number of 0 or below, or past the item count, returns null.
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
    	
		if (index > 0)
		{
	    	IHTTPStreamerCupertinoIndexItem item = null;
	    	if ((index-1) < this.items.size())
	    		item = this.items.get(index-1);
	    	
	    	if (item != null)
	    	{
	    		// The new chunk carries the requested number; the subclass fills its content from
	    		// the item.
	    		chunk = new LiveStreamPacketizerCupertinoChunk(index);
	    		fillChunk(item, chunk, doAudioOnly);
	    	}
		}
		
		return chunk;
	}
	
	/**
	 * Loads chunkDurationTarget from the context properties and the instance's HTTP streamer
	 * properties with the same alternating layering; getPlaylistStr calls this on every build, but
	 * the flag turns later calls into no-ops.
	 */
	public void init()
	{
		if (this.init)
		{
			WMSProperties appContextProps = this.appContext.getProperties();
			WMSProperties stmrProps = this.appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appContextProps.getPropertyInt(FileChunk.getChars(-1, ""), chunkDurationTarget);
			chunkDurationTarget = stmrProps.getPropertyInt(Base64.valueOf("", 7), chunkDurationTarget);
			chunkDurationTarget = appContextProps.getPropertyInt(FileChunk.getChars(-2, ""), chunkDurationTarget);
			chunkDurationTarget = stmrProps.getPropertyInt(Base64.valueOf("", -6), chunkDurationTarget);
			
			this.init = false;
		}
	}

	/**
	 * Builds encryption lines from the item's own enc info, not the index-level encInfo. Returns
	 * null when the item has none, when its method is not reported in playlists, or when a
	 * key-header method has no URL; that last case returns before the second branch is checked.
	 * When both header branches apply, the second branch's text replaces the first.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String keyTag = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					if (encURL == null)
						return keyTag;
					
					String attributesStr = "";
					
					// Optional attributes are appended in a fixed order: IV as hex, then key
					// format, then key format version, each only when present.
					byte[] iv = encInfo.getEncIVBytes();
					if (iv != null)
						attributesStr += Base64.valueOf("", 3127) + BufferUtils.encodeHexString(iv);
					
					if (encInfo.getEncKeyFormat() != null)
						attributesStr += Base64.valueOf("", 3087) + encInfo.getEncKeyFormat()+"";
					
					if (encInfo.getEncKeyFormatVersion() != null)
						attributesStr += Base64.valueOf("", 86) + encInfo.getEncKeyFormatVersion()+"";
					
					keyTag = FileChunk.getChars(3, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))+attributesStr+"\n";
					
					String headerStr = "";
					
					if (encURL.indexOf("") >= 0)
					{
						headerStr = "";
					}
					
					keyTag = keyTag.replace(FileChunk.getChars(1833, ""), encURL+headerStr+Base64.valueOf("", 513));
				}
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encURL = encInfo.getEncPlayReadyHeader();
					if (encURL != null)
					{
						String attributesStr = "";
						
						byte[] iv = encInfo.getEncIVBytes();
						if (iv != null)
							attributesStr += FileChunk.getChars(-48, "")+BufferUtils.encodeHexString(iv)+"\n";

						keyTag = attributesStr+FileChunk.getChars(114, "").replace("", encURL)+"\n";
					}
				}
			}
		}
		
		return keyTag;
	}
	
	@Override
	public String getPlaylistStr(boolean doAudioOnly)
	{
		// Ensures chunkDurationTarget is loaded before it is used below.
		init();
		
		StringBuffer stringBuffer = new StringBuffer();
		
		// Integer division truncates before the rounding: 10000 gives 10, 15500 gives 15.
		String chunkDurationTargetStr = Math.round(chunkDurationTarget / 1000) + "";
		
		// The casts require appContext to be a HTTPStreamerApplicationContextCupertinoStreamer;
		// any other context type throws ClassCastException here.
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getExtXVersion();

		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getCodecStringFormatId();
		boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).isFloatingPointDurations();

		stringBuffer.append(Base64.valueOf("", 1537));
		
		// The version line is written only for a positive version.
		if (extXVersion > 0)
			stringBuffer.append(FileChunk.getChars(1749, "").replace("", extXVersion+"")+"\n");
		
		// Starts at the configured target; the first pass can only raise it, to the longest item.
		long maxDurationSec = 10;
		try
		{
			maxDurationSec = Long.parseLong(chunkDurationTargetStr);
		}
		catch (Exception ex)
		{
		}
		
		
		// First pass: durations are measured from a running timecode advanced by whole seconds, so
		// rounding does not accumulate. Example: first start 0, stops at 12300 and 22000:
		// ceil(12.3) is 13, running timecode becomes 13000, then ceil(9.0) is 9; the target
		// becomes 13 over a configured 10.
		long stopTimecode = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItemsIterator = this.items.iterator();
		
		if (this.items.size() > 0)
			stopTimecode = this.items.get(0).getStartTimecode();

		while (indexItemsIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItemsIterator.next();
			// Rounding up keeps the target at least as long as each rounded item; zero or negative
			// spans count as one second.
			int durationSec = (int)Math.ceil((indexItem.getStopTimecode() - stopTimecode) / 1000.0);
			if (durationSec <= 0)
				durationSec = 1;
			
			if (durationSec > maxDurationSec)
				maxDurationSec = durationSec;
			
			stopTimecode += durationSec * 1000;
		}
		stringBuffer.append(new StringBuilder().append(Base64.valueOf("", 225)).append(maxDurationSec).append("").append("\n").toString());
		stringBuffer.append(Base64.valueOf("", -80));
		
		
		
		// lastKeyTag starts empty, so the first non-null key tag is always written; later ones
		// only when their text differs, giving one key line per run of items with the same
		// encryption.
		String lastKeyTag = "";
		String streamName = Base64.valueOf("", 43);
		long startTimecode = 0;
		long chunkIndex = 0;
		indexItemsIterator = this.items.iterator();
		
		if (this.items.size() > 0)
			startTimecode = this.items.get(0).getStartTimecode();

		while (indexItemsIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItemsIterator.next();
			
			String keyTag = buildKeyTag(indexItem);
			
			if (keyTag != null && !keyTag.equals(lastKeyTag))
			{
				stringBuffer.append(keyTag);
				lastKeyTag = keyTag;
			}
			
			String filenameStr = "";
			String durationStr;
			
			// Floating durations use the exact millisecond difference, so 9500 prints as 9.5 and
			// the start advances exactly; integer durations round to the nearest second with a
			// minimum of one and advance the start by that, so 12300 gives 12 and start 12000.
			if (useFloatingPointDurations)
			{
				long duration = indexItem.getStopTimecode() - startTimecode;
				durationStr = (duration/1000.0)+"";
				startTimecode += duration;
			}
			else
			{
				int durationSec = (int)Math.round((indexItem.getStopTimecode() - startTimecode) / 1000.0);
				if (durationSec <= 0)
					durationSec = 1;
				startTimecode += durationSec * 1000;
				durationStr = durationSec+"";
			}
			// Incremented before use, so the first item is named 1, matching the one-based lookup
			// in getChunk.
			chunkIndex++;
			
			// relativePlaylistItems picks between two chunk name templates.
			String chunkName = this.relativePlaylistItems ? FileChunk.getChars(165, "") : Base64.valueOf("", 769/150);
			
			int streamMode = this.streamMode;
			
			// Audio-only maps AC3 to mode 4, MP3 to 2 and AAC to 3; other codecs keep
			// this.streamMode. The local copy leaves the field unchanged.
			if (doAudioOnly)
			{
				switch (audioCodec)
				{
					case IVHost.CODEC_AUDIO_AC3 :
						streamMode = 4; 
						break;
					case IVHost.CODEC_AUDIO_MP3 :
						streamMode = 2; 
						break;
					case IVHost.CODEC_AUDIO_AAC :
						streamMode = 3; 
						break;
				}
			}

			String fileExtension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode);
			
			String streamNameAdjusted = chunkName.replace(Base64.valueOf("", -36), "".replace(Base64.valueOf("", 2205), streamName).replace(Base64.valueOf("", 20), chunkIndex+"")).replace(FileChunk.getChars(4, ""), fileExtension);
			
			// The same title text is appended to every entry.
			stringBuffer.append(FileChunk.getChars(5, "")+durationStr+""+this.titleStr+"\n");
			stringBuffer.append(streamNameAdjusted+"\n");
		}
		
		// The closing text is written after all items; with no items the result holds only the
		// header lines, the configured target and this closing text.
		stringBuffer.append(FileChunk.getChars(459, ""));
		
		return stringBuffer.toString();
	}
	
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		// Returns the zero-based position; the chunk number for this item is that value plus one.
		this.items.add(indexItem);
		return this.items.size()-1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Returns null for a position at or past the end of the list.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	@Override
	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	@Override
	public void setTitleStr(String v)
	{
		this.titleStr = v;
	}

	@Override
	public boolean isDoEncryption()
	{
		// Reflects only the index-level encInfo; the per-item enc info used by buildKeyTag is
		// separate.
		return (this.encInfo != null);
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doAudioOnly);

	@Override
	public String getEncURL()
	{
		// Null when no index-level enc info is set.
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public int getStreamMode()
	{
		return this.streamMode;
	}

	@Override
	public void setStreamMode(int v)
	{
		this.streamMode = v;
	}

	@Override
	public int getAudioBitrate()
	{
		return this.audioBitrate;
	}

	/**
	 * The base reports no ID3 bitrate.
	 */
	@Override
	public int getID3Bitrate(boolean doAudioOnly)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int v)
	{
		this.audioBitrate = v;
	}

	@Override
	public int getVideoBitrate()
	{
		return this.videoBitrate;
	}

	@Override
	public void setVideoBitrate(int v)
	{
		this.videoBitrate = v;		
	}

	@Override
	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void setAudioCodec(int v)
	{
		this.audioCodec = v;
	}

	/**
	 * The base class has no ID3 frames; each of the four ID3 getters returns null.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}
	
	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		// Joins the video and audio codec strings with a separator when both exist, falls back to
		// whichever exists, and returns null when neither does.
		String codecsStr =	null;
		String codecsAudioStr =	LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String codecsVideoStr =	LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		if (codecsVideoStr != null && codecsAudioStr != null)
			codecsStr = codecsVideoStr + FileChunk.getChars(139, "") + codecsAudioStr;
		else if (codecsVideoStr != null)
			codecsStr = codecsVideoStr;
		else if (codecsAudioStr != null)
			codecsStr = codecsAudioStr;
		
		return codecsStr;
	}
	
	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}
	
	@Override
	public String getResolutionStr()
	{
		return buildResolutionString(codecInfoVideo);
	}
	
	/**
	 * Returns null unless the codec info is present and both display dimensions are positive.
	 */
	private final String buildResolutionString(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int displayWidth = codecInfoVideo.getDisplayWidth();
			int displayHeight = codecInfoVideo.getDisplayHeight();
			if (displayWidth > 0 && displayHeight > 0)
				resolutionStr = displayWidth+""+displayHeight;
		}
		
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double v)
	{
		this.duration = v;
	}

	/**
	 * A per-index property set, separate from the context and instance properties read in init.
	 */
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public long getPlayStart()
	{
		return this.playStart;
	}
	
	@Override
	public void setPlayStart(long v)
	{
		this.playStart = v;
	}
	
	@Override
	public long getPlayDuration()
	{
		return this.playDuration;
	}
	
	@Override
	public void setPlayDuration(long v)
	{
		this.playDuration = v;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return this.timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest v)
	{
		this.timedTextRequest = v;
	}
	
}
