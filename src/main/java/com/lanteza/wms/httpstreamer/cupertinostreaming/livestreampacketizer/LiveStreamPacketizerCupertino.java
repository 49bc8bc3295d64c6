/*
 * Turns a live stream's AMF packets into segmented HLS-style output. Packets reach a
 * CupertinoPacketHandler through internalHandlePacket, and that handler is given this object as
 * its ICupertinoChunkWriter. Its startChunk, addToChunk and endChunk methods build each segment:
 * addToChunk converts packets to TS, MP3, AAC or AC3 bytes with CupertinoTSPacketizer, sortTS
 * interleaves audio and video by timecode, and encryptTS and encryptAudioTS hold one block back so
 * a chunk encryptor can be told which block is last. endChunkTS and endChunkAudioTS store finished
 * chunks in sorted maps, trim them and rebuild the playlist text that the getters read. Every step
 * also appends a CupertinoRepeaterHolder record, read back by sequence through getRepeaterItems;
 * chunkLock, playlistLock and encLock guard the shared state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Output modes for a chunk; startChunk stores one in streamMode, and when playlists are built
	 * LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension maps each chunk's stored mode
	 * to its file extension.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Defaults that init may override. Durations are in milliseconds, since chunk durations are
	 * differences of millisecond timecodes whose 90 kHz form is timecode * 90; CHUNKDURATIONTARGET
	 * of 10000 is therefore a 10 second segment.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Working copies of the defaults above; init overwrites them from properties before
	 * configurePacketHandler copies several of them into the packet handler.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * While fewer video chunks than this are stored, isEmptyPlaylist reports empty; a value of 1
	 * or less turns that check off.
	 */
	private int minPlaylistChunkCount = 1;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;

	private boolean forceH264Baseline = false;
	private boolean audioOnlyRendition = false;
	/**
	 * -1 leaves the AAC profile alone; a value of 0 or more is logged by init and handed to both
	 * packetizers.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	private boolean chunkBreakOnPTS = true;

	private int packetSortTime = 0;

	private String encryptionKeyBaseUrl = null;
	private boolean encryptionModuleEnabled = false;
	private String encryptionRepeaterKey = null;
	
	private boolean includeSegmentTags = true;

	private boolean debugChunkOverhead = false;
	
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	private boolean onChunkStartResetCounter = false;
	private boolean chunkIndexFromTimecode = false;

	/**
	 * Index of the previously ended chunk when chunkIndexFromTimecode is set; -1 means none yet,
	 * which also turns off the jump check in endChunkTS and endChunkAudioTS.
	 */
	private int lastVideoChunkIndex = -1;
	private int lastAudioChunkIndex = -1;

	/**
	 * chunkLock guards both chunk maps and repeaterHolders. buildVideoPlaylist and
	 * buildAudioPlaylist take playlistLock while chunkLock is already held, so any code that needs
	 * both locks must take them in that order.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by chunk index; the TreeMap keeps the oldest at firstKey, which
	 * trimming removes and playlist building uses as its base index.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * startedChunkCount numbers each new chunk in startChunk and is also the value that
	 * refreshEncryptionKey and initEncryptors receive. The per-type ended counters drive the log
	 * limit and return to 0 in resetStream, while endedChunkCount does not.
	 */
	private int startedChunkCount = 0;
	private int endedVideoChunkCount = 0;
	private int endedAudioChunkCount = 0;
	private int endedChunkCount = 0;

	/**
	 * Prefix put into chunk file names in the playlists; init replaces it with a fixed start plus
	 * eight random characters when the UUID naming option is on.
	 */
	private String chunkNamePrefix = Base64.valueOf("", 1130 / 219);
	
	/**
	 * Built playlist text and codec strings, each replaced as a whole by buildVideoPlaylist or
	 * buildAudioPlaylist under playlistLock and read by the getters under the same lock.
	 */
	private String playlistStr = Base64.valueOf("", -59 - -36);
	private String codecsStr = null;
	private String resolutionStr = null;

	private String playlistAudioStr = Base64.valueOf("", -26 - -49);
	private String codecsAudioStr = null;

	private Object playlistLock = new Object();
	
	/**
	 * videoPacketizer writes the main output and audioPacketizer writes only the separate audio
	 * rendition, so each keeps its own counters and encryptor.
	 */
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Sequence for the next repeater record. Every add to repeaterHolders takes the current value
	 * and then increments it, and trimming removes only from the front, so sequences in the list
	 * are consecutive and getRepeaterItems can find a record by subtraction.
	 */
	private long repeaterSequence = 0;
	
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Both stay -1 until startChunk runs; streamMode selects how addToChunk converts packets,
	 * while audioStreamMode is used only for the audio rendition.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
   
	/**
	 * While either id is still unknown, sortTS skips interleaving and passes holders straight on.
	 */
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	
	/**
	 * Chunks currently being filled; null outside a start/end pair, in which case addToChunkTS and
	 * addToChunkAudioTS drop what they are given.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	/**
	 * Codec info of the previously ended chunk, compared in endChunkTS and endChunkAudioTS to flag
	 * a chunk whose codec info changed.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioRenditionCodecInfo = null;

	/**
	 * encLock guards encryptionInfo and both encryptors; the encryptors are created per chunk in
	 * initEncryptors and closed in endChunk and resetStream.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encryptionInfo = null;
	private ICupertinoEncryptor encryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;

	/**
	 * One-holder delay: each holder waits here until the next one arrives or a flush passes null,
	 * so a chunk encryptor can learn whether a block is the last of its chunk.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;

	/**
	 * Interleave buffers for sortTS, kept in arrival order per type and cleared by resetStream.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
	
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
			
	/**
	 * ID3 frames written at the start and end of each main and audio rendition chunk when data
	 * events are on and the frames are not empty; their sizes are also added to the calculated
	 * bitrates.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	/**
	 * Given to the packet handler by configurePacketHandler; defaults to this object.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook that fills ID3 frames for data packets in addToChunk; while null, data packets
	 * produce no output.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration in milliseconds seen by playlist building, carried over between
	 * builds; -1 until the first build.
	 */
	private long videoTargetDuration = -1;
	private long audioTargetDuration = -1;

	/**
	 * Fetched in init; playlist building casts it to
	 * HTTPStreamerApplicationContextCupertinoStreamer to read the version, the codec string format
	 * and the duration style.
	 */
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	/**
	 * Resolves the chunk duration target through a chain of lookups in which each key that is
	 * present overrides the value before it: the constant, a packetizer definition key, an
	 * instance key, a second packetizer key, then a second instance key. Example: the packetizer
	 * sets 6000 on its first key and the instance sets 4000 on its last key, giving 4000. A
	 * packetizer name with no definition skips both packetizer lookups.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
	    WMSProperties instanceProps = appInstance.getLiveStreamPacketizerProperties();
	    WMSProperties packetizerProps = null;
	    
	    LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
	    if (packetizerItem != null)
	        packetizerProps = packetizerItem.getProperties();
	    
	    int durationTarget = CHUNKDURATIONTARGET;
	    if (packetizerProps != null)
	        durationTarget = packetizerProps.getPropertyInt(Base64.valueOf("", 34 - -38), durationTarget);
	    
	    durationTarget = instanceProps.getPropertyInt(FileChunk.getChars(-7 - -51, ""), durationTarget);
	    if (packetizerProps != null)
	        durationTarget = packetizerProps.getPropertyInt(Base64.valueOf("", 17 - 15), durationTarget);

	    return instanceProps.getPropertyInt(Base64.valueOf("", 25 + 17), durationTarget);
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// Runs the base setup before any properties are read through getProperties.
		super.init(streamName, packetizerName, appInstance, item);
		
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.getChars(27 * 41, ""), true);

		WMSProperties props = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

		// Each setting is read from one or more keys in turn; a key that is present overrides the
		// value read before it and a missing key keeps that value, so the last present key wins.
		titleStr = props.getPropertyStr(Base64.valueOf("", 55 - -16), titleStr);
		
		includeSegmentTags = props.getPropertyBoolean(Base64.valueOf("", 27 - -38), includeSegmentTags);
		includeSegmentTags = props.getPropertyBoolean(Base64.valueOf("", -18 - -41), includeSegmentTags);
		
		// Application properties are read after the packetizer properties, so they win for this
		// setting.
		includeSegmentTags = appProperties.getPropertyBoolean(Base64.valueOf("", 990 / 149), includeSegmentTags);
		includeSegmentTags = appProperties.getPropertyBoolean(Base64.valueOf("", 17 * 25), includeSegmentTags);
		
        maxChunkCount = props.getPropertyInt(FileChunk.getChars(57 - -58, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.valueOf("", 850 / 157), maxChunkCount);
		maxChunkLogCount = props.getPropertyInt(Base64.valueOf("", 23 + 44), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(30 + 22, ""), maxChunkLogCount);
		playlistChunkCount = props.getPropertyInt(Base64.valueOf("", 6 + 9), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(FileChunk.getChars(217 / 68, ""), playlistChunkCount);
		minPlaylistChunkCount = props.getPropertyInt(Base64.valueOf("", 33 * 33), minPlaylistChunkCount);
		repeaterChunkCount = props.getPropertyInt(FileChunk.getChars(-21 - 4, ""), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.valueOf("", 315 / 91), repeaterChunkCount);
		
        chunkDurationTarget = props.getPropertyInt(Base64.valueOf("", -48 - -25), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.valueOf("", 18 - 40), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.valueOf("", 9 * 11), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.valueOf("", 45 - 52), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(Base64.valueOf("", 13 - -38), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.valueOf("", 108 - 7), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.valueOf("", 539 / 99), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(461 / 93, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(114 - 69, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(510 / 77, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.valueOf("", 483 / 148), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(637 / 212, ""), chunkBreakOnPTS);

		assumeStreamHasVideo = props.getPropertyBoolean(Base64.valueOf("", 59 * 41), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.getChars(58 - 23, ""), packetizeAllStreamsAsTS);
	
		packetSortTime = props.getPropertyInt(FileChunk.getChars(237 / 34, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(49 * 9, ""), packetSortTime);
		
		forceH264Baseline = props.getPropertyBoolean(FileChunk.getChars(114 - 16, ""), forceH264Baseline);
		forceH264Baseline = props.getPropertyBoolean(FileChunk.getChars(55 * 11, ""), forceH264Baseline);
		// The HTTP streamer properties are read last and can override the packetizer's choice.
		forceH264Baseline = httpStreamerProperties.getPropertyBoolean(FileChunk.getChars(57 * 19, ""), forceH264Baseline);
		forceH264Baseline = httpStreamerProperties.getPropertyBoolean(Base64.valueOf("", 23 * 7), forceH264Baseline);
		
		audioOnlyRendition = props.getPropertyBoolean(Base64.valueOf("", 411 / 97), audioOnlyRendition);
		audioOnlyRendition = httpStreamerProperties.getPropertyBoolean(Base64.valueOf("", 91 + 47), audioOnlyRendition);

		forceAACProfile = props.getPropertyInt(Base64.valueOf("", 35 + 101), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.valueOf("", 29 * 35), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(61 * 29, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(257 / 46, ""), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.getChars(66 + 29, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.valueOf("", 86 - 15), debugMP3Timecodes);

		debugChunkOverhead = props.getPropertyBoolean(Base64.valueOf("", -20 - -44), debugChunkOverhead);

		cacheable = props.getPropertyBoolean(FileChunk.getChars(1711 / 250, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.valueOf("", -51 - 45), cacheable);
		
		audioGroupCount = props.getPropertyInt(FileChunk.getChars(42 - 41, ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.valueOf("", 63 * 53), audioGroupCount);

		// key url
		encryptionKeyBaseUrl = props.getPropertyStr(Base64.valueOf("", 4 - -63), encryptionKeyBaseUrl);
		// For the key base URL, the module flag and the repeater key, application properties
		// override the packetizer's.
		encryptionKeyBaseUrl = appProperties.getPropertyStr(Base64.valueOf("", 3 - 1), encryptionKeyBaseUrl);
		encryptionModuleEnabled = props.getPropertyBoolean(Base64.valueOf("", 54 - 38), encryptionModuleEnabled);
		encryptionModuleEnabled = appProperties.getPropertyBoolean(FileChunk.getChars(616 / 169, ""), encryptionModuleEnabled);
		encryptionRepeaterKey = props.getPropertyStr(FileChunk.getChars(43 + 35, ""), encryptionRepeaterKey);
		encryptionRepeaterKey = appProperties.getPropertyStr(Base64.valueOf("", 27 - 29), encryptionRepeaterKey);
		
		enableDataEvents = props.getPropertyBoolean(Base64.valueOf("", 1165 / 182), enableDataEvents);
		enableDataEvents = appProperties.getPropertyBoolean(FileChunk.getChars(89 - 21, ""), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(Base64.valueOf("", 874 / 210), onChunkStartResetCounter);
		onChunkStartResetCounter = appProperties.getPropertyBoolean(FileChunk.getChars(112 - 24, ""), onChunkStartResetCounter);

		chunkIndexFromTimecode = props.getPropertyBoolean(FileChunk.getChars(199 / 35, ""), chunkIndexFromTimecode);
		chunkIndexFromTimecode = appProperties.getPropertyBoolean(FileChunk.getChars(15 - -30, ""), chunkIndexFromTimecode);
		
		// UUID naming is read from four keys that alternate between packetizer and application
		// properties; the last one present decides.
		boolean useUUIDChunkName = props.getPropertyBoolean(Base64.valueOf("", 970 / 162), false);
		useUUIDChunkName = appProperties.getPropertyBoolean(FileChunk.getChars(11 * 41, ""), useUUIDChunkName);
		useUUIDChunkName = props.getPropertyBoolean(Base64.valueOf("", 316 / 73), useUUIDChunkName);
		useUUIDChunkName = appProperties.getPropertyBoolean(FileChunk.getChars(424 / 84, ""), useUUIDChunkName);
		
		if (useUUIDChunkName)
			chunkNamePrefix = FileChunk.getChars(27 - -32, "")+HTTPStreamerUtils.getRandomString(8);

		// Must run after the settings above have been read, since it copies them into the packet
		// handler.
		configurePacketHandler();
		
		// Both packetizers get the same profile and data event settings.
		videoPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);

		audioPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);

		String ctxStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(13 * 29, "")+ctxStr+FileChunk.getChars(23 * 29, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -24 - 47)+ctxStr+FileChunk.getChars(37 * 47, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(36 - 20, "")+ctxStr+Base64.valueOf("", 7 + 127)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 62 + 43)+ctxStr+Base64.valueOf("", 7 + 77)+playlistChunkCount);
		
		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 19 + 85)+ctxStr+Base64.valueOf("", 272 / 54));
		
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(63 - 11, "")+ctxStr+Base64.valueOf("", 573 / 97) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		if (useUUIDChunkName)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 55 * 33)+ctxStr+Base64.valueOf("", 41 * 33)+chunkNamePrefix);

        // Encryption setup takes one of three paths. With the module on, a module fills a fresh
        // CupertinoEncInfo and it is kept only if valid. Otherwise, with a key base URL, a key
        // from the vhost context is paired with a URL built from the base, the application and
        // instance names and the URL-encoded stream name. Failing both,
        // LiveStreamPacketizerCupertinoUtils.getEncInfo may supply one.
        if (encryptionModuleEnabled)
        {
            CupertinoEncInfo enc = new CupertinoEncInfo();
            // The chunk index passed here is -1L and the last argument is 1, whereas
            // refreshEncryptionKey passes the chunk number and 3.
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, enc, -1L, 1);
            synchronized (encLock)
            {
                if (enc.isValid())
                {
                    enc.setEncMethodIfNotSet();
                    encryptionInfo = enc;
                }
            }
        }
        else if (encryptionKeyBaseUrl != null)
        {
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// When the context returns no key, this path leaves encryption unset.
			if (key != null)
			{
			    appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
			    
				String encKeyUrl = encryptionKeyBaseUrl;
				if (!encKeyUrl.endsWith(""))
					encKeyUrl += "";
				encKeyUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.valueOf("", 49 * 55);

				synchronized (encLock)
				{
				    // The key is kept both as bytes and as hex text; setInternal marks info
				    // created by this path.
				    encryptionInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encKeyUrl);
				    encryptionInfo.setInternal(true);
				}
			}
        }
		else
		{
	        CupertinoEncInfo enc = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
	        if (enc != null)
    		{
    		    synchronized (encLock)
    		    {
    		        encryptionInfo = enc;
    		    }
    		}
		}
        
		// Read under the lock into a local so the null check works on a single snapshot.
		CupertinoEncInfo enc = null;
		synchronized (encLock)
		{
            enc = encryptionInfo;
		}
		if (enc != null)
		{
            // Derives the repeater key bytes for the chosen info before it is logged.
            applyRepeaterKey();
            if (encryptionInfo.getEncKey() != null && encryptionInfo.getEncUrl() != null)
            {
                // Only the key text from index 28 onward is logged, together with the key URL.
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 30 - -55)+ctxStr+Base64.valueOf("", 38 - 26)+encryptionInfo.getEncKey().substring(28)+FileChunk.getChars(13 * 31, "")+encryptionInfo.getEncUrl());
            }
            else if ((encryptionInfo.getEncMethod() == 100) || (encryptionInfo.getEncMethod() == 101))
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -17 - 34)+ctxStr+FileChunk.getChars(649 / 206, "")+CupertinoEncInfo.encMethodToString(encryptionInfo.getEncMethod()));
            }
		}
	}

	/**
	 * When a repeater key is configured, derives repeater bytes from the current encryption key
	 * bytes and stores them in encryptionInfo. If there is no repeater key or the derivation
	 * returns null, encryptionInfo is left as it was. Callers must make sure encryptionInfo is not
	 * null.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
		    byte[] encRepeaterBytes = null;
			if (encryptionRepeaterKey != null)
    			encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encryptionInfo.getEncKeyBytes(), encryptionRepeaterKey);
			if (encRepeaterBytes != null)
			    encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Closes and drops both encryptors under encLock, so the next chunk has none until
	 * initEncryptors runs again.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (encryptor != null)
				encryptor.close();
			encryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Creates fresh encryptors for a chunk from the current valid encryptionInfo, casting the long
	 * argument to int; startChunk passes the chunk number here. A sample encryptor is given to the
	 * packetizer. For any other kind, the packetizer's encryptor is cleared and only encryptTS can
	 * use it, through isChunkEncryptor. An audio encryptor exists only for the audio-only
	 * rendition.
	 */
	private final void initEncryptors(long timecode)
	{
		synchronized (encLock)
		{
			// With missing or invalid info, encryptor and audioEncryptor stay null, so encryptTS
			// and encryptAudioTS add blocks as they are.
			if ((encryptionInfo != null) && encryptionInfo.isValid())
			{
				encryptionInfo.setEncMethodIfNotSet();

				// video encryptor
				encryptor = CupertinoEncryptorFactory.createEncryptor(encryptionInfo);
				encryptor.init(encryptionInfo, (int)timecode, streamMode);
				if (encryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(encryptor);
				else
					videoPacketizer.setEncryptor(null);
				
				// audio encryptor
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encryptionInfo);
					audioEncryptor.init(encryptionInfo, (int)timecode, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}

	/**
	 * Runs only when the encryption module is on. The module receives a copy of the current info,
	 * or a new one, together with the chunk number, and the callback runs outside encLock. The
	 * shared reference is swapped afterwards, under the lock, only if the result is valid and
	 * differs from the current info, and the repeater bytes are then derived again. An invalid
	 * result keeps the current key. Because startChunk calls this before copying the encryption
	 * fields, a new key applies from the chunk being started.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		if (encryptionModuleEnabled)
		{
		    CupertinoEncInfo newEncInfo = null;
		    synchronized(encLock)
		    {
		        if (encryptionInfo == null)
		        {
		            newEncInfo = new CupertinoEncInfo();
		        }
		        else
		        {
		            newEncInfo = encryptionInfo.clone();
		        }
		    }
		    super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, newEncInfo, chunkIndex, 3);
		    synchronized (encLock)
    		{
    		    if (newEncInfo.isValid())
    		    {
    		        newEncInfo.setEncMethodIfNotSet();
    		        if (!newEncInfo.equals(encryptionInfo))
                    {
    		            encryptionInfo = newEncInfo;
    		            applyRepeaterKey();
                    }
    		    }
    		}
		}
	}

	
	/**
	 * Copies the settings into the current packet handler. It must run again whenever the handler
	 * is replaced, because a new handler built elsewhere in this class gets none of them
	 * otherwise.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared object itself; refreshEncryptionKey replaces the reference, but
	 * applyRepeaterKey and startChunkTS with live set change the object in place.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
	    synchronized (encLock)
        {
            return encryptionInfo;
        }
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler instead of resetting it, so nothing buffered in the old handler
	 * carries over, then reconfigures it and clears the chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(35 * 45, "")+stream.getContextStr()+"");
        
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}

	/**
	 * Drops the open chunks, the queued holders, the codec history and the stored chunks, closes
	 * the encryptors, and rebuilds the video playlist from the now empty map; the audio playlist
	 * text is not rebuilt here. Repeater records are kept, and a single marker is appended.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		
		pendingVideoHolder = null;
		pendingAudioHolder = null;
		
		audioHolders.clear();
		videoHolders.clear();
		
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioRenditionCodecInfo = null;
		
		endedVideoChunkCount = 0;
		endedAudioChunkCount = 0;
		
		closeEncryptors();

		synchronized (chunkLock)
		{
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;
			
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}
		
		synchronized (chunkLock)
		{
			// Skipped when the last record is already a reset marker, so back-to-back resets leave
			// only one marker.
			boolean addRepeaterHolder = true;
			int holderCount = repeaterHolders.size();
			if (holderCount > 0)
			{
				CupertinoRepeaterHolder lastHolder = repeaterHolders.get(holderCount - 1);
				// repeater type 4: stream reset marker
				if (lastHolder.getRepeaterType() == 4)
					addRepeaterHolder = false;
			}
			if (addRepeaterHolder)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Marks the packetizer as touched at the current time before passing the packet on.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Unknown modes, including -1 before the first chunk, keep the default string.
	 */
	private final String streamModeToString(int streamMode)
	{
		String streamModeStr = FileChunk.getChars(470 / 108, "");
		
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_TS:
				streamModeStr = Base64.valueOf("", 32 + 26);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				streamModeStr = Base64.valueOf("", 33 * 41);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				streamModeStr = FileChunk.getChars(5 * 9, "");
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				streamModeStr = FileChunk.getChars(35 * 39, "");
				break;
		}
		
		return streamModeStr;
	}
	
	/**
	 * Opens the chunk numbered by the incremented startedChunkCount. The order is fixed: record
	 * modes and codecs, refresh the key, copy the encryption fields under encLock, open the main
	 * chunk (and the audio one for the rendition), create the encryptors, then queue header data.
	 * Chunks must be open before the headers are queued, because addToChunkTS drops holders while
	 * no chunk is open. The encryptors must exist before the first header is encrypted in
	 * encryptTS.
	 */
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90khz)
	{
		startedChunkCount++;

		// codec id passed to the TS header
		int headerVideoCodecId = IVHost.CODEC_VIDEO_H264;
    	// With packetizeAllStreamsAsTS, every chunk is TS. A chunk that would have been another
    	// mode writes its own video codec id into the TS header instead of H.264; an AAC mode
    	// chunk with an unknown video id, for example, writes that unknown id.
    	if (packetizeAllStreamsAsTS)
    	{
    		if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
    			headerVideoCodecId = videoCodecId;
    		streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
    	}
    	
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

    	// The rendition mode defaults to AAC; only MP3 and AC3 codec ids change it.
    	if (audioOnlyRendition)
    	{
    		audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    		
    		switch (audioCodecId)
    		{
    			case IVHost.CODEC_AUDIO_MP3:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
    				break;
    			case IVHost.CODEC_AUDIO_AAC:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    				break;
    			case IVHost.CODEC_AUDIO_AC3:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
    				break;
    		}
    	}
		
    	// Uses the chunk number that this call has just incremented.
    	refreshEncryptionKey(startedChunkCount);
        
        String encUrl = "";
        int encMethod = 0;
        byte[] encIVBytes = null;
        String encKeyFormat = null;
        String encKeyFormatVersion = null;
        String encPlayReadyHeader = null;
        byte[] encRepeaterBytes = null;
        
        // Copies all fields in one lock hold so both chunks get a consistent set; when there is no
        // info, the defaults above are used, with method 0.
        synchronized (encLock)
        {
            if ((encryptionInfo != null))
            {
            	encUrl = encryptionInfo.getEncUrl();
            	encRepeaterBytes = encryptionInfo.getEncRepeaterBytes();
                encMethod = encryptionInfo.getEncMethod();
                encIVBytes = encryptionInfo.getEncIVBytes();
                encKeyFormat = encryptionInfo.getEncKeyFormat();
                encKeyFormatVersion = encryptionInfo.getEncKeyFormatVersion();
                encPlayReadyHeader = encryptionInfo.getEncPlayReadyHeader();
            }
        }
        
        startChunkTS(startedChunkCount, false, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

    	// Recomputes the rendition mode into a local, using the same mapping as above.
    	if (audioOnlyRendition)
    	{
    		int audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    		switch (this.audioCodecId)
    		{
    			case IVHost.CODEC_AUDIO_MP3:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
    				break;
    			case IVHost.CODEC_AUDIO_AAC:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    				break;
    			case IVHost.CODEC_AUDIO_AC3:
    				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
    				break;
    		}
    		
    		startChunkAudioTS(startedChunkCount, false, audioStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
    	}
		
    	// The encryptors are initialised with the chunk number.
    	initEncryptors(startedChunkCount);
    	
		byte[] packetData;
    	
    	// Only sample encryption changes the headers; chunk encryption is applied to whole blocks
    	// later, in encryptTS.
    	boolean sampleEncryption = (encryptor != null) && encryptor.isSampleEncryptor();
    	
    	// TS mode gets a TS header from the video packetizer, after an optional counter reset;
    	// audio modes get an ID3 header built from the 90 kHz timecode. Header holders have
    	// CONTENTTYPE_DATA and timecode * 90 (2000 ms gives 180000), so sortTS passes them on
    	// without interleaving.
    	if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();
			packetData = videoPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, this.audioCodecId, audioCodecInfo, sampleEncryption);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90L), false);
		}
    	else if ((streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC) || (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3) || (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3))
    	{
			packetData = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90khz, audioCodecId, audioCodecInfo, sampleEncryption);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90L), false);
    	}

		if (enableDataEvents && !id3FramesHeader.isEmpty())
		{
			packetData = id3FramesHeader.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90L), false);
		}

		// The audio rendition gets its own ID3 header, plus optional header frames, through
		// sortAudioTS.
		if (audioOnlyRendition)
		{
	    	packetData = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, audioCodecId, audioCodecInfo, sampleEncryption);
			sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90L), false);

			if (enableDataEvents && !id3FramesHeaderAudio.isEmpty())
			{
				packetData = id3FramesHeaderAudio.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90L), false);
			}
		}
	}

	/**
	 * Closes the current chunk. Footer frames are queued first, then both sort paths are flushed
	 * so that every buffered holder, and the last pending block marked as last for chunk
	 * encryption, lands in the chunks before endChunkTS and endChunkAudioTS store them. The
	 * encryptors are closed only afterwards, because the flush still needs them.
	 */
	public void endChunk(long timecode)
	{
        byte[] packetData;

    	if (enableDataEvents && !id3FramesFooter.isEmpty())
		{
			packetData = id3FramesFooter.serialize(true, true, 0);
	    	sortTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90), false);
		}

    	if (enableDataEvents && audioOnlyRendition && !id3FramesFooterAudio.isEmpty())
		{
			packetData = id3FramesFooterAudio.serialize(true, true, 0);
	    	sortAudioTS(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, packetData, 0, packetData.length, timecode, timecode * 90), false);
		}
		
    	sortTS(null, true);
    	sortAudioTS(null, true);
    	
		// always end a chunk
    	endChunkTS(timecode);
    	
    	if (audioOnlyRendition)
    		endChunkAudioTS(timecode);
    	
		closeEncryptors();
	}

	/**
	 * The audio rendition path does no interleaving: holders go straight into the one-holder
	 * delay, and a flush passes null to emit the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder holder, boolean bFlush)
	{
		if (holder != null)
			encryptAudioTS(holder);

		if (bFlush)
			encryptAudioTS(null);
	}
	
	/**
	 * Interleaves main output holders by timecode before encryption. While either codec id is
	 * unknown, holders pass straight through. Otherwise audio and video wait in their lists and
	 * data goes straight on. Without a flush, holders leave only while both lists are non-empty,
	 * earliest timecode first, with ties going to audio; a flush drains everything. Example: with
	 * audio 100 and 120 and video 110 queued, out go 100 and then 110, and 120 waits for the next
	 * video holder.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean bFlush)
	{
		if ((videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN) || (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN))
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
						audioHolders.add(holder);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						videoHolders.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}
		
			boolean shouldProcess = bFlush ? audioHolders.size() > 0 || videoHolders.size() > 0 : audioHolders.size() > 0 && videoHolders.size() > 0;
			while (shouldProcess)
			{
				long audioHolderTimecode = audioHolders.size() > 0 ? audioHolders.get(0).getTimecode() : Long.MAX_VALUE;
				long videoHolderTimecode = videoHolders.size() > 0 ? videoHolders.get(0).getTimecode() : Long.MAX_VALUE;
				
				if (videoHolderTimecode < audioHolderTimecode)
				{
					encryptTS(videoHolders.remove(0));
				}
				else
				{
					encryptTS(audioHolders.remove(0));
				}
				
				shouldProcess = bFlush ? audioHolders.size() > 0 || videoHolders.size() > 0 : audioHolders.size() > 0 && videoHolders.size() > 0;
			}
		}
		
		// After the drain, null pushes the last pending block out as the final block of the chunk.
		if (bFlush)
			encryptTS(null);
	}

	/**
	 * Emits the previously pending holder, encrypting it first when a chunk encryptor exists, and
	 * keeps the new holder pending. This one-step delay is what lets isLastBlock be true when a
	 * flush passes null. Example: for A, B, then null, A is encrypted as not last when B arrives,
	 * and B is encrypted as last when null arrives. An encrypted result replaces the holder's
	 * bytes, starting at offset 0.
	 */
	public void encryptTS(CupertinoTSHolder holder)
	{
		// encrypt the pending holder before it is added to the chunk
		if (pendingVideoHolder != null)
		{
			synchronized (encLock)
			{
				if ((encryptor != null) && encryptor.isChunkEncryptor())
				{
					byte[] buf       = pendingVideoHolder.getBlock();
					int offset = pendingVideoHolder.getOffset();
					int count  = pendingVideoHolder.getLen();
					boolean isLastBlock = holder == null;
					byte[] encBuf = encryptor.encryptChunk(buf, offset, count, isLastBlock);
					if (encBuf != null)
					{
						pendingVideoHolder.setBlock(encBuf);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(encBuf.length);
					}
					else
						pendingVideoHolder = null;	// a block that could not be encrypted is dropped, not sent in the clear
				}
			}

			if (pendingVideoHolder != null)
				addToChunkTS(pendingVideoHolder);
			pendingVideoHolder = null;
		}
		
		pendingVideoHolder = holder;
	}

	/**
	 * Same one-holder delay as encryptTS, but using audioEncryptor and adding to the audio
	 * rendition chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder holder)
	{
		if (pendingAudioHolder != null)
		{
			synchronized (encLock)
			{
				if ((audioEncryptor != null) && audioEncryptor.isChunkEncryptor())
				{
					byte[] buf       = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int count  = pendingAudioHolder.getLen();
					boolean isLastBlock = holder == null;
					byte[] encBuf = audioEncryptor.encryptChunk(buf, offset, count, isLastBlock);
					if (encBuf != null)
					{
						pendingAudioHolder.setBlock(encBuf);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(encBuf.length);
					}
					else
						pendingAudioHolder = null;	// a block that could not be encrypted is dropped, not sent in the clear
				}
			}

			if (pendingAudioHolder != null)
				addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		
		pendingAudioHolder = holder;
	}

	/**
	 * Converts one packet holder into output bytes. Audio is converted by the video packetizer
	 * according to streamMode and, for the rendition, also by the audio packetizer, which handles
	 * only the MP3 and AAC codecs. Video codec config is only fed to the packetizer and yields no
	 * bytes; other video becomes TS that carries its key flag. Data packets need enableDataEvents
	 * and a handler that fills at least one ID3 frame. A null conversion adds nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		byte[] packetData = null;
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioHolder = null;

		if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			packetData = null;
			
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				packetData = videoPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
    			packetData = videoPacketizer.audioPacketsToAAC(holder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
    			packetData = videoPacketizer.audioPacketsToAC3(holder.getHolders());
			else
				packetData = videoPacketizer.audioPacketsToTS(holder.getHolders());

			if (packetData != null)
			{			
				tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
				// The data length keeps the payload size, which counts toward the chunk's data
				// size separately from the wrapped byte length.
				tsHolder.setDataLen(holder.getDataLen());
			}
			
			if (audioOnlyRendition)
			{
				packetData = null;
				
				if (holder.getCodec() == IVHost.CODEC_AUDIO_MP3)
					packetData = audioPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (holder.getCodec() == IVHost.CODEC_AUDIO_AAC)
	    			packetData = audioPacketizer.audioPacketsToAAC(holder.getHolders());

				if (packetData != null)
				{			
					audioHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
					audioHolder.setDataLen(holder.getDataLen());
				}
			}
		}
		else if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				packetData = videoPacketizer.videoPacketToTS(holder);
				if (packetData != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
			}
		}
		else if ((holder.getType() == IVHost.CONTENTTYPE_DATA) || (holder.getType() == IVHost.CONTENTTYPE_DATA3))
		{
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
		        // Read once into a local, so a concurrent setDataHandler cannot change it between
		        // the null check and the call.
		        IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					id3Frames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
					if (id3Frames.getSize() <= 0)
					    id3Frames = null;
				}
				
				if (id3Frames != null)
				{
					packetData = null;
			        
			        if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			            packetData = videoPacketizer.dataPacketsToMP3(id3Frames);
			        else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			            packetData = videoPacketizer.dataPacketsToAAC(id3Frames);
			        else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
			            packetData = videoPacketizer.dataPacketsToAC3(id3Frames);
					else
						packetData = videoPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
					
					if (packetData != null)
					{			
						tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
					}

					if (audioOnlyRendition)
					{
						packetData = null;
						
						if (holder.getCodec() == IVHost.CODEC_AUDIO_MP3)
							packetData = audioPacketizer.dataPacketsToMP3(id3Frames);
						else if (holder.getCodec() == IVHost.CODEC_AUDIO_AAC)
			    			packetData = audioPacketizer.dataPacketsToAAC(id3Frames);

						if (packetData != null)
						{			
							audioHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
							audioHolder.setDataLen(holder.getDataLen());
						}
					}
				}
			}
		}
		
		if (tsHolder != null)
			sortTS(tsHolder, false);
		
		if (audioHolder != null)
			sortAudioTS(audioHolder, false);
	}

	/**
	 * Puts the new audio codec info on the open chunks, where the end methods compare it with the
	 * previous chunk, and records it as a type 6 repeater record.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(audioCodecInfo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(audioCodecInfo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(audioCodecInfo);
		
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
    
	/**
	 * Puts the new video codec info on the open chunks for the codec change check in endChunkTS,
	 * and records it as a type 5 repeater record.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(videoCodecInfo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(videoCodecInfo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(videoCodecInfo);
		
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Opens the audio rendition chunk with the given encryption fields and records a type 11
	 * repeater record carrying them. With live true and a repeater key configured, the encryption
	 * key is first recovered from the repeater bytes and written into encryptionInfo; startChunk
	 * passes false.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean live, int streamMode, int videoCodecId, int audioCodecId, long startTime, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (live)
		{
	        synchronized(encLock)
	        {
	            // Needs repeater bytes, a configured repeater key and existing info; when the
	            // recovered key is null, encryptionInfo is left unchanged.
	            if ((encRepeaterBytes != null) && (encryptionRepeaterKey != null) && (encryptionInfo != null))
	            {
	                byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encryptionRepeaterKey);
	                if (encKeyBytes != null)
	                {
	                    encryptionInfo.setEncKeyBytes(encKeyBytes);
	                    encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	                    encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
	                }
	            }
	        }
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(startTime);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, startTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Main output counterpart of startChunkAudioTS; its repeater record keeps the type set by the
	 * constructor.
	 */
	public void startChunkTS(int chunkIndex, boolean live, int streamMode, int videoCodecId, int audioCodecId, long startTime, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (live)
		{
		    synchronized(encLock)
		    {
		        if ((encRepeaterBytes != null) && (encryptionRepeaterKey != null) && (encryptionInfo != null))
		        {
		            byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encryptionRepeaterKey);
		            if (encKeyBytes != null)
		            {
		                encryptionInfo.setEncKeyBytes(encKeyBytes);
		                encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
		                encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
		            }
		        }
		    }
		}
		
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(startTime);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
        currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, startTime, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Closes the audio rendition chunk. It records a type 12 end record, optionally renumbers the
	 * chunk from its first timecode, flags changed codec info, sets the duration and logs. It then
	 * stores the chunk, trims the map and rebuilds the audio playlist under chunkLock. Each stage
	 * has its own try block, so an exception in one is logged and the later stages still run, and
	 * currentAudioChunk is cleared after all of them.
	 */
	public void endChunkAudioTS(long endTime)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), endTime);
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				synchronized (chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(49 * 17, "")+getContextStr()+Base64.valueOf("", 38 - -51)+e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (currentAudioChunk != null)
			{
				if (chunkIndexFromTimecode)
				{
					// The audio chunk's first timecodes come from addToChunkTS, which forwards
					// main output timecodes to it; addToChunkAudioTS records none.
					long firstTimecode = currentAudioChunk.getFirstVideoTimecode();
					if (firstTimecode < 0)
						firstTimecode = currentAudioChunk.getFirstAudioTimecode();							
					if (firstTimecode < 0)
						firstTimecode = 0;
					
					// Example: a first timecode of 125000 ms with a 10000 ms target gives index
					// 12; the mask keeps the cast result non-negative.
					int chunkIndex = (int)((firstTimecode / chunkDurationTarget) & 0x7fffffff);
					
					currentAudioChunk.setChunkIndex(chunkIndex);
					// With a previous index of 12, a new index of 18 or more, or below 12, counts
					// as a jump and clears the stored chunks; indexes 12 through 17 continue
					// normally.
					if ((lastAudioChunkIndex >= 0) && ((chunkIndex > lastAudioChunkIndex+5) || (chunkIndex < lastAudioChunkIndex)))
					{
						synchronized (chunkLock)
						{
							// start over if the chunk index jumps (new stream?)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(35 + 11, "")+getContextStr()+Base64.valueOf("", -64 - 23)+lastAudioChunkIndex+FileChunk.getChars(345 / 59, "")+chunkIndex);
							lastAudioChunkIndex = -1;
							audioChunks.clear();
						}
					}
					lastAudioChunkIndex = chunkIndex;
				}
				
				// calc duration and log
				chunkDuration = endTime - currentAudioChunk.getStartTimecode();

				boolean isNewCodecInfo = false;
				if ((lastAudioRenditionCodecInfo != null) && (currentAudioChunk.getCodecInfoAudio() != null) && !lastAudioRenditionCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
					isNewCodecInfo = true;
				lastAudioRenditionCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(isNewCodecInfo);
				
				currentAudioChunk.setDuration(chunkDuration);

				// A negative maxChunkLogCount turns logging off and 0 logs every chunk. Any other
				// limit logs chunks while the count is at most that limit, so a limit of 10 logs
				// the first 11 chunks.
				if (maxChunkLogCount >= 0)
				{
					if ((maxChunkLogCount == 0) || (endedAudioChunkCount <= maxChunkLogCount))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(431 / 78, "")+getContextStr()+FileChunk.getChars(123 - 14, "")+Base64.valueOf("", 88 + 55)+currentAudioChunk.getChunkIndex()+Base64.valueOf("", -16 - -62)+streamModeToString(audioStreamMode)+Base64.valueOf("", 497 / 128)+currentAudioChunk.getAudioCount()+FileChunk.getChars(-29 - 26, "")+chunkDuration);
					}
				}
				
				endedAudioChunkCount++;
				
				// Overhead compares total block bytes with payload size. Example: 1,050,000 block
				// bytes over 1,000,000 payload bytes gives (50000 * 10000) / 1000000 = 500, then
				// 5.0 after dividing by 100.
				if (debugChunkOverhead)
				{
					long len = 0;
					
					long dataSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blockList)
					{
						len += block.getLen();
					}
					
					double overhead = ((len - dataSize) * 10000) / dataSize;
					overhead = overhead / 100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -17 - 53)+getContextStr()+FileChunk.getChars(1320 / 211, "")+currentAudioChunk.getChunkIndex()+FileChunk.getChars(246 / 72, "")+len+""+dataSize+Base64.valueOf("", 59 * 61)+overhead+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 19 * 25)+getContextStr()+FileChunk.getChars(426 / 89, "")+e.toString());
		}
		
		try
		{
			// Falls back to startedChunkCount when no chunk was open, so trimming still gets an
			// index.
			int chunkIndex = startedChunkCount;
			synchronized (chunkLock)
			{
				if (currentAudioChunk != null)
				{	
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
					// A chunk whose index is already stored replaces the old one, which can happen
					// when indexes come from timecodes.
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					chunkIndex = currentAudioChunk.getChunkIndex();
				}

				trimAudioChunks(chunkIndex);
				
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(47 * 7, "")+getContextStr()+Base64.valueOf("", 7 + 124)+e.toString());
		}
		
		currentAudioChunk = null;
	}
	
	/**
	 * Main output counterpart of endChunkAudioTS. It also compares video codec info, logs the
	 * codec pair for TS chunks, trims repeater records through trimVideoChunks and increments
	 * endedChunkCount.
	 */
	public void endChunkTS(long endTime)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), endTime);
				repeaterSequence++;
				synchronized (chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(9 * 39, "")+getContextStr()+Base64.valueOf("", 108 - 43)+e.toString());
		}

		long chunkDuration = 0;
		
		try
		{
			if (currentVideoChunk != null)
			{
				if (chunkIndexFromTimecode)
				{
					long firstTimecode = currentVideoChunk.getFirstVideoTimecode();
					if (firstTimecode < 0)
						firstTimecode = currentVideoChunk.getFirstAudioTimecode();							
					if (firstTimecode < 0)
						firstTimecode = 0;

					int chunkIndex = (int)((firstTimecode / chunkDurationTarget) & 0x7fffffff);

					currentVideoChunk.setChunkIndex(chunkIndex);
					if ((lastVideoChunkIndex >= 0) && ((chunkIndex > lastVideoChunkIndex+5) || (chunkIndex < lastVideoChunkIndex)))
					{
						synchronized (chunkLock)
						{
							// start over if the chunk index jumps (new stream?)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.valueOf("", 13 * 35)+getContextStr()+FileChunk.getChars(212 / 45, "")+lastVideoChunkIndex+Base64.valueOf("", 327 / 60)+chunkIndex);
							lastVideoChunkIndex = -1;
							videoChunks.clear();
						}
					}
					lastVideoChunkIndex = chunkIndex;
				}
				
				// calc duration and log
				chunkDuration = endTime - currentVideoChunk.getStartTimecode();

				boolean isNewCodecInfo = false;
				// Changed audio or changed video codec info marks the chunk, and
				// buildVideoPlaylist then writes an extra string before its entry; a first chunk,
				// or one missing codec info, is never marked.
				if ((lastAudioCodecInfo != null) && (currentVideoChunk.getCodecInfoAudio() != null) && !lastAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
					isNewCodecInfo = true;
				if ((lastVideoCodecInfo != null) && (currentVideoChunk.getCodecInfoVideo() != null) && !lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
					isNewCodecInfo = true;
				lastAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(isNewCodecInfo);

				currentVideoChunk.setDuration(chunkDuration);
				
				if (maxChunkLogCount >= 0)
				{
					if ((maxChunkLogCount == 0) || (endedVideoChunkCount <= maxChunkLogCount))
					{
						String streamModeStr = streamModeToString(streamMode);
						
						if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
						{
							// For TS chunks, the log shows the video and audio codec names, with a
							// fixed text in place of either one that is unknown.
							streamModeStr += ""+(videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN ? Base64.valueOf("", -5 - -45) : FLVUtils.videoCodecToString(videoCodecId))+""+(audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN ? Base64.valueOf("", 835 / 120) : FLVUtils.audioCodecToString(audioCodecId))+"";
						}
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(62 + 15, "")+getContextStr()+Base64.valueOf("", 53 * 15)+Base64.valueOf("", 333 / 51)+currentVideoChunk.getChunkIndex()+FileChunk.getChars(-3 - 61, "")+streamModeStr+FileChunk.getChars(3 * 29, "")+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+FileChunk.getChars(1088 / 239, "")+chunkDuration);
					}
				}

				endedVideoChunkCount++;
				
				if (debugChunkOverhead)
				{
					long len = 0;
					
					long dataSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blockList)
					{
						len += block.getLen();
					}
					
					double overhead = ((len - dataSize) * 10000) / dataSize;
					overhead = overhead / 100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(57 + 27, "")+getContextStr()+FileChunk.getChars(47 * 51, "")+currentVideoChunk.getChunkIndex()+Base64.valueOf("", 27 * 63)+len+""+dataSize+FileChunk.getChars(135 / 33, "")+overhead+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(719 / 118, "")+getContextStr()+FileChunk.getChars(13 * 51, "")+e.toString());
		}
		
		try
		{
			int chunkIndex = startedChunkCount;
			synchronized (chunkLock)
			{
				if (currentVideoChunk != null)
				{	
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkDuration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					chunkIndex = currentVideoChunk.getChunkIndex();
				}

				// Repeater records are trimmed here, so their retention is tied to the main
				// output's chunk index only.
				trimVideoChunks(chunkIndex);
				
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 63 * 21)+getContextStr()+FileChunk.getChars(7 - 11, "")+e.toString());
		}
		
		endedChunkCount++;
		
		currentVideoChunk = null;
	}

	/**
	 * Appends a holder to the audio rendition chunk and records it as a type 13 repeater record;
	 * without an open chunk the holder is dropped. Counts are kept per type, and the block length
	 * and payload size are tracked separately.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (currentAudioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(13);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentAudioChunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					currentAudioChunk.incVideoCount();
					if (tsHolder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
			}
			currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Appends a holder to the main chunk, with a repeater record, per-type counts and first
	 * timecodes. The timecodes are also given to the open audio rendition chunk, which needs them
	 * when chunk indexes come from timecodes.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (currentVideoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentVideoChunk.incAudioCount();
					currentVideoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					currentVideoChunk.incVideoCount();
					if (tsHolder.isKey())
						currentVideoChunk.incVideoKeyCount();
					currentVideoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
			
			currentVideoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
		
		if (currentAudioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentAudioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					currentAudioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
	}

	/**
	 * Returns -1 when there are no records.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;

		synchronized (chunkLock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder holder = repeaterHolders.get(size - 1);
				lastSeq = holder.getSequence();
			}
		}
		
		return lastSeq;
	}
	
	/**
	 * Copies into itemList the records from sequence lastSequence on, including that record; a
	 * negative value copies them all. Because sequences are consecutive, the start position is the
	 * difference from the first record: a first sequence of 40 and a lastSequence of 45 give
	 * position 5. A sequence already trimmed away, or one past the end, copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemList, long lastSequence)
	{
		synchronized (chunkLock)
		{
			if (lastSequence < 0)
			{
				itemList.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					int startIdx = (int)(lastSequence - repeaterHolders.get(0).getSequence());
					if (startIdx >= 0)
					{
						for (int i=startIdx; i<size; i++)
						{
							CupertinoRepeaterHolder holder = repeaterHolders.get(i);
							
							itemList.add(holder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the oldest audio chunks until at most maxChunkCount remain.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		// trim audio chunks
		while (audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	/**
	 * Keeps at most maxChunkCount video chunks, then drops repeater records from the front while
	 * their chunk id is below chunkIndex minus repeaterChunkCount. Example: with index 20 and a
	 * count of 3, records for chunks up to 16 are removed. Removal stops at the first record that
	 * is kept, even if later records are older.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{
		// trim video chunks
		while (videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}
		
		// trim repeater holder list based on last chunk index minus repeater chunk count
		int holderCount = repeaterHolders.size();
		while (holderCount > 0)
		{
			CupertinoRepeaterHolder holder = repeaterHolders.get(0);
			if (holder.getChunkId() < chunkIndex - repeaterChunkCount)
				repeaterHolders.remove(0);
			else
				break;
			holderCount--;
		}
	}

	/**
	 * Parses a chunk index from the file name and looks it up among the stored video chunks; a
	 * negative index, a trimmed chunk or a parsing exception gives null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int idx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (idx >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = videoChunks.get(new Integer(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 123 + 69)+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Same lookup as getChunkByFilename, but among the stored audio rendition chunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int idx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (idx >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = audioChunks.get(new Integer(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", -20 - 47)+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * A caller holding this lock sees the playlist and codec strings from a single build, because
	 * every build replaces them under it.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		String playlist = "";
		
		synchronized (playlistLock)
		{
			playlist = playlistStr;
		}
		
		return playlist;
	}

	/**
	 * Returns the combined codec string from the last video playlist build, or null if no listed
	 * chunk had codec info.
	 */
	public String getCodecsStr(int program)
	{
		String codecsStr = null;
		
		synchronized (playlistLock)
		{
			codecsStr = this.codecsStr;
		}
		
		return codecsStr;
	}

	public String getResolutionStr()
	{
		String resolutionStr = null;
		
		synchronized (playlistLock)
		{
			resolutionStr = this.resolutionStr;
		}
		
		return resolutionStr;
	}

	public String getPlaylistAudioStr()
	{
		String playlistStr = "";
		
		synchronized (playlistLock)
		{
			playlistStr = playlistAudioStr;
		}
		
		return playlistStr;
	}

	public String getCodecsAudioStr(int program)
	{
		String codecsStr = null;
		
		synchronized (playlistLock)
		{
			codecsStr = codecsAudioStr;
		}
		
		return codecsStr;
	}

	/**
	 * Empty when the playlist text equals the fixed string compared here. With
	 * minPlaylistChunkCount above 1, it also counts as empty while fewer video chunks are stored;
	 * a minimum of 3 with 2 chunks, for example, is empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean emptyPlaylist = true;
		
		int videoChunkCount = 0, audioChunkCount = 0;
		
		synchronized (playlistLock)
		{
			emptyPlaylist = playlistStr.equals(Base64.valueOf("", 678 / 124));

			if (!emptyPlaylist && (minPlaylistChunkCount > 1))
			{
				if (videoChunks.size() < minPlaylistChunkCount)
				{
					emptyPlaylist = true;
				}
			}
		}
		
		return emptyPlaylist;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean emptyPlaylist = true;
		
		synchronized (playlistLock)
		{
			emptyPlaylist = playlistAudioStr.equals(FileChunk.getChars(-62 - 5, ""));
		}
		
		return emptyPlaylist;
	}

	/**
	 * Builds the key tag text for one chunk from its own encryption fields. It returns null when
	 * the method is not reported in playlists, or when a key header is needed but the chunk has no
	 * URL. The key header form adds the IV as hex and the key format and version when present,
	 * then inserts the URL into its template. The PlayReady form, when a header exists, replaces
	 * any key header text with an IV line and the header.
	 */
	private final String buildChunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyTags = null;
		
        int encMethod = chunk.getEncMethod();
        if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
        {
            if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
            {
                String encUrl = chunk.getEncUrl();
                if (encUrl == null)
                    return keyTags;

                String encInfoStr = "";
                
                byte[] encIVBytes = chunk.getEncIVBytes();
                if (encIVBytes != null)
                {
                    encInfoStr += FileChunk.getChars(-60 - 42, "");
                    encInfoStr += BufferUtils.encodeHexString(encIVBytes);
                }
                
                if (chunk.getEncKeyFormat() != null)
                {
                    encInfoStr += FileChunk.getChars(7 * 49, "");
                    encInfoStr += chunk.getEncKeyFormat();
                    encInfoStr += "";
                }
                
                if (chunk.getEncKeyFormatVersion() != null)
                {
                    encInfoStr += Base64.valueOf("", 745 / 241);
                    encInfoStr += chunk.getEncKeyFormatVersion();
                    encInfoStr += "";
                }

                keyTags = FileChunk.getChars(-42 - 17, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
                
                keyTags = keyTags + encInfoStr + "\n";
                
                String encParms = "";
                if (encUrl.indexOf("") >= 0)
                	encParms = "";
                
                keyTags = keyTags.replace(Base64.valueOf("", 57 - 61), encUrl+encParms+FileChunk.getChars(965 / 169, ""));
            }
            if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
            {
                String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
                if (encPlayReadyHeader != null)
                {
                	keyTags = "";

                	byte[] encIVBytes = chunk.getEncIVBytes();
                	if (encIVBytes != null)
                		keyTags = keyTags + FileChunk.getChars(15 * 35, "")+BufferUtils.encodeHexString(encIVBytes)+"\n";

                	String encInfoStr = FileChunk.getChars(821 / 131, "");
                	encInfoStr = encInfoStr.replace("", encPlayReadyHeader);
                    keyTags = keyTags + encInfoStr + "\n";
                }
            }
        }

		return keyTags;
	}

	/**
	 * Rebuilds the audio playlist text from the newest playlistChunkCount stored chunks; it runs
	 * under chunkLock. Entries are fetched by first index plus position, so the keys must be
	 * consecutive from the first key. An exception is logged, and whatever text was built so far
	 * is still published, along with the codec string.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sbPlaylist = new StringBuffer();
		sbPlaylist.append(Base64.valueOf("", 41 + 5));
		
		String playlistCodecInfoAudio = null;
		
		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				// Example: 10 stored chunks with a count of 3 give startIndex 7, so positions 7 to
				// 9 are listed; when there are fewer chunks than the count, all are listed.
				int startIndex = chunkCount - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();

				sbPlaylist.setLength(0);
				
				// The base index is the index of the oldest stored chunk.
				int playlistStartIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				// The first listed chunk, whose index is written into the header.
				LiveStreamPacketizerCupertinoChunk lastChunk = audioChunks.get(new Integer(playlistStartIndex+startIndex));

				sbPlaylist.append(FileChunk.getChars(260 / 42, ""));

				if (extXVersion > 0)
					sbPlaylist.append(Base64.valueOf("", -44 - 34).replace("", extXVersion+"")+"\n");
				
				// The target duration carries over between builds and only grows, except that a
				// value above five times the target is reset to the target first. Example: with a
				// target of 10000 and listed durations of 9800, 10400 and 10100, the result is
				// 10400, and a later build keeps 10400 even if every listed chunk is shorter.
				if ((audioTargetDuration < 0) || (audioTargetDuration > 5 * chunkDurationTarget))
					audioTargetDuration = chunkDurationTarget;

				for (int i=startIndex; i<chunkCount; i++)
				{
					int idx = playlistStartIndex + i;
					LiveStreamPacketizerCupertinoChunk minChunk = audioChunks.get(new Integer(idx));
					if (minChunk.getDuration() > audioTargetDuration)
						audioTargetDuration = minChunk.getDuration();
				}
				
				sbPlaylist.append(Base64.valueOf("", 526 / 132)+(cacheable ? FileChunk.getChars(51 * 7, "") : Base64.valueOf("", -57 - -58))+"\n");
				sbPlaylist.append(FileChunk.getChars(17 * 37, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioTargetDuration)+"\n");
				sbPlaylist.append(FileChunk.getChars(93 - 38, "")+lastChunk.getChunkIndex()+"\n");

				// Key tags are written only when they differ from the previous chunk's, so a run
				// of chunks sharing a key gets one tag.
				String lastEncKeyID = "";
				for (int i=startIndex; i<chunkCount; i++)
				{
					int idx = playlistStartIndex + i;

					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(idx));
					if (playlistCodecInfoAudio == null)
						playlistCodecInfoAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String encKeyID = buildChunkKeyTags(chunk);
					if ((encKeyID != null) && !encKeyID.equals(lastEncKeyID))
					{
						sbPlaylist.append(encKeyID);
						lastEncKeyID = encKeyID;
					}
					
					String sbHeaderTemplate = includeSegmentTags ? Base64.valueOf("", 1185 / 190) : Base64.valueOf("", 38 + 95);
					
					String durationString = "";
					// Floating-point durations are milliseconds divided by 1000, so 10400 becomes
					// 10.4; otherwise the utility's whole-second form is used.
					if (floatingPointDurations)
						durationString = (((double)chunk.getDuration())/1000)+"";
					else
						durationString = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
					
					sbPlaylist.append(FileChunk.getChars(38 - 35, "")+durationString+""+titleStr+"\n");
					
					String indexString = chunk.getChunkIndex()+"";
					
					String streamFilename = "";
					String extension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					
					sbPlaylist.append(sbHeaderTemplate.replace(FileChunk.getChars(61 * 33, ""), streamFilename.replace(Base64.valueOf("", 102 - 10), chunkNamePrefix).replace(Base64.valueOf("", 55 * 43), indexString)).replace(FileChunk.getChars(258 / 75, ""), extension)+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(58 - -59, "")+e.toString());
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			this.codecsAudioStr = playlistCodecInfoAudio;
			playlistAudioStr = sbPlaylist.toString();
		}
	}

	/**
	 * Same procedure as buildAudioPlaylist, applied to the stored video chunks. It also takes the
	 * video codec and resolution strings from the first listed chunk that yields each one, and
	 * marks chunks with changed codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sbPlaylist = new StringBuffer();
		sbPlaylist.append(FileChunk.getChars(75 + 33, ""));
		
		String playlistCodecInfoAudio = null;
		String playlistCodecInfoVideo = null;
		String playlistCodecInfoResolution = null;
		
		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				int startIndex = chunkCount - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();

				sbPlaylist.setLength(0);
				
				int playlistStartIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk lastChunk = videoChunks.get(new Integer(playlistStartIndex+startIndex));
				
				sbPlaylist.append(Base64.valueOf("", 89 + 67));

				if (extXVersion > 0)
					sbPlaylist.append(Base64.valueOf("", 119 - 1).replace("", extXVersion+"")+"\n");
				
				if ((videoTargetDuration < 0) || (videoTargetDuration > 5 * chunkDurationTarget))
					videoTargetDuration = chunkDurationTarget;
				
				for (int i=startIndex; i<chunkCount; i++)
				{
					int idx = playlistStartIndex + i;
					LiveStreamPacketizerCupertinoChunk minChunk = videoChunks.get(new Integer(idx));
					if (minChunk.getDuration() > videoTargetDuration)
						videoTargetDuration = minChunk.getDuration();
				}
				
				sbPlaylist.append(Base64.valueOf("", 929 / 192)+(cacheable ? Base64.valueOf("", 63 * 45) : Base64.valueOf("", 201 / 32))+"\n");
				sbPlaylist.append(Base64.valueOf("", 62 + 45)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoTargetDuration)+"\n");
				sbPlaylist.append(Base64.valueOf("", 5 - -51)+lastChunk.getChunkIndex()+"\n");
				
				String lastEncKeyID = "";
				for (int i=startIndex; i<chunkCount; i++)
				{
					int idx = playlistStartIndex + i;

					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(idx));
					if (playlistCodecInfoAudio == null)
						playlistCodecInfoAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (playlistCodecInfoVideo == null)
						playlistCodecInfoVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264Baseline);
					if (playlistCodecInfoResolution == null)
						playlistCodecInfoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encKeyID = buildChunkKeyTags(chunk);
					if ((encKeyID != null) && !encKeyID.equals(lastEncKeyID))
					{
						sbPlaylist.append(encKeyID);
						lastEncKeyID = encKeyID;
					}
					
					String sbHeaderTemplate = includeSegmentTags ? FileChunk.getChars(47 - 43, "") : FileChunk.getChars(219 / 51, "");
					
					if (chunk.isNewCodecInfo())
						sbPlaylist.append(FileChunk.getChars(-49 - 45, ""));

					String durationString = "";
					if (floatingPointDurations)
						durationString = (((double)chunk.getDuration())/1000)+"";
					else
						durationString = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";

					sbPlaylist.append(FileChunk.getChars(97 + 96, "")+durationString+""+titleStr+"\n");
					
					String indexString = chunk.getChunkIndex()+"";
					
					String streamFilename = "";
					String extension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					
					sbPlaylist.append(sbHeaderTemplate.replace(Base64.valueOf("", 61 * 17), streamFilename.replace(FileChunk.getChars(25 * 21, ""), chunkNamePrefix).replace(FileChunk.getChars(15 - -34, ""), indexString)).replace(FileChunk.getChars(78 + 87, ""), extension)+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 33 + 32)+e.toString());
			e.printStackTrace();
		}
		
		synchronized (playlistLock)
		{
			// Joins the video and audio codec strings with a separator when both exist; otherwise
			// it uses whichever exists, or null.
			if ((playlistCodecInfoVideo != null) && (playlistCodecInfoAudio != null))
				this.codecsStr = playlistCodecInfoVideo+FileChunk.getChars(1206 / 210, "")+playlistCodecInfoAudio;
			else if (playlistCodecInfoVideo != null)
				this.codecsStr = playlistCodecInfoVideo;
			else if (playlistCodecInfoAudio != null)
				this.codecsStr = playlistCodecInfoAudio;
			else
				this.codecsStr = null;
			
			this.resolutionStr = playlistCodecInfoResolution;
			playlistStr = sbPlaylist.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	/**
	 * Applies to segment lines in playlists built after the change.
	 */
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
    public boolean isAudioOnlyRendition()
    {
        return audioOnlyRendition;
    }
    
    /**
     * Rolling video bitrate plus the ID3 header and footer spread over one target duration: a
     * 200-byte header with a 10000 ms target adds 200 * 8 * 1000 / 10000 = 160 bits per second.
     */
    public long getCalculatedBitrate()
    {
    	long bitrate = -1;
    	
		synchronized(chunkLock)
		{
			bitrate = videoBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3FramesHeader.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FramesFooter.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
    	
    	return bitrate;
    }

    /**
     * Audio rendition counterpart of getCalculatedBitrate, using the audio ID3 frames.
     */
    public long getCalculatedAudioBitrate()
    {
    	long bitrate = -1;
    	
		synchronized(chunkLock)
		{
			bitrate = audioBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3FramesHeaderAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FramesFooterAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
    	
    	return bitrate;
    }

    
	class FlushResults
	{
	}

	/**
	 * Bitrate over the last three chunks, kept in a three-slot ring; once three chunks are in,
	 * each new chunk first subtracts the slot it overwrites. Bytes * 8 * 1000 / milliseconds gives
	 * bits per second: three chunks of 1,250,000 bytes over 10000 ms each give 3,750,000 * 8000 /
	 * 30000 = 1,000,000. A total duration of 0 or less sets the bitrate to 1.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int chunkSizes[] = new int[3];
		long chunkDurations[] = new long[3];
		
		public void addChunk(int size, long duration)
		{
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[chunkCount % chunkSizes.length];
				totalDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}
			totalSize += size;
			totalDuration += duration;
			
			chunkSizes[chunkCount % chunkSizes.length] = size;
			chunkDurations[chunkCount % chunkSizes.length] = duration;
			
			if (totalDuration > 0)
				bitrate = (totalSize * 8L * 1000L) / totalDuration;
			else
				bitrate = 1;
			
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	/**
	 * Returns the live object, so frames that callers add show up in later chunk headers and in
	 * getCalculatedBitrate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler picks up the new writer only the next time configurePacketHandler runs,
	 * as in internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * addToChunk reads the handler once per data packet, so a change applies from the next data
	 * packet.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataEventHandler)
	{
		this.dataHandler = dataEventHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this packetizer's flag; the packetizers keep the value set in init, and the
	 * packet handler keeps it until internalResetStream reconfigures it.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	/**
	 * Checked in startChunk before each TS header is built.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Checked at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

}
