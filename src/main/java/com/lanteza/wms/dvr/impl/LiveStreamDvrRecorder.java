/*
 * Records a live stream into DVR chunks. Packets enter through internalHandlePacket and go to a
 * DvrPacketHandler built from application properties. That handler calls back into this recorder
 * as its IDvrPacketWriter through startChunk, addToChunk and endChunk. startChunk creates
 * per-track pending holders for audio, video and data, and addToChunk fills them and seeds their
 * start timecodes and codec info. endChunk works out each track's duration, corrects implausible
 * values from the summed packet durations, and passes the holders to dvrManager while recording,
 * then clears them. The pending holders and dvrManager calls share the base class lock, and a
 * reset replaces the handler and drops partial chunks.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	/**
	 * Gates the verbose info logs in sendOnMetadata and startChunk.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Limits how many successful chunk stores are logged; 0 means unlimited. The check is count <=
	 * limit, so the default of 10 logs 11 chunks (counts 0 to 10).
	 */
	private int chunkLogLimit = 10;
	/**
	 * Like the next few settings, this is only forwarded to the packet handler, which decides how
	 * it is used.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Upper bound in milliseconds on a chunk duration computed from timecodes; anything longer
	 * makes endChunk recompute it from the packets.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest allowed gap in milliseconds between the audio end time and the video end timecode
	 * before both durations are rechecked.
	 */
	private int maxTimecodeDrift = 500;
	/**
	 * Caps duration-correction warnings shared by audio and video; a negative value means no cap.
	 */
	private int maxWarnings = 30;
	private int warningCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh instance on every reset, so it must always be reconfigured through
	 * configurePacketHandler.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int chunkLogCount = 0;
	/**
	 * Points at this recorder, so chunk callbacks from the handler land in startChunk, addToChunk
	 * and endChunk below.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Holders for the chunk being built, one per track. They are null between endChunk and the
	 * next startChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk, so the codec summary is logged only once per recorder; a
	 * reset does not re-arm it.
	 */
	private boolean codecLogPending = true;
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;

	/**
	 * Field initializers do all setup; settings are read later in init.
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(String streamName, String streamId, IApplicationInstance applicationInstance, DvrRecorderItem dvrItem)
	{
		// The base init must run first, since getProperties and the canRecord flags used below
		// come from it.
		super.init(streamName, streamId, applicationInstance, dvrItem);
		WMSProperties props = this.getProperties();

		// Each setting is read from a property, with the field's current value passed as the
		// default.
		chunkLogLimit = props.getPropertyInt(Base64.valueOf("", -25 - -11), chunkLogLimit);
		packetSortTime = props.getPropertyInt(Base64.valueOf("", 76 + 21), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.getChars(52 + 22, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.valueOf("", 43 * 7), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(11 + 16, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(80 + 74, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.valueOf("", 845 / 121), maxSaveHolderSize);
		maxChunkDuration = props.getPropertyInt(Base64.valueOf("", 29 * 19), maxChunkDuration);
		maxTimecodeDrift = props.getPropertyInt(FileChunk.getChars(33 * 19, ""), maxTimecodeDrift);
		maxWarnings = props.getPropertyInt(Base64.valueOf("", 231 / 50), maxWarnings);

		canRecordAudio = props.getPropertyBoolean(FileChunk.getChars(1050 / 155, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.valueOf("", 27 * 53), canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.valueOf("", 85 + 7), canRecordData);

		// Only logs an error; init goes on and configures the handler anyway.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 120 - 85), getContextStr()));
		}

		String debugStreamNames = props.getPropertyStr(FileChunk.getChars(29 * 37, ""), null);
		debugRawPackets = props.getPropertyBoolean(Base64.valueOf("", 49 * 31), debugRawPackets);
		// When a stream-name filter is configured, raw packet debugging stays on only for streams
		// that match it.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamNames))
			debugRawPackets = streamNameMatches(streamName, debugStreamNames);

		debugRawPacketCount = props.getPropertyInt(Base64.valueOf("", 599 / 187), debugRawPacketCount);
		debugTossedHolders = props.getPropertyBoolean(Base64.valueOf("", 176 / 34), debugTossedHolders);

		chunkBreakOnPts = props.getPropertyBoolean(Base64.valueOf("", 15 - -2), chunkBreakOnPts);
		// A second property key is read after the first, so when both are set this one decides.
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.getChars(1145 / 236, ""), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(FileChunk.getChars(394 / 112, ""), audioGroupCount);

		// Must follow all property reads, because it copies the fields into the handler.
		configurePacketHandler();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (packetSortTime > 0)
			logger.info(Base64.valueOf("", 21 * 41) + this.getContextStr() + FileChunk.getChars(-55 - -64, "") + packetSortTime + FileChunk.getChars(49 * 15, ""));
		logger.info(Base64.valueOf("", 69 + 46) + this.getContextStr() + Base64.valueOf("", -8 - 60) + chunkTargetDuration + Base64.valueOf("", 49 * 3));
		logger.info(Base64.valueOf("", 1208 / 239) + this.getContextStr() + FileChunk.getChars(47 * 19, "") + waitForCodecTime + Base64.valueOf("", 21 * 23));
		logger.info(Base64.valueOf("", 63 * 13) + this.getContextStr() + FileChunk.getChars(52 - -1, "") + this.canRecordAudio());
		logger.info(FileChunk.getChars(-58 - 63, "") + this.getContextStr() + FileChunk.getChars(63 * 51, "") + this.canRecordVideo());
		logger.info(FileChunk.getChars(-35 - 50, "") + this.getContextStr() + FileChunk.getChars(41 + 7, "") + this.canRecordData());

	}

	/**
	 * Matches an empty filter against every stream, then tries exact equality, then treats the
	 * filter as a regular expression. For example, "cam.*" matches "cam1". An invalid pattern
	 * throws inside matches; that exception is swallowed and the result is false.
	 */
	private final boolean streamNameMatches(String streamName, String debugStreamNames)
	{
		if (StringUtils.isEmpty(debugStreamNames))
			return true;

		if (debugStreamNames.equals(streamName))
			return true;

		try
		{
			if (streamName.matches(debugStreamNames))
				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Pushes every tuning field and the base class record capabilities into the current handler.
	 * Called from init and again after a reset installs a new handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 33 - 39) + stream.getContextStr() + "");
		// The handler is started with the given stream before the base startStream, which is
		// passed the recorder's own stream field.
		packetHandler.startStream(stream);
		startStream(this.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(36 - 56, "") + stream.getContextStr() + "");
		// A new handler ensures no buffered packets or timing state from before the reset carry
		// over.
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		this.resetStream();
	}

	/**
	 * Dropping the pending holders under the lock discards any partly built chunk, so the next
	 * startChunk creates new ones. The manager is reset too when present.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;

			if (this.dvrManager != null)
			{
				this.dvrManager.resetStream();
			}
		}

	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		// Packets are dropped silently unless a valid license is held; otherwise the activity time
		// is refreshed before handing off.
		if (this.licenseHolder == null || !this.licenseHolder.isValid())
			return;

		long currentTime = System.currentTimeMillis();
		this.touch(currentTime);
		packetHandler.handlePacket(stream, amfPacket);
	}

	public void sendOnMetadata(long timecode, AMFPacket metaAMFPacket)
	{
		if (this.licenseHolder == null || !this.licenseHolder.isValid())
		{
			return;
		}

		long currentTime = System.currentTimeMillis();
		this.touch(currentTime);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(369 / 95, "") + timecode + Base64.valueOf("", -40 - 4) + metaAMFPacket);

		// A null packet still refreshes activity through touch, but nothing is stored.
		if (metaAMFPacket == null)
			return;

		synchronized (lock)
		{
			if (this.dvrManager != null)
			{
				// Recording may start lazily here when the startup policy allows it, so the first
				// metadata can begin a recording.
				if (!this.isRecording())
				{
					if (this.shouldStartRecordingOnStartup())
					{
						this.startRecording();
					}
				}

				// Metadata is stored only while recording, tagged with both the stream timecode
				// and the wall-clock time.
				if (this.isRecording())
				{
					this.dvrManager.storeOnMetadata(timecode, currentTime, metaAMFPacket);
				}
			}
		}
	}

	/**
	 * Creates each pending holder only when it is null, so a holder left over from before keeps
	 * accumulating. Audio and video get their start timecodes later in addToChunk from their first
	 * packets, while the data holder starts at aTime.
	 */
	public void startChunk(int chunkId, int videoCodec, int audioCodec, long aTime, long vTime)
	{
		long currentTime = System.currentTimeMillis();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-42 - 34, "") + aTime + FileChunk.getChars(287 / 59, "") + this.recordingStreamName + FileChunk.getChars(39 * 7, "") + chunkId + Base64.valueOf("", -34 - 48) + videoCodec + Base64.valueOf("", 3 + 67) + audioCodec);

		if (this.pendingAudioPackets == null)
		{
			this.pendingAudioPackets = new DvrPacketHolder();
			this.pendingAudioPackets.setUtcTimecode(currentTime);
			this.pendingAudioPackets.setType(IVHost.CONTENTTYPE_AUDIO);
			this.pendingAudioPackets.setCodec(audioCodec);
		}

		if (this.pendingVideoPackets == null)
		{
			this.pendingVideoPackets = new DvrPacketHolder();
			this.pendingVideoPackets.setUtcTimecode(currentTime);
			this.pendingVideoPackets.setType(IVHost.CONTENTTYPE_VIDEO);
			this.pendingVideoPackets.setCodec(videoCodec);
		}

		if (this.pendingDataPackets == null)
		{
			this.pendingDataPackets = new DvrPacketHolder();
			this.pendingDataPackets.setUtcTimecode(currentTime);
			this.pendingDataPackets.setType(IVHost.CONTENTTYPE_DATA);
			this.pendingDataPackets.setPacketTimecode(aTime);
		}
	}

	/**
	 * Writes one log line for video and one for audio, each showing either a codecs string or the
	 * numeric codec id. It then adds warnings for an MP3 object type other than 34, AAC with more
	 * than 2 channels or above 48000 Hz, H.264 with a profile other than 66 or a level above 30,
	 * unsupported codecs, and a missing track.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets)
	{
		int aCodec = IVHost.CODEC_AUDIO_UNKNOWN;
		MediaCodecInfoAudio audioCodecInfo = null;
		int vCodec = IVHost.CODEC_VIDEO_UNKNOWN;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (audioPackets != null)
		{
			aCodec = audioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)audioPackets.getCodecInfo();
		}

		if (this.pendingVideoPackets != null)
		{
			vCodec = this.pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		String aInfoStr = "";
		String vInfoStr = "";

		String logStr = FileChunk.getChars(11 * 27, "") + getContextStr() + "";

		String logLineStart = "";
		String logLineNext = "";

		if (videoCodecInfo != null)
		{
			vInfoStr = FileChunk.getChars(110 + 97, "") + videoCodecInfo.toString();
		}

		if (audioCodecInfo != null)
		{
			aInfoStr = FileChunk.getChars(127 + 111, "") + audioCodecInfo.toString();
		}

		String videoCodecsStr = null;
		String audioCodecsStr = null;

		// With video unknown, detail text is cleared so only the base line is logged.
		if (vCodec == IVHost.CODEC_VIDEO_UNKNOWN)
		{
			logLineStart = logStr + FileChunk.getChars(26 + 122, "");
			vInfoStr = "";
		}
		else
		{
			// A codecs string is built only for H.264 with codec info; otherwise the numeric codec
			// id is shown.
			if (vCodec == IVHost.CODEC_VIDEO_H264 && videoCodecInfo != null)
				videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);

			logLineStart = logStr + "" + (videoCodecsStr == null ? Base64.valueOf("", 1116 / 176) + vCodec : videoCodecsStr) + "";
		}

		if (aCodec == IVHost.CODEC_AUDIO_UNKNOWN)
		{
			logLineNext = logStr + Base64.valueOf("", -42 - 47);
			aInfoStr = "";
		}
		else
		{
			if (audioCodecInfo != null)
				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);

			logLineNext = logStr + "" + (audioCodecsStr == null ? Base64.valueOf("", 259 / 82) + aCodec : audioCodecsStr) + "";
		}

		if (vCodec == IVHost.CODEC_VIDEO_H264)
			logger.info(logLineStart + Base64.valueOf("", 1238 / 207) + vInfoStr);
		else
			logger.info(logLineStart);

		if (aCodec == IVHost.CODEC_AUDIO_AAC)
			logger.info(logLineNext + Base64.valueOf("", 488 / 130) + aInfoStr);
		else if (aCodec == IVHost.CODEC_AUDIO_MP3)
			logger.info(logLineNext + FileChunk.getChars(35 * 51, "") + aInfoStr);
		else
			logger.info(logLineNext);

		if (aCodec == IVHost.CODEC_AUDIO_MP3)
		{
			if (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
				logger.warn(logLineNext + Base64.valueOf("", -6 + 51));
		}

		if (aCodec == IVHost.CODEC_AUDIO_AAC && audioCodecInfo != null)
		{
			if (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
				logger.warn(logLineNext + FileChunk.getChars(32 + 77, "") + aInfoStr);
		}

		if (vCodec == IVHost.CODEC_VIDEO_H264 && videoCodecInfo != null)
		{
			if (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30)
				logger.warn(logLineStart + Base64.valueOf("", 811 / 135) + vInfoStr);
		}
		if (vCodec != IVHost.CODEC_VIDEO_UNKNOWN && vCodec != IVHost.CODEC_VIDEO_H264)
			logger.warn(logLineStart + Base64.valueOf("", 622 / 107) + vInfoStr);

		if (aCodec != IVHost.CODEC_AUDIO_UNKNOWN && aCodec != IVHost.CODEC_AUDIO_AAC && aCodec != IVHost.CODEC_AUDIO_MP3)
			logger.warn(logLineNext + FileChunk.getChars(87 + 43, "") + aInfoStr);

		// At most one missing-track warning is logged: a missing video track is reported only when
		// audio is known.
		if (aCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			logger.warn(logLineNext + FileChunk.getChars(-19 - 21, ""));
		else if (vCodec == IVHost.CODEC_VIDEO_UNKNOWN)
			logger.warn(logLineStart + Base64.valueOf("", 277 / 66));
	}

	/**
	 * Needs pendingAudioPackets to be set, because the audio end time is read from it before any
	 * null check. The video end comes from vTimecode, while the audio end is the holder's start
	 * plus its duration.
	 */
	public void endChunk(long vTimecode, long aTimecode)
	{
		if (codecLogPending)
		{
			this.logCodecInfo(pendingAudioPackets, this.pendingVideoPackets);
			codecLogPending = false;
		}

		long aEndTimecode = getHolderEndTime(aTimecode, this.pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder chunkAudioPackets = null;
			int chunkADuration = -1, chunkVDuration = -1, chunkDDuration = -1;

			DvrPacketHolder pendingVideoPackets = this.pendingVideoPackets;
			DvrPacketHolder chunkVideoPackets = null;

			DvrPacketHolder pendingDataPackets = this.pendingDataPackets;
			DvrPacketHolder chunkDataPackets = null;

			// A track counts only if its holder exists and holds at least one packet; absent
			// tracks are stored as a null holder with duration -1.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			boolean adjustDuration = false;

			if (this.dvrManager != null)
			{

				if (hasVideo)
				{
					chunkVideoPackets = pendingVideoPackets;
					chunkVDuration = (int)(vTimecode - this.pendingVideoPackets.getPacketTimecode());
					adjustDuration = false;

					// Triggers recomputation when the timecode is missing, the duration is
					// nonpositive or too long, or the audio and video ends drift apart. For
					// example, a start of 10000 and vTimecode 12000 give 2000; an audio end of
					// 12700 drifts 700, which exceeds 500, so the duration is rechecked.
					if (vTimecode < 0 || chunkVDuration <= 0)
						adjustDuration = true;
					else if (chunkVDuration > maxChunkDuration)
						adjustDuration = true;
					else if (hasAudio && aEndTimecode < 0)
						adjustDuration = true;
					else if (hasAudio && Math.abs(aEndTimecode - vTimecode) > maxTimecodeDrift)
						adjustDuration = true;

					if (adjustDuration)
					{
						int d1 = chunkVDuration;
						// The summed packet durations replace the computed value only if they
						// differ by more than 50. A sum of 2080 gives 2080, while a sum of 2030
						// keeps 2000.
						chunkVDuration = adjustDuration(this.pendingVideoPackets, d1);

						if (chunkVDuration != d1)
						{
							if (this.withinWarningLimit())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(Base64.valueOf("", 57 * 23), Base64.valueOf("", 7 * 31), getContextStr(), d1, chunkVDuration));
							}
						}
					}
				}

				if (hasAudio)
				{
					chunkAudioPackets = this.pendingAudioPackets;
					chunkADuration = (int)(aEndTimecode - this.pendingAudioPackets.getPacketTimecode());
					adjustDuration = false;

					// Mirrors the video checks, using the audio end time computed before the lock.
					if (aEndTimecode < 0 || chunkADuration <= 0)
						adjustDuration = true;
					else if (chunkADuration > maxChunkDuration)
						adjustDuration = true;
					else if (hasVideo && vTimecode < 0)
						adjustDuration = true;
					else if (hasVideo && Math.abs(aEndTimecode - vTimecode) > maxTimecodeDrift)
						adjustDuration = true;

					if (adjustDuration)
					{
						int d1 = chunkADuration;
						chunkADuration = adjustDuration(this.pendingAudioPackets, d1);

						if (chunkADuration != d1)
						{
							if (this.withinWarningLimit())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(Base64.valueOf("", -59 - -32), FileChunk.getChars(12 - -55, ""), getContextStr(), d1, chunkADuration));
							}
						}
					}
				}

				if (hasData)
				{
					chunkDataPackets = pendingDataPackets;

					// Data has no timing of its own here, so it takes the video duration, else the
					// audio one, else stays -1.
					if (hasVideo)
					{
						chunkDDuration = chunkVDuration;
					}
					else if (hasAudio)
					{
						chunkDDuration = chunkADuration;
					}
				}

				if (this.isRecording())
				{
					DvrChunkStorageInfo chunkInfo = this.dvrManager.storeChunks(chunkVDuration, chunkVideoPackets, chunkADuration, chunkAudioPackets, chunkDDuration, chunkDataPackets);
					// A negative index means the store did not produce a chunk; this is always
					// logged, outside the chunk log limit.
					if (chunkInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String.format(FileChunk.getChars(63 * 35, ""), Base64.valueOf("", 79 - 62), getContextStr(), chunkAudioPackets == null ? 0 : chunkAudioPackets.getPacketCount(), chunkVideoPackets == null ? 0 : chunkVideoPackets.getPacketCount(), chunkDataPackets == null ? 0 : chunkDataPackets.getPacketCount(), chunkADuration, chunkVDuration, chunkDDuration));
					}
					else
					{
						if (chunkLogLimit == 0 || this.chunkLogCount <= chunkLogLimit)
						{
							this.chunkLogCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String.format(Base64.valueOf("", 27 * 59), Base64.valueOf("", 54 - -28), getContextStr(), chunkInfo.index, chunkAudioPackets == null ? 0 : chunkAudioPackets.getPacketCount(), chunkVideoPackets == null ? 0 : chunkVideoPackets.getPacketCount(), chunkDataPackets == null ? 0 : chunkDataPackets.getPacketCount(), chunkADuration, chunkVDuration, chunkDDuration, chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
						}
					}
				}
			}

			// Cleared in every case, even when there is no manager or no recording, so each
			// startChunk begins empty.
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
		}
	}

	private final boolean withinWarningLimit()
	{
		// With a max of 30, warnings are allowed at counts 0 through 29, which is 30 warnings in
		// all.
		if (maxWarnings < 0 || warningCount < maxWarnings)
			return true;

		return false;
	}

	/**
	 * Returns the packets' own total duration when it differs from the timecode-based value by
	 * more than 50; otherwise keeps the timecode-based value.
	 */
	private final int adjustDuration(DvrPacketHolder packets, int targetDuration)
	{
		int packetDuration = getTotalDuration(packets);
		int diff = Math.abs(targetDuration - packetDuration);

		if (diff > 50)
			return packetDuration;

		return targetDuration;
	}

	/**
	 * Sums leaf holder durations, walking groups recursively; a group's own duration is not
	 * counted.
	 */
	private final int getTotalDuration(DvrPacketHolder packets)
	{
		int duration = 0;

		if (packets.isGroup())
		{
			Iterator<DvrPacketHolder> it = packets.getHolders().iterator();
			while (it.hasNext())
			{
				DvrPacketHolder packetHolder = it.next();
				int d = this.getTotalDuration(packetHolder);
				duration += d;
			}
		}
		else
		{
			duration += packets.getDuration();
		}
		return duration;
	}

	/**
	 * Assumes startChunk has already created the pending holders. A timecode of -1 marks a holder
	 * start as unset, and a zero packet timecode never seeds it.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long pacificTime = packetHolder.getPacketTimecode();
		long globalTime = packetHolder.getPacketTimecode90();
		long fixPacificTime = -1;

		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (this.pendingAudioPackets.getCodecInfo() == null)
			{
				this.pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}

			if (this.pendingAudioPackets.getCodec() == IVHost.CODEC_AUDIO_UNKNOWN)
			{
				this.pendingAudioPackets.setCodec(packetHolder.getCodec());
			}

			if (this.pendingAudioPackets.getPacketTimecode() == -1 && pacificTime != 0)
			{
				this.pendingAudioPackets.setPacketTimecode(pacificTime);
			}

			if (this.pendingAudioPackets.getPacketTimecode90() == -1 && globalTime != 0)
			{
				this.pendingAudioPackets.setPacketTimecode90(globalTime);
				// realign the millisecond timecode to the 90 kHz timecode when they differ only slightly
				if (Math.abs(pacificTime * 90 - globalTime) > 90)
				{
					// For example, a ms timecode of 1000 with 90270 gives 90000 against 90270, a
					// gap of 270. The fix is round(1003.0) = 1003, which is within 3 of 1000, so
					// 1003 is used. With 90500 the fix would be 1006, too far off, so the fix is
					// dropped.
					fixPacificTime = Math.round(globalTime / 90.0);
					if (Math.abs(pacificTime - fixPacificTime) <= 3)
					{
						this.pendingAudioPackets.setPacketTimecode(fixPacificTime);
						packetHolder.setPacketTimecode(fixPacificTime);
					}
					else
					{
						fixPacificTime = -1;
					}
				}
			}
			addHolderOrGroup(packetHolder, this.pendingAudioPackets);
			// Reapplied after the add, so the holder's start ends up as the corrected value.
			if (fixPacificTime != -1)
			{
				this.pendingAudioPackets.setPacketTimecode(fixPacificTime);
			}
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (this.pendingVideoPackets.getPacketTimecode() == -1 && pacificTime != 0)
			{
				this.pendingVideoPackets.setPacketTimecode(pacificTime);
			}

			if (this.pendingVideoPackets.getPacketTimecode90() == -1 && globalTime != 0)
			{
				this.pendingVideoPackets.setPacketTimecode90(globalTime);
			}

			// Codec config packets are not stored as media. They always replace the holder's codec
			// info and set the codec only if it is still unknown.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				this.pendingVideoPackets.setCodecInfo(codecInfo);
				if (this.pendingVideoPackets.getCodec() == IVHost.CODEC_VIDEO_UNKNOWN)
				{
					this.pendingVideoPackets.setCodec(packetHolder.getCodec());
				}
			}
			else
			{
				addHolderOrGroup(packetHolder, this.pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_DATA)
		{
			// The data holder's millisecond start already comes from startChunk, so only the 90
			// kHz start is seeded here.
			if (this.pendingDataPackets.getPacketTimecode90() == -1 && globalTime != 0)
			{
				this.pendingDataPackets.setPacketTimecode90(globalTime);
			}

			addHolderOrGroup(packetHolder, this.pendingDataPackets);
		}
	}

	/**
	 * Flattens one level: a group's children are added one by one, and a group with a null list
	 * adds nothing.
	 */
	private final void addHolderOrGroup(DvrPacketHolder packetHolder, DvrPacketHolder destHolder)
	{
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holderList = packetHolder.getHolders();
			if (holderList != null)
			{
				Iterator<DvrPacketHolder> it = holderList.iterator();
				while (it.hasNext())
				{
					DvrPacketHolder h = it.next();
					destHolder.addHolder(h);
				}
			}
		}
		else
		{
			destHolder.addHolder(packetHolder);
		}
	}

	/**
	 * Codec info arriving between chunks, while the holder is null, is ignored, though activity
	 * time is still refreshed.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		this.touch(System.currentTimeMillis());

		if (this.pendingAudioPackets != null)
		{
			this.pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		this.touch(System.currentTimeMillis());

		if (this.pendingVideoPackets != null)
		{
			this.pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
		}
	}

	/**
	 * End time is start plus duration, for example 10000 + 2010 = 12010.
	 */
	private final long getHolderEndTime(long globalTime, DvrPacketHolder packetHolder)
	{
		return packetHolder.getPacketTimecode() + packetHolder.getDuration();

	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

}
