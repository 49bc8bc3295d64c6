/*
 * Turns a live stream's audio, video and data packets into calls on an ICupertinoChunkWriter. The
 * three-argument handlePacket reads codec configuration from each packet, drops packets whose
 * timecode goes backwards, derives a 90 kHz timestamp, and wraps the packet in a
 * CupertinoPacketHolder, gathering audio holders into groups first. handleHolder and
 * handleHolderInternal then decide chunk boundaries: until the codecs are resolved every holder is
 * queued in pendingHolders, and afterwards each holder is either written to the current chunk or
 * held back for the next one, with the queue replayed on every flush. setChunkWriter must be
 * called before codecs resolve, because the writer is used without a null check from then on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler {
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream. The next key frame checked for a boundary treats it as a codec change
	 * and forces a new chunk; in audio-only mode the next holder completes the chunk. Either way
	 * it is cleared once used.
	 */
	private boolean forceBreak = false;
	/**
	 * While true, video packets before the first key frame are not packetized, and the latest
	 * codec-config packet among them is kept in pendingVideoPacket.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, -1 when none has been seen yet; a packet below its
	 * type's value is skipped, while an equal one is accepted.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Decoded from the latest AAC config packet and reset to null first, so a config that fails to
	 * decode turns AAC timestamp smoothing off until a good one arrives.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample count per audio codec, both -1 until the first frame; the
	 * count is the stream position in samples, from which a steadier 90 kHz timestamp is derived.
	 */
	private int aacSampleRate = -1;
	private long aacSampleCount = -1L;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1L;
	private int ac3SampleRate = -1;
	private long ac3SampleCount = -1L;
	/**
	 * Collects audio holders until audioGroupCount of them are gathered, then goes to handleHolder
	 * as a single holder carrying the first member's timecodes.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids taken from the stream's publish info, which decide chunk mode and validity; the
	 * parsed ids come from the first packet header bytes and are only a fallback in startChunk.
	 */
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	private int parsedVideoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	private int parsedAudioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * False until handleHolderInternal finds complete codec info or gives up waiting; while false
	 * every holder is queued and nothing is written.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs are unresolved, the start of
	 * the waitForCodecTime window.
	 */
	private long firstTimecode = -1L;
	/**
	 * 1 for the default mode; 2, 3 and 4 mark audio-only output for MP3, AAC and AC3. It is passed
	 * to the writer on each startChunk, and mode 2 also rejects video holders.
	 */
	private int chunkMode = 1;
	/**
	 * Holders deferred for a later chunk or for codec resolution, kept in arrival order and
	 * replayed through handleHolderInternal on each flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Timing values share the packet timecode unit, milliseconds, as the timestamp math shows
	 * (timecode * 90 gives the 90 kHz clock).
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds after firstTimecode before codec resolution gives up waiting and proceeds with
	 * whatever is known.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk boundaries are aligned to multiples of this value, counted from the first key frame of
	 * each chunk.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue size above which codec waiting ends, and above which a chunk is forced complete.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is broken when its key frame count exceeds this, even before the duration boundary
	 * is reached.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video boundary checks use the timecode plus the packet's composition offset
	 * instead of the plain timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reordering window in milliseconds for packetSorter; zero or less sends packets straight
	 * through.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Scratch buffer and header reused for parsing the 4-byte MP3 header of every MP3 packet
	 * during timestamp calculation, allocated on first use.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info captured for the chunk being written. It is sent to the writer at most once per
	 * chunk (the Sent flags) and cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoInfoSent = false;

	/**
	 * End time (timecode plus duration) of the latest audio holder, compared against
	 * keyFrameTimecode to decide whether audio has caught up with the boundary key frame.
	 */
	private long audioEndTimecode = -1L;
	/**
	 * Timecode of the key frame chosen to begin the next chunk.
	 */
	private long keyFrameTimecode = -1L;
	/**
	 * True once a boundary key frame is found; from then on video is deferred to the next chunk
	 * while audio keeps filling the current one.
	 */
	private boolean chunkStarted = false;
	/**
	 * Start of the current chunk, taken from the first valid holder after a chunk ends.
	 */
	private long chunkStartTimecode = -1L;
	private long chunkStartTimecode90 = -1L;
	/**
	 * Duration window opened by the chunk's first key frame; a key frame at or past
	 * chunkBoundaryEnd starts a new chunk.
	 */
	private long chunkBoundaryStart = -1L;
	private long chunkBoundaryEnd = -1L;
	private long keyFrameCount = 0L;
	/**
	 * chunkStartPending means writer.startChunk was called and the chunk is still open;
	 * chunkEndPending means endChunk is due before the next valid holder is handled.
	 */
	private boolean chunkStartPending = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Codec-config packet seen while waiting for a key frame, emitted just ahead of the first
	 * accepted video packet.
	 */
	private AMFPacket pendingVideoPacket = null;
	
	private boolean startFlag = true;
	private String streamName = null;
	private int videoSkippedCount = 0;
	private int audioSkippedCount = 0;
	/**
	 * True means the out-of-order warning for that track has not been logged yet, so it is logged
	 * once per reset.
	 */
	private boolean warnedAudioOutOfOrder = true;
	private boolean warnedVideoOutOfOrder = true;
	/**
	 * Latest codec info decoded from the packets, attached to every holder of that type.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * When codec waiting times out without a known video codec, H.264 is assumed if this is set.
	 */
	private boolean assumeStreamHasVideo = false;
    
	public CupertinoPacketHandler(){
	}

	/**
	 * Resets skip counters, out-of-order state and the sorter, then logs the stream path; unlike
	 * resetStream it does not set forceBreak.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.valueOf("", 19 * 9) + getStreamPath(stream) + "");
	}
	
	/**
	 * Called after too many skipped packets. It clears the timecode checks so the next packets are
	 * accepted whatever their timecode, waits for a new key frame, and sets forceBreak so a fresh
	 * chunk begins. Codec, sample-count and chunk state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoSkippedCount = 0;
		audioSkippedCount = 0;
		warnedAudioOutOfOrder = true;
		warnedVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		forceBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		videoSkippedCount = 0;
		audioSkippedCount = 0;
		warnedAudioOutOfOrder = true;
		warnedVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String getStreamPath(IMediaStream stream)
	{
		// Joins the application name, instance name and stream name for log messages.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	
	/**
	 * With sorting on, each packet is added to the sorter with the current wall-clock time, and
	 * whatever the sorter releases for that window (none, one or several packets) is processed in
	 * the returned order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, inPacket);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(inPacket, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Cached for the log messages in handleHolderInternal, which has no stream argument.
		streamName = getStreamPath(stream);
		boolean continueProcessing = true;
		if (continueProcessing)
			handlePacket(stream, packet, false);
	}
	
	/**
	 * Handles one packet end to end. Any exception is logged and swallowed, and the skip check at
	 * the end runs even after an exception or a zero-size packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket, boolean sorted)
	{
		try
		{			
			// **************** BEGIN READ PACKET DATA ****************
			
			// packet types: 8 = audio, 9 = video, 18 = data
			long timecode = inPacket.getAbsTimecode();
			int type = inPacket.getType();
			int size = inPacket.getSize();
				
				if(size>0)
				{
					boolean isKeyFrame = false;
					boolean isCodecInfo = false;
					
					boolean packetize = true;
					
					// Each publish codec id is taken once, from the first value that is not
					// unknown, and then kept.
					if (!codecsResolved) 
					{
						if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN) 
						{
							int vCodecId = stream.getPublishVideoCodecId();
							if (vCodecId != IVHost.CODEC_VIDEO_UNKNOWN) 
							{
								videoCodecId = vCodecId;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(764 / 146, "") + getStreamPath(stream) + FileChunk.getChars(1105 / 167, "") + FLVUtils.videoCodecToString(vCodecId) + Base64.valueOf("", 697 / 229) + isValidVideoCodec(vCodecId));
							}
						}
						if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN) 
						{
							int aCodecId = stream.getPublishAudioCodecId();
							if (aCodecId != IVHost.CODEC_AUDIO_UNKNOWN) 
							{
								audioCodecId = aCodecId;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(15 - 52, "") + getStreamPath(stream) + FileChunk.getChars(35 * 27, "") + FLVUtils.audioCodecToString(aCodecId) + FileChunk.getChars(1467 / 242, "") + isValidAudioCodec(aCodecId));
							}
						}						
					}
					
					int videoCodecType = IVHost.CODEC_VIDEO_UNKNOWN;
					int audioCodecType = IVHost.CODEC_AUDIO_UNKNOWN;
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						isCodecInfo = FLVUtils.isVideoCodecConfig(inPacket);
						isKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);
						
						videoCodecType = FLVUtils.getVideoCodec(inPacket.getFirstByte());
						
						if (parsedVideoCodec == IVHost.CODEC_VIDEO_UNKNOWN && videoCodecType != IVHost.CODEC_VIDEO_UNKNOWN)
							parsedVideoCodec = videoCodecType;
						
						if (isCodecInfo) {
							// For H.264, the decoder configuration follows the five-byte FLV video
							// tag header, so a packet of five bytes or fewer gives no config.
							switch (videoCodecId)
							{
								case IVHost.CODEC_VIDEO_H264:
									H264CodecConfigInfo avcc = null;
									if (inPacket.getSize() > 5)
										avcc = H264Utils.decodeAVCC(inPacket.getData(), 5);
									
									if (avcc != null)
									{
										byte[] codecConfig = new byte[inPacket.getSize()-5];
										System.arraycopy(inPacket.getData(), 5, codecConfig, 0, codecConfig.length);
										
										// A new info object per config packet lets
										// handleHolderInternal spot a changed configuration by
										// equals when choosing chunk breaks.
										videoCodecInfo = new MediaCodecInfoVideo();
										videoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
										videoCodecInfo.setVideoLevel(avcc.levelIDC);
										videoCodecInfo.setVideoProfile(avcc.profileIDC);
										videoCodecInfo.setVideoWidth(avcc.width);
										videoCodecInfo.setVideoHeight(avcc.height);
										videoCodecInfo.setDisplayWidth(avcc.displayWidth);
										videoCodecInfo.setDisplayHeight(avcc.displayHeight);
										videoCodecInfo.setFrameRate(avcc.frameRate);
										videoCodecInfo.setCodecConfig(codecConfig);

										// Only the first decoded config is logged; profile 66 at
										// level 30 or below gets a different message from all
										// other profiles.
										if (logVideoConfig)
										{
											String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);

											if (avcc.profileIDC == 66 && avcc.levelIDC <= 30)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(232 / 34, "") + getStreamPath(stream) + Base64.valueOf("", 506 / 76) + codecsStr + Base64.valueOf("", 772 / 156) + avcc.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 29 * 11) + getStreamPath(stream) + Base64.valueOf("", 45 * 23) + codecsStr + Base64.valueOf("", 457 / 128) + avcc.toString());
											logVideoConfig = false;
										}
									}
									break;
							}
						}
						
						// Until a key frame arrives, non-key video is dropped here, and it does
						// not count towards videoSkippedCount.
						if (waitingForKeyFrame)
						{
							if (isKeyFrame)
								waitingForKeyFrame = false;
							else 
							{
								packetize = false;
								if (isCodecInfo)
									pendingVideoPacket = inPacket;
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						isCodecInfo = FLVUtils.isAudioCodecConfig(inPacket);
						audioCodecType = FLVUtils.getAudioCodec(inPacket.getFirstByte());
	
						if (parsedAudioCodec == IVHost.CODEC_AUDIO_UNKNOWN && audioCodecType != IVHost.CODEC_AUDIO_UNKNOWN)
							parsedAudioCodec = audioCodecType;
						
						// The AAC config starts after the one-byte FLV audio header and the
						// one-byte packet-type byte, so at least four bytes are required.
						if (isCodecInfo && audioCodecType == IVHost.CODEC_AUDIO_AAC)
						{
							aacFrame = null;
							if (inPacket.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(inPacket.getData(), 2);

							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[inPacket.getSize()-2];
								System.arraycopy(inPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);
								
								if (logAudioConfig)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
									
									// More than two channels or a rate above 48000 Hz gets a
									// different log message from other AAC configs.
									if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -33 - -36) + getStreamPath(stream) + Base64.valueOf("", 674 / 110) + codecsStr + FileChunk.getChars(15 + 28, "") + aacFrame.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 587 / 195) + getStreamPath(stream) + Base64.valueOf("", 693 / 148) + codecsStr + Base64.valueOf("", 83 + 69) + aacFrame.toString());
									logAudioConfig = false;
								}
							}
						}
						
						if (audioCodecType == IVHost.CODEC_AUDIO_AC3)
						{
							// AC3 info is built once, from the first frame that decodes after the
							// one-byte audio header; at least nine bytes means at least eight
							// payload bytes.
							if (audioCodecInfo == null && inPacket.getSize() >= 9)
							{
								AC3Frame ac3frame = null;
								byte[] data = inPacket.getData();
								int offset = 1;
								int dataLen = inPacket.getSize() - offset;
								ac3frame = AC3Utils.decodeAC3Frame(data, offset, dataLen);
								if (ac3frame != null)
								{
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AC3);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(ac3frame.getSamplesPerFrame());
									audioCodecInfo.setAudioChannels(ac3frame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(ac3frame.getSampleRate());
									audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3frame));
									
									if (logAudioConfig)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(48 - -31, "") + getStreamPath(stream) + Base64.valueOf("", 603 / 126) + codecsStr + FileChunk.getChars(483 / 132, "") + ac3frame.toString());
										logAudioConfig = false;
									}
								}
							}
						}
						else
						if (audioCodecType == IVHost.CODEC_AUDIO_MP3)
						{
							if (audioCodecInfo == null && inPacket.getSize() >= 5)
							{
								// MP3 info is built once, from the four header bytes after the
								// one-byte audio header; a sync result of zero is treated as no
								// header found.
								byte[] mp3HeaderBytes = new byte[4];
								
								MP3HeaderData mp3HeaderData = new MP3HeaderData();

								System.arraycopy(inPacket.getData(),1, mp3HeaderBytes, 0, 4);
								int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes,mp3HeaderData);
								if (headerInt != 0) 
								{
									
									MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
									
									// Header mode 3 is single channel; every other mode is
									// reported as two channels.
									int audioChannels = 2;
									switch (mp3HeaderData.h_mode) {
										case 0:
											audioChannels = 2;
											break;
										case 1:
											audioChannels = 2;
											break;
										case 2:
											audioChannels = 2;
											break;
										case 3:
											audioChannels = 1;
											break;
									}
									
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioCodecInfo.setAudioChannels(audioChannels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									
									if (logAudioConfig)
									{
										String codecsStr = audioCodecInfo.toCodecsStr();
										// Any object type other than 34 is logged as a warning
										// rather than as info.
										if (audioCodecInfo.getAudioObjectType() != 34) 
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.valueOf("", 624 / 197) + getStreamPath(stream) + Base64.valueOf("", 51 * 5) + codecsStr + FileChunk.getChars(33 * 17, ""));
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 1393 / 250) + getStreamPath(stream) + FileChunk.getChars(905 / 182, "") + codecsStr + FileChunk.getChars(30 + 109, ""));
										logAudioConfig = false;
									}
								}                   

							}
						}
					}
					else if (type != IVHost.CONTENTTYPE_DATA)
					{
						packetize = false;
					}
					
					// **************** END READ PACKET DATA ****************
					
					if (packetize)
					{
						// timecode90 is the millisecond timecode on a 90 kHz clock, e.g. 1000 ms
						// gives 90000, unless audio smoothing below replaces it.
						long adjustedTimecode = -1;
						long timecode90 = -1;
						
						// **************** BEGIN PTS CALC ****************
						if (type == IVHost.CONTENTTYPE_VIDEO)
						{
							// A backwards video timecode is counted as skipped and dropped;
							// lastVideoTimecode is left unchanged, so later packets must still
							// reach it.
							if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
							{
								if (warnedVideoOutOfOrder)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.valueOf("", 370 / 67) + getStreamPath(stream) + Base64.valueOf("", 27 * 35) + timecode + "" + lastVideoTimecode);
									warnedVideoOutOfOrder = false;
								}
								
								videoSkippedCount++;
							}
							else
							{
								lastVideoTimecode = timecode;
								videoSkippedCount = 0;
								
								adjustedTimecode = timecode;
								timecode90 = adjustedTimecode * 90;
								
								if (packetize)
								{
									// The held-back config packet is sent first, with the same
									// timecodes and flagged as config, so the writer sees it
									// before the first key frame.
									if (pendingVideoPacket != null)
									{
										CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoPacket, IVHost.CONTENTTYPE_VIDEO,videoCodecType,true,adjustedTimecode,timecode90);
										pendingVideoPacket = null;
										handleHolder(holder);
									}

									CupertinoPacketHolder holder = new CupertinoPacketHolder(inPacket, IVHost.CONTENTTYPE_VIDEO,videoCodecType,isCodecInfo,adjustedTimecode,timecode90);
									holder.setKey(isKeyFrame);
									holder.setCodecInfo(videoCodecInfo);
									handleHolder(holder);
								}
							}
						}
						else if (type == IVHost.CONTENTTYPE_AUDIO)
						{
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								if (warnedAudioOutOfOrder)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(679 / 175, "") + getStreamPath(stream) + Base64.valueOf("", 60 - 51) + timecode + "" + lastAudioTimecode);
									warnedAudioOutOfOrder = false;
								}
								
								audioSkippedCount++;
							}
							else
							{
								lastAudioTimecode = timecode;
								audioSkippedCount = 0;
								
								adjustedTimecode = timecode;
								timecode90 = adjustedTimecode * 90;
								
								// AC3 smoothing works like the AAC case below: the sample count is
								// advanced by one frame and, if that agrees with the packet
								// timecode within 1 ms, the 90 kHz timestamp comes from the sample
								// count.
								if (size >= 9 && audioCodecType == IVHost.CODEC_AUDIO_AC3)
								{
									byte[] data = inPacket.getData();
									int offset = 1;
									int dataLen = inPacket.getSize() - offset;
									AC3Frame ac3frame = AC3Utils.decodeAC3Frame(data, offset, dataLen);
									
									if (ac3frame != null)
									{
										int sampleRate = ac3frame.getSampleRate();
										int samplePerFrames = ac3frame.getSamplesPerFrame();
										// A change of sample rate, or the first frame, rebases the
										// count as timecode * rate / 1000.
										if (ac3SampleRate != -1 && ac3SampleRate == sampleRate)
										{
											long totalSampleCount = ac3SampleCount + samplePerFrames;
											long curTime = Math.round((totalSampleCount * 1000.) / (double)ac3SampleRate);
											int diff = (int) Math.abs(curTime - adjustedTimecode); 

											if (debugAC3Timecodes)
												System.out.println(Base64.valueOf("", 15 * 33) + diff + Base64.valueOf("", 100 + 24) + curTime + "" + adjustedTimecode + "" + ac3SampleRate);

											if (diff <= 1)
											{
												double totalTime90 = (totalSampleCount * 90000) / (double)ac3SampleRate;
												timecode90 = Math.round(totalTime90);
	
												ac3SampleCount = totalSampleCount;
											}
											else
											{
												ac3SampleCount = Math.round((double)(adjustedTimecode * ac3SampleRate) / 1000.);
												if (debugAC3Timecodes)
													System.out.println(Base64.valueOf("", 27 + 83) + ac3SampleCount);
											}
										}
										else
										{
											ac3SampleRate = sampleRate;
											ac3SampleCount = Math.round((double)(adjustedTimecode * ac3SampleRate) / 1000.);
										}
									}
								}
								else if (size >= 5 && audioCodecType == IVHost.CODEC_AUDIO_MP3)
								{
									// Unlike the config parse above, this reuses the scratch
									// fields and runs for every MP3 packet.
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									System.arraycopy(inPacket.getData(),1, mp3HeaderBytes, 0, 4);
									int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes,mp3HeaderData);
									if (headerInt != 0) 
									{
										MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

										int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										// Same smoothing as AAC, with samples per frame and rate
										// taken from each MP3 header.
										if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
										{
											long totalSampleCount = mp3SampleCount + samplesPerFrame;
											long curTime = Math.round((totalSampleCount * 1000.) / (double)mp3SampleRate);
											int diff = (int) Math.abs(curTime - adjustedTimecode); 

											if (debugMP3Timecodes)
												System.out.println(Base64.valueOf("", -13 - 21) + diff + FileChunk.getChars(33 * 5, "") + curTime + "" + adjustedTimecode + "" + mp3SampleRate);

											if (diff <= 1)
											{
												double totalTime90 = (totalSampleCount * 90000) / (double)mp3SampleRate;
												timecode90 = Math.round(totalTime90);
	
												mp3SampleCount = totalSampleCount;
											}
											else
											{
												mp3SampleCount = Math.round((double)(adjustedTimecode * mp3SampleRate) / 1000.);
												if (debugMP3Timecodes)
													System.out.println(Base64.valueOf("", -32 - 32) + mp3SampleCount);
											}
										}
										else
										{
											mp3SampleRate = sampleRate;
											mp3SampleCount = Math.round((double)(adjustedTimecode * mp3SampleRate) / 1000.);
										}
									}
								}
								else if (!isCodecInfo && (audioCodecType == IVHost.CODEC_AUDIO_AAC && aacFrame != null))
								{
									if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
									{
										long totalSampleCount = aacSampleCount + aacFrame.getSampleCount();
										long curTime = Math.round((totalSampleCount * 1000.) / (double)aacSampleRate);
										int diff = (int) Math.abs(curTime - adjustedTimecode); 

										if (debugAACTimecodes)
											System.out.println(Base64.valueOf("", -20 - -8) + diff + Base64.valueOf("", 284 / 41) + curTime + "" + adjustedTimecode + "" + aacSampleRate);

										if (diff <= 1)
										{
											double totalTime90 = (totalSampleCount * 90000) / (double)aacSampleRate;
											timecode90 = Math.round(totalTime90);

											aacSampleCount = totalSampleCount;
										}
										else
										{
											aacSampleCount = Math.round((double)(adjustedTimecode * aacSampleRate) / 1000.);
											if (debugAACTimecodes)
												System.out.println(Base64.valueOf("", 81 + 98) + aacSampleCount);
										}
									}
									else
									{
										aacSampleRate = aacFrame.getSampleRate();
										aacSampleCount = Math.round((double)(adjustedTimecode * aacSampleRate) / 1000.);
									}
								}

								if (packetize)
								{
									CupertinoPacketHolder holder = new CupertinoPacketHolder(inPacket, IVHost.CONTENTTYPE_AUDIO,audioCodecType,isCodecInfo,adjustedTimecode,timecode90);
									holder.setCodecInfo(audioCodecInfo);
									
									// The group holder has no packet of its own and takes the
									// timecodes and codec info of its first member.
									if (audioGroup == null)
									{
										audioGroup = new CupertinoPacketHolder(null, IVHost.CONTENTTYPE_AUDIO,audioCodecType,false,adjustedTimecode,timecode90);
										audioGroup.setCodecInfo(audioCodecInfo);
									}
									audioGroup.addHolder(holder);

									// A partial group waits for more audio; with the default of 3,
									// every third audio packet sends a group downstream.
									if (audioGroup.getPacketCount() >= audioGroupCount)
									{
										// grouped audio handled here
										handleHolder(audioGroup);
										audioGroup = null;
									}
								}
							}
						}
						else if (type == IVHost.CONTENTTYPE_DATA)
						{
							// Data packets with a backwards timecode are dropped silently and are
							// not counted as skipped; resetStream does not clear lastDataTimecode.
							if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
							{
								lastDataTimecode = timecode;
								adjustedTimecode = timecode;
								timecode90 = adjustedTimecode * 90;
								
								if (packetize)
								{
									CupertinoPacketHolder holder = new CupertinoPacketHolder(inPacket, IVHost.CONTENTTYPE_DATA,-1,isCodecInfo,adjustedTimecode,timecode90);
									holder.setKey(isKeyFrame);
									handleHolder(holder);
								}
							}
						}
						
						// **************** END PTS CALC ****************
					}
					
				}
			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 24 - 36) + e.toString());
				e.printStackTrace();
			}

			// The counters reset on every accepted packet, so eleven consecutive backwards packets
			// on either track trigger a warning and resetStream.
			if (audioSkippedCount > 10 || videoSkippedCount > 10)
			{
				// restart
				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.valueOf("", 1314 / 251) + getStreamPath(stream) + FileChunk.getChars(156 / 42, "") + audioSkippedCount + "" + videoSkippedCount + Base64.valueOf("", 1177 / 253));
				audioSkippedCount = 0;
				videoSkippedCount = 0;
				resetStream(stream);
			}
	}

	/**
	 * The holder is first judged with the current queue size and appended if it is to be kept. On
	 * a flush, every queued holder, including one just appended, is replayed in order with
	 * pendingSize 0, and only those judged to be kept again stay queued. Exceptions are logged and
	 * swallowed.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addHolder)
				pendingHolders.add(holder);
			if (result.flushPending)
			{
				List<CupertinoPacketHolder> tmp = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder h : pendingHolders)
				{
					HandlerHolderResult r = handleHolderInternal(h, true, 0);
					if (r.addHolder)
						tmp.add(h);
				}
				
				pendingHolders.clear();
				pendingHolders = tmp;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 11 + 56) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only H.264 video is accepted for chunking.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return(videoCodecId == IVHost.CODEC_VIDEO_H264);
	}
	
	/**
	 * AAC, MP3 and AC3 are the accepted audio codecs.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return(audioCodecId == IVHost.CODEC_AUDIO_AAC || audioCodecId == IVHost.CODEC_AUDIO_MP3  || audioCodecId == IVHost.CODEC_AUDIO_AC3);
	}

	/**
	 * addHolder asks the caller to keep the holder in the pending queue instead of writing it now;
	 * flushPending asks for the queue to be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
		
		HandlerHolderResult() 
		{
		}
	}

	/**
	 * Decides for one holder whether it is queued, dropped or written to the current chunk, and
	 * whether the chunk is complete. Chunk ends are deferred: completion only sets
	 * chunkEndPending, and the next valid holder calls endChunk with its own timecode.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean isPendingMode, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
        long timecode = holder.getTimecode();
        long timecode90 = holder.getTimecode90();
        long segmentTimecode = holder.getTimecode();
        int type = holder.getType();
    	
        // The composition offset moves only the boundary timecode, so segments break on
        // presentation time while holders keep their decode timecode.
        long ptsOffset = 0;
        if (type == IVHost.CONTENTTYPE_VIDEO && holder.getPacket() != null)
        	ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
        
        if (this.chunkBreakOnPTS)
        	segmentTimecode += ptsOffset;
        
        long holderEndTimecode = timecode + holder.getDuration();

		int codec = holder.getCodec();

		// While codecs are unresolved, every branch below sets checkCodecs, so the method always
		// returns from this block with the holder queued.
		if (!codecsResolved)
		{
			boolean checkCodecs = false;
			if (type != IVHost.CONTENTTYPE_VIDEO && type != IVHost.CONTENTTYPE_AUDIO)
			{
				result.addHolder = true;
				checkCodecs = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
		    	// Resolution needs both codec ids, plus decoded config for H.264 and AAC. A stream
		    	// without video never meets this and resolves only through the timeout.
		    	if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN && (videoCodecId != IVHost.CODEC_VIDEO_H264 || videoCodecInfo != null) &&  (audioCodecId != IVHost.CODEC_AUDIO_AAC || audioCodecInfo != null))
		    	{
		    		codecsResolved = true;

		    		// we have codec info to write the chunk
		    		result.addHolder = true;
		    		result.flushPending = true;
		    		checkCodecs = true;
		    	}
		    	else
		    	{
			    	// Example: first holder at 2000 ms with the default 9000 ms wait gives up at a
			    	// holder past 11000 ms, or as soon as the queue holds more than
			    	// maxSaveHolderSize holders.
			    	if (pendingSize > this.maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
			    	{
			    		codecsResolved = true;
	
			    		// we have waited long enough
			    		result.addHolder = true;
			    		result.flushPending = true;
			    		checkCodecs = true;
			    		
			    		if (assumeStreamHasVideo && videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
			    		{
			    			videoCodecId = IVHost.CODEC_VIDEO_H264;
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(-59 - 38, ""), FileChunk.getChars(887 / 253, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
			    		}
			    	}
		    		else
		    		{
		    			result.addHolder = true;
		    			checkCodecs = true;
		    		}
		    	}
			}
				
			// On resolution, unsupported codecs are only logged; the chunk mode is then picked
			// from the audio codec when there is no video, or when the writer does not packetize
			// video.
			if (checkCodecs)
			{
				if (codecsResolved)
				{
					if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && videoCodecId != IVHost.CODEC_VIDEO_H264)
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(-25 - -22, ""), Base64.valueOf("", 1 - -14), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					
					if (videoCodecId == IVHost.CODEC_VIDEO_H264 && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_AAC && audioCodecId != IVHost.CODEC_AUDIO_MP3 && audioCodecId != IVHost.CODEC_AUDIO_AC3)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(77 - 6, ""), Base64.valueOf("", 33 * 29), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.getChars(43 * 17, "") + FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_AAC && audioCodecId != IVHost.CODEC_AUDIO_MP3 && audioCodecId != IVHost.CODEC_AUDIO_AC3)
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.valueOf("", 31 * 19), Base64.valueOf("", 95 + 56), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));

					// audio-only chunk modes by audio codec
					if (audioCodecId == IVHost.CODEC_AUDIO_MP3 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 2;
					}
					else
					if (audioCodecId == IVHost.CODEC_AUDIO_AAC && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 3;
					}
					else
					if (audioCodecId == IVHost.CODEC_AUDIO_AC3 && (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 4;
					}
				}
				return result;
			}
		}
		
		// Holders of an unsupported codec return with both flags false and are dropped; in mode 2
		// all video is dropped.
		boolean validCodec = true;
		if (type == IVHost.CONTENTTYPE_AUDIO)
			validCodec = this.isValidAudioCodec(codec);
		else
		if (type == IVHost.CONTENTTYPE_VIDEO)
			validCodec = (this.isValidVideoCodec(codec) && chunkMode != 2);
		
		if (!validCodec)
			return result;
		
		
		// The pending end is carried out here, using this holder's timecode as the end time, and
		// all per-chunk state is cleared so the next chunk starts fresh.
		if (chunkEndPending)
		{
			endChunk(timecode);
			audioEndTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1L;
			chunkStartTimecode90 = -1L;
			chunkBoundaryStart = -1L;
			chunkBoundaryEnd = -1L;
			chunkStarted = false;
			
			chunkAudioCodecInfo = null;
			chunkAudioInfoSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoInfoSent = false;
			keyFrameCount = 0L;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1L)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecode90 = timecode90;
		}
		
		boolean complete = false;		
		
		// Audio-and-video mode. A boundary key frame sets chunkStarted and is deferred; after
		// that, video is deferred while audio is still written until it reaches the key frame
		// time.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean haveKeyFrame = false;
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (chunkStarted)
				{
					result.addHolder = true;
					
					if (holder.isKey())
						haveKeyFrame = true;
				}
				else if (holder.isKey())
				{
					// if the codec changes than start a new chunk
					boolean codecChanged = false;
					
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vci != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
							codecChanged = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = vci;
					}
					
					if (forceBreak)
					{
						codecChanged = true;
						forceBreak = false;
					}
					
					// The count includes the chunk's first key frame, so with the default of 50
					// the 51st key frame forces a break.
					keyFrameCount++;
					
					// Example: with a target of 10000, a first key frame at 3200 sets the boundary
					// end to (0 + 1) * 10000 = 10000, and a key frame at 10040 starts the next
					// chunk, whose own window then ends at 20000.
					if (chunkBoundaryStart < 0)
					{
						chunkBoundaryStart = segmentTimecode;
						chunkBoundaryEnd = ((segmentTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// A timecode earlier than the chunk start also breaks, which covers a timeline
					// that jumps backwards.
					if (codecChanged || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || segmentTimecode >= chunkBoundaryEnd)
					{
						keyFrameTimecode = timecode;
						chunkStarted = true;
						result.addHolder = true;
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
	
				audioEndTimecode = holderEndTimecode;
			}
	
			// The chunk completes on a second key frame, once audio has caught up with the
			// boundary key frame, or when the queue grows too large; an audio holder that
			// completes it is deferred to the next chunk.
			if (chunkStarted)
			{
				if (pendingSize > this.maxSaveHolderSize || haveKeyFrame || (audioEndTimecode >= this.keyFrameTimecode))
				{
					complete = true;
					if (type == IVHost.CONTENTTYPE_AUDIO)
						result.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean codecChanged = false;
					
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vci != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
						codecChanged = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = vci;
				}

				if (forceBreak)
				{
					codecChanged = true;
					forceBreak = false;
				}

				keyFrameCount++;
				
				if (chunkBoundaryStart < 0)
				{
					chunkBoundaryStart = segmentTimecode;
					chunkBoundaryEnd = ((segmentTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (codecChanged || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || segmentTimecode >= chunkBoundaryEnd)
				{
					keyFrameTimecode = timecode;
					chunkStarted = true;
					complete = true;
					result.addHolder = true;
				}
			}
		}
		else
		{
			boolean codecChanged = false;
			if (forceBreak)
			{
				codecChanged = true;
				forceBreak = false;
			}
			
			complete = (codecChanged || pendingSize > this.maxSaveHolderSize || holderEndTimecode < this.chunkStartTimecode ||  (holderEndTimecode - this.chunkStartTimecode) >= chunkDurationTarget);
		}
		
		// Write path. The chunk is opened lazily on its first written holder, codec info is sent
		// at most once per chunk, and each type is written only if the writer packetizes it.
		if (!result.addHolder)
		{
			if (!chunkStartPending)
			{
				startChunk(chunkStartTimecode, chunkStartTimecode90);
				chunkStartPending = true;
			}

			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !chunkAudioInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				chunkAudioInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !chunkVideoInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				chunkVideoInfoSent = true;
			}
			
			boolean packetize = true;
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.isPacketizeAudio())
						packetize = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.isPacketizeVideo())
						packetize = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.isPacketizeData())
						packetize = false;
					break;
			}
			
			if (packetize)
				addToChunk(holder);
		}
		
		// An end is only scheduled for a chunk that was opened; the flush then replays deferred
		// holders, and the first of them closes the chunk.
		if (complete)
		{
			if (chunkStartPending)
			{
				chunkEndPending = true;
				chunkStartPending = false;
			}

			result.flushPending = true;
		}
		
		return result;
	}
	
	/**
	 * When a publish codec id is unknown, the codec parsed from the packet bytes is passed
	 * instead.
	 */
	private final void startChunk(long timecode, long timecode90)
	{
		int audioCodec = audioCodecId;
		if (audioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			audioCodec = parsedAudioCodec;
		
		int videoCodec = videoCodecId;
		if (videoCodec == IVHost.CODEC_VIDEO_UNKNOWN)
			videoCodec = parsedVideoCodec;

		this.chunkWriter.startChunk(chunkMode,videoCodec,videoCodecInfo,audioCodec,audioCodecInfo,timecode,timecode90);
	}
	
	/**
	 * Called lazily from handleHolderInternal with the timecode of the first holder after the
	 * chunk completed.
	 */
	private final void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	/**
	 * Read on every audio packet, so a change applies at the next group-size check.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	/**
	 * Milliseconds, measured from the first audio or video holder.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also the audio-only chunk length and the alignment step for video boundaries, in
	 * milliseconds.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codecs resolve; mode selection, chunk calls and packetize checks all use
	 * it directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Caps both the codec-wait queue and how long a chunk can keep deferring holders.
	 */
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Milliseconds of reordering; zero or less disables the sorter path in handlePacket.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only the video boundary checks in handleHolderInternal.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Used only when codec waiting times out with no video codec known.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
	
}
