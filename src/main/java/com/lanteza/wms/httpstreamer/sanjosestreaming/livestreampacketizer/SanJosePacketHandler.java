/*
 * Splits a live stream's AMF packets into timed chunks and hands them to an ISanJoseChunkWriter.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter. handlePacketSorted then
 * captures metadata and codec configuration, drops video until the first key frame, drops packets
 * whose timecode goes backward, and wraps each accepted packet in a SanJosePacketHolder for
 * handleHolder. handleHolderInternal either writes a holder to the current chunk or keeps it in
 * pendingHolders. When a chunk break or stream start is decided, the queue is replayed through it:
 * the first replayed holder ends the old chunk and a later one starts the next. setChunkWriter
 * must be called before any chunk starts, because starting, ending and metadata calls use the
 * writer without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

/**
 * Holds all timing, codec and chunk state for one stream in plain fields, so one instance serves
 * one stream and its calls are expected in packet order.
 */
public class SanJosePacketHandler
{
	/**
	 * Set by resetStream; the next key frame that handleHolderInternal evaluates clears it and
	 * forces a chunk break.
	 */
	private boolean waitingForKeyFrameReset = false;
	
	/**
	 * While true, handlePacketSorted drops video frames that are not key frames; resetTiming sets
	 * it again.
	 */
	private boolean waitingForFirstKeyFrame = true;
	
	/**
	 * Each -1 means no packet of that type seen yet; an earlier packet than the stored one is
	 * dropped. resetTiming clears the audio and video values but not the data value.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Cleared once a codec configuration has been parsed; for MP3 the first parsed header also
	 * clears the audio flag.
	 */
	private boolean videoCodecConfigPending = true;
	private boolean audioCodecConfigPending = true;
	
	/**
	 * Last decoded AAC configuration; its sample rate and sample count drive the audioSampleBase
	 * tracking below.
	 */
	private AACFrame aacFrame = null;
	private int lastSampleRate = -1;
	/**
	 * Running AAC sample position, kept in step with packet timecodes or resynced from them.
	 */
	private long audioSampleBase = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	
	/**
	 * Latched from the stream's publish codec ids only while the start is undecided; an id still
	 * unknown at that point stays unknown.
	 */
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	
	/**
	 * Until true, every holder is only queued; it is set once both codec ids are known or the wait
	 * limits run out.
	 */
	private boolean startDecided = false;
	/**
	 * Timecode of the first holder seen, used to measure waitForCodecTime.
	 */
	private long firstHolderTimecode = -1;
	
	/**
	 * Passed to chunkWriter.startChunk as the chunk's sequence value.
	 */
	private int chunkSequence = 1;
	
	/**
	 * Holders held back from writing, either until the start is decided or across a pending chunk
	 * break; they are replayed in arrival order.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// config
	private int waitForCodecTime = 9000;
	/**
	 * Grid in milliseconds for the chunk end limit, and the chunk length for streams without
	 * video.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length above which a pending start or chunk break is forced to flush.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame that raises the chunk's key frame count above this value breaks the chunk.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break checks use timecode plus composition offset instead of the raw
	 * timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting delay in milliseconds; zero or less processes packets directly.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;

	// end timecode of the last audio holder
	private long audioEndTimecode = -1;
	// chunk break timecode
	private long chunkBreakTimecode = -1;
	// chunk break pending
	private boolean chunkBreakPending = false;
	
	// chunk start timecode
	private long chunkStartTimecode = -1;
	// timecode of the first key frame of the chunk
	private long chunkFirstTimecode = -1;
	// min chunk end time code
	private long chunkEndTimecodeLimit = -1;
	
	/**
	 * Key frames seen in the current chunk, reset when the chunk ends.
	 */
	private long keyFrameCount = 0;
	
	/**
	 * A flush sets chunkEndPending and clears chunkStarted; the next holder processed then calls
	 * endChunk before anything else.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	
	private boolean initialised = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info attached to the current chunk; the sent flags are cleared at each chunk end so
	 * every chunk gets the info once.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Latest data packet whose leading string matched the expected name, or the first packet
	 * supplied by the stream's metadata provider; it is copied onto every holder.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
    /**
     * Counts of consecutive backward timecodes; a forward packet resets them. The warned flags
     * being true means the warning may still be logged once after each reset.
     */
    private int audioBackwardCount = 0;
    private int videoBackwardCount = 0;
    private boolean audioBackwardWarned = true;
    private boolean videoBackwardWarned = true;

