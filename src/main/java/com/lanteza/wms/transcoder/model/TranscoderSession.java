/*
 * Runs one live transcoding session for a single source stream: it builds the native transcoder
 * instance, one set of decoder, scaler and per-destination encoder and sort-adder workers, and
 * then routes each incoming media or data packet to the right worker. Destinations are created and
 * their encoders initialised in init, but each destination's own init runs later, on the first
 * supported packet or onMetadata call. While packets flow, a timed "behind filter" measures how
 * long the oldest queued video or audio packet has waited and drops video frames, then video, then
 * audio as that delay grows. Source bitrates and codecs are found once, from metadata, RTP tracks,
 * the bitrate calculator or packet headers, and are guarded by the shared lock. shutdown stops the
 * sorter, waits for the workers, frees the native instance and shuts down the destinations, in
 * that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video filter levels rise with how far the session is behind; updateBehindFilter compares
	 * them by equality only, so the numeric order does not matter beyond being distinct per level.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0x0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 0x1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 0x2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 0x3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 0x4;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xff;
	public static final int BEHINDFILTER_AUDIO_ALL = 0x0;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xff;
	
	/**
	 * Slot indexes into the array returned by getEncoderCounts; that array has three slots, so
	 * TRANSCODERCOUNT_TOTAL equals its length rather than naming a slot in it.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source bitrate and codec fields, the media packet counters, the last-received
	 * time and the active timeout; the codec detection in handlePacket also runs inside it.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds a forced shutdownWorkers waits for workers to stop before giving up and logging
	 * a warning; init may replace the default from the transcoder properties.
	 */
	private int waitForShutdownTimeout = 3000;
	
	/**
	 * Wrapper for the native calls; every call takes nativeObj as its handle.
	 */
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle from createInstance; stays 0 when creation fails and is set back to 0 after shutdown
	 * destroys the instance.
	 */
	private long nativeObj = 0L;
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	// what encoders exist for this session
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	/**
	 * Cleared on the first handleOnMetadata or supported handlePacket call, even if
	 * initDestinations throws, so destination init is tried at most once.
	 */
	private boolean destinationInitPending = true;
	
	// varibles involved in filtering behind packets
	private TranscoderPacketSorterSession packetSorter = null;
	/**
	 * System time of the last behind-filter pass; -1 makes the first handlePacket call run a pass
	 * immediately.
	 */
	private long lastBehindFilterUpdate = -1L;
	private long behindFilterIntervalMs = 1000L;
	/**
	 * Ring buffer of the last five behind samples; behindFilterSampleSum holds their total so the
	 * average needs no loop.
	 */
	private long[] behindFilterSamples = new long[5];
	private long behindFilterSampleSum = 0L;
	private long behindFilterSampleCount = 0L;
	private boolean behindFilterDisabled = false;
	private int behindFilterVideoSkip1Ms = 1500;
	private int behindFilterVideoSkip2Ms = 2500;
	private int behindFilterVideoSkip4Ms = 3500;
	private int behindFilterVideoKeyOnlyMs = 4000;
	private int behindFilterVideoOffMs = 6000;
	/**
	 * Each threshold below is in milliseconds of average delay; a value of 0 or less turns that
	 * level off, because every comparison first checks the threshold is greater than 0.
	 */
	private int behindFilterAudioOffMs = 12000;
	
	/**
	 * Minimum milliseconds between overlay image update checks in checkForOverlayUpdates;
	 * configurable from properties and by setter.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1L;
	
	// For debugging filter, runs through all levels and then back up periodically and not paying attention to actual behind values
	private int behindFilterStepIntervalMs = 20000;
	/**
	 * Test-mode state: the step counter advances once per behindFilterStepIntervalMs and selects a
	 * fixed behind value in updateBehindFilter instead of the measured one.
	 */
	private long behindFilterStepStartTime = -1;
	private int behindFilterStep = 0;
	private boolean behindFilterTestMode = false;
	private boolean behindFilterDebugLog = false;
	
	/**
	 * Measures source bitrates from packets until it is told to stop or stops itself;
	 * calculateBitrate only feeds it while isCalculating is true.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	/**
	 * Level currently applied to the video decoder and encoders; new filter settings are pushed
	 * only when the computed level differs from this.
	 */
	private int videoBehindFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioBehindFilterLevel = BEHINDFILTER_AUDIO_ALL;
	
	private boolean sessionStarted = true;
	private long sourceVideoBitrate = -1L;
	private long sourceAudioBitrate = -1L;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private int sourceAudioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	private int sourceVideoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	/**
	 * Each pending flag lets isSupportedPacket log the unsupported-codec warning once per session
	 * for that media type.
	 */
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	
	/**
	 * Maps a context key built from a native log statement's contextType and contextIndex to an
	 * identifier appended to its log prefix; filled through addLogContextMap.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * System time of the latest media packet handed to a decoder; -1 until the first one, which
	 * makes isSessionActive return false.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Milliseconds after the last media packet during which isSessionActive still reports true.
	 */
	private long sessionActiveTimeout = 500;
	
	/**
	 * Builds the whole session in a fixed order: cached properties, native instance, packet
	 * sorter, then a first pass over enabled destinations that creates their session destination,
	 * encoder workers and encode sessions. After that it sets buffer and encoder counts, creates
	 * the decoders, and in a second pass initialises the encoders, so the encode sessions exist
	 * and the decoders are set up before any encoder init runs. Destinations are keyed by name, so
	 * a later destination with the same name replaces an earlier one in every map.
	 */
	public void init(LiveStreamTranscoder tsession, TranscoderStream stream)
	{
		// setup all relevant references and initialize the workers for the source and each destination
		liveStreamTranscoder = tsession;
		transcoderStream = stream;
			
		bitrateCalculator.init(tsession, stream);
			
		
		// Grab properties from LiveStreamTranscoder and cache them for this lifetime
		WMSProperties props = tsession.getProperties();
		// Each property overrides the field's current value, which is used as the default when the
		// property is absent.
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.getChars(25 * 51, ""), behindFilterDisabled);
		behindFilterVideoSkip1Ms = props.getPropertyInt(FileChunk.getChars(1124 / 252, ""), behindFilterVideoSkip1Ms);
		behindFilterVideoSkip2Ms = props.getPropertyInt(Base64.valueOf("", 1023 / 228), behindFilterVideoSkip2Ms);
		behindFilterVideoSkip4Ms = props.getPropertyInt(FileChunk.getChars(35 - -61, ""), behindFilterVideoSkip4Ms);
		behindFilterVideoKeyOnlyMs = props.getPropertyInt(FileChunk.getChars(85 - 27, ""), behindFilterVideoKeyOnlyMs);
		behindFilterVideoOffMs = props.getPropertyInt(FileChunk.getChars(942 / 232, ""), behindFilterVideoOffMs);
		behindFilterAudioOffMs = props.getPropertyInt(Base64.valueOf("", 49 * 55), behindFilterAudioOffMs);
		behindFilterDebugLog = props.getPropertyBoolean(Base64.valueOf("", 103 - 42), behindFilterDebugLog);
		waitForShutdownTimeout = props.getPropertyInt(FileChunk.getChars(558 / 140, ""), waitForShutdownTimeout);
		overlayCheckFrequency = props.getPropertyInt(Base64.valueOf("", 169 / 34), overlayCheckFrequency);
		
		try
		{
			// Construct the native context control object.
			nativeObj = nativeSession.createInstance();
			
			// Check if we have anything in the native area to log ASAP...
			doNativeLogging();
			
			// A zero handle means the native instance could not be created; the session still goes
			// on to build its workers, but the native licensing and initInstance steps are
			// skipped.
			if (nativeObj == 0L)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.getChars(61 - -24, ""));
			}
			else 
			{
				// The license check runs only when the server name, built from values in
				// MediaStreamBase.sinfo, contains the expected text; otherwise the native instance
				// is initialised without a license response.
				String licenseServer = (String)MediaStreamBase.sinfo.get("");
				String serverName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseServer);
				if (serverName.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(9 + 44, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// Challenge-response with the native side: the native library fills challenge,
					// and the reply is the same eight bytes transformed with the key below.
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
					byte [] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte [] challengearr = BufferUtils.longToByteArray(challenge.value);
					// Bytes 3 and 5 of the challenge give the starting offsets into the challenge
					// and key, so the XOR pattern changes with every challenge.
					int i = 3;
					int ki0 = challengearr[i] & 0x00FF;
					i = 5;
					int ki1 = challengearr[i] & 0x00FF;
					// Sixteen steps over an eight-byte array, so each challenge byte is XORed
					// twice with key bytes taken modulo the 16-byte key; for example, with ki0 = 6
					// the first step changes byte 6 and the next changes byte 7.
					for (i=0; i<16; i++)
						challengearr[((ki0+i)%8)] ^= key[(ki1+i)%16];
					// The response must be set before initInstance, which runs next on the same
					// handle.
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengearr));
				}
					
				// The native library is given the server's native library path before
				// initInstance.
				nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
				nativeSession.initInstance(nativeObj);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.getChars(31 - 16, "") + e.toString());
			e.printStackTrace();
		}
		
		// Started before any destination is built, so the sorter thread is already running when
		// packets arrive; it does nothing unless packet sorting is enabled.
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = stream.getDestinations();
		int udestVCnt = 0;
		int udestACnt = 0;
		int udestDCnt = 0;
		Iterator<TranscoderStreamDestination> ldest = destinations.iterator();
		// Collects the distinct fourcc values of all enabled video destinations; its size decides
		// below whether the source decoder can output one shared format.
		Set<Integer> distFourcc = new HashSet<Integer>();
		while (ldest.hasNext())
		{
			TranscoderStreamDestination destToEncode = ldest.next();
			// Disabled destinations get no session destination and no workers, and the second pass
			// below skips them too.
			if (!destToEncode.isEnable())
				continue;
			TranscoderSessionDestination sdestination = new TranscoderSessionDestination(this, destToEncode);
			// Registered before its workers are created, so the listener notification that follows
			// sees the destination in the map.
			sessionDestinations.put(destToEncode.getName(), sdestination);
			tsession.notifySessionDestinationCreate(sdestination);
			
			TranscoderStreamDestinationVideo video = destToEncode.getVideo();
			if (video != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(destToEncode.getName(), videoEncoderWorker);
				TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(destToEncode.getName());
				videoEncode.setLock(videoEncoderWorker.getLock());
				distFourcc.add(new Integer(video.getFourcc()));
				udestVCnt++;
				tsession.notifySessionVideoEncodeCreate(videoEncode);
			}
			
			TranscoderStreamDestinationAudio audio = destToEncode.getAudio();
			if (audio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(destToEncode.getName(), audioEncoderWorker);
				TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(destToEncode.getName());
				audioEncode.setLock(audioEncoderWorker.getLock());
				udestACnt++;
				tsession.notifySessionAudioEncodeCreate(audioEncode);
			}
			
			TranscoderStreamDestinationData data = destToEncode.getData();
			if (data != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(destToEncode.getName(), dataEncoderWorker);
				TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(destToEncode.getName());
				dataEncode.setLock(dataEncoderWorker.getLock());
				udestDCnt++;
				tsession.notifySessionDataEncodeCreate(dataEncode);
			}
			
			//
			// Adder is alwyas there
			//
			
			TranscoderWorkerSortAdder sortAdderWorker  = new TranscoderWorkerSortAdder();
			// Every enabled destination gets a sort adder, even one with no video, audio or data
			// section.
			sortAdderWorkers.put(destToEncode.getName(), sortAdderWorker);
		}
		
		// all video destinations share one fourcc: decode straight to it (NV12 is decoded as YV12)
		if (distFourcc.size() == 1)
		{
			Iterator<Integer> nfourcc = distFourcc.iterator();
			// The set holds exactly one element here, so the loop leaves fourcc equal to it; the
			// 0xffffffff start value is always overwritten.
			int fourcc = 0xffffffff;
			while (nfourcc.hasNext())
				fourcc = nfourcc.next();
			if (fourcc == 842094158)
				fourcc = 842094169;
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource source = stream.getSource();
		TranscoderStreamSourceVideo svideo = source.getVideo();
		TranscoderStreamSourceAudio saudio = source.getAudio();
		// Buffer counts come from the transcoder settings, while encoder and pass-through counts
		// come from the stream's own counts rather than from the destination counters above.
		sessionVideo.setDecoderTotalFrames(tsession.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(tsession.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(stream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(stream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(tsession.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(stream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(stream.getCountOfPassThroughAudioEncodes());
		
		// A video decoder and scaler exist only if at least one enabled destination has video and
		// the source defines video; otherwise video packets are never decoded and
		// videoDecoderWorker stays null.
		if (udestVCnt > 0 && svideo != null)
		{
		    videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		    videoScalerWorker = new TranscoderWorkerVideoScaler();
		    
			videoDecoderWorker.init(tsession, svideo);
			videoScalerWorker.init(tsession, svideo);
		}
		
		// Same rule for audio: without an audio destination and a source audio section,
		// audioDecoderWorker stays null and handlePacket ignores audio.
		if (udestACnt > 0 && saudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(tsession, saudio);
		}
		
		// Second pass over the same enabled destinations, run after the decoders exist, to
		// initialise each worker created in the first pass.
		Iterator<TranscoderStreamDestination> dests = destinations.iterator();
		while (dests.hasNext())
		{
			TranscoderStreamDestination dest = dests.next();
			if (!dest.isEnable())
				continue;
			TranscoderStreamDestinationVideo video = dest.getVideo();
			if (video != null)
			{
				// Looked up by name, so the worker found is the one left in the map by the first
				// pass.
				TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(dest.getName());
				if (videoEncoderWorker != null)
					videoEncoderWorker.init(tsession, video);
				tsession.notifySessionVideoEncodeInit(sessionVideo.getEncode(dest.getName()));
			}
			
			TranscoderStreamDestinationAudio audio = dest.getAudio();
			if (audio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(dest.getName());
				if (audioEncoderWorker != null)
					audioEncoderWorker.init(tsession, audio);
				tsession.notifySessionAudioEncodeInit(sessionAudio.getEncode(dest.getName()));
			}
			
			TranscoderStreamDestinationData data = dest.getData();
			if (data != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(dest.getName());
				if (dataEncoderWorker != null)
					dataEncoderWorker.init(tsession, data);
				tsession.notifySessionDataEncodeInit(sessionData.getEncode(dest.getName()));
			}
			
			// Sort adders are initialised with the whole destination, not with one media section.
			TranscoderWorkerSortAdder sortAdderWorker  = sortAdderWorkers.get(dest.getName());
			if (sortAdderWorker != null)
				sortAdderWorker.init(tsession, dest);
		}
		
		// Drains any log statements the native side queued during licensing and initInstance.
		doNativeLogging();
		IMediaStream mediaStream = tsession.getStream();
		// Source bitrates may already be known from stream metadata or RTP tracks;
		// extractStreamInfo reads them now so the calculator can stop early.
		if (mediaStream != null)
			extractStreamInfo(mediaStream);
	}
	
	
	/**
	 * Pulls queued log statements from the native instance and writes each through the session
	 * logger, with a prefix built from the transcoder's context string and, when logContextMap
	 * holds a matching key, the resolved context identifier. The placeholder inside each statement
	 * is replaced by that prefix. Levels 1 to 5 map to debug, info, warn, error and fatal;
	 * statements with any other level are dropped. It is called during init and may be called by
	 * other code at any time.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		// The native side fills the list; an empty list means nothing to log.
		nativeSession.getLogStatements(nativeObj, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String statementToLog = FileChunk.getChars(41 + 83, "");
				String contextString = (String)null;
				// A negative contextType means no context, and the prefix stays the fixed default.
				if (logStatement.contextType >= 0)
				{
					statementToLog = liveStreamTranscoder.getContextStr();
					// This key must be built the same way as the keys passed to addLogContextMap
					// for the lookup below to match.
					contextString = logStatement.contextType + "" + logStatement.contextIndex;
					String resolvedContextId = null;
					synchronized(logContextMap)
					{
						resolvedContextId = logContextMap.get(contextString);
					}
					// An unknown key leaves the prefix as the bare context string.
					if (resolvedContextId != null)
						statementToLog += "" + resolvedContextId;
				}
				
				// The statement is rewritten in place, so a later caller reading
				// logStatement.statement sees the expanded text.
				logStatement.statement = Base64.valueOf("", 118 - 34) + logStatement.statement.replace(Base64.valueOf("", 39 * 55), statementToLog);
				
				switch (logStatement.level)
				{
				case 5:
					logger.fatal(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 1:
					logger.debug(logStatement.statement);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the monitor guarding bitrates, codecs, packet counters and activity time, so other
	 * classes can join the same lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	//
	// start the packet sorter thread if packet sorting is enabled
	//
	
	private final void startPacketSorter()
	{
		// With sorting disabled packetSorter stays null, and every packetSorter call in this class
		// is guarded by a null check.
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.valueOf("", 55 * 7) + sorterName);
			// Daemon, so a sorter thread left running cannot keep the JVM alive.
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	//
	// stop packet sorting pass
	//
	
	private final void stopPacketSorter()
	{
		// Nothing to stop when sorting was never enabled.
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Called only from the late-init paths in handleOnMetadata and handlePacket, with the stream
	 * that delivered the first packet.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
		{
			destination.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
		{
			destination.shutdown();
		}
	}


	private final void resetDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
		{
			destination.reset();
		}
	}
	
	private final void closeDestinations()
	{
		for (TranscoderSessionDestination destination : sessionDestinations.values())
		{
			destination.close();
		}
	}
	
	
	/**
	 * onMetadata entry point; like handlePacket it can trigger the one-time destination init, and
	 * it feeds the sorter, the bitrate calculator and the data encoders. Unlike handlePacket it
	 * does not run the codec check, the behind filter or the overlay check.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long systemTimecode, boolean synthetic) 
	{
		// Whichever of handleOnMetadata and handlePacket runs first performs destination init.
		if (destinationInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(FileChunk.getChars(646 / 144, "") + e.toString());
			}
			// Cleared even after a failure, so a failing destination init is logged once and not
			// retried.
			destinationInitPending = false;
		}
		
		// Uses the caller-supplied system timecode, while handlePacket passes the packet's
		// absolute timecode for data packets.
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(systemTimecode);

		// The metadata packet goes to the calculator too, so its contents can take part in the
		// bitrate estimate while calculation is on.
		calculateBitrate(stream, dataPacket);
		encodeOnMetadataPacket(stream, dataPacket, systemTimecode, synthetic);
	}
	
	/**
	 * Accepts audio packets with AAC, MP3, Speex or the two G.711 codecs, video packets with
	 * H.264, MPEG-4, MPEG-2 or H.263, and both data content types; any other content type returns
	 * false. A non-empty packet with an unsupported codec logs one warning per media type for the
	 * session, while an empty packet is rejected silently.
	 */
	private final boolean isSupportedPacket(AMFPacket amfPacket) 
	{		
		boolean passPacket = false;
		
		int dataType = amfPacket.getType();
		switch (dataType)
		{
		case IVHost.CONTENTTYPE_AUDIO:
			{
				int audioCodec = FLVUtils.getAudioCodec(amfPacket);
				passPacket = (audioCodec == IVHost.CODEC_AUDIO_AAC ||
							  audioCodec == IVHost.CODEC_AUDIO_MP3 ||
							  audioCodec == IVHost.CODEC_AUDIO_SPEEX ||
							  audioCodec == IVHost.CODEC_AUDIO_G711_ALAW ||
							  audioCodec == IVHost.CODEC_AUDIO_G711_MULAW);
				
				// Size 0 packets are rejected without a warning, and the pending flag limits the
				// warning to one per session.
				if (amfPacket.getSize() > 0 && !passPacket && audioCodecWarningPending)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.getChars(17 * 11, "")+liveStreamTranscoder.getAppInstance().getContextStr() + FileChunk.getChars(249 / 55, "")+FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarningPending = false;
				}
			}
			break;
		case IVHost.CONTENTTYPE_VIDEO:
			{
				int videoCodec = FLVUtils.getVideoCodec(amfPacket);
				passPacket = ((videoCodec == IVHost.CODEC_VIDEO_H264) ||
						      (videoCodec == IVHost.CODEC_VIDEO_MPEG4) ||
						      (videoCodec == IVHost.CODEC_VIDEO_MPEG2) ||
						      (videoCodec == IVHost.CODEC_VIDEO_H263));
				if (amfPacket.getSize() > 0 && !passPacket && videoCodecWarningPending)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.getChars(46 - 41, "")+liveStreamTranscoder.getAppInstance().getContextStr() + FileChunk.getChars(1388 / 231, "")+FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarningPending = false;
				}
			}
			break;
		// Both data content types pass unchanged; they are routed to the data encoders, not to a
		// decoder.
		case IVHost.CONTENTTYPE_DATA3:
			passPacket = true;
			break;
		case IVHost.CONTENTTYPE_DATA:
			passPacket = true;
			break;
		}
		
		return passPacket;
	}
	
	/**
	 * Sets source bitrates from stream metadata first and RTP track bitrates second; the local
	 * flags let each media type be set by only one of these sources per call. When both bitrates
	 * are known afterwards, the bitrate calculator is turned off, so calculateBitrate stops
	 * feeding it. Each value set here is reported to the transcoder's listeners right away.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean calculateVideoBitrate = true;
		boolean calculateAudioBitrate = true;
		
		// The larger of the two stream timecodes, clamped to 0, is the start time passed to the
		// metadata provider.
		long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamTimecode < 0)
			streamTimecode = 0;
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaDataPackets, streamTimecode);
			
			// Only the first metadata packet the provider returns is read.
			if (metaDataPackets.size() > 0)
			{
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(metaDataPackets.get(0));
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0.0 && calculateAudioBitrate)
					{
						calculateAudioBitrate = false;
						synchronized (lock)
						{
							// Metadata rates are scaled by 1024 and truncated to int, so an
							// audiodatarate of 128.0 gives 131072.
							sourceAudioBitrate = (int)(onMetaData.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					}
					
					if (onMetaData.videodatarate > 0.0 && calculateVideoBitrate)
					{
						calculateVideoBitrate = false;
						synchronized (lock)
						{
							sourceVideoBitrate = (int)(onMetaData.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					}
				}
			}
		}
		
		// RTP track bitrates are used as they are, and only for a media type the metadata above
		// did not set.
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int videoBitrate = videoTrack.getBitrate();
				// Skipped when the metadata already gave a video bitrate in this call, or when the
				// track reports 0 or less.
				if (videoBitrate > 0 && calculateVideoBitrate)
				{
					calculateVideoBitrate = false;
					synchronized (lock)
					{
						sourceVideoBitrate = videoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				}
			}

			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int audioBitrate = audioTrack.getBitrate();
				if (audioBitrate > 0 && calculateAudioBitrate)
				{
					calculateAudioBitrate = false;
					synchronized (lock)
					{
						sourceAudioBitrate = audioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
				}
			}
		}
		
		// Stops measurement only when both are known; if one is still missing, calculateBitrate
		// keeps feeding packets and later fills it in.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * While the calculator is active, each packet is passed to it; on the call where it finishes,
	 * its results fill only the bitrates not already set from metadata or RTP. Listener
	 * notifications are sent after the lock is released, reading the values back through the
	 * synchronised getters.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket amfPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, amfPacket);
			// The calculator may decide it has enough data inside handlePacket, so its state is
			// checked again here.
			if (!bitrateCalculator.isCalculating())
			{
				boolean videoBitrateSet = false;
				boolean audioBitrateSet = false;
				synchronized (lock)
				{
					// Values found earlier by extractStreamInfo are kept, not replaced by the
					// measured ones.
					if (!sourceVideoBitrateAvailable)
					{
						videoBitrateSet = true;
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
					}
					
					if (!sourceAudioBitrateAvailable)
					{
						audioBitrateSet = true;
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
					}
				}
				
				// The flags let each notification be sent outside the lock, and only for a value
				// set in this call.
				if (videoBitrateSet)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				
				if (audioBitrateSet)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Main per-packet path: unsupported packets are dropped before anything else, then come the
	 * one-time destination init, the behind filter and overlay checks, source codec detection,
	 * bitrate calculation, and finally dispatch by content type. Audio and video go to their
	 * decoder only when that decoder exists, and only then do they count as processed and refresh
	 * the activity time. Data packets go to every active data encoder. Exceptions from dispatch
	 * are logged with the packet type and not rethrown.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Returning here also keeps unsupported packets out of the bitrate calculator and the
		// sorter.
		if (!isSupportedPacket(amfPacket))
			return;
		
		// late init case for the streams
		if (destinationInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.valueOf("", 12 - 54) + e.toString());
			}
			destinationInitPending = false;
		}
		
		// One clock reading is shared by the filter, overlay and activity-time updates for this
		// packet.
		long sysTime = System.currentTimeMillis();
		updateBehindFilter(sysTime);
		
		checkForOverlayUpdates(sysTime);
		
		int amfType = amfPacket.getType();
		
		// Each codec is learned once: the publish codec id is preferred, the packet header is read
		// only if that id is unknown and the packet is of the same media type, and a known value
		// is never replaced.
		synchronized (lock)
		{
			// determine the source codecs, falling back to packet inspection
			if (sourceAudioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			{
				int streamAudioCodec = stream.getPublishAudioCodecId();
				// Without this type check, reading an audio codec from a video or data packet
				// header would give a wrong value.
				if (streamAudioCodec == IVHost.CODEC_AUDIO_UNKNOWN && amfType == IVHost.CONTENTTYPE_AUDIO)
					streamAudioCodec = FLVUtils.getAudioCodec(amfPacket);
				if (streamAudioCodec != IVHost.CODEC_AUDIO_UNKNOWN)
					sourceAudioCodec = streamAudioCodec;
			}
			
			if (sourceVideoCodec == IVHost.CODEC_VIDEO_UNKNOWN)
			{
				int streamVideoCodec = stream.getPublishVideoCodecId();
				if (streamVideoCodec == IVHost.CODEC_VIDEO_UNKNOWN && amfType == IVHost.CONTENTTYPE_VIDEO)
					streamVideoCodec = FLVUtils.getVideoCodec(amfPacket);
				if (streamVideoCodec != IVHost.CODEC_VIDEO_UNKNOWN)
					sourceVideoCodec = streamVideoCodec;
			}
		}
		
		// Runs for every supported packet, before dispatch, so packets for a missing decoder still
		// count toward the bitrate estimate.
		calculateBitrate(stream, amfPacket);
		
		try
		{
			switch (amfType)
			{
			case IVHost.CONTENTTYPE_AUDIO:
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
				// With no audio decoder, the packet is dropped and neither the processed counter
				// nor the activity time changes.
				if (audioDecoderWorker != null)
				{
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(sysTime);
					audioDecoderWorker.handlePacket(stream, amfPacket);
				}
				break;
				
			case IVHost.CONTENTTYPE_VIDEO:
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
				if (videoDecoderWorker != null)
				{
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(sysTime);
					videoDecoderWorker.handlePacket(stream, amfPacket);
				}
				break;
				
			case IVHost.CONTENTTYPE_DATA3:
			case IVHost.CONTENTTYPE_DATA:
				// The data path needs no decoder; encodeDataPacket hands the packet only to active
				// data encoders.
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
				encodeDataPacket(stream, amfPacket);
				break;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 1066 / 167) + amfType + Base64.valueOf("", -23 - -32) + e.toString());
		}
	}
	
	/**
	 * Reloads overlay images whose files changed, for the source video and each destination video,
	 * at most once every overlayCheckFrequency milliseconds. The first call only records the time,
	 * so the first actual check happens one interval after the first packet. A changed image is
	 * reloaded and added again under its own index, so it replaces the old entry.
	 */
	protected void checkForOverlayUpdates(long now)
	{
		// With the default 750 ms and a last check at 1000, the next check runs for the first
		// packet at 1750 or later.
		if (lastOverlayCheckTime == -1L || (now - lastOverlayCheckTime) >= overlayCheckFrequency)
		{
			// False only on the very first call, when lastOverlayCheckTime was still -1.
			boolean isRefresh = lastOverlayCheckTime >= 0; 
			lastOverlayCheckTime = now;
			
			if (isRefresh)
			{
				// Check source frames
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource transcoderSource = transcoderStream.getSource();
				if (transcoderSource != null)
				{
					TranscoderStreamSourceVideo vsource = transcoderSource.getVideo();
					if (vsource != null)
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayImages = vsource.getOverlayImages();
						if (overlayImages != null)
						{
							for (TranscoderVideoOverlayFrame overlayImage : overlayImages.values())
							{
								// Overlay updated?
								boolean updated = false;
								// Images not marked for update checks are never reloaded here.
								if (overlayImage.isCheckForUpdates())
									updated = overlayImage.isImageFileUpdated(appInstance);
								if (updated)
								{
									// Reload the overlay image and re-add it to the source.
									overlayImage.loadImage(appInstance, true);
									// Re-adding under the same index makes the source pick up the
									// reloaded image.
									vsource.addOverlay(overlayImage.getIndex(), overlayImage);
								}
							}
						}
					}
				}
				
				// Check destination frames
				for (TranscoderStreamDestination tdest : transcoderStream.getDestinations())
				{
					// Disabled destinations are still checked here, unlike in init, as long as
					// they have video overlays.
					if (tdest == null)
						continue;
					TranscoderStreamDestinationVideo vdest = tdest.getVideo();
					if (vdest == null)
						continue;
					
					Map<Integer, TranscoderVideoOverlayFrame> overlayImages = vdest.getOverlayImages();
					if (overlayImages == null)
						continue;
					
					for (TranscoderVideoOverlayFrame overlayImage : overlayImages.values())
					{
						// Overlay updated?
						boolean updated = false;
						if (overlayImage.isCheckForUpdates())
							updated = overlayImage.isImageFileUpdated(appInstance);
						if (updated)
						{
							// Reload the overlay image and re-add it to the destination.
							overlayImage.loadImage(appInstance, true);
							vdest.addOverlay(overlayImage.getIndex(), overlayImage);
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Runs at most once per behindFilterIntervalMs and, unless disabled, takes one delay sample:
	 * the age of the oldest packet waiting in the video or audio decoder session, or 0 when
	 * neither has one. Samples go into a five-slot ring, and from the sixth sample on their
	 * average picks a video level and an audio level. When a level changes, the decoder filter and
	 * encoder skip counts are updated and a log line is written if that media type has processed
	 * packets. In test mode the sample is replaced by a fixed cycle of threshold values.
	 */
	protected void updateBehindFilter(long now)
	{
		// Do we need to update the dynamic settings for the behindFilter?
		if (lastBehindFilterUpdate < 0 || (now - lastBehindFilterUpdate) > behindFilterIntervalMs)
		{
			lastBehindFilterUpdate = now;
			if (!behindFilterDisabled)
			{
				// How far behind are we? Measured against the oldest packet waiting in the video and audio
				// decoder sessions.
				
				long minSystimecode = Long.MAX_VALUE;

				// peekPacket looks at the head of each queue without taking it; a null holder
				// means that queue is empty.
				TranscoderAMFPacketHolder holder = sessionVideo.peekPacket();
				if (holder != null && holder.systime < minSystimecode)
					minSystimecode = holder.systime;
				
				holder = sessionAudio.peekPacket();
				if (holder != null && holder.systime < minSystimecode)
					minSystimecode = holder.systime;
				
				// no pending packets means nothing behind
				long behind = 0;
				// Test mode ignores the queues and steps through the thresholds, one step per 20
				// seconds by default.
				if (behindFilterTestMode)
				{
					if (behindFilterStepStartTime < 0)
						behindFilterStepStartTime = now;
					boolean stepChange = false;
					if ((now - behindFilterStepStartTime) > behindFilterStepIntervalMs)
					{
						behindFilterStepStartTime = now;
						behindFilterStep++;
						stepChange = true;
					}
					int shiftAt = 5;
					// Eleven steps: 0, then the thresholds rising to the audio-off value at step
					// 6, then falling back to the first skip value at step 10 before repeating.
					switch (behindFilterStep % (shiftAt*2 + 1))
					{
					case 0: behind = 0; break;
					case 1: behind = behindFilterVideoSkip1Ms; break;
					case 2: behind = behindFilterVideoSkip2Ms; break;
					case 3: behind = behindFilterVideoSkip4Ms; break;
					case 4: behind = behindFilterVideoKeyOnlyMs; break;
					case 5: behind = behindFilterVideoOffMs; break;
					case 6: behind = behindFilterAudioOffMs; break;
					case 7: behind = behindFilterVideoKeyOnlyMs; break;
					case 8: behind = behindFilterVideoSkip4Ms; break;
					case 9: behind = behindFilterVideoSkip2Ms; break;
					case 10: behind = behindFilterVideoSkip1Ms; break;
					}
					if (stepChange)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(25 * 51, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + FileChunk.getChars(3 * 9, "") + behind);
					}
				}
				else if (minSystimecode == Long.MAX_VALUE)
					behind = 0;
				else 
					behind = (now - minSystimecode);
				
				// Recalculate new average
				long bhind = behind;
				// The sample count picks the ring slot, and once five samples exist, the oldest
				// value leaves the sum before the new one is added.
				int index = (int)(behindFilterSampleCount%behindFilterSamples.length);
				// During the first five samples no slot holds an old value, so nothing is
				// subtracted.
				if (behindFilterSampleCount >= behindFilterSamples.length)
					behindFilterSampleSum -= behindFilterSamples[index];
				behindFilterSampleSum += behind;
				behindFilterSamples[index] = behind;
				behindFilterSampleCount++;
				
				// The average is used only from the sixth sample on, so no level changes during
				// roughly the first five intervals.
				if (behindFilterSampleCount > behindFilterSamples.length)
				{
					// Example with default thresholds: samples 1000 to 5000 give a sum of 15000; a
					// sixth sample of 6000 replaces 1000, the sum becomes 20000 and the average
					// 4000, which selects key-only video while audio stays on.
					behind = behindFilterSampleSum / (long)behindFilterSamples.length;
					if (behindFilterDebugLog)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 206 / 35) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + FileChunk.getChars(628 / 193, "") + bhind + FileChunk.getChars(51 * 45, "") + behind);
					
					// set the video or audio filter

					// video (per setting priority - off, key only, skip4, skip2, skip1, all)
					int videoBehindLevel = BEHINDFILTER_VIDEO_ALL;
					// Checked from the most severe level down, so the highest threshold reached
					// wins.
					if (behindFilterVideoOffMs > 0 && behind >= behindFilterVideoOffMs)
						videoBehindLevel = BEHINDFILTER_VIDEO_OFF;
					else if (behindFilterVideoKeyOnlyMs > 0 && behind >= behindFilterVideoKeyOnlyMs)
						videoBehindLevel = BEHINDFILTER_VIDEO_KEYONLY;
					else if (behindFilterVideoSkip4Ms > 0 && behind >= behindFilterVideoSkip4Ms)
						videoBehindLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (behindFilterVideoSkip2Ms > 0 && behind >= behindFilterVideoSkip2Ms)
						videoBehindLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (behindFilterVideoSkip1Ms > 0 && behind >= behindFilterVideoSkip1Ms)
						videoBehindLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
					
					// Filter settings are pushed only on a change, not on every interval.
					if (videoBehindLevel != videoBehindFilterLevel)
					{
						switch (videoBehindLevel)
						{
						case BEHINDFILTER_VIDEO_OFF:
							// Off and key-only change the decoder filter and clear encoder
							// skipping; the skip levels keep the decoder filter at 0 and drop
							// frames at every video encoder instead.
							sessionVideo.setDecoderFilter(255);
							setVideoEncodeSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setVideoEncodeSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrameCount(4);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrameCount(2);
							break;	
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrameCount(1);
							break;		
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrameCount(0);
							break;
						}
						// The change is logged only once video has been processed, so a session
						// with no video does not log level changes.
						if (getMediaPacketsVideoProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(48 + 121, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.valueOf("", 1240 / 240) + getBehindFilterVideoLabel(videoBehindLevel));
						videoBehindFilterLevel = videoBehindLevel;
					}
					
					// audio (currently only off/nonoff)
					
					int audioBehindLevel = BEHINDFILTER_AUDIO_ALL;
					// Audio has only two states: all packets, or off once the average reaches
					// behindFilterAudioOffMs.
					if (behindFilterAudioOffMs > 0 && behind >= behindFilterAudioOffMs)
						audioBehindLevel = BEHINDFILTER_AUDIO_OFF;
					
					if (audioBehindLevel != audioBehindFilterLevel)
					{
						switch (audioBehindLevel)
						{
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						}
						if (getMediaPacketsAudioProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 11 - 7) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + FileChunk.getChars(2 + 52, "") + getBehindFilterAudioLabel(audioBehindLevel));
						audioBehindFilterLevel = audioBehindLevel;
					}
				}
			}
		}
	}
	
	/**
	 * Applies one skip count to every video encode session.
	 */
	private final void setVideoEncodeSkipFrameCount(int skips)
	{
		Collection<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
		for (TranscoderSessionVideoEncode encode : encodes)
			encode.setSkipFrameCount(skips);
	}
	
	/**
	 * Maps a video filter level to its log label; an unknown level keeps the default label.
	 */
	private final String getBehindFilterVideoLabel(int state)
	{
		String label = FileChunk.getChars(103 - 102, "");
		switch (state)
		{
		case BEHINDFILTER_VIDEO_ALL:
			label = Base64.valueOf("", 40 - -32);
			break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			label = FileChunk.getChars(25 - -2, "");
			break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			label = Base64.valueOf("", 45 - -7);
			break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			label = FileChunk.getChars(900 / 182, "");
			break;
		case BEHINDFILTER_VIDEO_KEYONLY:
			label = FileChunk.getChars(7 - -24, "");
			break;
		case BEHINDFILTER_VIDEO_OFF:
			label = FileChunk.getChars(502 / 134, "");
			break;
		}
		return label;
	}
	
	/**
	 * Maps an audio filter level to its log label; an unknown level keeps the default label.
	 */
	private final String getBehindFilterAudioLabel(int state)
	{
		String label = Base64.valueOf("", 111 - 73);
		switch (state)
		{
		case BEHINDFILTER_AUDIO_ALL:
			label = FileChunk.getChars(119 - 111, "");
			break;
		case BEHINDFILTER_AUDIO_OFF:
			label = Base64.valueOf("", 37 * 51);
			break;
		}
		return label;
	}
	
	//
	// dispatch onMetadata packet to data worker (not affected by source playout behind)
	//
	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long systemTimecode, boolean synthetic) 
	{
		// Only active data encoders receive the packet; each receives the same packet object.
		for (TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(amfPacket, systemTimecode, synthetic);
	}
	
	//
	// dispatch packet to active data workers
	//
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket) 
	{
		// Data packets go to active data encoders only; inactive ones miss them and receive no
		// copy later.
		for (TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(amfPacket);
	}
	
	
	
	/**
	 * Deactivates the decoder, scaler and encoder workers and collects those whose deactivate
	 * returns true. Without forceable, or when none were collected, it returns at once. Otherwise
	 * it polls every millisecond, dropping workers that report they are no longer running, until
	 * the list is empty or waitForShutdownTimeout milliseconds have passed, and logs a warning if
	 * the timeout was exceeded.
	 */
	public void shutdownWorkers(boolean forceable)
	{
		List<ITranscoderWorker> runningWorkers = new ArrayList<ITranscoderWorker>();
		// Only workers whose deactivate returns true are added, and only those are waited for
		// below.
		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
			runningWorkers.add(videoDecoderWorker);
		if (videoScalerWorker != null && videoScalerWorker.deactivate())
			runningWorkers.add(videoScalerWorker);
		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
			runningWorkers.add(audioDecoderWorker);
		
		for (TranscoderWorkerVideoEncoder worker : videoEncoderWorkers.values())
			if (worker.deactivate())
				runningWorkers.add(worker);
		
		for (TranscoderWorkerAudioEncoder worker : audioEncoderWorkers.values())
			if (worker.deactivate())
				runningWorkers.add(worker);
		
		for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
			if (worker.deactivate())
				runningWorkers.add(worker);
		
		// A non-forced call only deactivates and never blocks.
		if (!forceable || runningWorkers.size() <= 0)
			return;

		// Forced shutdown, wait until all are stopped unless timeout exceeded
		long start = System.currentTimeMillis();
		long now = start;
		boolean havePackets = true;
		while (((now-start)<=waitForShutdownTimeout) && havePackets)
		{
			// Iterates a copy so workers can be removed from runningWorkers inside the loop.
			List<ITranscoderWorker> clonedWorkers = new ArrayList<ITranscoderWorker>();
			clonedWorkers.addAll(runningWorkers);
			for (ITranscoderWorker cloneWorker : clonedWorkers)
				if (!cloneWorker.isRunning())
					runningWorkers.remove(cloneWorker);
			now = System.currentTimeMillis();
			if (((now-start)<=waitForShutdownTimeout) && runningWorkers.size() > 0)
			{
				try
				{
					Thread.currentThread().sleep(1L);
				}
				catch (Exception e)
				{}
			}
			else
				havePackets = false;
		}
		// With the default 3000 ms, a worker still running after 3 seconds ends the wait and
		// triggers this warning.
		if ((now-start) > waitForShutdownTimeout)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.warn(Base64.valueOf("", 27 - 11)+ liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.valueOf("", 220 / 56)+ waitForShutdownTimeout);
		}
	}
	
	/**
	 * Writes a stop log entry for each source and destination audio or video section that has
	 * log-stop enabled; destinations are taken from the stream configuration, so disabled ones are
	 * included.
	 */
	private final void logStoppedStreams()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(49 * 9, ""), "", 200, liveStreamTranscoder.getStreamName());
		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(56 - -12, ""), "", 200, liveStreamTranscoder.getStreamName());
		
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(-63 - -26, "")+destination.getName()+Base64.valueOf("", 86 + 13), null, FileChunk.getChars(11 * 29, ""), "", 200, liveStreamTranscoder.getStreamName());
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.valueOf("", 450 / 82)+destination.getName()+FileChunk.getChars(65 + 58, ""), null, Base64.valueOf("", 748 / 200), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	//
	// Resets the session destinations for the source stream.
	//
	
	public void resetStream(IMediaStream stream) 
	{
		// Only the session destinations are reset; workers, the native instance and the sorter
		// keep running.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(1202 / 245, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 499 / 125) + e.toString());
		}
	}
	
	/**
	 * Closes the session destinations only; it does not stop the workers or free the native
	 * instance, which shutdown does.
	 */
	public void close(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 20 + 44) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
		
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 17 + 108) + e.toString());
		}
	}
	
	/**
	 * Teardown in a fixed order: stop logging, stop the sorter so no more sorted packets reach the
	 * workers, stop the workers with a forced wait, destroy the native instance they use, then
	 * shut down the destinations.
	 */
	public void shutdown(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(53 - -2, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
		
		logStoppedStreams();
		
		// Each step has its own try block, so a failure in one is logged and the later steps still
		// run; the stop logging and the final destination shutdown are not guarded this way.
		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 25 * 3) + e.toString());
		}
		
		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", -63 - -40) + e.toString());
		}
	
		try
		{
			// Release the native context control object.
			if (nativeObj != 0L)
				nativeSession.destroyInstance(nativeObj);
			// Cleared even when destroyInstance was skipped or threw, so getNativeObj returns 0
			// after shutdown.
			nativeObj = 0L;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.getChars(13 - 43, "") + e.toString());
		}
		
		// Runs last, after the workers and the native instance are gone.
		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	
	/**
	 * These map accessors lock the map object itself, not the session lock; a put under an
	 * existing name replaces that worker.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder encoderWorker)
	{
		synchronized (videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, encoderWorker);
		}
	}
	
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destName);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destName);
		}
	}
	
	/**
	 * Returns a new set, so the caller can iterate it without holding the map's lock.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}
	
	/**
	 * Returns a new list holding the workers present at the time of the call; later map changes do
	 * not affect it.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized (videoEncoderWorkers)
		{
			encoderWorkers.addAll(videoEncoderWorkers.values());
		}
		return encoderWorkers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder encoderWorker = null;
		synchronized (dataEncoderWorkers)
		{
			encoderWorker = dataEncoderWorkers.get(destName);
		}
		return encoderWorker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder adderWorker = null;
		synchronized (sortAdderWorkers)
		{
			adderWorker = sortAdderWorkers.get(destName);
		}
		return adderWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoderWorkers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized (dataEncoderWorkers)
		{
			encoderWorkers.addAll(dataEncoderWorkers.values());
		}
		return encoderWorkers;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> adderWorkers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized (sortAdderWorkers)
		{
			adderWorkers.addAll(sortAdderWorkers.values());
		}
		return adderWorkers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized (audioEncoderWorkers)
		{
			encoderWorkers.addAll(audioEncoderWorkers.values());
		}
		return encoderWorkers;
	}
	
	
	/**
	 * Returns null when no enabled destination of that name was created or it has been removed.
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		synchronized (sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}
		return destinations;
	}
	
	/**
	 * 0 before a successful createInstance and after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * Takes effect on the next forced shutdownWorkers call.
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * -1 until a bitrate is set from metadata, an RTP track or the calculator; check
	 * isSourceVideoBitrateAvailable first.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * Keys must follow the contextType and contextIndex form that doNativeLogging looks up; an
	 * existing key is overwritten.
	 */
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Increments and returns the new count under the session lock; handlePacket calls it only for
	 * audio that reaches the decoder.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized (lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized (lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	
	/**
	 * Records the current time as the last media receipt, for callers other than handlePacket.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long systime)
	{
		synchronized (lock)
		{
			mediaPacketsLastReceivedTimecode = systime;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized (lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized (lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * False until any media packet is recorded; then true while no more than sessionActiveTimeout
	 * milliseconds have passed. With the default 500 and a last receipt at 10000, now = 10400
	 * gives true and 10600 gives false.
	 */
	public boolean isSessionActive(long now)
	{
		synchronized (lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			// Uses <=, so exactly sessionActiveTimeout milliseconds after the last packet still
			// counts as active.
			return (now - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized (lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized (lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		synchronized (sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		return count;
	}
	
	/**
	 * Counts destinations whose encoders are in use, indexed by the TRANSCODERCOUNT_ constants: a
	 * destination using both audio and video counts only in the audio-video slot, and one using
	 * neither is not counted. For example, one destination using both, one using audio only and
	 * one using none give {1, 0, 1}.
	 */
	public int[] getEncoderCounts()
	{
		int[] encodercounts = { 0, 0, 0 };
		
		// track encoder work levels per destination
		List<String> sdNames = new ArrayList<String>();
		synchronized (sessionDestinations)
		{
			sdNames.addAll(sessionDestinations.keySet());
		}

		for (String sdName : sdNames)
		{
			ITranscoderWorker audioEncoderWorker = null;
			ITranscoderWorker videoEncoderWorker = null;
			// Names are copied first so the encoder-in-use checks below run without holding the
			// destination map's lock.
			synchronized(sessionDestinations)
			{
				audioEncoderWorker = audioEncoderWorkers.get(sdName);
				videoEncoderWorker = videoEncoderWorkers.get(sdName);
			}
			
			boolean audioEncodeInUse = false;
			if (audioEncoderWorker != null)
				audioEncodeInUse = audioEncoderWorker.isEncoderInUse();
			
			boolean videoEncodeInUse = false;
			if (videoEncoderWorker != null)
				videoEncodeInUse = videoEncoderWorker.isEncoderInUse();

			// The audio-video case is tested first, so such a destination is never also counted in
			// the single-media slots.
			if (audioEncodeInUse && videoEncodeInUse)
				encodercounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioEncodeInUse)
				encodercounts[TRANSCODERCOUNT_AUDIO]++;
			else if (videoEncodeInUse)
				encodercounts[TRANSCODERCOUNT_VIDEO]++;				
		}
		
		return encodercounts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency() {
		return overlayCheckFrequency;
	}

	/**
	 * Changes the gap used by checkForOverlayUpdates from its next call on.
	 */
	public void setOverlayCheckFrequency(int overlayCheckFrequency) {
		this.overlayCheckFrequency = overlayCheckFrequency;
	}
}
