/*
 * Records a live stream as a sequence of chunks: audio, video and data packets are checked,
 * wrapped in DvrPacketHolder objects and passed to an IDvrPacketWriter in chunk-sized runs.
 * Packets enter through handlePacket, which can first reorder them with a time-based sorter.
 * handlePacketSorted then filters them, parses codec configuration, smooths audio PTS and builds
 * holders, grouping several audio packets into one holder. handleHolder passes each holder to
 * handleHolderInternal, which either writes it to the open chunk or defers it in pendingHolders,
 * and replays that queue once a chunk boundary is decided. Codec detection, timing and chunk state
 * live in instance fields shared by every call, so one handler serves one stream in packet order,
 * and setChunkWriter must be called before the first holder is written.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	/**
	 * Static, so it is shared by every handler instance; it gates the info logs in startStream,
	 * resetStream and chunk start/end.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream and consumed by the next key frame, or the next holder when no valid
	 * video codec is known, to force a chunk boundary.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * While true, non-key video is not passed through. It starts from canRecordVideo so that
	 * recordings without video never wait for a key frame.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Last accepted absolute timecode per content type, -1 until the first packet arrives; a
	 * packet with a lower timecode is treated as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	
	// AAC data
	private AACFrame aacFrame = null;
	/**
	 * AAC PTS tracking: audioSampleRate is the rate in use, and audioSampleTimecode is a running
	 * count of samples, not milliseconds.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	// MP3 Data
	private int mp3SampleRate = -1;
	/**
	 * Running MP3 sample count, used in the same way as audioSampleTimecode.
	 */
	private long mp3SampleCount = -1;
    
	// audio packet grouper
	private DvrPacketHolder audioGroup = null;

	/**
	 * Codec ids taken from the publishing stream while detection runs; they are not changed after
	 * codecDetectionDone becomes true.
	 */
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * False while every holder is being buffered in pendingHolders until the needed codec ids are
	 * known or a limit is reached.
	 */
	private boolean codecDetectionDone = false;
	/**
	 * Timecode of the first audio or video holder seen during detection, used for the
	 * waitForCodecTime limit.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer on every startChunk. It stays 1 unless detection ends with one of the
	 * audio-only cases handled in handleHolderInternal.
	 */
	private int chunkErrorCode = 1;
	/**
	 * FIFO of deferred holders. It is replayed from the head when a call returns flushQueue.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Number of audio packets per group holder; with 3, every third accepted audio packet releases
	 * a group.
	 */
	private int audioGroupCount = 3;
	/**
	 * Media time in ms that detection may buffer, measured from firstTimecode.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * With a valid video codec, a key frame can end the chunk once it lies more than this many ms
	 * after the chunk start.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length in ms used when no valid video codec is known.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Queue length that ends detection, and in chunking forces a pending or possible break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config packets whose getTimecode value is above this are dropped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * A chunk breaks on the next key frame once its key frame count passes this value.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions add the composition offset, so the comparison uses PTS
	 * instead of DTS.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffers reused for every MP3 packet when it is timed in handlePacketSorted.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the chunk now being written. Each value is sent to the writer once per chunk
	 * and cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Start and end (start plus duration) of the last audio holder in the chunk. The end is passed
	 * as the second argument of endChunk.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that set chunkBreakPending; audio keeps going to the old chunk
	 * until its end passes this value.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	/**
	 * Start times of the current chunk, -1 until the first holder after a chunk end sets them.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;

	/**
	 * Key frames seen in the current chunk; reset to 0 when the chunk ends.
	 */
	private long keyFrameCount = 0;
	/**
	 * chunkStarted is true between writer.startChunk and the decision to break. chunkEndPending
	 * delays endChunk until the next holder is processed, which then supplies the end timecode.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private IDvrPacketWriter chunkWriter = null;
	
	private String streamName = "";
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	
	/**
	 * True means a warning may still be logged. It is cleared after the first out-of-order warning
	 * and set again by resetState.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;

	/**
	 * Latest codec info parsed from config packets. It is attached to every following holder of
	 * the same type.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;

	private AMFPacket videoCodecConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * Most recent data packet whose AMF name matched the check in handlePacketSorted;
	 * sendStartMetadata prefers it over the stream provider's packet.
	 */
	private AMFPacket metaDataPacket;

	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Sorting window in ms; 0 or less disables the sorter and packets are handled on arrival.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Also resets awaitingVideoKeyFrame, so turning video off stops the handler from waiting for a
	 * key frame.
	 */
	public void initCapabilities(boolean doRecordAudio, boolean doRecordVideo, boolean doRecordData)
	{
		recordAudio = doRecordAudio;
		recordVideo = doRecordVideo;
		recordData = doRecordData;
		
		awaitingVideoKeyFrame = canRecordVideo();
	}
		
	/**
	 * Unlike resetStream, this does not force a chunk break; codec detection and chunk state are
	 * left as they are.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);

		resetState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(52 + 41, "") + getStreamNameSafe() + "");
	}
	
	/**
	 * Called from handlePacketSorted after too many dropped packets. The next key frame, or the
	 * next holder without video, then starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);

		resetState();
		
		// force a chunk break on the next key frame
		forceChunkBreak = true;

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 1010 / 161) + getStreamNameSafe() + "");
	}
	
	/**
	 * Clears only the per-stream packet tracking. Codec detection, chunk state, audioGroup and the
	 * AAC/MP3 sample counters are kept. Queued holders are discarded, and replacing the sorter
	 * drops any packets it still held.
	 */
	private final void resetState()
	{		
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;

		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();

		metadataSent = false;
		
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
		
	/**
	 * Logs one packet with its type-specific fields: key and config flags plus codec for video,
	 * config flag plus codec for audio.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String packetStr = String.format(Base64.valueOf("", 7 * 59), getStreamNameSafe());
		int type = packet.getType();
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int codecID = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 21 * 45), packetStr, packet.getAbsTimecode(), isKey ? FileChunk.getChars(19 * 53, "") : Base64.valueOf("", 17 + 58), isCodecConfig ? Base64.valueOf("", 528 / 76) : Base64.valueOf("789:;", 9 * 63), codecID, packet));
		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int codecID = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(107 + 38, ""), packetStr, packet.getAbsTimecode(), isCodecConfig ? FileChunk.getChars(1286 / 231, "") : Base64.valueOf("()*+,", 47 + 121), codecID, packet));
		}
		else if (type == IVHost.CONTENTTYPE_DATA)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(53 * 31, ""), packetStr, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 31 - -52), packet.getAbsTimecode(), packetStr, packet.getAbsTimecode(), packet));
		}				
	}
		
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A debugRawPacketLimit of 0 means every packet is logged.
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(packet);
			}				
		}		
		

		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			// Packets are buffered against the wall clock and released by getPackets for this
			// window. Release happens only during a later call, so buffered packets wait for new
			// input.
			long clockTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, clockTime);
			
			List<DvrAMFPacket> packets = packetSorter.getPackets(clockTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}				
		}
	}

	/**
	 * Turns one ordered packet into holders. It checks the type, reads codec config, drops
	 * out-of-order or oversized packets, smooths audio PTS and sends holders on. The drop check at
	 * the end runs even after an exception.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			
			if (shouldIgnorePacket(packet, type))
				return;
			
			long timecode = packet.getAbsTimecode();
			// PTS is on a 90 kHz clock: 1000 ms becomes 90000 ticks. For audio it may be replaced
			// by a sample-accurate value further down.
			long pts = timecode * 90;

			int dataSize = packet.getSize();
			// Empty packets skip all processing but still reach the drop-count check below.
			if (dataSize > 0)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
				int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

				boolean canPassThrough = true;
				
				if (type == IVHost.CONTENTTYPE_DATA)
				{
					try
					{
						byte[] data = packet.getData();
	
						if (data != null && data.length > 0)
						{
							int offset = 0;
							
							// A leading zero byte is skipped before AMF parsing.
							if (data[0] == 0)
								offset++;
							
							AMFDataList amfData = new AMFDataList(data, offset, data.length - offset);
							
							// AMF0 type 2 is a string. The first string can be removed as a
							// wrapper, and the next one is compared case-insensitively to decide
							// whether to keep the packet as metadata.
							if (amfData.size() > 1 && amfData.get(0).getType() == 2)
							{
								if (amfData.getString(0).equals(Base64.valueOf("", 921 / 144)))
									amfData.remove(0);
		
								if (amfData.size() > 1 && amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.valueOf("", -24 - -14)))
									metaDataPacket = packet;
							}							
						}
					}
					catch(Exception ex)
					{
						// A data packet that fails to parse is only logged; it is still handled as
						// data below.
						WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-47 - 60, "") + getStreamNameSafe() + FileChunk.getChars(807 / 228, "") + ex.toString());
					}
				}

				// Codec ids reported by the publishing stream fill in only ids that are still
				// unknown, so the first known value stays.
				if (!codecDetectionDone)
				{
					// use live information to override video codec detection
					if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
					{
						if (canRecordVideo())
						{
							int liveVideoCodecId = stream.getPublishVideoCodecId();
							if (liveVideoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
							{
								videoCodecId = liveVideoCodecId;
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 10 + 15) + getStreamNameSafe() + FileChunk.getChars(38 + 99, "") + FLVUtils.videoCodecToString(liveVideoCodecId) + FileChunk.getChars(36 - 55, "") + isValidVideoCodec(liveVideoCodecId));
							}
						}
					}

					// use live information to override audio codec detection					
					if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
					{
						if (canRecordAudio())
						{
							int liveAudioCodecId = stream.getPublishAudioCodecId();
							if (liveAudioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
							{
								audioCodecId = liveAudioCodecId;
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 9 * 21) + getStreamNameSafe() + Base64.valueOf("", 63 * 27) + FLVUtils.audioCodecToString(liveAudioCodecId) + Base64.valueOf("", 55 - 8) + isValidAudioCodec(liveAudioCodecId));
							}
						}
					}
				}
				
				
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					// extract video codec info
					if (isCodecConfig && videoCodec == IVHost.CODEC_VIDEO_H264)
					{
						// The AVCC record starts after the 5-byte FLV video header (flags, AVC
						// packet type, composition time); its bytes are copied out as the codec
						// config.
						H264CodecConfigInfo h264CodecConfigInfo = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						if (h264CodecConfigInfo != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
							
							parsedVideoCodecInfo = new MediaCodecInfoVideo();
							parsedVideoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
							parsedVideoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							parsedVideoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							parsedVideoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
							parsedVideoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
							parsedVideoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							parsedVideoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							parsedVideoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							parsedVideoCodecInfo.setCodecConfig(codecConfig);
						}
					}
					
					// ignore video until we have a keyframe
					if (awaitingVideoKeyFrame)
					{
						if (isKeyFrame)
							awaitingVideoKeyFrame = false;
						else
						{
							canPassThrough = false;
							if (isCodecConfig)
								videoCodecConfigPacket = packet;
						}							
					}
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (isCodecConfig)
					{
						// get the AAC config data						
						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							// The AudioSpecificConfig follows the 2-byte FLV AAC header; at least
							// 4 bytes are needed so it has 2 bytes to decode.
							aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								
								parsedAudioCodecInfo = new MediaCodecInfoAudio();
								parsedAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
								parsedAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								parsedAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								parsedAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
								parsedAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								parsedAudioCodecInfo.setCodecConfig(codecConfig);
							}
						}
					}
					else
					{
						// build codec config for MP3
						if (audioCodec == IVHost.CODEC_AUDIO_MP3)
						{							
							// MP3 codec info is built once, from the first decodable frame header
							// at offset 1 after the FLV audio flags byte. A zero syncHeader result
							// means no header was found, and nothing is built.
							if (parsedAudioCodecInfo == null && packet.getSize() >= 5)
							{
								byte[] headerBytes = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
								
								int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
								if (headerInt != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
									
									// In MPEG audio, mode 3 is single channel; every other mode is
									// treated as stereo.
									int channels = 2;
									switch (headerData.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}
									
									parsedAudioCodecInfo = new MediaCodecInfoAudio();
									parsedAudioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
									parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
									parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
									parsedAudioCodecInfo.setAudioChannels(channels);
									parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
									// The raw 4 header bytes serve as the MP3 codec config.
									parsedAudioCodecInfo.setCodecConfig(headerBytes);
								}
								
							}
						}
						
					}

				}
				else if (type == IVHost.CONTENTTYPE_DATA)
				{
				}
				else
					canPassThrough = false;
				
				if (canPassThrough)
				{
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// ignore out of sequence packets
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 484 / 72) + getStreamNameSafe() + FileChunk.getChars(19 * 7, "") + timecode + "" + lastVideoTimecode);
								videoOutOfOrderWarned = false;
							}
							droppedVideoCount++;
							canPassThrough = false;
						}
						else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", -21 - 42) + getStreamNameSafe() + Base64.valueOf("", 27 * 35) + packet);
							canPassThrough = false;
						}
						else
						{
							lastVideoTimecode = timecode;

							if (!isCodecConfig)
								lastVideoDataTimecode = timecode;
							
							droppedVideoCount = 0;
						}											
						
						if (canPassThrough)
						{
							// Metadata goes to the writer before the first holder after a reset.
							sendStartMetadata(stream, timecode);
							
							// Video config packets get no holder; their data reaches the writer
							// through parsedVideoCodecInfo.
							if (!isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecConfig, timecode, pts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(parsedVideoCodecInfo);
								handleHolder(holder);
							}																			
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						// ignore out of sequence packets
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(118 - 31, "") + getStreamNameSafe() + FileChunk.getChars(61 - 59, "") + timecode + FileChunk.getChars(340 / 63, "") + lastAudioTimecode);
								audioOutOfOrderWarned = false;
							}
							droppedAudioCount++;
							canPassThrough = false;
						}
						else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 108 - 48) + getStreamNameSafe() + Base64.valueOf("", 33 + 88) + packet);
							canPassThrough = false;
						}
						else
						{
							lastAudioTimecode = timecode;

							if (!isCodecConfig)
								lastAudioDataTimecode = timecode;

							droppedAudioCount = 0;
						}											
						
						if (canPassThrough)
						{
							// MP3 PTS is derived from a running sample count while packet
							// timecodes agree within 1 ms. At 44100 Hz with 1152-sample frames, a
							// count of 44100 (1000 ms) becomes 45252, which is 1026 ms. A packet
							// at 1026 or 1027 ms then gets PTS 45252*90000/44100 = 92351 instead
							// of 92340.
							if (dataSize >= 5 && audioCodec == IVHost.CODEC_AUDIO_MP3)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if (headerInt != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
									
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);								
									
									// see if we can synch PTS
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										long testMp3Count = mp3SampleCount + samplesPerFrame;
										long testMp3Timecode = Math.round(testMp3Count * 1000d / mp3SampleRate);
										
										// 1ms tollerance
										int timecodeDelta = (int)Math.abs(testMp3Timecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(4 + 18, "") + timecodeDelta + FileChunk.getChars(57 + 41, "") + testMp3Timecode + "" + timecode + "" + mp3SampleRate);
										
										if (timecodeDelta <= 1)
										{
											pts = Math.round(((testMp3Count * 90000l) / (double)mp3SampleRate));
											mp3SampleCount = testMp3Count;
										}
										else
										{
											mp3SampleCount = Math.round((timecode * mp3SampleRate / 1000.0d));
											if (debugMP3Timecodes)
												System.out.println(Base64.valueOf("", -35 - -11) + mp3SampleCount);										
										}
									}
									else
									{
										// The first frame, or a change of sample rate, restarts
										// the count from the packet timecode.
										mp3SampleRate = sampleRate;
										mp3SampleCount = Math.round((timecode * mp3SampleRate / 1000.0d));
									}
								}
							}
							else if (!isCodecConfig && audioCodec == IVHost.CODEC_AUDIO_AAC && aacFrame != null)
							{
								// try to synch PTS on the AAC frame timecodes
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									long testAudioSampleTimecode = audioSampleTimecode + aacFrame.getSampleCount();
									long testAudioTimecode = Math.round((testAudioSampleTimecode * 1000.0d) / audioSampleRate);

									// 1ms tollerance
									int timecodeDelta = (int)Math.abs(testAudioTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.valueOf("", 101 - 44) + timecodeDelta + Base64.valueOf("", 94 - 56) + testAudioTimecode + "" + timecode + "" + audioSampleRate);

									if (timecodeDelta <= 1)
									{
										pts = Math.round(((testAudioSampleTimecode * 90000l) / (double)audioSampleRate));
										audioSampleTimecode = testAudioSampleTimecode;
									}
									else
									{
										audioSampleTimecode = Math.round((timecode * audioSampleRate / 1000.0d));
										if (debugAACTimecodes)
											System.out.println(Base64.valueOf("", 32 - -9) + audioSampleTimecode);
									}
									
								}
								else
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimecode = Math.round((timecode * audioSampleRate / 1000.0d));
								}
							}
							
							
							sendStartMetadata(stream, timecode);

							// A new group takes its timecode, PTS, UTC time and codec info from
							// the first packet that reaches it.
							if (audioGroup == null)
							{
								audioGroup = new DvrPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, audioCodec, false, timecode, pts);
								audioGroup.setCodecInfo(parsedAudioCodecInfo);
								audioGroup.setUtcTimecode(packet.getUtcTime());
							}

							
							DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecConfig, timecode, pts);
							holder.setCodecInfo(parsedAudioCodecInfo);
							holder.setUtcTimecode(packet.getUtcTime());
							
							// Config holders are not added to the group, so they are never written
							// and do not count toward audioGroupCount.
							if (!isCodecConfig)
								audioGroup.addHolder(holder);
							
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_DATA)
					{
						// ignore out of sequence packets
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							sendStartMetadata(stream, timecode);

							if (canPassThrough && !isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, isCodecConfig, timecode, pts);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}							
						}
					}

				}					
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 210 / 45) + getStreamNameSafe() + FileChunk.getChars(-58 - 9, "") + ex.toString());
			ex.printStackTrace();
		}
		
		// The drop counters reset on every accepted packet, so this fires after more than 10
		// consecutive drops of audio or of video, and then restarts the stream with a forced chunk
		// break.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 47 * 21) + getStreamNameSafe() + Base64.valueOf("", 39 * 11) + droppedAudioCount + "" + droppedVideoCount + FileChunk.getChars(-8 - 9, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Overridable filter. It rejects only types disabled through initCapabilities; other unknown
	 * types are rejected later by canPassThrough.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == IVHost.CONTENTTYPE_AUDIO && !canRecordAudio())
			return true;
		if (type == IVHost.CONTENTTYPE_VIDEO && !canRecordVideo())
			return true;
		if (type == IVHost.CONTENTTYPE_DATA && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Runs its body once per reset. metadataSent is set even when no packet is found, so the
	 * provider is asked only once.
	 */
	private final void sendStartMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metadataPacket = null;

			if (metaDataPacket != null)
				metadataPacket = metaDataPacket;
			else
				metadataPacket = getStreamStartMetadata(stream, timecode);
				
			if (metadataPacket != null)
				sendOnMetadata(timecode, metadataPacket);
			
			metadataSent = true;				
		}
	}

	/**
	 * Returns the first packet the stream's metadata provider adds at stream start, or null if
	 * there is no stream, no provider or nothing added.
	 */
	private final AMFPacket getStreamStartMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
			
		IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
		if (provider == null)
			return null;
			
		List<AMFPacket> onMetaDataPackets = new ArrayList<AMFPacket>();
		provider.onStreamStart(onMetaDataPackets, timecode);
		if (onMetaDataPackets.size() <= 0)
			return null;
		
		return onMetaDataPackets.get(0);
	}	
	
	/**
	 * Each holder goes through handleHolderInternal with the current queue size. When a flush is
	 * requested, the queue is replayed from its head with queueSize 0. A holder deferred during
	 * replay is put back at the head and retried once at once: its first pass usually marks the
	 * chunk to end, and the retry ends it and writes the holder into the new chunk. A second
	 * deferral in a row drops the holder.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			
			HandlerHolderResult result = handleHolderInternal(packetHolder, pendingHolders.size());
			if (result.addToQueue)
				pendingHolders.add(packetHolder);
	
			if (result.flushQueue)
			{
				// lastHolder is the holder processed in the previous loop pass. A match means the
				// current holder has just been retried.
				DvrPacketHolder lastHolder = null;
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder currentHolder = pendingHolders.remove(0);
					result = handleHolderInternal(currentHolder, 0);
					if (result.addToQueue)
					{
						if (currentHolder != lastHolder)
							pendingHolders.add(0, currentHolder);
						else
						{
							// the same holder was deferred twice in a row, drop it to avoid an endless loop
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 27 * 5) + getStreamNameSafe() + Base64.valueOf("", -20 - -18) + currentHolder);
							
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(Base64.valueOf("", 55 - 15) + getStreamNameSafe() + Base64.valueOf("", 121 + 105));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", currentHolder);
								logger.warn(Base64.valueOf("", 43 - 5));
								for(DvrPacketHolder remainingHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", remainingHolder);									
							}
						}
					}
					lastHolder = currentHolder;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(117 - 9, "") + getStreamNameSafe() + FileChunk.getChars(55 * 13, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Chunking by key frame applies only to H.264.
	 */
	public boolean isValidVideoCodec(int codecID)
	{
		if (codecID == IVHost.CODEC_VIDEO_H264)
			return true;
		return false;
	}
	
	/**
	 * AAC and MP3 are the audio codecs accepted for writing.
	 */
	public boolean isValidAudioCodec(int codecID)
	{
		if (codecID == IVHost.CODEC_AUDIO_AAC)
			return true;
		if (codecID == IVHost.CODEC_AUDIO_MP3)
			return true;
		return false;
	}

	
	/**
	 * Result of one handleHolderInternal call; both flags false means the holder was either
	 * written or dropped.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(-32 - 47, "") + addToQueue + FileChunk.getChars(7 * 59, "") + flushQueue;
		}
	}

	// addToQueue: the holder is deferred to the pending queue; flushQueue: the pending queue should be replayed
    public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int queueSize)
    {
    	// Decides per holder whether to write it, defer it or drop it. It also moves chunk state
    	// along: ending the previous chunk, starting a new one, and marking breaks.
    	HandlerHolderResult result = new HandlerHolderResult();
    	
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		// For video with chunkBreakOnPTS, the break test uses the composition offset, so a key
		// frame with DTS 1400 and offset 200 is tested at 1600.
		long timecodeForBreak = packetHolder.getPacketTimecode();
		int type = packetHolder.getType();
		int codecId = packetHolder.getCodec();
		long videoTimecodeOffset = 0;
		if (type == IVHost.CONTENTTYPE_VIDEO && packetHolder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		if (chunkBreakOnPTS)
			timecodeForBreak += videoTimecodeOffset;
				
		// End time of the holder; an audio group starting at 1000 with duration 64 ends at 1064.
		long chunkTimecode = timecode + packetHolder.getDuration();
		
		// During detection every holder is queued. Data never ends detection. Audio or video ends
		// it once the needed ids are known, the queue passes maxSaveHolderSize, or more than
		// waitForCodecTime has passed since firstTimecode (with defaults, a holder at 8001 after a
		// first one at 0). Ending detection flushes the queue, so the buffer is replayed through
		// the normal path below.
		if (!codecDetectionDone)
		{
			boolean allowPass = false;

			if (type == IVHost.CONTENTTYPE_DATA)
			{
				result.addToQueue = true;
				allowPass = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				if (
						(canRecordAudio() && canRecordVideo() && videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN) ||
						(canRecordAudio() && !canRecordVideo() && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN) ||
						(!canRecordAudio() && canRecordVideo() && videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)							
					)
				{
					codecDetectionDone = true;
					result.addToQueue = true;
					result.flushQueue = true;
					allowPass = true;
				}
				else if (queueSize > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
				{
					codecDetectionDone = true;
					result.addToQueue = true;
					result.flushQueue = true;
					allowPass = true;
				}
				else
				{
					result.addToQueue = true;
					allowPass = true;
				}
			}
				
			if (allowPass)
			{
				if (codecDetectionDone)
				{
					// The error code becomes 2, 3 or 4 when detection ends with MP3, AAC or audio
					// codec id 1 and either no video codec was reported or the writer cannot
					// record video; every other combination keeps 1.
					if (audioCodecId == IVHost.CODEC_AUDIO_MP3 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.canRecordVideo()))
						chunkErrorCode = 2;
					else if (audioCodecId == IVHost.CODEC_AUDIO_AAC && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.canRecordVideo()))
						chunkErrorCode = 3;
					else if (audioCodecId == 1 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.canRecordVideo()))
						chunkErrorCode = 4;
					
					// allow all other V/A combinations
				}
				
				return result;
			}
		}			
		
		// Holders with unsupported codecs return with both flags false, so they are neither
		// written nor queued.
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			// drop packets with an unsupported audio codec
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			// drop packets with an unsupported video codec
			if (!isValidVideoCodec(codecId))
				return result;
		
			// no video once the stream was classified as MP3 audio only
			if (chunkErrorCode == 2)
			{
				logger.warn(String.format(FileChunk.getChars(17 * 41, ""), Base64.valueOf("", -50 - 1), getStreamNameSafe()));
				return result;
			}
		}		
		
		// A break decided earlier ends here, with this holder's timecode as the chunk end. All
		// per-chunk state is then cleared so this holder begins the next chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(Base64.valueOf("", 52 - -10), FileChunk.getChars(101 + 75, ""), getStreamNameSafe(), timecode, lastAudioPacketTimecode));

			endChunk(timecode, lastAudioEndTimecode);

			lastAudioPacketTimecode = -1;
			lastAudioEndTimecode = -1;
			
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;
			
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		// The start times come from the first holder after a chunk end, even if that holder is
		// deferred.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;
		
		boolean chunkBreak = false;

		// With both codecs valid, the first key frame of a chunk never breaks it. A later key
		// frame marks a break when codec info changed, a break was forced, there are too many key
		// frames, the timecode went backward, or the chunk is longer than chunkDurationMinimum
		// (start 0, key at 1501 breaks, at 1500 does not). The key frame and later video wait in
		// the queue.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			
			
			boolean isValidAudioTimecode = false;
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// if chunk split is already pending, add all later video packets to queue
				if (chunkBreakPending)
				{
					result.addToQueue = true;
					isValidAudioTimecode = packetHolder.isKey();
				}
				// process the keyframe 
				else if (packetHolder.isKey())
				{
					boolean isValidVideoTimecode = false;
					
					MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					
					if (holderCodecInfoVideo != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfoVideo))
							isValidVideoTimecode = true;

						if (videoCodecInfo == null)
							videoCodecInfo = holderCodecInfoVideo;
					}
					
					if (forceChunkBreak)
					{
						isValidVideoTimecode = true;
						forceChunkBreak = false;
					}
										
					keyFrameCount++;
					
					if (keyFrameCount > 1)
					{
						if (isValidVideoTimecode || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || isChunkDurationExceeded(timecodeForBreak))
						{
							chunkKeyTimecode = timecode;
							chunkBreakPending = true;
							result.addToQueue = true;
						}
					}					
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				// Audio is written to the old chunk until its end passes the pending key frame.
				// With a key at 2000, a group ending at 1980 is written, while one ending at 2044
				// triggers the break and is deferred into the next chunk.
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				
				lastAudioEndTimecode = chunkTimecode;
				lastAudioPacketTimecode = timecode;
			}

			
			// A second key frame while a break is pending, or a full queue, also completes the
			// break.
			if (chunkBreakPending && (lastAudioEndTimecode > chunkKeyTimecode || queueSize > maxSaveHolderSize || isValidAudioTimecode))
			{
				chunkBreak = true;
				if (type == IVHost.CONTENTTYPE_AUDIO)
					result.addToQueue = true;							
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (packetHolder.isKey())
			{
				boolean isValidVideoTimecode = false;
				
				MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if (holderCodecInfoVideo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfoVideo))
						isValidVideoTimecode = true;
	
					if (videoCodecInfo == null)
						videoCodecInfo = holderCodecInfoVideo;
				}
				
				if (forceChunkBreak)
				{
					isValidVideoTimecode = true;
					forceChunkBreak = false;
				}
				
				keyFrameCount++;

				// create new chunk if duration exceeded
				if (isValidVideoTimecode || queueSize > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || isChunkDurationExceeded(timecodeForBreak))
				{
					chunkKeyTimecode = timecode;
					chunkBreakPending = true;
					chunkBreak = true;
					result.addToQueue = true;
				}
			}		
		}
		else
		{
			// No valid video codec: breaks follow chunkTargetDuration alone. With start 0 and
			// target 2000, a holder at 2001 breaks and is deferred to begin the next chunk.
			boolean forceBreak = false;
			
			if (forceChunkBreak)
			{
				forceBreak = true;
				forceChunkBreak = false;
			}

			// break chunks after the target duration
			if (forceBreak || queueSize > maxSaveHolderSize || timecode < chunkStartTimecode || isChunkTargetExceeded(timecode))
			{
				chunkBreak = true;
				result.addToQueue = true;
			}
		}

		
		// Only holders that are not deferred reach the writer. The chunk starts lazily here, so an
		// empty chunk is never opened.
		if (!result.addToQueue)
		{
			if (!chunkStarted)
			{
				if (debugLogging)
					logger.info(Base64.valueOf("", 40 + 91) + getStreamNameSafe() + Base64.valueOf("", 324 / 56) + chunkStartTimecode + Base64.valueOf("", 1 - 34) + chunkStartUtcTimecode);
				
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStarted = true;
			}
			
			// set the codec headers as they get added
			if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean canAdd = true;
			
			// check if specific types can be written
			switch(packetHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.canRecordAudio())
						canAdd = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.canRecordVideo())
						canAdd = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.canRecordData())
						canAdd = false;
					break;
			}
			
			if (canAdd)
				addToChunk(packetHolder);
		}

		// The end is marked only if a chunk was opened; the flush is requested either way so that
		// deferred holders are replayed.
		if (chunkBreak)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			result.flushQueue = true;
		}
		
		return result;
    }

    /**
     * Strictly greater: at exactly chunkDurationMinimum the chunk is not yet over.
     */
    private final boolean isChunkDurationExceeded(long timecodeForBreak)
    {
		return (timecodeForBreak - chunkStartTimecode) > chunkDurationMinimum;
    }

    private final boolean isChunkTargetExceeded(long timecode)
    {
		return (timecode - chunkStartTimecode) > chunkTargetDuration;
    }
    
    /**
     * metadataSent is also set here, so a later sendStartMetadata does nothing.
     */
    private final void sendOnMetadata(long timecode, AMFPacket metaData)
    {
    	if (metaData != null)
    	{
			metadataSent = true;
	    	chunkWriter.sendOnMetadata(timecode, metaData);    		
    	}
    }
	
	/**
	 * The writer receives the detected codec ids and the error code chosen when detection ended.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkErrorCode, videoCodecId, audioCodecId, timecode, utcTimecode);
	}
    
	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}
    
    private final void addToChunk(DvrPacketHolder packetHolder)
    {
		chunkWriter.addToChunk(packetHolder);
    }

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect when the next group is checked; a group already open is released once its count
	 * reaches the new value.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean doAACTimecodeDebug)
	{
		this.debugAACTimecodes = doAACTimecodeDebug;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A count of 0 logs every packet; debugRawPacketCount is not reset, so packets already logged
	 * still count.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugPacketCount)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugPacketCount;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value enables sorting on the next handlePacket call; setting it back to 0 leaves
	 * any packets in the sorter unreleased.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	/**
	 * Joins the application name, instance name and stream name. Any exception in the lookup
	 * chain, such as a null link, leaves the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception ex)
		{}
		return streamName;
	}

	/**
	 * Returns an empty string instead of null for use in log messages.
	 */
	private final String getStreamNameSafe()
    {
    	if (streamName != null)
    		return streamName;
    	return "";
    }
}