	/**
	 * Clears timing state before the first packet and logs the stream's label.
	 */
	public void startStream(IMediaStream stream)
	{
		resetTiming();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(176,  "") + streamLabel(stream) + "");
	}
	
	/**
	 * Unlike startStream, this also forces a chunk break at the next key frame, so a chunk never
	 * spans the timeline discontinuity.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetTiming();
		// force a chunk break on the next key frame
		waitingForKeyFrameReset = true;
	}
	
    /**
     * Replaced by resetTiming, which discards any packets still buffered in the old sorter.
     */
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Leaves chunk state, queued holders and codec ids alone, so the current chunk continues until
	 * the forced break.
	 */
	private final void resetTiming()
	{
		audioBackwardCount = 0;
		videoBackwardCount = 0;
		audioBackwardWarned = true;
		videoBackwardWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKeyFrame = true;	
		
		packetSorter = new LiveReceiverPacketSorter();
	}	
	
	/**
	 * Joins application name, instance name and stream name for log messages.
	 */
	private final String streamLabel(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}  
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * With sorting on, each call adds the packet stamped with the current wall-clock time. It
	 * processes only the packets the sorter releases for packetSortTime, so a packet may be
	 * handled during a later call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean killStream)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, killStream);
		}
		else
		{
	        long ts = System.currentTimeMillis();
			
			packetSorter.addPacket(amfPacket, ts);
			
			List<AMFPacket> packets = packetSorter.getPackets(ts, packetSortTime);
			
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket, killStream);
				}
			}

		}
	}
	
	/**
	 * Any exception is logged and the packet skipped, but the backward-timecode check at the end
	 * still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean killStream)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			
			// Packets with no payload are ignored entirely, including for metadata and codec
			// detection.
			if (amfPacket.getSize() > 0)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				boolean addPacket = true;
				int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
				int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
				
				// Set meta data packet
				if (type == IVHost.CONTENTTYPE_DATA)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							// A leading zero byte is skipped so AMF parsing starts at the first
							// value.
							int ptr = 0;

							if (data[ptr] == 0)
								ptr++;
							
							AMFDataList amfDataList = new AMFDataList(data, ptr, data.length - ptr);
							// Only lists whose first value is a string (type 2) with at least one
							// more value are considered.
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
							{
								String methodName = amfDataList.getString(0);
								
								// When the first string matches this name it is removed, so the
								// following string is the one tested as the metadata name.
								if (methodName.equals(Base64.valueOf("", -34 - 46)))
									amfDataList.remove(0);

								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(FileChunk.getChars(68 - 3, "")))
									metaDataPacket = amfPacket;
							}
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.getChars(-9 - 10, "") + e.toString());				
					}
				}

				// Check for a meta data provider
				if (metaDataPacket == null)
				{
					// The provider is asked on every packet until some metadata packet has been
					// found.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(amfPacketList, timecode);
						
						if (amfPacketList.size() > 0)
						{
							AMFPacket mdP = amfPacketList.get(0);
							if (mdP != null)
								metaDataPacket = mdP;
						}
					}
				}						

				// Codec ids are read from the stream only before the start is decided, because
				// chunk logic depends on them staying fixed afterwards.
				if (!startDecided)
				{
					if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
					{
						int vcid = stream.getPublishVideoCodecId();
						if (vcid != IVHost.CODEC_VIDEO_UNKNOWN)
						{
							videoCodecId = vcid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(26 - 6, "") + streamLabel(stream) + Base64.valueOf("", 17 * 21) + FLVUtils.videoCodecToString(vcid));
						}
					}
					
					if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
					{
						int acid = stream.getPublishAudioCodecId();
						if (acid != IVHost.CODEC_AUDIO_UNKNOWN)
						{
							audioCodecId = acid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 2079) + streamLabel(stream) + FileChunk.getChars(52 + 85, "") + FLVUtils.audioCodecToString(acid));
						}
					}
				}
				
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isCodecConfig)
					{
						// The switch is on the stream-level videoCodecId, so only configs of a
						// stream published as H.264 are parsed.
						switch (videoCodecId)
						{
							case IVHost.CODEC_VIDEO_H264:
								H264CodecConfigInfo codecConfigInfo = null;
								
								// The AVCC record follows the 5-byte FLV video tag header, which
								// is why decoding and the copy both start at offset 5.
								if (amfPacket.getSize() > 5)
									codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);

								if (codecConfigInfo != null)
								{
									// The stored config excludes the tag header; writeHolder later
									// adds a header back when it emits the config into a chunk.
									byte[] videoConfig = new byte[(amfPacket.getSize() - 5)];
									System.arraycopy(amfPacket.getData(), 5, videoConfig, 0, videoConfig.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
									videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(codecConfigInfo.width);
									videoCodecInfo.setVideoHeight(codecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(videoConfig);
									
									if (videoCodecConfigPending)
										videoCodecConfigPending = false;
								}
								
								break;
						}
					}
					
					// wait for first video key frame
					if (waitingForFirstKeyFrame)
					{
						if (isKeyFrame)
							waitingForFirstKeyFrame = false;
						else
							addPacket = false;
					}
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					
					if (isCodecConfig)
					{
						switch (audioCodec)
    					{
    						case IVHost.CODEC_AUDIO_AAC:
    							byte[] audioConfig = null;
    							
    							// At least 2 header bytes plus 2 config bytes are needed; a
    							// shorter config clears aacFrame, which also stops sample-base
    							// tracking.
    							if (amfPacket.getSize() >= 4)
    								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);	
    							else
    								aacFrame = null;
    							
    							if (aacFrame != null)
								{
									audioConfig = new byte[(amfPacket.getSize() - 2)];
									System.arraycopy(amfPacket.getData(), 2, audioConfig, 0, audioConfig.length);
			    							
			    					audioCodecInfo = new MediaCodecInfoAudio();
			    					audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									audioCodecInfo.setCodecConfig(audioConfig);
									
									if (audioCodecConfigPending)
										audioCodecConfigPending = false;
								}    							
    							break;
    					}
					}

					// MP3 info is built only once, from the first packet of at least 5 bytes whose
					// header syncs; later packets do not update it.
					if (audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						if (audioCodecInfo == null)
						{
							// Wait for a full mp3 header
							if (amfPacket.getSize() >= 5)
							{
					    		byte[] headerData = new byte[4];
					    		MP3HeaderData mp3Header = new MP3HeaderData();
					    		// The four MPEG header bytes follow the single FLV audio tag
					    		// header byte.
					    		System.arraycopy(amfPacket.getData(), 1, headerData, 0, 4);
					    		int h_sync = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3Header);
						    	if (h_sync != 0)
						    	{
								    MP3BufferedDecoder.decodeHeader(h_sync, 0, mp3Header);
								    
								    int chnls = 2;
								    
								    // Mode 3 is the single-channel mode of the MPEG audio header,
								    // so it maps to one channel and every other mode to two.
								    switch (mp3Header.h_mode)
								    {
									    case 0:
									    	chnls = 2;
									    	break;
									    	
									    case 1:
									    	chnls = 2;
									    	break;
									    	
									    case 2:
									    	chnls = 2;
									    	break;
									    	
									    case 3:
									    	chnls = 1;
									    	break;
			    		            }
						            
				    				audioCodecInfo = new MediaCodecInfoAudio();
				    				audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
				    				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
				    				audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
				    				audioCodecInfo.setAudioChannels(chnls);
				    				audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
						            
							        if (audioCodecConfigPending)
									{
										String codecStr = audioCodecInfo.toCodecsStr();
										int audioObjectType = audioCodecInfo.getAudioObjectType();
										// A warning is logged when the object type differs from
										// 34, and the pending flag is cleared either way.
										if (audioObjectType != 34)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(3 * 55, "") + streamLabel(stream) + Base64.valueOf("", -8 + 72) + codecStr + Base64.valueOf("", -54 - 48));
										
										audioCodecConfigPending = false;
									}
						    	}
							}
						}
					}
				}
				else if (type != IVHost.CONTENTTYPE_DATA)
				{
					addPacket = false;
				}

				if (addPacket)
				{					
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						
						// A backward video packet is dropped and counted, and lastVideoTimecode is
						// kept. Only the first such packet after a reset is logged.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoBackwardWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.valueOf("", 33 * 15) + streamLabel(stream) + FileChunk.getChars(22 - 48, "") + timecode + "" + lastVideoTimecode);
								videoBackwardWarned = false;
							}
							videoBackwardCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoBackwardCount = 0;

							if (addPacket)
							{
								SanJosePacketHolder videoHolder = new SanJosePacketHolder(amfPacket, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecConfig, timecode);								
								videoHolder.setKey(isKeyFrame);
								videoHolder.setCodecInfo(videoCodecInfo);
								videoHolder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(videoHolder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioBackwardWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.valueOf("",  1208 / 182) + streamLabel(stream) + Base64.valueOf("",  120) + timecode + "" + lastAudioTimecode);
								audioBackwardWarned = false;
							}
							audioBackwardCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioBackwardCount = 0;
		
							long ptsSampleCount = timecode * 90;		
							
							// Tracks the AAC sample position so it stays continuous while the
							// timecode agrees within 1 ms. Example at 44100 Hz with 1024-sample
							// frames and base 441000: the next base is 442024, giving
							// round(442024*1000/44100) = 10023. A packet at 10022 to 10024
							// advances the base; any other value resyncs it from the timecode.
							if (!isCodecConfig && audioCodec == IVHost.CODEC_AUDIO_AAC && aacFrame != null)
							{
								if (lastSampleRate != -1 && lastSampleRate == aacFrame.getSampleRate())
								{
									// Add current aac frame sample count to audio sample base  
									long tempAudioSampleBase = audioSampleBase + aacFrame.getSampleCount();
		
									// Calculate the temp PTS timecode
									long tempAudioTimecode = Math.round(tempAudioSampleBase * 1000.0 / lastSampleRate);
		
									// Check the timecode diff for the two time codes
									int diff = (int)Math.abs(tempAudioTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(98, "")+diff+FileChunk.getChars(41 * 33, "") + tempAudioTimecode + "" + timecode + "" + lastSampleRate);
									if (diff <= 1)
									{
										// Convert from sample count to PTS timecode
										@SuppressWarnings("unused")
										long audioBase90hz = Math.round((double)tempAudioSampleBase * 90000.0 / lastSampleRate);
										audioSampleBase = tempAudioSampleBase;
									}
									else
									{
										// Convert from wmt time code base to sample base				
										audioSampleBase = Math.round((double)timecode * lastSampleRate / 1000.0); 
		
										if (debugAACTimecodes)
											System.out.println(Base64.valueOf("", 18 - -27) + audioSampleBase);
									} 
								}
								else
								{			
									// First AAC frame or a sample-rate change: the base is
									// recomputed from the timecode, e.g. 10000 ms at 44100 Hz
									// gives 441000.
									lastSampleRate = aacFrame.getSampleRate();
		
									// Convert from wmt time code base to sample base				
									audioSampleBase = Math.round((double)timecode * lastSampleRate / 1000.0); 
								}
		
							}
							
							if (addPacket)
							{
								SanJosePacketHolder audioHolder = new SanJosePacketHolder(amfPacket, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecConfig, timecode);
								audioHolder.setCodecInfo(audioCodecInfo);
								audioHolder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(audioHolder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_DATA)
					{    	
						// Earlier data packets are dropped silently and do not count toward the
						// backward reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (addPacket)
							{
								SanJosePacketHolder dataHolder = new SanJosePacketHolder(amfPacket, IVHost.CONTENTTYPE_DATA, -1, false, timecode);
								dataHolder.setMetaDataPacket(metaDataPacket);

								handleHolder(dataHolder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(17 - -10, "") + e.toString());
			e.printStackTrace();
		}
		
		// Too many backward timecodes: reset the stream
	    if (audioBackwardCount > 10 || videoBackwardCount > 10)
	    {
	        // More than 10 consecutive backward packets on one track reset the counters and call
	        // resetStream. That clears timing and forces a chunk break at the next key frame.
	        WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.getChars(123 - 92, "") + streamLabel(stream) + Base64.valueOf("",  146) + audioBackwardCount + "" + videoBackwardCount + FileChunk.getChars(47 * 25, ""));
	    	audioBackwardCount = 0;
	    	videoBackwardCount = 0;
	    	resetStream(stream);
	    }
	}
	
	/**
	 * addToQueue means the holder was not written and must be kept in pendingHolders; flushQueue
	 * means the queue should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}

	/**
	 * The incoming holder is queued before the flush, so it is replayed with the rest. Replayed
	 * holders get queueSize 0 and are kept only if their replay queues them again; a flush
	 * requested during replay is not acted on in the same pass.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			
			if (result.addToQueue)
				pendingHolders.add(holder);
			
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> tempHolders = new ArrayList<SanJosePacketHolder>();
				
				for(SanJosePacketHolder tempHolder : pendingHolders)
				{
					HandlerHolderResult result2 = handleHolderInternal(tempHolder, true, 0);
					if (result2.addToQueue)
						tempHolders.add(tempHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = tempHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 565 / 124) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides whether a holder is written to the current chunk now or queued, and whether the
	 * queue should be replayed. The decision depends on start state, pending chunk end, and the
	 * break rules for audio with video, video only, or no video.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flushPendingHolders, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long holderTimecode = holder.getTimecode();
		// End time used for audio coverage of a break point and for the time-based break without
		// video.
		long holderTimecodeEnd = holderTimecode + holder.getDuration();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		long ptsTimecode = holder.getTimecode();
		long ptsOffset = 0;

		// Get the video time code offset if this is video
		if (holderType == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.getPacket() != null)
				ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());		
		}
		
		// Only video has a nonzero offset, so audio and data keep their raw timecodes.
		if (chunkBreakOnPTS)
			ptsTimecode += ptsOffset;
		
		// Wait for the codec info before starting
		if (!startDecided)
		{
			
			boolean decideAndStart = false;
			
			if (firstHolderTimecode == -1)
				firstHolderTimecode = holderTimecode;
			
			// With both codec ids known the start is decided and the queue is replayed at once.
			// Otherwise holders wait while the queue is within maxSaveHolderSize and within
			// waitForCodecTime of the first holder: with first 1000 and limit 9000, a holder at
			// 10001 forces the start. Each branch returns early, so no holder is written on this
			// pass.
			if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
			{
				startDecided = true;
				
				result.addToQueue = true;
				result.flushQueue = true;
				decideAndStart = true;
			}
			else
			{
				// We have not all codec info so wait for some more...
				if(queueSize <= maxSaveHolderSize && holderTimecode - firstHolderTimecode <= waitForCodecTime)
				{
					result.addToQueue = true;
					decideAndStart = true;
				}
				else
				{
					startDecided = true;
					
					result.addToQueue = true; 
					result.flushQueue = true;
					decideAndStart = true;
				}
			}
			
			if (decideAndStart)
			{
				return result;
			}
		}
		
		// Check if the chunk end is pending
		if (chunkEndPending)
		{
			// The first holder processed after a flush closes the previous chunk at its own
			// timecode. All per-chunk state is then cleared so codec info and metadata are sent
			// again.
			endChunk(holderTimecode);
			
			audioEndTimecode = -1;
			chunkBreakTimecode = -1;
			
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			chunkEndTimecodeLimit = -1;
			chunkBreakPending = false;
			
			chunkAudioCodecInfo = null;
			chunkAudioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;			
			metaDataSent = false;
			
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}
		
		// Set the chunk start timecode
		if (chunkStartTimecode == -1)
			chunkStartTimecode = holderTimecode;
		
		boolean flushQueue = false;
		
		// Check if we should end this chunk
		if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
		{
			boolean isKey = false;
			
			// Check for video end first
			if (holderType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Once a break is pending, all video is queued for the next chunk; a later key
				// frame flushes the queue at once.
				if (chunkBreakPending)
				{
					result.addToQueue = true;
					
					if (holder.isKey())
					{
						isKey = true;
						flushQueue = true;
					}
				}
				else
				{
					if (holder.isKey())
					{
						boolean breakOnKey = false;
						
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						
						if (codecInfo != null)
						{
							// A change of video codec info at a key frame forces a break so each
							// chunk carries one configuration.
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
								breakOnKey = true;
								
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfo;
						}
						
						if (waitingForKeyFrameReset)
						{
							waitingForKeyFrameReset = false;
							breakOnKey = true;
						}
						
						keyFrameCount++;
						
						// Check if we need to calculate the chunkEndTimecodeLimit
						if (chunkFirstTimecode < 0)
						{
							chunkFirstTimecode = ptsTimecode;
							// The limit is the next multiple of the target after the first key
							// frame's time: PTS 23400 with target 10000 gives (2+1)*10000 = 30000,
							// and a key frame at 30000 or later breaks.
							chunkEndTimecodeLimit = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}
						
						// The break also happens on too many key frames or when the timecode falls
						// before the chunk start.
						if (breakOnKey || keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || ptsTimecode >= chunkEndTimecodeLimit)
						{
							// The breaking key frame is queued rather than written, so after
							// replay it opens the next chunk.
							chunkBreakTimecode = holderTimecode;
							chunkBreakPending = true;
							
							result.addToQueue = true;
						}
					}						
				}
			}
			else if (holderType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				// Audio that arrives while a break is pending stays in the current chunk until its
				// end time reaches the break timecode, so the old chunk's audio covers up to the
				// break.
				audioEndTimecode = holderTimecodeEnd;
			}
			
			if (chunkBreakPending)
			{
				// The flush happens when the queue grows too long, when another key frame arrives,
				// or when audio has reached the break point. An audio holder that triggers it is
				// queued for the new chunk.
				if (queueSize > maxSaveHolderSize || isKey || audioEndTimecode >= chunkBreakTimecode)
				{
					flushQueue = true;
					
					if (holderType == IVHost.CONTENTTYPE_AUDIO)
						result.addToQueue = true;
				}
			}		
		}
		else
		{
			// Video only: check for end of chunk
			if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN) 
			{
				if (holder.isKey())
				{
					boolean breakOnKey = false;
					
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							breakOnKey = true;
							
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}
					
					if (waitingForKeyFrameReset)
					{
						waitingForKeyFrameReset = false;
						breakOnKey = true;
					}
					
					keyFrameCount++;
					
					// Check if we need to calculate the chunkEndTimecodeLimit
					if (chunkFirstTimecode < 0)
					{
						chunkFirstTimecode = ptsTimecode;
						chunkEndTimecodeLimit = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					if (breakOnKey || keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || ptsTimecode >= chunkEndTimecodeLimit)
					{
						flushQueue = true;
						
						chunkBreakTimecode = holderTimecode;
						chunkBreakPending = true;
						
						result.addToQueue = true;
					}
				}				
			}
			else
			{
				// Without known video, chunks break by time alone, e.g. start 0 and target 10000
				// with a holder ending at 10000. That holder is still written to the current chunk
				// before the flush.
				boolean breakOnKey = false;
				
				if (waitingForKeyFrameReset)
				{
					breakOnKey = true;
					waitingForKeyFrameReset = false;
				}
				
				// Check for end of chunk
				if (breakOnKey || queueSize > maxSaveHolderSize || holderTimecodeEnd < chunkStartTimecode || holderTimecodeEnd - chunkStartTimecode >= chunkDurationTarget)
				{
					flushQueue = true;						
				}
			}
		}
		
		// A holder that is not queued is written now, starting the chunk first if needed.
		if (!result.addToQueue)
		{
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;				
			}
			
			// Metadata is sent once per chunk, from the holder's own metadata packet at the
			// holder's timecode.
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				
				if (metaDataPacket != null)
				{
					// Creates a new holder to simulate a data packet
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, IVHost.CONTENTTYPE_DATA, -1, false, holder.getTimecode());
					
					chunkWriter.setMetaData(metaDataHolder);
					
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkAudioCodecInfo == null)
				{
					MediaCodecInfoAudio info = (MediaCodecInfoAudio)holder.getCodecInfo();
					
					if (info != null)
						chunkAudioCodecInfo = info;
				}
			}
			
			// Codec info goes to the writer once per chunk, before the first holder is added.
			if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}			
			
			boolean writeHolder = true;
			
			// The writer chooses which types it packetizes; a skipped holder is not counted, so
			// the codec config insertion in writeHolder waits for a written holder.
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.isPacketizeData())
						writeHolder = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.isPacketizeVideo())
						writeHolder = false;
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.isPacketizeAudio())
						writeHolder = false;
					break;
			}
			
			if (writeHolder)
				writeHolder(holder);
		}
		
		// If no chunk has started yet, as on the start flush, there is nothing to end and only the
		// replay is requested.
		if (flushQueue)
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
	 * Resetting the counts makes writeHolder put the codec config ahead of the first video and
	 * audio holder of the new chunk.
	 */
	private final void startChunk(long holderTimecode)
	{
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, holderTimecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	private final void endChunk(long holderTimecode)
	{
		chunkWriter.endChunk(holderTimecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	/**
	 * Before the first H.264 video or AAC audio holder of a chunk, writes a rebuilt codec config
	 * packet at the same timecode so each chunk can be decoded on its own. 0x17 and 0xAF with a
	 * zero second byte are the FLV tag headers for an AVC key frame and AAC sequence headers.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		
		if (chunkWriter != null)
		{
			long holderTimecode = holder.getTimecode();
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (videoPacketCount == 0 && holder.getCodec() == IVHost.CODEC_VIDEO_H264)
				{
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();				
					
					if (codecInfo != null)
					{
						byte[] codecConfig = codecInfo.getCodecConfig();
	
						if (codecConfig != null)
						{
							byte[] codecInfoData =  new byte[codecConfig.length + 5];
							codecInfoData[0] = 0x17;  
							codecInfoData[1] = 0;  
							System.arraycopy(codecConfig, 0, codecInfoData, 5, codecConfig.length);
								
							AMFPacket codecInfoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, codecInfoData.length);
							codecInfoPacket.setAbsTimecode(holderTimecode);
							codecInfoPacket.addData(codecInfoData, 0, codecInfoData.length);
							
							SanJosePacketHolder codecInfoHolder = new SanJosePacketHolder(codecInfoPacket, IVHost.CONTENTTYPE_VIDEO, IVHost.CODEC_VIDEO_H264, false, holderTimecode);
							
							chunkWriter.addToChunk(codecInfoHolder);
						}
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (audioPacketCount == 0 && holder.getCodec() == IVHost.CODEC_AUDIO_AAC)
				{
					MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					
					if (codecInfo != null)
					{
						byte[] codecConfig = codecInfo.getCodecConfig();
						
						if (codecConfig != null)
						{
							byte[] codecInfoData = new byte[codecConfig.length + 2]; 
							codecInfoData[0] = (byte) 0xAF;  
							codecInfoData[1] = (byte) 0;	
							System.arraycopy(codecConfig, 0, codecInfoData, 2, codecConfig.length);
							
							AMFPacket codecInfoPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, codecInfoData.length);
							codecInfoPacket.setAbsTimecode(holderTimecode);
							codecInfoPacket.addData(codecInfoData, 0, codecInfoData.length);
							
							SanJosePacketHolder codecInfoHolder = new SanJosePacketHolder(codecInfoPacket, IVHost.CONTENTTYPE_AUDIO, IVHost.CODEC_AUDIO_AAC, false, holderTimecode);
							
							chunkWriter.addToChunk(codecInfoHolder);
						}
					}

				}
					
			}
			
			// Send the packet
			chunkWriter.addToChunk(holder);
		}
		
		// Counts advance even without a writer, keeping the first-packet test in step with holders
		// handled.
		if (type == IVHost.CONTENTTYPE_VIDEO)
			videoPacketCount++;
		else if (type == IVHost.CONTENTTYPE_AUDIO)
			audioPacketCount++;
		else
			dataPacketCount++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Consulted only while the start is undecided.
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
	 * Video chunks pick up a new value at their next first key frame, while the path without video
	 * uses it on every holder.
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
	 * Must be set before packets reach the chunk stage, since starting, ending and metadata calls
	 * use it unchecked.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A new value applies to the next key frame checked, against the current chunk's count.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}	

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A new value takes effect on the next handlePacket call; any value up to 0 bypasses the
	 * sorter.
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
	 * Affects only video break checks, on the next holder handled.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
