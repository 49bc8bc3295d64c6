package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	private boolean logStateChanges=false;
	private boolean logChunkRetrieval=false;
	private boolean logFailedRetrievals=false;
	
	protected IDvrPacketConverter packetConverter;

	private DvrTimeMapper timeMapper;

	protected int allowableAVPacketDelta = 2000;	// Default of 2 seconds
	protected int allowableMaximumChunkDuration = 120000; // Default of 2 minutes

	
	// Filter invalid chunk logging
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	
	// Filter valid chunk logging
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	
	// Time reset values
	protected int packetDeltaToTriggerTimeReset = 200;	// Trigger time when differences is greater than .2 seconds
	protected int packetDeltaToNotify = 200;
	
	protected long maxRecordingLengthSeconds = 108000;		// Default of 30 hours
	
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	protected WMSProperties properties = new WMSProperties();

	protected String streamName;
	protected IDvrManifest manifest;
	
	protected int chunkGroupingSeconds = 600;		// 10 minutes
	protected String chunkMemoryCacheClass = FileChunk.getChars(62 - -53, "");
	protected String purgeControlClass = Base64.valueOf("", 19 - -39);	

	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;

	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	
	protected String manifestPersisterClass;
	
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";
	
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	protected IDvrChunkMemoryCache chunkCache;
	
	protected IDvrStreamManager dvrManager;
	
	protected String repeaterChunkOriginUrl;
	private boolean repeaterWarningLogged=false;
	private boolean mediaCacheWarningLogged=false;
	
	
	private boolean useVideoUtc = true;
	private boolean useFirstPacketUtc = false;
	private boolean mediaCacheEnabled = false;
	private String mediaCacheClass = Base64.valueOf("", 61 + 12);
	
	String cupertinoMediaName = Base64.valueOf("", 59 - -58);
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	protected int dvrWindowSeconds = 0;
	
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	public void init()
	{
		synchronized (this)
		{
			contextString = dvrManager.getContextStr()+""+streamName;			
			logState(FileChunk.getChars(392 / 93, ""));
			
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			
			createManifest();
			
			long nextDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}

	protected abstract void initializeStorageSystem();
	
	protected abstract void initPurgeController();	
	
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Creates the IDVRChunkMemoryCache named by chunkMemoryCacheClass. It is used by the IDVRStreamStore to make the
	 * determination if a chunk needs to be retrieved from storage or preserved over subsequent retrievals.
	 */
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * Initializes class member variables whose values are taken from the Application Context, the stream manager's properties
	 * or the store's own properties. Initialization occurs in a fixed order in order to properly support overrides in a minimal
	 * way. The properties are then logged.
	 */
	protected void initProperties()
	{		
		DvrApplicationContext appContext = getApplicationContext();
		
		// Hold on to original properties first
		WMSProperties savedProperties = new WMSProperties();
		savedProperties.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(savedProperties);
		
		chunkGroupingSeconds = properties.getPropertyInt(Base64.valueOf("", 55 * 31), 600);
		allowableAVPacketDelta = properties.getPropertyInt(Base64.valueOf("", 61 * 57), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.valueOf("", 216 / 45), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.getChars(269 / 57, ""), 200);
		packetDeltaToNotify = properties.getPropertyInt(Base64.valueOf("", 1 + 57), 200);		
		maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.getChars(-60 - -49, ""), 10);		
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.valueOf("", 3 * 33), logInvalidChunkDetails);
		String matchRegex1=properties.getPropertyStr(FileChunk.getChars(745 / 165, ""), null);
		if (logInvalidChunkDetails && StringUtils.isEmpty(matchRegex1) == false)
			logInvalidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), matchRegex1);
		maxValidChunksLogged = properties.getPropertyInt(Base64.valueOf("", 27 - 36), 10);		
		logValidChunkDetails = properties.getPropertyBoolean(Base64.valueOf("", -49 - 29), logValidChunkDetails);
		String matchRegex2=properties.getPropertyStr(FileChunk.getChars(-45 - 56, ""), null);
		if (logValidChunkDetails && StringUtils.isEmpty(matchRegex2) == false)
			logValidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), matchRegex2);
		
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.valueOf("", 834 / 199),"");	
		manifestPersisterClass = properties.getPropertyStr(Base64.valueOf("", 23 * 55), "");
		useVideoUtc = properties.getPropertyBoolean(Base64.valueOf("", 43 * 27), useVideoUtc);
		useFirstPacketUtc = properties.getPropertyBoolean(FileChunk.getChars(56 - -3, ""), useFirstPacketUtc);
		String utcDelegateClass = properties.getPropertyStr(Base64.valueOf("", -56 - -27), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		
		mediaCacheEnabled = properties.getPropertyBoolean(Base64.valueOf("", -55 - -58), mediaCacheEnabled);
		mediaCacheClass = properties.getPropertyStr(FileChunk.getChars(119 + 40, ""), mediaCacheClass);
		
		logStateChanges = properties.getPropertyBoolean(Base64.valueOf("", 18 - 16), logStateChanges);
		logChunkRetrieval = properties.getPropertyBoolean(Base64.valueOf("", -2 - 56), logChunkRetrieval);
		logFailedRetrievals = properties.getPropertyBoolean(FileChunk.getChars(3 * 11, ""), logFailedRetrievals);		
		
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// Chunk storage window may have been overriden
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.getChars(19 * 57, ""), dvrWindowSeconds);
		
		maxRecordingLengthSeconds = properties.getPropertyLong(Base64.valueOf("", 61 * 61), maxRecordingLengthSeconds);
		
		boolean cupertinoUseRandomStr=false;
		cupertinoUseRandomStr = properties.getPropertyBoolean(FileChunk.getChars(-50 - -20, ""), cupertinoUseRandomStr);
		// May have been overriden at the Store level
		boolean cupertinoUseRandomStrV2 = properties.getPropertyBoolean(Base64.valueOf("", 53 * 33), cupertinoUseRandomStr);
		
		if (cupertinoUseRandomStrV2)
			cupertinoMediaName = FileChunk.getChars(1215 / 215, "")+HTTPStreamerUtils.getRandomString(8);
		
		
		boolean smoothUseRandomStr=false;
		smoothUseRandomStr = properties.getPropertyBoolean(FileChunk.getChars(1247 / 185, ""), smoothUseRandomStr);
		// May have been overriden at the Store level
		boolean smoothUseRandomStrV2 = properties.getPropertyBoolean(Base64.valueOf("", 30 + 15), smoothUseRandomStr);
		
		if (smoothUseRandomStrV2)
			smoothRandomString = FileChunk.getChars(36 - 3, "")+HTTPStreamerUtils.getRandomString(8)+"";
		
		boolean sanJoseUseRandomStr=false;
		sanJoseUseRandomStr = properties.getPropertyBoolean(Base64.valueOf("", -14 - -62), sanJoseUseRandomStr);
		// May have been overriden at the Store level
		boolean sanJoseUseRandomStrV2 = properties.getPropertyBoolean(Base64.valueOf("", 44 - -31), sanJoseUseRandomStr);
		
		if (sanJoseUseRandomStrV2)
			sanJoseRandomString = FileChunk.getChars(-78 + 113, "")+HTTPStreamerUtils.getRandomString(8);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.valueOf("", 590 / 158), FileChunk.getChars(6 - 42, ""),getContextStr(), repeaterChunkOriginUrl));		

		if (logger.isInfoEnabled())
		{
			List<String> propLines = new ArrayList<String>();		
			propLines.add(String.format(FileChunk.getChars(9 - 40, ""), FileChunk.getChars(-24 - -30, ""), chunkGroupingSeconds));
			propLines.add(String.format(Base64.valueOf("", -47 - -1), FileChunk.getChars(841 / 173, ""), allowableAVPacketDelta));
			propLines.add(String.format(Base64.valueOf("", -4 - -6), FileChunk.getChars(111 + 82, ""), packetDeltaToTriggerTimeReset));
			propLines.add(String.format(FileChunk.getChars(117 - 80, ""), FileChunk.getChars(62 - 9, ""), packetDeltaToNotify));
			if (cupertinoUseRandomStrV2)
				propLines.add(String.format(FileChunk.getChars(47 * 19, ""), cupertinoMediaName));
			if (smoothUseRandomStrV2)
				propLines.add(String.format(FileChunk.getChars(39 * 23, ""), smoothRandomString));
			if (sanJoseUseRandomStrV2)
				propLines.add(String.format(FileChunk.getChars(-26 - 36, ""), sanJoseRandomString));
				
			logger.info(String.format(FileChunk.getChars(1232 / 240, ""), Base64.valueOf("", 25 * 35),getContextStr(), propLines));
		}
	}

	private final boolean matchesLogFilter(String baseName, String matchRegex)
	{
		if (StringUtils.isEmpty(matchRegex))
			return true;

		if (matchRegex.equals(baseName))
			return true;
		
		try
		{
			if (baseName.matches(matchRegex))
				return true;
		}
		catch(Exception e)
		{
		}
		
		return false;
	}
	
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
        
        return appInstance.getDvrApplicationContext();
	}
	
	
	public void shutdown()
	{
		
	}
	
	/**
	 * Returns the DVR time of the next write as recorded in the manifest.
	 * 
	 * @return The larger of the DVR times of the audio and video manifest channels, or 0 if there is no manifest.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		long onMetaDvrTime = 0;
		
		// Determine nextDvrTime
		if (manifest != null)
		{
			DvrChannelManifest audioManifest = manifest.getManifestChannel(IVHost.CONTENTTYPE_AUDIO);
			if (audioManifest != null)
			{
				audioDvrTime = audioManifest.getDvrTime();
			}
			
			DvrChannelManifest videoManifest = manifest.getManifestChannel(IVHost.CONTENTTYPE_VIDEO);
			if (videoManifest != null)
			{
				videoDvrTime = videoManifest.getDvrTime();
			}
		}
		
		if (audioDvrTime > videoDvrTime)
			return audioDvrTime;
		
		return videoDvrTime;
	}

	// IDvrStreamStore
	public abstract void createManifest();
	
	protected String normalizeStreamName(String name)
	{
		return name.replaceAll(FileChunk.getChars(46 - -51, ""),"");
	}

	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		return false;
	}
	
	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;
	}


	// Controls
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 49 * 63), FileChunk.getChars(57 * 15, ""), getContextStr()));

		logState(FileChunk.getChars(17 * 29, ""));
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
		logState(Base64.valueOf("", 108 + 5));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}
	
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(Base64.valueOf("", -58 - -35));
	}

	
	// Start/Pause/Resume/Stop
	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}
	
	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}
	
	// Starts recording if recording is allowed and not already running
	public boolean startRecording()
	{
		boolean success = false;
		if (canRecord() && !isRecording())
		{
			isRecording=true;
			isLive=true;			
			notifyStateChange();
			success=true;
		}
		else if (!canRecord())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 10 - 47), FileChunk.getChars(1684 / 242, ""), getContextStr()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -30 - 35), Base64.valueOf("", -53 - 27), getContextStr()));
		
		logState(FileChunk.getChars(1189 / 228, ""));
		
		return success;
	}

	private final void notifyStateChange()
	{
		DvrStreamStoreState dvrState = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, dvrState);
	}
	
	public boolean pauseRecording()
	{
		boolean success = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;			
			notifyStateChange();
			resetTimeMap();
			success = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 45 * 15), Base64.valueOf("", 38 - 41), getContextStr()));

		logState(Base64.valueOf("", 313 / 86));
		
		return success;
	}
	
	public boolean resumeRecording()
	{
		boolean success = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			success = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(18 - -42, ""), FileChunk.getChars(21 * 35, ""), getContextStr()));
		
		logState(Base64.valueOf("", -40 - 9));
		
		return success;
	}
	
	public boolean stopRecording()
	{
		boolean success = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			success = true;
		}	
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 13 * 59), Base64.valueOf("", 22 - -4), getContextStr()));
		
		logState(FileChunk.getChars(78 + 34, ""));
		
		return success;
	}
	
	// Methods to control the DVR system
	public void start()
	{
		// Start does nothing at the store level
	}
	
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}
	
	/**
	 * Stores the provided chunk data. This method examines each media type held by the timed packet holders. Chunks whose
	 * durations or timecodes are invalid are rejected; otherwise each chunk is stored and added to the manifest.
	 *  
	 * @param vDuration - video duration
	 * @param vTimedPacketHolder - packet buffer of video packets.
	 * @param aDuration - audio duration
	 * @param aTimedPacketHolder - packet buffer of audio packets,
	 * @param dDuration - onMetaData Duration
	 * @param dTimedPacketHolder - onMetaData packet
	 * 
	 * @return The storage info of the stored chunks; its index is -1 if nothing was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vTimedPacketHolder, int aDuration, DvrPacketHolder aTimedPacketHolder, int dDuration, DvrPacketHolder dTimedPacketHolder)
	{
		boolean storeTimeReset = false;
		boolean notifyTimeReset = false;
	
		long prevPacketTimeNext = 0;
		long prevDVRTimeNext = 0;

		TimeMapRecord nextTimeMapRecord = null;
		
		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		
		boolean invalidChunkDetected = false;
		
		DvrChunkStorageInfo chunkStartInfo = new DvrChunkStorageInfo();
		chunkStartInfo.index=-1;
		
		if (!canRecord() || !isRecording() || isRecordingPaused()) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(413 / 117, ""),  
					Base64.valueOf("", 331 / 81), getContextStr(), (vTimedPacketHolder != null ? vTimedPacketHolder.getPacketTimecode() : -1L), vDuration));	
			logState(FileChunk.getChars(-38 - 18, ""));
			return new DvrChunkStorageInfo(-1);
		}
		
		// Having the start times of each are helpful when calling purge
		long newLongestChunkStartTime = -1L;
		
		// Grab the lock and process chunks as one thread
		synchronized (this)
		{
			long vTimecode = 0;
			boolean hasVideo = false;
			long aTimecode = 0;
			boolean hasAudio = false;	
			long dTimecode = 0;
			boolean hasData = false;
			
			if (aTimedPacketHolder != null)
			{
				hasAudio = true;
				aTimecode = aTimedPacketHolder.getPacketTimecode();
			}
			
			if (vTimedPacketHolder != null)
			{
				hasVideo = true;
				vTimecode = vTimedPacketHolder.getPacketTimecode();
			}
			
			if (dTimedPacketHolder != null)
			{
				hasData = true;
				dTimecode = dTimedPacketHolder.getPacketTimecode();
			}
			
			DvrRelatedTimecodes utcTimecodes = determineUtcTimes(aTimedPacketHolder, vTimedPacketHolder, dTimedPacketHolder);
			
			// Violation of contract
			if (hasVideo && vDuration <= 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 1005 / 169),  
						FileChunk.getChars(5 * 63, ""), getContextStr(), vDuration));
				invalidChunkDetected = true;
			}
			
			// Violation of contract
			if (hasAudio && aDuration <= 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(330 / 60, ""),  
						Base64.valueOf("", 49 * 57), getContextStr(), aDuration));
				invalidChunkDetected = true;
			}			
			
			// Test to ensure durations do not exceed the maximum duration
			if (hasVideo && vDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 23 * 43),  
						FileChunk.getChars(673 / 197, ""), getContextStr(), vDuration, allowableMaximumChunkDuration));
				invalidChunkDetected = true;
			}
			
			if (hasAudio && aDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 24 - 12),  
						FileChunk.getChars(33 + 115, ""), getContextStr(), aDuration, allowableMaximumChunkDuration));
				invalidChunkDetected = true;
			}
			
			// Violation of contract
			if (hasAudio && hasVideo)
			{
				long timeDifference = Math.abs(aTimecode - vTimecode);
				
				if (timeDifference > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 102 + 83),  
							Base64.valueOf("", -27 - 27), getContextStr(), timeDifference, allowableAVPacketDelta, aTimecode, vTimecode));
					
					invalidChunkDetected = true;					
				}
				else
				{
					long chunkDurationDiff = aDuration - vDuration;
					
					// The audio duration is longer than the video duration and stream must contain video data
					if (chunkDurationDiff > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(9 * 49, ""),  
							FileChunk.getChars(15 * 63, ""), getContextStr(), chunkDurationDiff, allowableAVPacketDelta, aDuration, vDuration));
					
						invalidChunkDetected = true;
					}
				}
				
			}
			
			if (invalidChunkDetected)
			{
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.getChars(1655 / 240, ""), vDuration, vTimedPacketHolder, aDuration, aTimedPacketHolder, dDuration, dTimedPacketHolder);
				}
				
				return new DvrChunkStorageInfo(-1);
			}
			else if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged==0))
			{
				numValidChunksLogged++;
				logChunk(Level.INFO, Base64.valueOf("", 45 * 31), vDuration, vTimedPacketHolder, aDuration, aTimedPacketHolder, dDuration, dTimedPacketHolder);
			}		
				
			
			if (hasVideo && hasData)
			{
				long timeDifference = Math.abs(vTimecode - dTimecode);
				
				if (timeDifference > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 29 * 37),  
							Base64.valueOf("", 805 / 236), getContextStr(), allowableAVPacketDelta, vTimecode, dTimecode));
				}
	
				dTimecode = vTimecode;					
			}
			else if (hasAudio && hasData)
			{
				long timeDifference = Math.abs(aTimecode - dTimecode);
				
				if (timeDifference > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(708 / 130, ""),  
							FileChunk.getChars(634 / 180, ""), getContextStr(), allowableAVPacketDelta, aTimecode, dTimecode));
				}
	
				dTimecode = aTimecode;
			}		
			
			
			// Determine if the time delta between the current chunk and the next chunk is greater than the maximum allowable delta
			if (hasVideo)
			{
				if (vNextExpectedPacketTime == -1)
				{
					// This is the first video packet		
					storeTimeReset = true;
					notifyTimeReset = true;
				}
				else
				{
					long packetTimeDelta = Math.abs(vNextExpectedPacketTime-vTimecode);
					
					if (packetTimeDelta > packetDeltaToTriggerTimeReset)
					{
						storeTimeReset = true;	
								
						if (packetTimeDelta > packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}
			
			// Determine if the time delta between the current chunk and the next chunk is greater than the maximum allowable delta
			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					// This is the first audio packet		
					storeTimeReset = true;
					notifyTimeReset = true;
				}
				else
				{
					long packetTimeDelta = Math.abs(aNextExpectedPacketTime-aTimecode);
					
					if (packetTimeDelta > packetDeltaToTriggerTimeReset)
					{
						storeTimeReset = true;			
						if (packetTimeDelta > packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}		

			// Index shared by all entries created by this call
			int nextChunkIndex = manifest.getNextChunkIndex();
			
			// Store the time mapping, current index that will be coming up first
			if (storeTimeReset)
			{
				long dvrTime = getNextDvrTimeFromManifest();
				
				boolean audioFirst = false;
				
				if (hasAudio && hasVideo)
				{
					if (aTimecode < vTimecode)
						audioFirst = true;
				}
				else if (hasVideo)
					audioFirst = false;
				else if (hasAudio)
					audioFirst = true;
				
				prevPacketTimeNext = timeMapper.getPacketTime();
				prevDVRTimeNext = timeMapper.getDvrTime();

				long newPacketTime;
				long utcTime;
				if (audioFirst)
				{
					newPacketTime = aTimecode;
					utcTime = utcTimecodes.a;
				}
				else
				{
					newPacketTime = vTimecode; 
					utcTime = utcTimecodes.v;
				}
				
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 102 / 32),  
						FileChunk.getChars(47 * 57, ""), getContextStr(), prevDVRTimeNext, prevPacketTimeNext, dvrTime, newPacketTime, utcTime));		
				
				timeMapper.setMapping(dvrTime, newPacketTime);
				nextTimeMapRecord = new TimeMapRecord(dvrTime, newPacketTime, utcTime);
				
				DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextChunkIndex, dvrTime, newPacketTime, utcTime, nextTimeMapRecord);
		        newEntries.add(timeMapEntry);
			}			

			long vChunkDvrTime = -1;
			long aChunkDvrTime = -1;
			long dChunkDvrTime = -1;
			
			
			if (hasVideo)
			{
				vChunkDvrTime = timeMapper.getDvrTime(vTimecode);
				vNextExpectedPacketTime = vTimecode + vDuration;
				
				if (vChunkDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 56 + 56),  Base64.valueOf("", 303 / 57), getContextStr(), vChunkDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			if (hasAudio)
			{
				aNextExpectedPacketTime = aTimecode + aDuration;
				aChunkDvrTime = timeMapper.getDvrTime(aTimecode);

				if (aChunkDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(47 * 37, ""),  FileChunk.getChars(25 - 18, ""), getContextStr(), aChunkDvrTime));			
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			if (hasData)
			{
				dChunkDvrTime = timeMapper.getDvrTime(dTimecode);
				if (dChunkDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 23 - -2),  FileChunk.getChars(-58 - -35, ""), getContextStr(), dChunkDvrTime));				
					return new DvrChunkStorageInfo(-1);
				}
			}
			
		
			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;
			
			boolean newCodecDetected = false;
			
			if (hasVideo)
			{
				if (vTimedPacketHolder != null)
				{
					IMediaCodecInfo newCodec = vTimedPacketHolder.getCodecInfo();
				    if (newCodec != null && newCodec instanceof MediaCodecInfoVideo)
				    {
				    	videoCodec = (MediaCodecInfoVideo)newCodec;
				    	
				    	// Determine if the codec is the same as the previous video codec.
				    	DvrManifestCodecEntry currentCodecEntry = manifest.getCodecEntryForTime(vChunkDvrTime);
				    	if (currentCodecEntry == null)
				    	{
				    		newCodecDetected = true;
				    	}
				    	else
				    	{
				    		if (currentCodecEntry instanceof DvrManifestCodecEntry)
				    		{
				    			DvrManifestCodecEntry manifestCodecEntry = currentCodecEntry;
				    			if (!videoCodec.equals(manifestCodecEntry.getVideoCodec()))
				    			{
				    				newCodecDetected = true;
				    			}
				    		}
				    	}
				    }
					
				    DvrManifestEntry chunkEntry = storeVideoChunk(nextChunkIndex, vChunkDvrTime, vTimecode, utcTimecodes.v, vDuration, vTimedPacketHolder);
				    if (chunkEntry != null)
				    {
				    	newEntries.add(chunkEntry);
				    	chunkStartInfo.index=nextChunkIndex;
				    	chunkStartInfo.vDvrStartTime = vChunkDvrTime;
				    	chunkStartInfo.vPacketTime = vTimecode;
				    	chunkStartInfo.vUtcTime = utcTimecodes.v;
				    	newLongestChunkStartTime = maxWithStartTimecode(newLongestChunkStartTime, chunkEntry);
				    }
				}
			}
			
			if (hasAudio)
			{
				if (aTimedPacketHolder != null)
				{
					IMediaCodecInfo newCodec = aTimedPacketHolder.getCodecInfo();
					if (newCodec != null && newCodec instanceof MediaCodecInfoAudio)
					{
						audioCodec = (MediaCodecInfoAudio)newCodec;	
						
						// Determine if the codec is the same as the previous audio codec.
				    	DvrManifestCodecEntry currentCodecEntry = manifest.getCodecEntryForTime(aChunkDvrTime);
				    	if (currentCodecEntry == null)
				    	{
				    		newCodecDetected = true;
				    	}
				    	else
				    	{
				    		if (currentCodecEntry instanceof DvrManifestCodecEntry)
				    		{
				    			DvrManifestCodecEntry manifestCodecEntry = currentCodecEntry;
				    			if (!audioCodec.equals(manifestCodecEntry.getAudioCodec()))
				    			{
				    				newCodecDetected = true;
				    			}
				    		}
				    	}
					}

					DvrManifestEntry chunkEntry = storeAudioChunk(nextChunkIndex, aChunkDvrTime, aTimecode, utcTimecodes.a, aDuration, aTimedPacketHolder);
					if (chunkEntry != null)
					{
						newEntries.add(chunkEntry);
						chunkStartInfo.index=nextChunkIndex;
						chunkStartInfo.aDvrStartTime = aChunkDvrTime;
						chunkStartInfo.aPacketTime = aTimecode;
						chunkStartInfo.aUtcTime = utcTimecodes.a;
						newLongestChunkStartTime = maxWithStartTimecode(newLongestChunkStartTime, chunkEntry);
					}
				}
			}
			
			if (newCodecDetected)
			{
				long codecEntryDvrTime = vChunkDvrTime;
				long codecPacketTime = vTimecode;
				long codecUtcTime = utcTimecodes.v;

				if (hasAudio && hasVideo)
				{
					codecEntryDvrTime = Math.min(aChunkDvrTime, vChunkDvrTime);
					codecPacketTime = Math.min(aTimecode, vTimecode);
					codecUtcTime = Math.min(utcTimecodes.a, utcTimecodes.v);
				}
				else
				{
					if (hasAudio)
					{
						codecEntryDvrTime = aChunkDvrTime;
						codecPacketTime = aTimecode;
						codecUtcTime = utcTimecodes.a;
					}				
				}
				
				// Create a new DvrManifestCodecEntry
				DvrManifestCodecEntry codecManifestEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecEntryDvrTime, codecPacketTime, codecUtcTime, audioCodec, videoCodec);
				if (codecManifestEntry != null)
					newEntries.add(codecManifestEntry);
			}
			

			if (hasData)
			{
				// The data chunk takes the video or audio duration when one is available
				if (hasVideo && vDuration > 0)
					dDuration = vDuration;
				else if (hasAudio && aDuration > 0)
					dDuration = aDuration;
				
				DvrManifestEntry chunkEntry = storeDataChunk(nextChunkIndex, dChunkDvrTime, dTimecode, utcTimecodes.d, dDuration, dTimedPacketHolder);
				if (chunkEntry != null)
				{
					newEntries.add(chunkEntry);
					chunkStartInfo.index=nextChunkIndex;
					chunkStartInfo.dDvrStartTime = dChunkDvrTime;
					chunkStartInfo.dPacketTime = dTimecode;
					chunkStartInfo.dUtcTime = utcTimecodes.d;
					newLongestChunkStartTime = maxWithStartTimecode(newLongestChunkStartTime, chunkEntry);
				}
			}		
			
			// We only purge on the new longest chunk start time after all chunks have been processed.
			changeCurrentTime(newLongestChunkStartTime);
		}
		
		dvrManager.addManifestEntries(streamName, newEntries);
		
		// Notify the provider
		if (notifyTimeReset)
			dvrManager.notifyTimeReset(this, prevDVRTimeNext, prevPacketTimeNext, nextTimeMapRecord);	
		
		// Stop recording if the maximum recording length has been exceeded
		stopIfMaximumRecordingReached();
		
		return chunkStartInfo;
	}

	protected void stopIfMaximumRecordingReached()
	{
	}
	
	
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aTimedPacketHolder, DvrPacketHolder videoPacketHolder, DvrPacketHolder dataPacketHolder)
	{
		long audioTimecode = -1;
		long videoTimecode = -1;
		long dataTimecode = -1;
		
		long audioFirstPacketTimecode = -1;
		long videoFirstPacketTimecode = -1;
		
		long audioPacketTime = 0;
		long videoPacketTime = 0;
		long dataPacketTime = 0;
		
		boolean hasVideo = false;
		boolean hasAudio = false;	
		boolean hasData = false;		
		
		if (aTimedPacketHolder != null)
		{
			hasAudio = true;
			audioPacketTime = aTimedPacketHolder.getPacketTimecode();
			audioTimecode = aTimedPacketHolder.getUtcTimecode();
			audioFirstPacketTimecode = getFirstPacketUtcTime(aTimedPacketHolder);
		}
		
		if (videoPacketHolder != null)
		{
			hasVideo = true;
			
			videoPacketTime = videoPacketHolder.getPacketTimecode();
			videoTimecode = videoPacketHolder.getUtcTimecode();
			videoFirstPacketTimecode = getFirstPacketUtcTime(videoPacketHolder);
		}
		
		if (dataPacketHolder !=  null)
		{
			hasData = true;
			
			dataPacketTime = dataPacketHolder.getPacketTimecode();
		}
		
		DvrRelatedTimecodes utcTimes = new DvrRelatedTimecodes(audioTimecode, videoTimecode, -1);
		long referenceTimecode = audioTimecode;			
		
		if (hasAudio && useVideoUtc)
		{
			referenceTimecode = audioTimecode;
			if (useFirstPacketUtc)
				referenceTimecode = audioFirstPacketTimecode;
		}
		else
		{
			referenceTimecode = videoTimecode;
			if (useFirstPacketUtc)
				referenceTimecode = videoFirstPacketTimecode;
		}
		
		if (utcDelegate != null)
			referenceTimecode = utcDelegate.determineUtcTime(referenceTimecode, audioTimecode, audioFirstPacketTimecode, hasAudio ? DvrPacketHolder.getFirstPacket(aTimedPacketHolder) : null, videoTimecode, videoFirstPacketTimecode, hasVideo ? DvrPacketHolder.getFirstPacket(videoPacketHolder) : null);
		
		// Adjust reference timecode to either audio or video
		if (hasAudio && useVideoUtc)
		{
			utcTimes.a = referenceTimecode;
			
			if (hasVideo)
				utcTimes.v = referenceTimecode + (videoPacketTime-audioPacketTime);
				
			if (hasData)
				utcTimes.d = referenceTimecode + (dataPacketTime-audioPacketTime);
		}
		else
		{
			utcTimes.v = referenceTimecode;
			
			if (hasAudio)
				utcTimes.a = referenceTimecode + (audioPacketTime-videoPacketTime);	
			
			if (hasData)
				utcTimes.d = referenceTimecode + (dataPacketTime-videoPacketTime);				
		}
		
		return utcTimes;		
	}
	
	private final long getFirstPacketUtcTime(DvrPacketHolder aTimedPacketHolder)
	{
		long returnValue = -1;
		
		AMFPacket firstAudioPacket = DvrPacketHolder.getFirstPacket(aTimedPacketHolder);
		if (firstAudioPacket != null && firstAudioPacket instanceof DvrAMFPacket)
		{
			DvrAMFPacket dvrAMFPacket = (DvrAMFPacket)firstAudioPacket;
			return dvrAMFPacket.getUtcTime();
		}
		
		return returnValue;
	}
	
	protected void logChunk(Level level, String desc, int vDuration, DvrPacketHolder vTimedPacketHolder, int aDuration, DvrPacketHolder aTimedPacketHolder, int dDuration, DvrPacketHolder dTimedPacketHolder)
	{
		WMSLogger contextLogger = WMSLoggerFactory.getLogger(loggerClass);
		desc = String.format(FileChunk.getChars(79 - 75, ""), getContextStr(), desc);
		DvrDebugUtils.logChunk(contextLogger, level, desc, vDuration, vTimedPacketHolder, aDuration, aTimedPacketHolder, dDuration, dTimedPacketHolder);	
	}	
	
	/**
	 * Stores the onMetaData AMFPacket to the store as a DVRChunk and adds a manifest entry.
	 * 
	 * @param absTime The packet time of the onMetaData packet
	 * @param utcTime The UTC time of the onMetaData packet
	 * @param packet The extracted onMetaData AMFPacket from the provider.
	 * 
	 * @return True if the onMetaData chunk was stored, otherwise false.
	 */
	public boolean storeOnMetadata(long absTime, long utcTime, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(33 * 31, ""),  Base64.valueOf("", 149 / 32), getContextStr(), absTime));
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", -36 - 21), FileChunk.getChars(11 * 7, ""), getContextStr(), packet.getAbsTimecode()));
			logState(FileChunk.getChars(32 + 66, ""));
			return false;
		}
		
		long dvrStartTime = manifest.getDvrTime(IVHost.CONTENTTYPE_VIDEO);		
		if (dvrStartTime <0)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 451 / 69), Base64.valueOf("", 23 * 17), getContextStr(), dvrStartTime));
			return false;
		}

		DvrChunk onMetaDataChunk = null;
		
		if (packetConverter != null)
			onMetaDataChunk = packetConverter.createDvrOnMetadataChunk(dvrStartTime, absTime, packet);
		
		if (onMetaDataChunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 423 / 63), Base64.valueOf("", 37 + 100), getContextStr(), absTime));
			return false;
		}
		
	    addOnMetadataChunk(dvrStartTime, absTime, utcTime, onMetaDataChunk, packet);
	    return true;
	}

	
	
	/**
	 * Converts the audio packets to a DvrChunk, stores it via createChunkArtifact and creates its DvrManifestChunkEntry.
	 * 
	 * @param index - Index for the chunk.
	 * @param startTime - DVR start time
	 * @param packetTime - Packet time
	 * @param utcTime - UTC time
	 * @param duration - The total duration of the chunk.
	 * @param audioPacketHolder - The audio packets to be stored.
	 * @return The new manifest entry, or null if nothing was stored.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder audioPacketHolder)
	{
		String contextStr2 = Base64.valueOf("", 777 / 137);
		DvrChunk aChunk = null;
		if (audioPacketHolder != null && audioPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
				aChunk = packetConverter.createDvrAudioChunk(startTime, index, duration, audioPacketHolder);
			
			if (aChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(27 + 4, ""), FileChunk.getChars(60 - -54, ""), FileChunk.getChars(11 - 4, ""), getContextStr(), startTime, duration));
				return null;
			}
			
		    DvrManifestChunkEntry entry = addChunk(audioPacketHolder.getType(), startTime, packetTime, utcTime, duration, index, aChunk);
		    entry.setEncryptions(audioPacketHolder.getEncryptions());
		    return entry;
		}
		
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 398 / 119), FileChunk.getChars(1254 / 208, ""), Base64.valueOf("", 59 + 23), getContextStr(), duration));
		return null;
	}
	
	/**
	 * Converts the video packets to a DvrChunk, stores it via createChunkArtifact and creates its DvrManifestChunkEntry.
	 * 
	 * @param index - Index for the chunk.
	 * @param startTime - DVR start time
	 * @param packetTime - Packet time
	 * @param utcTime - UTC time
	 * @param duration - The total duration of the chunk.
	 * @param videoPacketHolder - The video packets to be stored.
	 * @return The new manifest entry, or null if nothing was stored.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder videoPacketHolder)
	{
		String contextStr2 = FileChunk.getChars(27 * 41, "");
		DvrChunk vChunk = null;
		if (videoPacketHolder != null && videoPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
				vChunk = packetConverter.createDvrVideoChunk(startTime, index, duration, videoPacketHolder);
			
			if (vChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -12 - 7), FileChunk.getChars(61 * 13, ""), FileChunk.getChars(1004 / 162, ""), getContextStr(), startTime, duration));
				return null;
			}
			
		    DvrManifestChunkEntry entry = addChunk(videoPacketHolder.getType(), startTime, packetTime, utcTime, duration, index, vChunk);
	    	entry.setEncryptions(videoPacketHolder.getEncryptions());
		    return entry;
		}
		
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(725 / 119, ""), FileChunk.getChars(3 * 21, ""), FileChunk.getChars(708 / 168, ""), getContextStr(), duration));
		return null;
	}	
	
	protected DvrManifestEntry storeDataChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder dataPacketHolder)
	{
		String contextStr2 = FileChunk.getChars(111 - 61, "");
		DvrChunk dChunk = null;
		if (dataPacketHolder != null && dataPacketHolder.getPacketCount() > 0)
		{
			if (duration < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", -65 - 44), Base64.valueOf("", 15 * 19), FileChunk.getChars(31 * 53, ""), getContextStr(), duration));
				return null;				
			}
			
			if (packetConverter != null)
				dChunk = packetConverter.createDvrDataChunk(startTime, index, duration, dataPacketHolder);
			
			if (dChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 19 - -50), FileChunk.getChars(35 - 49, ""), Base64.valueOf("", 53 * 57), getContextStr(), startTime, duration));
				return null;
			}
			
		    DvrManifestEntry entry = addChunk(dataPacketHolder.getType(), startTime, packetTime, utcTime, duration, index, dChunk);
		    return entry;
		}
		
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 21 * 5), Base64.valueOf("", 790 / 192), FileChunk.getChars(-32 - -7, ""), getContextStr(), duration));
		return null;
	}
	
	protected DvrManifestChunkEntry addChunk(int type, long startTime, long packetTime, long utcTime, int duration, int index, DvrChunk dChunk)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(type, startTime, dChunk);
		
		// Create the entry
		DvrManifestChunkEntry chunkManifestEntry = new DvrManifestChunkEntry(type, index, startTime, startTime+duration, packetTime, utcTime, artifact);
				    
	    // After the chunk has been stored add it to the memory cache
	    if (chunkCache != null)
	    	chunkCache.addToCache(chunkManifestEntry, dChunk);
	    
		notifyPostChunkAdded(this);
		
		return chunkManifestEntry;
	}
	
    protected void addOnMetadataChunk(long absTime, long packetTime, long utcTime, DvrChunk dChunk, AMFPacket packet)
    {
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(0, absTime, dChunk);
		
		
		int onMetadataIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry onMetadataManifestEntry = new DvrManifestOnMetadataEntry(onMetadataIndex, absTime, packetTime, utcTime, artifact, packet.getData());

        List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
        newEntries.add(onMetadataManifestEntry);
        dvrManager.addManifestEntries(streamName, newEntries);
        
        notifyPostChunkAdded(this);
    }	
	
    /**
     * Writes the chunk to the IDvrFileSystem inside its chunk group container, replacing any existing file with the same name.
     * 
     * @param type - The chunk type.
     * @param startTime - DVR start time of the chunk.
     * @param dChunk - The chunk to be written.
     * @return The artifact describing the stored chunk, or null if the container could not be created.
     */
	protected DvrChunkArtifact createChunkArtifact(int type, long startTime, DvrChunk dChunk)
	{
		String groupName = chunker.determineChunkGroupIdentifier(startTime);
		if (!fileSystem.exists(groupName))
			if (!fileSystem.createContainer(groupName))
			{
                String message = String.format(Base64.valueOf("", 63 * 23), Base64.valueOf("", 40 - 3), getContextStr(), groupName);
                WMSLoggerFactory.getLogger(loggerClass).error(message);
				return null;
			}
		
		String chunkFileName = determineChunkFileName(type, startTime, dChunk);
		
		String fullPath = groupName + IDvrFileSystem.separator + chunkFileName;
		
		if (fileSystem.exists(fullPath))
		{
			if (!fileSystem.delete(fullPath))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 84 - 20), getContextStr(), fullPath));
			}
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullPath, dChunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(107 - 93, ""), FileChunk.getChars(101 - 37, ""), getContextStr(), fullPath), e);
			fullPath = null;
		}
		
		long size = fileSystem.getSize(fullPath);
		
		return new DvrChunkArtifact(groupName, chunkFileName, (int)size);
	}

	private final String determineChunkFileName(int type, long absAudioTime, DvrChunk dChunk)
	{
		long hours = absAudioTime / (1000 * 60 * 60);
		long minutes = (absAudioTime % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (absAudioTime % (1000 * 60)) / 1000;
		long milliseconds = absAudioTime % 1000;
		
		String chunkFileName = FileChunk.getChars(-54 - 5, "");
		
		switch(type)
		{
		case 0:
			chunkFileName = FileChunk.getChars(69 + 12, "");
			break;
		
		case IVHost.CONTENTTYPE_AUDIO:
			chunkFileName = Base64.valueOf("", 401 / 74);
			break;
			
		case IVHost.CONTENTTYPE_VIDEO:
			chunkFileName = FileChunk.getChars(694 / 150, "");
			break;			
			
		case IVHost.CONTENTTYPE_DATA:
			chunkFileName = FileChunk.getChars(41 * 53, "");
			break;				
		}
		
		chunkFileName = String.format(chunkFileName, hours, minutes, seconds, milliseconds);
		
		return chunkFileName;
	}
	

	public DvrChunk getDvrChunkAtTime(int type, long time)
	{
		DvrChunk chunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("", 7 * 23), Base64.valueOf("", 347 / 108), getContextStr(), type, time));
			return null;
		}
			
		
		DvrManifestEntry mEntry = null;
		synchronized (this)
		{	
			mEntry = manifest.getRecordedEntryByTimeKey(type, time);
			if (mEntry != null && mEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk( (DvrManifestChunkEntry)mEntry );
			}
			
			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(23 * 27, ""), FileChunk.getChars(47 * 25, ""), getContextStr(), type, time, mEntry, chunk));
		}
		
		return chunk;
	}
	
	
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance)
	{
		DvrChunk chunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("", 1242 / 210), Base64.valueOf("", 67 + 27), getContextStr(), type, time, tolerance));
			return null;
		}
			
		
		DvrManifestEntry mEntry = null;
		synchronized (this)
		{		
			long mKey = getClosestStartTime(type, time);
			if (!(Math.abs(time - mKey) <= tolerance))
			{
				if (logChunkRetrieval)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(17 * 53, ""), Base64.valueOf("", 40 - -21), getContextStr(), type, time, tolerance, mKey));
				
				return null;
			}				
			
			mEntry = manifest.getRecordedEntryByTimeKey(type, mKey);
			if (mEntry != null && mEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk( (DvrManifestChunkEntry)mEntry );
			}		
			
			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(5 - -19, ""), FileChunk.getChars(82 + 30, ""), getContextStr(), type, time, tolerance, mKey, mEntry, chunk));
		}
		
		return chunk;		
	}	
	
	/**
	 * Returns the DvrChunk of the given type at the given index, or null if the manifest has no such recorded entry.
	 * 
	 * The chunk is looked up in the in-memory cache, then in the local store, then in the media cache if enabled and
	 * last through an upstream repeater instance.
	 * 
	 * @param type
	 * @param index
	 * @return The processed DvrChunk
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("", 181 / 34), Base64.valueOf("", -40 - -25), getContextStr(), type, index));
			return null;
		}
			
		
		DvrManifestEntry mEntry = null;
		synchronized (this)
		{	
			mEntry = manifest.getRecordedEntryByIndex(type, index);
			if (mEntry != null && mEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk( (DvrManifestChunkEntry)mEntry );
			}
			
			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 29 * 31), FileChunk.getChars(-37 - 56, ""), getContextStr(), type, index, mEntry, chunk));
		}
		
		return chunk;
	}

	
	
	/**
	 * First it checks to see if the DvrChunk is available in the in-memory cache if one exists and it returns it from
	 * there.
	 * 
	 * Then it checks to see if the DvrChunk is available in the local store, then in the media cache if enabled.
	 * Last it checks to see if an upstream repeater instance returns the DvrChunk.
	 * 
	 * A retrieved DvrChunk is added to the in-memory cache.
	 * 
	 * @param entry - The manifest entry of the chunk to be retrieved.
	 * @return The retrieved chunk.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		if (entry == null)
			return null;
		
		// Start with the memory cache
		chunk = retrieveChunkFromMemoryCache(entry);
		if (logChunkRetrieval && chunk != null)
			logRetrieval(FileChunk.getChars(47 * 3, ""), entry, chunk);
		
		if (chunk == null)
		{
			chunk = retrieveChunkFromDvrStore(entry);
			if (logChunkRetrieval && chunk != null)
				logRetrieval(Base64.valueOf("", 564 / 172), entry, chunk);
		}
		
		if (chunk == null && mediaCacheEnabled)
		{
			chunk = retrieveChunkFromMediaCache(entry);
			if (logChunkRetrieval && chunk != null)
				logRetrieval(Base64.valueOf("", 15 * 49), entry, chunk);
		}
			
		if (chunk==null)
		{
			chunk = retrieveChunkFromRepeater(entry);			
			if (logChunkRetrieval && chunk !=null)
				logRetrieval(FileChunk.getChars(-60 - 10, ""), entry, chunk);
		}
		
		// A retrieved chunk is added to the memory cache, if one exists
		if (chunk != null)
		    addChunkToMemoryCache(entry, chunk);

		if (logFailedRetrievals && chunk == null)
			logFailedRetrieval(Base64.valueOf("", 43 * 5), entry);
		
		return chunk;
	}
	
	/**
	 * If a memory cache is not installed, the chunk param remains null. If one is installed it will return the chunk if
	 * the mapping exists.
	 * 
	 * @param entry - The DvrManifestChunkEntry for the DvrChunk to be retrieved.
	 * @return The DvrChunk, if it exists in the memory cache. Otherwise null.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		if (entry == null)
			return null;
		
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(entry);
			
		return chunk;
	}
	
	/**
	 * If a memory cache is installed this method adds the chunk from the registered local or remote store.
	 * 
	 * @param entry - The DvrManifestChunkEntry for the DvrChunk to be retrieved.
	 * @param chunk - The DvrChunk retrieved either from a remote or local disk store.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if(entry==null || chunk == null)
			return;
		
		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);    	
	}	
	
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);	
	
	
	/**
	 * The IDVRStreamStore also retrieves chunks through an "upstream" repeater instance configured through the repeaterChunkOriginURL. This
	 * is done via a chunk request through HTTP. Once the DvrChunk is retrieved it is returned and can then be cached.
	 * 
	 * @param entry - The DvrManifestChunkEntry for the DvrChunk to be retrieved.
	 * @return The requested DvrChunk from an upstream repeater, or null if it was not returned.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] repeaterOriginUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterOriginUrls == null || repeaterOriginUrls.length == 0)
		{
			if (!repeaterWarningLogged)
			{	
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 70 - 49), FileChunk.getChars(606 / 121, ""), getContextStr()));
				repeaterWarningLogged = true;
			}
			
			return null;
		}
		
		for (LiveMediaStreamURL url : repeaterOriginUrls)
		{
			String file = String.format(FileChunk.getChars(105 / 33, ""), url.getApplication(), streamName, entry.type, entry.index);
			String originEdgeTarget = String.format(Base64.valueOf("", 27 * 51), url.getDomain(), url.getPort());
			String urlRequest = String.format(Base64.valueOf("", 63 * 53), originEdgeTarget);
		
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			try
			{
				reader.init(urlRequest, file);
				reader.open();
				byte[] chunkBytes = reader.read();
				chunk = deserializeChunk(chunkBytes);
				
				if (chunk != null)
					break;				

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", -51 - -43), Base64.valueOf("", 11 * 39), getContextStr(), e.getMessage()));
			}
			finally
			{
				try
				{
				reader.close();
				}
				catch(IOException reqClose)
				{
					
				}
			}
		}
		
		if (chunk==null && !repeaterWarningLogged)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 10 + 65), FileChunk.getChars(20 - 17, ""), getContextStr()));
			for (LiveMediaStreamURL url : repeaterOriginUrls)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -33 - 51), FileChunk.getChars(7 * 39, ""), getContextStr(), url.toString().replace(Base64.valueOf("", 7 - -14), "")));
			}
			
			repeaterWarningLogged = true;
		}			
		
		return chunk;
	}
	
	/**
	 * Retrieves the chunk from the media cache, read through the configured random access reader class, for each mapped
	 * repeater origin. Only used when the media cache is enabled.
	 * 
	 * @param entry - The DvrManifestChunkEntry for the DvrChunk to be retrieved.
	 * @return The requested DvrChunk from the media cache, or null if it was not found.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (!mediaCacheEnabled)
			return null;
		
		LiveMediaStreamURL[] repeaterOriginUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterOriginUrls == null || repeaterOriginUrls.length == 0)
		{
			if (!mediaCacheWarningLogged)
			{	
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(9 * 35, ""), Base64.valueOf("", 39 * 17), getContextStr()));
				mediaCacheWarningLogged = true;
			}
			
			return null;
		}
		
		for (LiveMediaStreamURL url : repeaterOriginUrls)
		{
			String file = String.format(FileChunk.getChars(23 - -60, ""), url.getApplication(), streamName, entry.type, entry.index);
			String originEdgeTarget = String.format(Base64.valueOf("", 49 - -44), url.getDomain(), url.getPort());
			String urlRequest = String.format(Base64.valueOf("", -38 - -31), originEdgeTarget);
			
			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String appStoragePath = appInstance.getStreamStoragePath();			
				
				MediaStreamMap streams = appInstance.getStreams();
				String streamNamePrefix = Base64.valueOf("", 108 + 87);
				String streamName = streamNamePrefix+""+originEdgeTarget+""+file;
				String streamFileDir = null;
				String streamFileExt = FileChunk.getChars(48 - -22, "");
				String streamFileSestId = "";
				
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, streamFileDir, streamFileExt, streamFileSestId, 0.0, -1.0, 1);
				
				String randomReadClass = mediaCacheClass;
								
				
				IRandomAccessReader rangeReader = RandomAccessReaderFactory.createInstance(appInstance, randomReadClass, appStoragePath, streamName, streamFileExt, stream);
				if (rangeReader == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 454 / 94), Base64.valueOf("", -62 - -42), getContextStr(), randomReadClass));
					continue;
				}
				if (!rangeReader.exists())
				{
					continue;
				}

				try
				{
					rangeReader.open();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				int length = (int) rangeReader.length();
				byte[] chunkBytes = new byte[length];
				rangeReader.read(chunkBytes, 0, length);
				try
				{
					rangeReader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				
				chunk = deserializeChunk(chunkBytes);
			}
			catch (Exception e)
			{
				chunk = null;
				
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 3 * 37), Base64.valueOf("", 646 / 188), getContextStr(), e.getMessage()), e);
			}

			if (chunk != null)
				break;
		}
		
		if (chunk==null && !mediaCacheWarningLogged)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(45 * 47, ""), Base64.valueOf("", 55 * 35), getContextStr()));
			for (LiveMediaStreamURL url : repeaterOriginUrls)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(52 - 36, ""), FileChunk.getChars(3 + 21, ""), getContextStr(), url.toString().replace(Base64.valueOf("", 346 / 100), "")));
			}
			
			mediaCacheWarningLogged = true;
		}			
		
		return chunk;
	}	
	
	protected void logRetrieval(String prefix, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(764 / 139, ""), Base64.valueOf("", 21 * 7), prefix, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}	

	protected void logFailedRetrieval(String prefix, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 50 + 120), 
				FileChunk.getChars(19 * 23, ""), prefix, getContextStr(), entry.getType(), entry.getIndex(), entry));

		// Dump state of manifest
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstEntry = "";
			String lastEntry = "";
			DvrManifestEntry mEntryFirst = manifest.getFirstEntry(entry.getType());
			if (mEntryFirst != null)
				firstEntry = String.format(FileChunk.getChars(-43 - -29, ""), mEntryFirst.getIndex(), mEntryFirst);
			
			DvrManifestEntry mEntryLast = manifest.getLastRecordedEntry(entry.getType());
			if (mEntryLast != null)
				lastEntry = String.format(FileChunk.getChars(61 * 35, ""), mEntryLast.getIndex(), mEntryLast);		
			
			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(59 * 43, ""),
					Base64.valueOf("", 882 / 186), prefix, getContextStr(), firstEntry, lastEntry));
		}	
	}

	private final DvrChunk deserializeChunk(byte[] byteChunk)
	{
		DvrChunk chunk=null;
		if (byteChunk == null || byteChunk.length <= 0)
			return chunk;
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		chunksHolder.deserialize(byteChunk);
		
		List<DvrRawChunkBlock> dvrChunks = chunksHolder.getBlockList();
		if (!dvrChunks.isEmpty())
		{
			DvrRawChunkBlock dvrRawChunkBlock = dvrChunks.get(0);
			chunk = dvrRawChunkBlock.getChunk();
		}
		
		return chunk;
	}
	
	/**
	 * Returns the DvrManifestEntry that matches the index and type as specified by the parameters.
	 * 
	 * @param type - The type of the DvrManifestEntry to retrieved.
	 * @param index - The index of the DvrManifestEntry to retrieve.
	 * 
	 * @return The fetched DvrManifestEntry if it exists, otherwise null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry=null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(214 / 71, ""), Base64.valueOf("", 601 / 172), getContextStr(), type, index));
			return null;
		}
			
		entry = manifest.getRecordedEntryByIndex(type, index);
		if (entry == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("", 74 - 62), Base64.valueOf("", 11 * 15), getContextStr(), type, index));			
		
		return entry;
	}	

	/**
	 * Returns the DvrManifestEntry of the given type that matches the start time as specified by the parameters.
	 * 
	 * @param type - The type of the DvrManifestEntry to retrieve.
	 * @param time - The exact start time of the DvrManifestEntry to retrieved.
	 * 
	 * @return The fetched DvrManifestEntry if it exists, otherwise null.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry=null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(92 - 9, ""), FileChunk.getChars(33 + 81, ""), getContextStr(), type, time));
			return null;
		}
			
		entry = manifest.getRecordedEntryByTimeKey(type, time);
		if (entry== null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(21 * 19, ""), FileChunk.getChars(31 * 59, ""), getContextStr(), type, time));

		
		return entry;
	}		
	
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long limitTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(106 + 88, ""), Base64.valueOf("", 1 + 47), getContextStr(), type, limitTime));
			return null;
		}
		
		synchronized (this)
		{
			entries = manifest.getLiveEntriesWithLimit(type, limitTime, limit);
		}
		
		return entries;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long limitTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(-29 - 1, ""), Base64.valueOf("", 1131 / 171), getContextStr(), type, limitTime));
			return null;
		}
		
		synchronized (this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type, limitTime, limit);
		}
		
		return entries;
	}	
	
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		
		long currentDvrTime = getNextDvrTimeFromManifest();
		
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-66 - -14, ""),  
				Base64.valueOf("", 1052 / 246), getContextStr(), currentDvrTime));		
		
		timeMapper.resetNextDvrTime(currentDvrTime);
	}
	
	
	/**
	 * Returns the start time closest to the time parameter for the given chunk type, as determined by the manifest.
	 * 
	 * @param type - The type of chunks the query is executed against.
	 * @param time - The query time.
	 * 
	 * @return The start time.
	 */
	public long getClosestStartTime(int type, long time)
	{
		return manifest.getClosestStartTime(type, time);
	}
	

	private final long maxWithStartTimecode(long maxStartTime, DvrManifestEntry chunkManifest)
	{
		if (chunkManifest != null)
		{
			long chunkManifestStartTimecode = chunkManifest.getStartTimecode();
			if (chunkManifestStartTimecode > maxStartTime)
				return chunkManifestStartTimecode;
		}
		
		return maxStartTime;
	}
	// Purge logic	
	protected void changeCurrentTime(long dvrTime)
	{
		if (purgeController != null)
		{
			if (dvrTime < purgeController.getCurrentTime())
			{
				String errorStr = String.format(FileChunk.getChars(110 - 65, ""), 
						FileChunk.getChars(81 - 8, ""), getContextStr(),purgeController.getCurrentTime(), dvrTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(errorStr);
				return;
			}
			else
				purgeController.setCurrentDvrTime(dvrTime);
			
		}
	}
	
	/**
	 * Purges the entries within the provided ranges from the IDvrManifest and passes the removed entries to removeArtifacts.
	 * @param group - The groups of ranges that will be purged from the IDvrManifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup group)
	{
		if (group == null || group.isEmpty())
			return;
		
		notifyPreChunksPurged(this, group);
		
		List<DvrManifestEntry> removedEntries = null;
		
		// Synchronize on the store
		synchronized (this)
		{
			if (manifest != null)
			{
				Collection<DvrManifestEntry> resultingList = new ArrayList<DvrManifestEntry>();
				for (DvrManifestEntryRange range: group.ranges)
				{
					resultingList.addAll(manifest.getRecordedEntriesInRange(range));
				}

				removedEntries = manifest.purgeEntries(group);
				removeArtifacts(removedEntries);
			}
		}
		
		notifyPostChunksPurged(this, group, removedEntries);
	}
	
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> resultingList);
	
	// Listeners
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}


	
	/**
	 * Fired just before a chunk begins to be created and added, either as a DvrChunk or DvrMetadataPacket.
	 * 
	 * The listeners are called on a copy of the listener list.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();		
		
		for (IDvrStoreChunkListener listener: listeners)
		{
			listener.preChunkAdded(this);
		}
	}
	
	/**
	 * Fired just after a chunk has been created and added, either as a DvrChunk or DvrMetadataPacket.
	 * 
	 * The listeners are called on a copy of the listener list.
	 */
	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener: listeners)
		{
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener: listeners)
		{
			listener.preChunksPurged(this, group);
		}	
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> removedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener: listeners)
		{
			listener.postChunksPurged(this, group, removedEntries);
		}		
	}
	
	
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null;
		synchronized (dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return listeners;
	}
	
	
	// Utility
	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}
	
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}


	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	
	private final void logState(String from)
	{
		if (logStateChanges)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 61 * 51), getContextStr(), from, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
	}

	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 23 * 39), Base64.valueOf("", 5 * 29), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	} 
}
