/*
 * Converts live FLV-style AMF packets into Smooth Streaming fragments for AAC or MP3 audio, H.264
 * video and a timed data track. handlePacket can reorder packets through a sorter, then
 * handlePacketSorted changes millisecond timecodes to 100ns units, stores codec setup in the media
 * info objects and adds frames to a pending audio or video fragment. A closed fragment goes onto a
 * queue, and the build*FragmentHeaders methods write MP4 moof/mdat headers only for fragments
 * beyond the packetizer's readAheadSize, so each header can list the start times of the fragments
 * that follow it. init must run before startStream, because the reset it triggers calls into the
 * packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVC configuration split into parts. It comes from the sequence header or is fetched from the
	 * stream. Video frames are not fragmented while it is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration. It supplies the frame and display dimensions and the NAL
	 * length-field size used when frames are added.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Audio track description. It is filled from the AAC config packet or from the first MP3
	 * frame, and its wave format stays null until then, which blocks every audio frame.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame. It is used only to make up a duration step when an audio timecode
	 * does not advance.
	 */
	protected int audioSamplesPerFrame = 1024;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragments currently collecting frames. Each is null between the close of one fragment and
	 * the next accepted packet of that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for their headers. They stay queued until more than readAheadSize
	 * are present, so that the durations of the following fragments are known.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Stays true until the first H.264 key frame. Video frames before it are dropped, so every
	 * video fragment starts on a key frame.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track, in 100ns units, or -1 when none has been accepted. A new
	 * packet older than this value is rejected.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;

	/**
	 * Log-once flags, so repeated timecode or codec problems produce a single warning until the
	 * next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;

	/**
	 * Counts of consecutive rejected (backwards) packets per track. If either count goes above 10,
	 * the stream timing is reset at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * videoExists is set by any H.264 frame and turns on audio-to-video alignment.
	 * videoHitKeyFrame marks a video key frame seen since the last audio fragment closed.
	 */
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Number of key-frame breaks skipped because the fragment was shorter than the minimum
	 * duration. On the fourth skip in a row the fragment closes anyway.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring buffer of the last three closed video fragment durations. It is logged once, when the
	 * third fragment after a reset closes.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Reorders packets within the packetizer's packetSortTime window. It is replaced on every
	 * reset, which discards any packets it was still holding.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Data-track fragments waiting for headers. lastLiveDataRequestTimecode holds the millisecond
	 * time of the last data callback, or -1 when there has been none.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	protected long lastLiveDataRequestTimecode = -1;

	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Stores the owning packetizer. Every other method reads configuration from it, so this call
	 * must come first.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Starts a stream from a clean state. Pending fragments, timing and the packetizer's own audio
	 * and video fragments are cleared before any packet is handled.
	 */
	public void startStream(IMediaStream stream)
	{
		resetFragmentState();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(28 + 84, "")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Resets only the timing, warnings and sorter. Pending fragments, media info,
	 * waitingForKeyFrame and the codec warning flag are kept, so fragment building continues after
	 * timecodes jump. It is called after too many backwards packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();		
	}

	/**
	 * Full reset used by startStream. It also clears the queues and forces the next video fragment
	 * to wait for a key frame. It needs a packetizer, because it asks it to clear its current
	 * audio and video fragments.
	 */
	private final void resetFragmentState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		
		// A fresh array with the index at 0 restarts the three-fragment duration log.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();		
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();		
	}

	/**
	 * Sums the gaps between frame timecodes, plus the gap from the last frame to lastTimecode. Any
	 * negative gap is replaced by the previous valid gap. Example: frames at 0, 400000 and 300000
	 * with lastTimecode 700000 give 400000 + 400000 (reused) + 400000 = 1,200,000. A fragment with
	 * no frames returns 0. It is used when end minus start is negative.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long lastTimecode)
	{
		long duration = 0;

		long lastDelta = 0;

		long lastChunkTimecode = -1;
		for (IMP4MediaPacket mediaPacket : fragment.frames)
		{
			long chunkTimecode = mediaPacket.getTimecode();

			if (lastChunkTimecode >= 0)
			{
				long delta = 0;

				delta = chunkTimecode - lastChunkTimecode;
				if (delta < 0)
				{
					// timecode went backwards: reuse the last valid delta
					delta = lastDelta;
				}
				else
					lastDelta = delta;

				duration += delta;
			}

			lastChunkTimecode = chunkTimecode;
		}

		if (lastChunkTimecode >= 0)
		{
			long delta = 0;

			delta = lastTimecode - lastChunkTimecode;
			if (delta < 0)
			{
				delta = lastDelta;
			}

			duration += delta;
		}

		return duration;
	}
	
	/**
	 * With packetSortTime at zero or below, packets are handled as they arrive. Otherwise each
	 * packet goes into the sorter, and all packets the sorter releases for this arrival time and
	 * window are handled in the order it returns them.
	 */
	public void handlePacket(long arrivalTimecode, IMediaStream stream, AMFPacket amfPacket)
	{
		if(smoothStreamingPacketizer.packetSortTime <= 0)
		{
			this.handlePacketSorted(arrivalTimecode, stream, amfPacket);
		}
		else
		{
			packetSorter.addPacket(amfPacket, arrivalTimecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(arrivalTimecode, smoothStreamingPacketizer.packetSortTime);
			if(sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					this.handlePacketSorted(arrivalTimecode, stream, sortedPacket);
				}
			}			
		}
	}

	/**
	 * Routes one packet by type into the audio, video or data path. Timecodes are kept in 100ns
	 * units from here on, and all failures are logged so the backwards-count check at the end
	 * still runs.
	 */
	public void handlePacketSorted(long arrivalTimecode, IMediaStream stream, AMFPacket amfPacket)
	{
		int amfPacketType = amfPacket.getType();
		int amfPacketSize = amfPacket.getSize();
    	long timecode = amfPacket.getAbsTimecode();
    	
		// milliseconds to 100ns units
		long newTimecode = timecode * 10000L;
		
		try
		{
	    	// The data-track callback fires on the first packet of any type and then once a
	    	// packet's timecode reaches the last callback time plus dataEventFrequency. Example:
	    	// with a frequency of 2000 ms and the last callback at 10000, the next one fires on a
	    	// packet at 12000 or later.
	    	if(smoothStreamingPacketizer.enableDataEvents)
	    	{
	    		if(lastLiveDataRequestTimecode == -1 || timecode >= (lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
	    		{
	    			performDataTrackCallbacks(timecode);
	    			lastLiveDataRequestTimecode = timecode;
	    		}
	    	}

			if(amfPacketType == IVHost.CONTENTTYPE_AUDIO)
			{
				// The first byte holds the codec flags. For AAC the second byte is the packet
				// type; for MP3 it is already frame data.
				if(amfPacketSize >= 2)
				{
					byte[] data = amfPacket.getData();
		
					int audioFlags = data[0] & 0xff;
					int audioStatus = data[1] & 0xff;
		
					int channelCodec = FLVUtils.getAudioCodec(audioFlags);
					// 10 = AAC, 2 = MP3
					if (channelCodec == IVHost.CODEC_AUDIO_AAC || channelCodec == IVHost.CODEC_AUDIO_MP3)
					{
						// AAC packet type: 0 = codec config, 1 = raw frame
						if (channelCodec == IVHost.CODEC_AUDIO_AAC && audioStatus != 1)
						{
							if (audioStatus == 0)
							{
								// A decoded AAC config sets the sample rate and channel count. The
								// packet size is channels times 2 bytes for 16-bit samples, so
								// stereo gives 4.
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2); // 2 byte offset
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								}
		
								// FourCC and tag are set even if the config could not be decoded.
								mediaInfoAudio.setAudioFourCC(FileChunk.getChars(288 / 67, ""));
								mediaInfoAudio.setAudioTag(FileChunk.getChars(-9 - -27, ""));
		
								// The wave format is built from the config bytes after the 2-byte
								// header. Setting it is what lets later AAC frames through.
								byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, amfPacketSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							}
						}
						else
						{
							// MP3 has no config packet, so the first frame sets up the track. This
							// runs only while the wave format is still null.
							if (channelCodec == IVHost.CODEC_AUDIO_MP3 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								if (amfPacketSize < 5)
								{
									// Unknown packet
									return;
								}
		
								// Copies the 4 bytes that follow the flag byte, which hold the MP3
								// frame header.
								byte[] mp3Frame = new byte[4]; // tag data
								System.arraycopy(data, 1, mp3Frame, 0, mp3Frame.length);
		
								// If no wave format results, this block runs again on the next MP3
								// packet.
								byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Frame);
								if(waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
								
								MP3HeaderData headerData = new MP3HeaderData();
								// syncHeader returns 0 when no header is found. In that case the
								// sample rate and channels are left as they were.
								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Frame, headerData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, headerData);
		
									int channels = 2;
									int samplingRate = MP3BufferedDecoder.frequency(headerData);
									// The channel count stays 2 for every mode except 3, which is
									// single channel.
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
										case 3: // single channel
											channels = 1;
											break;
									}
		
									mediaInfoAudio.setAudioSamplingRate(samplingRate);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);
								}
		
								mediaInfoAudio.setAudioFourCC(FileChunk.getChars(933 / 154, ""));
								// An h_layer below 3 selects the other tag and also logs a
								// warning. The warning appears once until resetFragmentState,
								// because resetStream does not clear lastAudioCodecWarning.
								if (headerData.h_layer < 3)
									mediaInfoAudio.setAudioTag(Base64.valueOf("", 465 / 112));
								else
									mediaInfoAudio.setAudioTag(FileChunk.getChars(35 * 5, ""));
		
								if (headerData.h_layer < 3)
								{
									String objectTypeStr = Base64.valueOf("", 51 * 21) + MP3Utils.layerToObjectType(headerData.h_layer);
									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 789 / 133)+stream.getContextStr()+
														FileChunk.getChars(15 * 37, "")+objectTypeStr+
														FileChunk.getChars(30 - 60, ""));
										lastAudioCodecWarning = false;
									}
								}
							}
		
							// No audio frames are accepted until codec information exists.
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Missing codec config part
								return;
							}
		
							if (pendingAudioFragment != null)
							{
								boolean addFragement = false;
								// With video present and alignment on, the audio fragment closes
								// when it has started, holds frames, and either a video key frame
								// arrived since the last close or the accumulated duration is over
								// the maximum. Example: a maximum of 5000 ms becomes 50,000,000
								// units.
								if(videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									addFragement = 	pendingAudioFragment.startTime >= 0 && 
													pendingAudioFragment.frames.size() > 0 && 
													(
														(
															videoHitKeyFrame
														) 
														||
														(
															pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)
														)
													);
								}
								else
								{
									// Without alignment, the fragment closes when the new timecode
									// is before its start or more than the target past it.
									// Example: a target of 2000 ms with a start of 0 closes at any
									// timecode above 20,000,000.
									addFragement = 	pendingAudioFragment.startTime >= 0 && 
													(
														newTimecode < pendingAudioFragment.startTime || 
														(newTimecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)
													);
								}
								
								if (addFragement)
								{
									// Clears the flag so the next aligned audio fragment waits for
									// another video key frame.
									videoHitKeyFrame = false;
									// The duration runs to the start of the next fragment, which
									// is this packet. A negative result is rebuilt from the frame
									// gaps.
									pendingAudioFragment.duration = newTimecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, newTimecode);
		
									// The fragment is queued and headers are written for any
									// queued fragments beyond the read-ahead count. An empty map
									// means nothing left the queue yet.
									pendingAudioFragments.add(pendingAudioFragment);
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, newTimecode);
		
									Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);
									for (Long fragmentStartTimecode : headers.keySet())
									{
										SmoothStreamingFragmentHeader header = headers.get(fragmentStartTimecode);
										smoothStreamingPacketizer.setFragmentAudioHeader(fragmentStartTimecode, header, mediaInfoAudio);
									}
									headers.clear();
		
									pendingAudioFragment = null;
								}
							}
		
							// The new fragment takes this packet's timecode as its start when
							// startTime is still -1. That start is the key the packetizer uses for
							// the fragment.
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = newTimecode;
		
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Sample data is allocated only when encrypting. Header building
								// writes the PlayReady track UUID only when it is present.
								if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
		
							// Make sure we aren't adding packets with negative offsets.
							if (lastAdjAudioTimecode >= 0 && newTimecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 55 * 31)+smoothStreamingPacketizer.getContextStr()+
											FileChunk.getChars(746 / 123, "")+newTimecode+""+lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								// Backwards packets are dropped, not added. The count feeds the
								// reset check at the end of the method.
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								// durationAccum adds the gaps between accepted packets. The first
								// packet after a reset adds nothing.
								if (lastAdjAudioTimecode >= 0)
								{
									long durationDelta = newTimecode - lastAdjAudioTimecode;
									
									//Handle a case where the time doesn't advance but still send a packet in
									if(durationDelta <= 0)
									{
										// If time did not advance, the gap added is sampleRate /
										// audioSamplesPerFrame in integer division, for example
										// 48000 / 1024 = 46, so the accumulator still grows.
										int sampleRate = 48000;
										if(mediaInfoAudio != null)
											sampleRate = mediaInfoAudio.getAudioSamplingRate();
										
										durationDelta = sampleRate/audioSamplesPerFrame;
									}
										
									pendingAudioFragment.durationAccum += durationDelta;
								}
		
								lastAdjAudioTimecode = newTimecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
		
								// AAC has one extra header byte
								int offset = 1;
								if (channelCodec == IVHost.CODEC_AUDIO_AAC)
									offset++;
		
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(IVHost.CONTENTTYPE_AUDIO);
								mediaPacket.setTimecode(newTimecode);
		
								// When encrypting, the packet carries the encrypted fragments and
								// the result is recorded for the PlayReady sample data. Otherwise
								// it references the raw bytes after the header.
								if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, offset, amfPacketSize-offset);
									if(result != null)
									{
										mediaPacket.setFragmentList(result.getFragments());
										pendingAudioFragment.playReadySampleData.add(result);
									}
								}
								else
								{
									mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, offset, amfPacketSize - offset));
								}
		
								// Each packet is handed to the packetizer under its fragment's
								// start time and is also kept in frames for the later duration and
								// header work.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
		
								pendingAudioFragment.frames.add(mediaPacket);
								// The accumulated size feeds calculateBitrate.
								pendingAudioFragment.size += mediaPacket.getSize();
							}
						}
					}
				}
			}
			else if(amfPacketType == IVHost.CONTENTTYPE_VIDEO)
			{
				// At least 5 bytes are needed: flags, AVC packet type and a 3-byte composition
				// time offset.
				if(amfPacketSize >= 5)
				{
					byte[] data = amfPacket.getData();
					// skip flags, AVC packet type and composition time offset
					int offset = 5;
					int length = amfPacketSize - offset;
		
					int videoFlags = data[0] & 0xff;
					int videoStatus = data[1] & 0xff;
		
					int videoCodec = FLVUtils.getVideoCodec(videoFlags);
					// 7 = H.264
					if (videoCodec == IVHost.CODEC_VIDEO_H264)
					{
						// AVC packet type: 0 = sequence header, 1 = NAL unit
						if (videoCodec == IVHost.CODEC_VIDEO_H264 && videoStatus != 1)
						{
							if (videoStatus == 0)
							{
								// A sequence header replaces both the split and the decoded
								// configuration, and refreshes the codec private data and frame
								// dimensions in the video description.
								h264CodecConfigPart = this.h264CodecConfigPart = H264Utils.breakApartAVCC(data, offset, length);
								h264CodecConfigInfo = this.h264CodecConfigInfo = H264Utils.decodeAVCC(data, offset);
		
								if (h264CodecConfigPart != null)
								{
									byte[] smoothData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(smoothData);
								}
		
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.valueOf("", 37 * 27));
		
							}
						}
						else
						{
							int frameType = FLVUtils.getFrameType(videoFlags);
							int cts = 0;
							// Any H.264 frame marks video as present, even one dropped while
							// waiting for a key frame. This switches audio into alignment mode.
							videoExists = true;
							
							// The composition time offset from the header bytes is converted from
							// milliseconds to 100ns units.
							if (videoCodec == IVHost.CODEC_VIDEO_H264 && amfPacketSize >= offset)
								cts = FLVUtils.getVideoTimecodeOffset(data) * 10000;
		
							// frame type 1 = key frame
							if (!waitingForKeyFrame || frameType == 1)
							{
								if (frameType == 1)
									videoHitKeyFrame = true;

								waitingForKeyFrame = false;
		
								// Without a sequence header, the stream is asked for the config
								// packet at this timecode and its 5-byte header is skipped. Frames
								// are not fragmented until a config exists.
								if (h264CodecConfigPart == null)
								{
									AMFPacket h264CodeConfigPacket = stream.getVideoCodecConfigPacket(timecode);
									if (h264CodeConfigPacket != null)
									{
										h264CodecConfigPart = H264Utils.breakApartAVCC(h264CodeConfigPacket.getData(), 5, h264CodeConfigPacket.getSize() - 5);
									}
								}
		
								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										// Video fragments close only on a key frame, and only if
										// the current fragment already holds frames.
										boolean addFragement = frameType == 1 && pendingVideoFragment.frames.size() > 0;
										
										// Don't end a fragment before the minimum duration, unless this was already skipped several times
										if(addFragement && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											// Example: a minimum of 2000 ms is 20,000,000 units. A
											// key frame 15,000,000 units after the start is
											// skipped three times in a row; the fourth such key
											// frame closes the fragment.
											long durationDiff = newTimecode - pendingVideoFragment.startTime;
											if(durationDiff > 0 && durationDiff < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
											{
												videoMinDurationSkipBreakCount++;
												if(videoMinDurationSkipBreakCount < 4)
													addFragement = false;
											}
										}								
										
										if(addFragement)
										{
											pendingVideoFragment.duration = newTimecode - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, newTimecode);
		
											pendingVideoFragments.add(pendingVideoFragment);
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, newTimecode);
		
											videoMinDurationSkipBreakCount = 0;
											
											
											// The modulo keeps the write index inside the
											// three-slot array.
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
		
											// The index equals the array length only once, after
											// the third close since a reset. Later closes keep
											// writing the ring but do not log.
											if(fragmentDurationIndex == fragmentDurations.length)
											{
												String fragDurations = "";
												boolean allFragmentsShort = true;
												
												for(int i=0; i<fragmentDurations.length; i++)
												{
													if(i > 0)
														fragDurations += "";
													
													// Dividing 100ns units by 1,000,000 gives whole
													// tenths of a second, and dividing by 10 gives
													// seconds. Example: 41,234,567 gives 41, then 4.1,
													// which is not short. The info message is used only
													// if all three durations are under 4.1 s; otherwise
													// a warning is logged.
													double durationSecs = (double)(fragmentDurations[i]/1000000L)/10;
													if(durationSecs >= 4.1)
														allFragmentsShort = false;
													
													fragDurations += durationSecs+"";
												}
												
												if(allFragmentsShort)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 39 * 19)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(194 / 58, "")+fragDurations+"");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 892 / 133)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(1430 / 211, "")+fragDurations+"");									
											}
													
											// Writes headers for video fragments that have left
											// the read-ahead window and gives each one to the
											// packetizer with the current video description.
											Map<Long, SmoothStreamingFragmentHeader> headers = buildVideoFragmentHeaders(pendingVideoFragments);
											for (Long fragmentStartTimecode : headers.keySet())
											{
												SmoothStreamingFragmentHeader header = headers.get(fragmentStartTimecode);
												smoothStreamingPacketizer.setFragmentVideoHeader(fragmentStartTimecode, header, mediaInfoVideo);
											}
											headers.clear();
		
											pendingVideoFragment = null;
										}
									}
		
									if (pendingVideoFragment == null)
									{
										// A new fragment starts at this frame's timecode, normally
										// a key frame, and the packetizer opens its fragment under
										// that same time.
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = newTimecode;
		
										smoothStreamingPacketizer.startFragmentVideo(newTimecode);
										
										if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
		
									// Make sure we aren't adding packets with negative offsets.
									if (lastAdjVideoTimecode >= 0 && newTimecode < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 831 / 180)+smoothStreamingPacketizer.getContextStr()+
													Base64.valueOf("", 1485 / 227)+newTimecode+""+lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										// A backwards video frame is dropped and counted, just as
										// on the audio side.
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = newTimecode;
										lastAdjVideoTimecodeBackwardsCount = 0;
		
										byte[] nalUnit = null;
		
										// A length-field size of 4 is assumed unless the decoded
										// config gives another one. Other sizes are rewritten to
										// 4-byte length prefixes; if that rewrite returns null,
										// the original bytes are kept.
										int nalLen = 4;
										if(h264CodecConfigInfo != null)
											nalLen = h264CodecConfigInfo.nalUnitLen;
									
										if(nalLen != 4)
										{
											nalUnit = H264Utils.fixNALUnitSizeLen(data, offset, length, nalLen, 4);
											if(nalUnit != null)
											{
												data = nalUnit;
												offset = 0;
												length = data.length;
											}
										}
										
										PacketFragmentList fragmentList = null;
		
										// From major version 2, the whole access unit becomes one
										// fragment, encrypted when PlayReady is on with
										// smoothPlayReadyH264ClearSize leading bytes left clear.
										// Older versions split it into delimited NAL units using
										// the config parts and frame type.
										if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, offset, length, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if(result != null)
												{
													fragmentList = result.getFragments();
													pendingVideoFragment.playReadySampleData.add(result);
												}
											}
											else
											{
												fragmentList = new PacketFragmentList();
												fragmentList.addPacketFragment(new PacketFragment(data, offset, length));
											}
										}
										else
											fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, length, frameType, h264CodecConfigPart);
		
										// With no fragment list the frame is not added, although
										// lastAdjVideoTimecode has already moved forward.
										if (fragmentList != null)
										{
											SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
											mediaPacket.setType(IVHost.CONTENTTYPE_VIDEO);
											mediaPacket.getFragmentList().addPacketFragments(fragmentList);
		
											mediaPacket.setTimecode(newTimecode);
											mediaPacket.setCTTS(cts);
											mediaPacket.setFrameType(frameType);
		
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
		
											pendingVideoFragment.frames.add(mediaPacket);
											pendingVideoFragment.size += fragmentList.size();
										}
									}
								}
							}
						}
					}
				}
		
			}
			else if(amfPacketType == IVHost.CONTENTTYPE_DATA || amfPacketType == IVHost.CONTENTTYPE_DATA3)
			{
				// Data packets are passed to the data handler only when data events are enabled
				// and a handler is set.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if(dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(amfPacket);
					}
				}		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(564 / 152, "")+e.toString());
			e.printStackTrace();
		}
		


		// More than 10 consecutive backwards packets on either track triggers resetStream. Timing
		// restarts from the next packet while pending fragments are kept.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(875 / 250, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(940 / 145, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.getChars(-45 - 59, ""));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Total size is turned into bits and divided by the total duration in 100ns units. Example:
	 * 250,000 bytes over 20,000,000 units (2 s) gives 2,000,000 × 10^7 / 2 × 10^7 = 1,000,000 bits
	 * per second. A total duration of zero returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragements)
	{
		long videoDuration = 0;
		long videoSize = 0;

		for (SmoothStreamingPendingFragment fragment : pendingFragements)
		{
			videoDuration += fragment.duration;
			videoSize += fragment.size;
		}

		int bitrate = 0;
		if (videoDuration > 0)
			bitrate = (int) ((videoSize << 3) * 10000000L / videoDuration);

		return bitrate;
	}

	/**
	 * While more than readAheadSize fragments are queued, the oldest is removed and its header is
	 * written; its end time is the next fragment's start. Example: with readAheadSize 2 and three
	 * queued fragments, one header is built and two remain. An exception skips only that fragment,
	 * because it was already removed. Headers are keyed by start time in a HashMap, so callers
	 * receive them in no fixed order.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragements)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragements.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// If the bitrate is unknown, it is calculated once over all queued fragments, before
			// the oldest is removed.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragements);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 260 / 84)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(1591 / 228, "")+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragements.remove(0);
				long fragmentEndTime = pendingFragements.get(0).startTime;

				// ** ------------------- Setup Fragment Contex ----------------
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				// ** ------------------- Setup Fragment Media -----------------
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = fragmentEndTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				// Records the start times and durations of the next readAheadSize fragments, which
				// are still in the queue after the removal.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragements.get(i).startTime;
					media.readAheadDurations[i] = pendingFragements.get(i).duration;
				}

				// ** ------------------- Setup Fragment File -----------------
				// Setup the mp4 fragment format.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];
				int offset = 0;

				// Atoms are written in a fixed nesting order: moof containing mfhd and a traf
				// (tfhd, trun, sdtp, optional PlayReady UUID, UUID), then the mdat start and size.
				// Each writer returns the offset for the next.
				offset = MP4FragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(data, offset, context, media);
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(data, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(data, offset, context, mediaSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));

				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(482 / 82, "")+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}

	/**
	 * Same procedure as buildVideoFragmentHeaders, applied to audio fragments, and it sets the
	 * audio bitrate instead of the video bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragements)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragements.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragements);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(38 + 105, "")+smoothStreamingPacketizer.getContextStr()+Base64.valueOf("", 51 + 51)+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragements.remove(0);
				long fragmentEndTime = pendingFragements.get(0).startTime;

				// ** ------------------- Setup Fragment Contex ----------------
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				// ** ------------------- Setup Fragment Media -----------------
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = fragmentEndTime;
				media.timescaleAdjust = 1;
				
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragements.get(i).startTime;
					media.readAheadDurations[i] = pendingFragements.get(i).duration;
				}

				// ** ------------------- Setup Fragment File -----------------
				// Setup the mp4 fragment format.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];
				int offset = 0;

				offset = MP4FragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(data, offset, context, media);
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(data, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(data, offset, context, mediaSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));

				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(97 + 45, "")+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}

	/**
	 * Builds data-track headers with the text-track writer. There are no frames; the string
	 * payload is written into the mdat. A null payload becomes an empty string, and an exception
	 * skips only the fragment already removed.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragements)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragements.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragements.remove(0);

				String dataPayload = pendingFragment.dataPayload;
				if(dataPayload == null)
					dataPayload = "";

				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;

				// ** ------------------- Setup Fragment Contex ----------------
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				// ** ------------------- Setup Fragment Media -----------------
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;

				media.startTimecode = startTime;
				media.duration = duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragements.get(i).startTime;
					media.readAheadDurations[i] = pendingFragements.get(i).duration;
				}

				// ** ------------------- Setup Fragment File -----------------
				// Setup the mp4 fragment format.
				int dataLength = dataPayload.length();
				// The payload length is added to the header size, so the buffer holds both the
				// atoms and the text.
				int fragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(media);
				fragmentSize += dataLength;

				byte[] data = new byte[fragmentSize];
				int offset = 0;

				offset = MP4TextTrackFragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(data, offset, context);
				// The return value is not used, so offset still points just after the mdat start,
				// where the payload is copied.
				MP4TextTrackFragmentWriter.writeStopMDAT(data, offset, context, dataLength);

				// payload goes right after the mdat start
				System.arraycopy(dataPayload.getBytes(), 0, data, offset, dataPayload.length());

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));

				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.valueOf("", 5 * 33)+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}

	/**
	 * Asks the data-track handler for data at this millisecond time and queues it as a fragment
	 * starting at timecode × 10000 and lasting dataEventFrequency × 10000. Example: a timecode of
	 * 5000 with a frequency of 1000 gives a start of 50,000,000 and a duration of 10,000,000.
	 * Nothing happens without a handler.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if(dataTrackHandler == null)
			return;
		
		String stringData = dataTrackHandler.getTrackData(timecode);
		
		long fragmentDuration =  (smoothStreamingPacketizer.dataEventFrequency * 10000);
		
		SmoothStreamingPendingDataFragment dataFragment = new SmoothStreamingPendingDataFragment();
		dataFragment.startTime = timecode * 10000L;
		dataFragment.duration = fragmentDuration;
		dataFragment.dataPayload = stringData;
		pendingDataFragments.add(dataFragment);

		// Fragments that have left the read-ahead window are passed to the packetizer with the
		// fixed event duration, not their stored durations.
		Map<Long, SmoothStreamingFragmentHeader> headers = buildDataFragmentHeaders(pendingDataFragments);
		for (Long fragmentStartTimecode : headers.keySet())
		{
			SmoothStreamingFragmentHeader header = headers.get(fragmentStartTimecode);
			smoothStreamingPacketizer.addDataFragment(fragmentStartTimecode, fragmentDuration, header);
		}
		headers.clear();		
	}

	
}
