/*
 * Builds the segment index and fills segments for HLS-style chunked playback of an H.264/AAC media
 * file. indexFile is the entry point: it loads settings once, reads codec details and bitrates
 * from the moov atom into the index, and cuts the timeline into items. For files with video it
 * cuts at key frames; for audio-only files it cuts at fixed intervals. fillChunk later turns one
 * index item into packets through the inherited reader and hands them to a lazily created chunker.
 * When captions are enabled, insertCaptions writes CEA-608 data as SEI messages into the H.264
 * frames of each chunk. Both indexFile and fillChunk hold the shared lock while they touch the
 * reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Class used to pick the logger for the caption-delegate warning.
	 */
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;
	/**
	 * Passed as the first argument when the caption-delegate warning is formatted, before the
	 * delegate class name.
	 */
	private static final Object warnFormat = Base64.valueOf("", 39 * 27);
	/**
	 * In milliseconds: a segment may be closed at a key frame this much earlier than
	 * chunkDuration, so with the defaults a cut is allowed from 9500 ms onward.
	 */
	private int targetChunkPadding = 500;
	/**
	 * Target segment length in milliseconds, used for key-frame cuts, for the fixed audio-only
	 * slices and as the chunk's duration target.
	 */
	private int chunkDuration = 10000;
	/**
	 * In milliseconds: how close the first key frame at or after the play start must be to be used
	 * as the start; otherwise the key frame before it is used.
	 */
	private int playStartTolerance = 500;
	/**
	 * Passed to the chunker when it is created; this class does nothing else with it.
	 */
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getChunker and reused afterwards, so it keeps the settings that were
	 * in place when it was built.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * True while settings are still to be read; loadProperties sets it false after the first call,
	 * even when there is no application context.
	 */
	private boolean propertiesLoaded = true;

	private boolean playlistEnabled = true;
	private boolean packetizeEnabled = true;
	private boolean forceH264Baseline = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * When set, every stream mode computed below becomes 1, and the chunker is told the same.
	 */
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Class name handed to VODTimedTextDelegateFactory; it can be overridden from stream or
	 * timed-text properties.
	 */
	protected String captionsDelegateClass = Base64.valueOf("", 31 * 13);
	/**
	 * Upper bound on CEA-608 commands written into one video frame's SEI. The count is OR-ed into
	 * the low bits of 0xc0, so values above 31 do not fit that field.
	 */
	protected int captionMaxCommandsPerFrame = 31;
    private String captionLanguage = null;
	/**
	 * Chosen in initTimedTextDelegates; while it stays null, insertCaptions returns at once.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null;

	/**
	 * The cursor type is set before delegating so it is already in place when the inherited open
	 * runs.
	 */
	@Override
	public void open(String filePath, String randomAccess)
	{
		setCursorType(0);
		super.open(filePath, randomAccess);
	}

	/**
	 * Runs its body only once per reader. Most settings are read first from the streamer context
	 * properties and then from the application's HTTP streamer properties. Each call uses the
	 * current value as its default, so a key found later overrides an earlier one, and a key found
	 * in neither place keeps the field default.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
		    	if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		    	{
		    		enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
		    		onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
		    	}

				WMSProperties props = appCtx.getProperties();
				WMSProperties appProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProperties = appCtx.getAppInstance().getTimedTextProperties();
				
				// Two different keys are checked per source for several settings, for example the
				// padding in 101 to 105 and the chunk duration in 110 to 114. The last source that
				// has the key wins.
				targetChunkPadding = props.getPropertyInt(Base64.valueOf("", 27 + 85), targetChunkPadding);
				targetChunkPadding = appProps.getPropertyInt(FileChunk.getChars(115 - 78, ""), targetChunkPadding);

				targetChunkPadding = props.getPropertyInt(FileChunk.getChars(57 - -20, ""), targetChunkPadding);
				targetChunkPadding = appProps.getPropertyInt(FileChunk.getChars(37 * 49, ""), targetChunkPadding);

				playStartTolerance = props.getPropertyInt(FileChunk.getChars(-24 - -19, ""), playStartTolerance);
				playStartTolerance = appProps.getPropertyInt(FileChunk.getChars(6 - -63, ""), playStartTolerance);

				chunkDuration = props.getPropertyInt(FileChunk.getChars(1125 / 186, ""), chunkDuration);
				chunkDuration = appProps.getPropertyInt(Base64.valueOf("", 31 * 59), chunkDuration);

				chunkDuration = props.getPropertyInt(FileChunk.getChars(25 * 41, ""), chunkDuration);
				chunkDuration = appProps.getPropertyInt(FileChunk.getChars(113 - 27, ""), chunkDuration);

				audioGroupCount = props.getPropertyInt(FileChunk.getChars(3 * 61, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.valueOf("", 33 - -62), audioGroupCount);
				
				audioGroupCount = props.getPropertyInt(Base64.valueOf("", 25 * 59), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.valueOf("", 19 * 33), audioGroupCount);

				// forceH264Baseline is read from two keys in each source, stream properties before
				// application properties.
				forceH264Baseline = props.getPropertyBoolean(Base64.valueOf("", 164 / 35), forceH264Baseline);
				forceH264Baseline = props.getPropertyBoolean(Base64.valueOf("", 9 * 17), forceH264Baseline);

				forceH264Baseline = appProps.getPropertyBoolean(FileChunk.getChars(17 * 41, ""), forceH264Baseline);
				forceH264Baseline = appProps.getPropertyBoolean(FileChunk.getChars(503 / 109, ""), forceH264Baseline);
				
				debugAACTimecodes = props.getPropertyBoolean(Base64.valueOf("", 40 + 36), debugAACTimecodes);
				debugAACTimecodes = appProps.getPropertyBoolean(Base64.valueOf("", 28 + 82), debugAACTimecodes);

				debugMP3Timecodes = props.getPropertyBoolean(FileChunk.getChars(724 / 235, ""), debugMP3Timecodes);
				debugMP3Timecodes = appProps.getPropertyBoolean(FileChunk.getChars(593 / 87, ""), debugMP3Timecodes);

				optimizeFileReads = props.getPropertyBoolean(FileChunk.getChars(92 - 90, ""), optimizeFileReads);
				optimizeFileReads = appProps.getPropertyBoolean(FileChunk.getChars(63 - 16, ""), optimizeFileReads);

				optimizeFileReads = props.getPropertyBoolean(FileChunk.getChars(-7 - 28, ""), optimizeFileReads);
				optimizeFileReads = appProps.getPropertyBoolean(Base64.valueOf("", 319 / 90), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(FileChunk.getChars(-2 - 62, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = appProps.getPropertyInt(FileChunk.getChars(23 * 51, ""), optimizeFileReadsBufferSize);

				// This setting is read only from the stream context properties.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.valueOf("", 51 - 13), packetizeAllStreamsAsTS);

				// CEA-608 captions
				captionsEnabled = props.getPropertyBoolean(Base64.valueOf("", 7 * 33), captionsEnabled);
				// Caption settings use the timed-text properties as the second source instead of
				// the HTTP streamer properties.
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.valueOf("", 881 / 217), captionsEnabled);

				captionsEnabled = props.getPropertyBoolean(FileChunk.getChars(211 / 48, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.valueOf("", 39 * 49), captionsEnabled);

				captionsDelegateClass = props.getPropertyStr(Base64.valueOf("", 1359 / 242), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.valueOf("", 23 * 33), captionsDelegateClass);
				
				// The per-frame command limit comes only from the timed-text properties.
				captionMaxCommandsPerFrame = timedTextProperties.getPropertyInt(FileChunk.getChars(14 - 17, ""), captionMaxCommandsPerFrame);
			}
			// The flag is cleared outside the null check, so a missing context is not retried on
			// later index calls.
			propertiesLoaded = false;
		}
	}

	/**
	 * Creates the captions delegate and picks the first CEA-608 caption provider
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		// The work happens only when captions are on and no delegate exists yet, so a successful
		// setup runs once. A failed creation leaves the delegate null, so a later call tries
		// again.
		if (captionsEnabled)
		{
	        if (captionsDelegate == null) 
	        {
	            // The context hands the factory this reader's file location, stream and access
	            // class, and the delegate class name is taken from settings.
	            captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, 
	                	appInstance, basePath, mediaName, mediaExtension, stream), captionsDelegateClass);
	    		// failed to create caption delegate
	            if (captionsDelegate == null)
	            {
	            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 57 * 63), warnFormat, captionsDelegateClass));
	            	// The delegate stays null here, which also makes insertCaptions do nothing.
	            	return;
	            }
	            captionsDelegate.indexTimedText();
	            
	            // The map goes from language name to provider. Only providers that implement the
	            // CEA-608 interface are used below.
	            Map<String, IVODTimedTextProvider> map = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderCEA608.class);
				if (map != null && !map.isEmpty())
				{
					// The first CEA-608 provider in the map's iteration order wins, and its key
					// becomes the language passed to getCEA608Data. If none matches, both fields
					// stay null.
					Iterator<String> i = map.keySet().iterator();
					while(i.hasNext())
					{
						String name = i.next();
						IVODTimedTextProvider provider = map.get(name);
						if (provider instanceof ITimedTextProviderCEA608)
						{
							this.cea608Provider = (ITimedTextProviderCEA608)provider;
							this.captionLanguage = name;
							break;
						}
					}
				}
	        }
		}
	}

	/**
	 * Runs under the lock and fills the index with codec info, the total duration, bitrates and
	 * index items, then registers file info with the HTTP session. Any exception inside is logged
	 * and indexing stops there. Caption setup after the lock still runs when captions are enabled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		// The moov atom and the cursor come from the reader's inherited state, so all access to
		// them is serialized on lock.
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrack = null;
				QTAtomtrak videoTrack = null;

				double audioDuration = 0;
				double videoDuration = 0;
				
				audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					double timescaleDuration = 0;
					long timescale = audioTrack.getMdiaAtom().getTimescale();
					// Duration in seconds is the media duration divided by the track timescale;
					// for example 441000 ticks at 44100 gives 10.0 s.
					timescaleDuration = ((double)audioTrack.getMdiaAtom().getDuration() / (double)timescale);
					long audioTotalBytes = cursor.audioGetTotalTrackSize();
					if (timescaleDuration >= 0)
					{
						// Bitrate in bits per second is total track bytes times 8 divided by
						// seconds; for example 1,250,000 bytes over 10 s gives 1,000,000.
						index.setAudioBitrate((int)Math.round((audioTotalBytes * 8) / timescaleDuration));
						audioDuration = timescaleDuration;
					}
					
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio audioInfo = index.getCodecInfoAudio();
						audioInfo.setCodecId(audioCodec);
						audioInfo.setAudioChannels(stbl.getAudioChannels());
						// These values are defaults. Sample frequency is taken from the track
						// timescale, and for AAC the decoded codec config below replaces it along
						// with channels, object type and samples per frame.
						audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
						// 1024 samples per frame is the default; for AAC the decoded config may
						// replace it.
						audioInfo.setAudioSamplesPerFrame(1024);
						if (audioCodec == IVHost.CODEC_AUDIO_MP3)
							audioInfo.setAudioObjectType(34);
						else
							audioInfo.setAudioObjectType(2);
						
						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								audioInfo.setCodecConfig(codecConfig);
								
								if (audioCodec == IVHost.CODEC_AUDIO_AAC)
								{
									// The ESDS codec config is decoded from offset 0. If it cannot
									// be decoded, the defaults set above stay.
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
										audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										audioInfo.setAudioChannels(aacFrame.getChannels());
										audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
						
						String audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo, 1);
						// The log line chosen depends on whether the audio has more than 2
						// channels or a sample rate above 48000 Hz. Both lines report the codecs
						// string built from audioInfo.
						if (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 7 * 33) + stream.getContextStr() + Base64.valueOf("", 425 / 80) + audioCodecsStr + Base64.valueOf("", 43 - 59) + FLVUtils.audioCodecToString(audioInfo.getCodecId()) + Base64.valueOf("", 11 + 50) + audioInfo.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 51 * 29) + stream.getContextStr() + FileChunk.getChars(-56 - -57, "") + audioCodecsStr + Base64.valueOf("", 3 + 16) + FLVUtils.audioCodecToString(audioInfo.getCodecId()) + FileChunk.getChars(35 - 48, "") + audioInfo.toString());
					}
				}
				
				videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
				{
					double timescaleDuration = 0;
					long timescale = videoTrack.getMdiaAtom().getTimescale();
					// This is the same seconds calculation as for audio, using the video track's
					// own timescale.
					timescaleDuration = ((double)videoTrack.getMdiaAtom().getDuration() / (double)timescale);
					long videoTotalBytes = cursor.videoGetTotalTrackSize();
					if (timescaleDuration >= 0)
					{
						index.setVideoBitrate((int)Math.round((videoTotalBytes * 8) / timescaleDuration));
						videoDuration = timescaleDuration;
					}
					
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo videoInfo = index.getCodecInfoVideo();
							videoInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
							videoInfo.setVideoLevel(avcc.getAvcLevel());
							videoInfo.setVideoProfile(avcc.getAvcProfile());
							videoInfo.setVideoWidth(stbl.getFrameWidth());
							videoInfo.setVideoHeight(stbl.getFrameHeight());
							videoInfo.setDisplayWidth(stbl.getDisplayWidth());
							videoInfo.setDisplayHeight(stbl.getDisplayHeight());
							videoInfo.setFrameRate(stbl.getFrameRate());
							byte[] codecConfig = avcc.getAvccBytes();
							if (codecConfig != null)
								videoInfo.setCodecConfig(codecConfig);
								
							String videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
							// Profile 66 is H.264 Baseline. Anything else, or a level above 30,
							// selects the first log line.
							if (videoInfo.getVideoProfile() != 66 || videoInfo.getVideoLevel() > 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 39 * 63) + stream.getContextStr() + FileChunk.getChars(63 - 15, "") + videoCodecsStr + Base64.valueOf("", 42 - 26) + videoInfo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(53 * 31, "") + stream.getContextStr() + FileChunk.getChars(231 / 51, "") + videoCodecsStr + FileChunk.getChars(37 * 39, "") + videoInfo.toString());
						}
					}
				}
				
				// The index duration is in seconds and takes the longer track. Item stop times
				// below use this.duration instead, which is in milliseconds because it is divided
				// by 1000 for the file info.
				double duration = Math.max(audioDuration, videoDuration);
				index.setDuration(duration);
				
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				// Key frames exist only when there is a video track; otherwise the audio-only
				// branch slices by time.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					long startSample = 0;
					long lastSample = 0;

					long startTC = 0;
					long lastTC = startTC;
					
					int itemId = 0;
					long sample = 0;
					long sampleTC = 0;
					long sampleTCms = 0;
					
					boolean canDelimitItem = false;
					
					boolean flushLastItem = true;
					
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						sample = cursor.getVideoKeyFrameSample(i);
						// Negative key-frame samples are skipped.
						if (sample < 0)
							continue;
						sampleTC = cursor.videoSampleToTimecode(sample);
						sampleTCms = cursor.videoTimecodeToTimeMillis(sampleTC);
						// With a play start, key frames before it are only remembered in lastTC
						// and lastSample. The first key frame at or after the start fixes startTC
						// and startSample. After that, canDelimitItem keeps this block from
						// running again.
						if (canDelimitItem == false && playStart > 0)
						{
							if (sampleTCms >= playStart)
							{
								// For example, with playStart 5000 and tolerance 500, a key frame
								// at 5200 becomes the start. A key frame at 8000 is too far away,
								// so the earlier key frame, say at 4000, becomes the start
								// instead.
								if (Math.abs(sampleTCms - playStart) < playStartTolerance)
								{
									startTC = sampleTCms;
									startSample = sample;
								}
								else
								{
									// If no key frame came before playStart, lastTC and lastSample
									// are still 0, so the item starts at timecode 0.
									startTC = lastTC;
									startSample = lastSample;
								}
							}
							else
							{
								// The remembered values are the most recent key frame before the
								// play start, used as the fallback above.
								lastTC = sampleTCms;
								lastSample = sample;
								continue;
							}
						}

						// The key frame that fixed the start also goes through the checks below.
						// Its distance from startTC is small, so it normally does not cut a
						// segment.
						canDelimitItem = true;
						// stop at the end of the requested play range
						if (playDuration > 0 && sampleTCms >= playStart+playDuration)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++itemId);
							indexItem.setStartTimecode(startTC);
							indexItem.setStopTimecode(Math.min(playStart+playDuration, this.duration));
							indexItem.setStartVideoSample(startSample);
							// -2 marks an item closed by the play-range end, and it suppresses the
							// final flush. Ordinary last items use -1 instead.
							indexItem.setLastVideoSample(-2);
							index.addIndexItem(indexItem);
							flushLastItem = false;
							break;
						}
						else if (sampleTCms - startTC >= chunkDuration - targetChunkPadding)
						{
							// A cut happens once a key frame is at least chunkDuration minus
							// padding past the start. With 10000/500 and key frames every 4000 ms
							// from 0, the first cut is at 12000, giving item [0,12000], and the
							// next segment starts there.
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++itemId);
							indexItem.setStartTimecode(startTC);
							indexItem.setStopTimecode(sampleTCms);
							indexItem.setStartVideoSample(startSample);
							indexItem.setLastVideoSample(sample);
							index.addIndexItem(indexItem);
							
							startTC = sampleTCms;
							startSample = sample;
						}
					}
					
					// This adds the remainder from the last cut to the end of the file or play
					// range. In the 4000 ms example with a 22000 ms file, the final item would be
					// [12000,22000].
					if (flushLastItem && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++itemId);
						indexItem.setStartTimecode(startTC);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(startSample);
						// -1 means the segment runs to the end instead of stopping at a given key
						// frame.
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
				}
				// audio only files
				else
				{
					// The mode follows the audio codec: 4 for AC3, 2 for MP3, 3 for AAC. Any other
					// codec keeps 3. The same choice appears again in fillChunk for audio chunks.
					int streamMode = 3;
					
					switch(audioCodec)
					{
						case IVHost.CODEC_AUDIO_AC3:
							streamMode = 4;
							break;
						case IVHost.CODEC_AUDIO_MP3:
							streamMode = 2;
							break;
						case IVHost.CODEC_AUDIO_AAC:
							streamMode = 3;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					index.setStreamMode(streamMode);

					long start = 0;
					if (playStart > 0)
						start = playStart;
					
					// For example, with a 25000 ms file and 10000 ms chunks, the items are
					// [0,10000], [10000,20000] and [20000,25000]. The last slice is cut short to
					// fit the end.
					int id = 0;

					long end = this.duration;
					if (playDuration > 0)
						end = Math.min(this.duration, playStart+playDuration);
					
					while(true)
					{
						long tsduration = chunkDuration;
						if (start+tsduration > end)
							tsduration = end - start;
						// If the start is already at or past the end, for example a play start
						// beyond the file, no item is added.
						if (tsduration <= 0)
							break;
						long stop = start+tsduration;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++id);
						indexItem.setStartTimecode(start);
						indexItem.setStopTimecode(stop);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						start = stop;
						if (start >= end)
							break;
					}
				}

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file info is keyed by stream name, with the length and the duration in
					// seconds from this.duration.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)this.duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(-21 + 78, "")+e.toString());
			}
		}

		// Caption setup runs even if indexing threw, and it uses the caption request the index
		// carries.
		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
		}
	}

	/**
	 * The chunker is created lazily and configured once. Later calls to
	 * setOnChunkStartResetCounter change only this reader's field, not a chunker that already
	 * exists.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264Baseline);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);

			// The forced-baseline setting is logged only when the chunker is first built.
			if (forceH264Baseline)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 47 * 17)+appInstance.getContextStr() + "" + mediaName + Base64.valueOf("", 626 / 125));
		}
		
		return chunker;
	}

	
	
	/**
	 * Under the lock, this builds a MediaReaderH264Chunk from the item's timecodes and video
	 * sample bounds. It reads the packets through the inherited two-argument fillChunk and passes
	 * them to the chunker. Errors are logged and leave the chunk as filled so far.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx,IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames segmentFrame, ID3Frames keyFrame, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();

				// The duration is the item's stop minus start, for example 12000 − 0 = 12000 ms.
				// The video sample bounds keep the index markers, -1 or -2 for an open end.
				MediaReaderH264Chunk sourceChunk = new MediaReaderH264Chunk();
				sourceChunk.timecodeStart = item.getStartTimecode();
				sourceChunk.timecodeDuration = item.getStopTimecode()-sourceChunk.timecodeStart;
				sourceChunk.sampleVideoStart =  ((HTTPStreamerCupertinoIndexItemH264)item).getStartVideoSample();				
				sourceChunk.sampleVideoStop =  ((HTTPStreamerCupertinoIndexItemH264)item).getLastVideoSample();
				sourceChunk.audioOnly = audioOnly;
				sourceChunk.chunkDurationTarget = chunkDuration;

				// The reader fills sourceChunk.packets and may change timecodeStart and
				// timecodeDuration. Those values, not the item's, are copied into the chunk below.
				fillChunk(httpSession, sourceChunk);
				
				// Each packet is wrapped with its alternate timecode for the chunker.
				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				for (MediaReaderH264Packet inPacket : (List<MediaReaderH264Packet>)(List)sourceChunk.packets)
				{
					packetHolders.add(new CupertinoPacketHolder(inPacket.getPacket(), inPacket.getTimecodeAlt()));
				}

				chunk.setStartTimecode(sourceChunk.timecodeStart);
				chunk.setDuration(sourceChunk.timecodeDuration);
				
				// Audio-only requests and items without a start video sample (-1, as in the
				// audio-only index) get a codec-based stream mode. The chunker receives -1 as the
				// video codec.
				if (audioOnly || sourceChunk.sampleVideoStart < 0)
				{
					int streamMode = 3;
					
					switch(audioCodec)
					{
						case IVHost.CODEC_AUDIO_AC3:
							streamMode = 4;
							break;
						case IVHost.CODEC_AUDIO_MP3:
							streamMode = 2;
							break;
						case IVHost.CODEC_AUDIO_AAC:
							streamMode = 3;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					chunk.setStreamMode(streamMode);
					chunker.fillChunk(appCtx, index, item, audioOnly, chunk, packetHolders, -1, audioCodec, segmentFrame, keyFrame, encryptor);
				}
				else if (sourceChunk.sampleVideoStart >= 0)
				{
					// Items with a video start sample pass the reader's video codec so the chunker
					// muxes both tracks.
					chunker.fillChunk(appCtx, index, item, audioOnly, chunk, packetHolders, videoCodec, audioCodec, segmentFrame, keyFrame, encryptor);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(-60 - -13, "")+e.toString());
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Only the field changes here; a chunker that already exists keeps its earlier value.
	 */
	public void setOnChunkStartResetCounter(boolean value)
	{
		onChunkStartResetCounter = value;
	}

    /**
     * Injects CEA-608 caption data as SEI messages into the chunk's AVC video packets
     */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk sourceChunk)
	{
    	// Both guards matter: without a delegate or a CEA-608 provider chosen in
    	// initTimedTextDelegates, there is nothing to insert.
    	if (captionsDelegate == null)
    		return;
    	
    	if (cea608Provider == null)
    		return;
    	
    	long chunkStartTime = sourceChunk.timecodeStart;
    	long chunkEndTime = sourceChunk.timecodeStart + sourceChunk.timecodeDuration;
    	
    	// The captions are copied into a TreeMap so they are ordered by timecode. firstKey and
    	// lastKey then give the earliest and latest caption, and entries can be removed as they
    	// are used.
    	TreeMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();
    	TimedTextCEA608Set captionData = cea608Provider.getCEA608Data(captionLanguage, chunkStartTime, chunkEndTime);
		if (captionData == null)
			return;
		captions.putAll(captionData.getCEA608TimedText());
    	if (captions.isEmpty())
    		return;
    	
    	// makes sure the CEA-608 data will align with the correct video packets
    	alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, captions);
    	
    	int captionOffset = 0;
    	TimedTextCEA608 currentCaption = null;
    	
    	// Captions are consumed in time order across eligible frames. A caption starts on the
    	// first eligible frame whose absolute timecode is later than the caption's key. Each frame
    	// carries at most captionMaxCommandsPerFrame of its commands, so 70 commands with a limit
    	// of 31 span three frames (31, 31, 8).
    	for (MediaReaderH264Packet inPacketHolder : packets)
    	{
    		if (currentCaption == null && captions.isEmpty())
    			break;
    		
    		AMFPacket pkt = inPacketHolder.getPacket();
    		if (pkt == null || pkt.getSize() < 2)
    			continue;
    		
			int packetType = pkt.getType();
			// The second byte of an FLV AVC video payload is the AVCPacketType, and 0 is a
			// sequence header, which has no frame to carry SEI.
			int videoInfo = pkt.getSecondByte();

			// Only H.264 frame packets qualify. Frames of type 3 (disposable inter frames in FLV
			// terms) are skipped here and in the alignment count.
			if (packetType != IVHost.CONTENTTYPE_VIDEO
					|| videoCodec != IVHost.CODEC_VIDEO_H264
					|| videoInfo == 0
					|| getPacketFrameType(pkt) == 3)
				continue;
			
			// The SEI messages are parsed using the reader's NAL length size. A packet whose SEI
			// cannot be extracted is skipped, and no caption data is used up on it.
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(pkt, nalUnitLen);
			if (seiMessages == null)
				continue;
			
			int seiType = 4;	// CEA-608 & CEA-708 captions
			
			long ccTime = pkt.getAbsTimecode();

			
			// Removing the caption from the map means later packets only look at firstKey, not the
			// whole map.
			if (currentCaption == null && captions.size() > 0)
			{
				Long mapTime = captions.firstKey();
				if (ccTime > mapTime)
				{
					// pull out the first item from the map; modifying the map to avoid each packet searching the map for the next item
					currentCaption = captions.remove(mapTime);
					captionOffset = 0;
				}
			}
			
			if (currentCaption == null)
				continue;

			// The remaining commands are clamped to the per-frame limit; captionOffset records how
			// many have already been written.
			int captionLen = currentCaption.getCEA608Commands().length - captionOffset;
			if (captionLen > captionMaxCommandsPerFrame)
				captionLen = captionMaxCommandsPerFrame;
			
			// The offset moves forward only when bytes were built, so the same commands would be
			// tried again on the next frame.
			byte[] cea608sei = buildCea608SeiBytes(currentCaption.getCEA608Commands(), captionOffset, captionLen);
			if (cea608sei != null)
			{
				captionOffset += captionLen;
				seiMessages.setModified(true);
				seiMessages.addMessage(new H264SEIMessage(seiType, cea608sei, 0, cea608sei.length));
			}
			
			// Once all commands are written, the next caption can be pulled from the map on a
			// later frame.
			if (captionOffset >= currentCaption.getCEA608Commands().length)
			{
				currentCaption = null;
				captionOffset = 0;
			}

			
			// The packet is rewritten only when a message was added, so frames without caption
			// data keep their original bytes.
			if (seiMessages.isModified())
				seiMessages.injectSEIMessages(pkt, nalUnitLen);
    	}
	}
	

    /**
     * Modify timecode of captions so that we guarantee to paint all commands of the CEA-608 frame
     */
    private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int captionMaxCmds, TreeMap<Long, TimedTextCEA608> captionsTree)
    {
    	// find the last caption entry in the set
    	Long startTime = captionsTree.lastKey();
    	// The latest caption decides the alignment, and it needs ceil(commands / max) frames. For
    	// example, 70 commands with a limit of 31 needs 3 frames.
    	TimedTextCEA608 lastCC = captionsTree.get(startTime);
    	int cntFrames = (int)Math.ceil((1.0*lastCC.getCEA608Commands().length) / captionMaxCmds);
    	
    	// search the packets for the video frames, starting from the end and working the way toward the start
    	// find the timecode for the frame where we need to start.
    	long startFrameTime = startTime;
    	// Walking backwards, this counts eligible frames with the same test as insertCaptions. The
    	// timecode of the packet where the count reaches zero is the latest start that still
    	// leaves room for every command of the last caption.
    	for (int i=packets.size(); --i >= 0;)
    	{
    		AMFPacket pkt = packets.get(i).getPacket();
    		if (pkt.getSize() >= 2)
    		{
				int packetType = pkt.getType();
				int videoInfo = pkt.getSecondByte();

				if (pkt != null && packetType == IVHost.CONTENTTYPE_VIDEO
						&& (videoCodec == IVHost.CODEC_VIDEO_H264
								&& videoInfo != 0)
						&& getPacketFrameType(pkt) != 3)
					cntFrames--;
    		}
			
			if (cntFrames == 0)
			{
				startFrameTime = pkt.getAbsTimecode();
				break;
			}
    	}
    	
    	// if that last caption is not aligned with the last chunk timecode, set the value
    	if (startFrameTime < startTime)
    	{
    		// Every caption keyed in [startFrameTime, startTime], both ends included, is removed.
    		// That includes the last caption itself, which is then put back at startFrameTime. For
    		// example, with captions at 9000 and 9500 and a start frame at 8800, both keys go and
    		// the last caption is stored at 8800.
    		TreeMap<Long, TimedTextCEA608> cloneMap = TreeMapUtils.subMapCopy(captionsTree, startFrameTime, true, startTime, true);
    		Iterator<Long> i = cloneMap.keySet().iterator();
    		while(i.hasNext())
    		{
    			Long time = i.next();
    			captionsTree.remove(time);
    		}
    		captionsTree.put(startFrameTime, lastCC);
    	}
    }

    /**
     * Returns the FLV frame type. An inter frame (2) with data past the 5-byte FLV AVC header gets
     * its type refined from the H.264 NAL units, which can yield 3 for frames treated as
     * disposable.
     */
    private final int getPacketFrameType(AMFPacket pkt)
    {
		int videoFrameType = FLVUtils.getVideoFrameType(pkt);
		if (videoFrameType == 2 && pkt.getSize() > 5)
		{
			byte[] data = pkt.getData();
			videoFrameType = H264Utils.extractFrameType(data, 5, data.length - 5, nalUnitLen);
		}
		return videoFrameType;
    }
    
	/**
	 * Builds one SEI payload from the start code, three header bytes, three bytes per CEA-608
	 * command and a trailing marker. For len 31 that is the start code plus 3 + 93 + 1 = 97 bytes.
	 */
	private final byte[] buildCea608SeiBytes(short[] cmds, int offset, int len)
	{
		byte[] buf = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length +		// SEI header
		                      1 + 1 + 1 +											// length, cc count, reserved
		                      len * (1+1+1) +										// 1 cc pair
		                      1];													// marker bits
		
		int i = 0;
		
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, buf, i, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		i += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		// length in bytes
		buf[i++] = (byte)0x03;
		
		// length in cc's
		buf[i++] = (byte)(0xc0|len);
		
		// dummy (reserved and emulation prevention byte)
		buf[i++] = (byte)0xff;
		
		// Each 16-bit command is written high byte first, and both bytes go through calcParity
		// before they are stored.
		for (int cc=0; cc<len; cc++)
		{
			buf[i++] = (byte)(0xf8 | 0x04);										// current cc pair is valid608, no 708 support
			buf[i++] = (byte)ClosedCaptionCEA608Utils.calcParity((byte)((cmds[offset+cc] >> 8) & 0xff));
			buf[i++] = (byte)ClosedCaptionCEA608Utils.calcParity((byte)(cmds[offset+cc] & 0xff));
		}
		
		// marker bits
		buf[i++] = (byte)0xff;
		
		return buf;
	}
}
