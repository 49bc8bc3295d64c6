/*
 * Builds a chunk index and chunk payloads for HTTP streaming from an H.264 media file. indexFile
 * first reads tuning properties once through loadConfig. Then, under the shared lock, it copies
 * durations, bitrates and frame data from the container atoms into the index item and cuts the
 * timeline into chunks, at video key frames or at fixed lengths when there are none. fillChunk
 * later turns one chunk entry into RTMP-framed blocks using packets from the base class. When
 * captions are enabled, indexFile also picks an AMF caption provider, and insertCaptions merges
 * caption data packets into a chunk's packets by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> loggerClass = MediaReaderH264SanJose.class;

	/**
	 * Timing settings in milliseconds. A chunk closes at the first key frame at least
	 * chunkDurationTarget minus chunkDurationMargin past the chunk start (1850 ms with these
	 * defaults). startTolerance decides when a key frame just after the requested start may begin
	 * the index.
	 */
	private int chunkDurationMargin = 150;
	private int chunkDurationTarget = 2000;
	private int startTolerance = 500;

	/**
	 * Stays true until loadConfig has run once, so the properties are read only for the first
	 * index call on this reader.
	 */
	private boolean propertiesPending = true;
	
	/**
	 * Factory class name for the caption delegate, used unless a property overrides it in
	 * loadConfig.
	 */
	protected String captionsDelegateClass = Base64.valueOf("", -24 - 8);
	private String captionLanguage = null;
	/**
	 * Set by initTimedTextDelegates to the first AMF provider found, along with its language;
	 * insertCaptions does nothing while this is null.
	 */
	private ITimedTextProviderAMF captionProvider = null;

	@Override
	public void open(String filePath, String basePath)
	{
		// The cursor type is fixed before the base class opens the file.
		super.setCursorType(0);
		super.open(filePath, basePath);
	}

	/**
	 * Each setting is read from several property sets in turn, and each read passes the current
	 * value as its default, so a later set overrides an earlier one only when it defines the key.
	 * With no application context the defaults stay, and the flag is still cleared, so the lookup
	 * is not tried again.
	 */
	private final void loadConfig(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = indexItem.getIndex().getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				WMSProperties props = httpStreamerApplicationContext.getProperties();
				WMSProperties timedTextProps = httpStreamerApplicationContext.getAppInstance().getTimedTextProperties();
				WMSProperties httpStremerProps = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();

				chunkDurationMargin = props.getPropertyInt(Base64.valueOf("", 47 + 57), chunkDurationMargin);
				chunkDurationMargin = httpStremerProps.getPropertyInt(FileChunk.getChars(351 / 101, ""), chunkDurationMargin);

				startTolerance = httpStremerProps.getPropertyInt(FileChunk.getChars(59 + 20, ""), startTolerance);

				chunkDurationTarget = props.getPropertyInt(Base64.valueOf("", 68 + 36), chunkDurationTarget);
				chunkDurationTarget = httpStremerProps.getPropertyInt(FileChunk.getChars(-10 - 59, ""), chunkDurationTarget);

				// optimizeFileReads is checked under four keys across two property sets; the last
				// key that is present wins.
				super.optimizeFileReads = props.getPropertyBoolean(Base64.valueOf("", 7 * 9), super.optimizeFileReads);
				super.optimizeFileReads = httpStremerProps.getPropertyBoolean(Base64.valueOf("", 9 + 4), super.optimizeFileReads);
				super.optimizeFileReads = props.getPropertyBoolean(FileChunk.getChars(1042 / 211, ""), super.optimizeFileReads);
				super.optimizeFileReads = httpStremerProps.getPropertyBoolean(Base64.valueOf("", 748 / 138), super.optimizeFileReads);

				super.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.valueOf("", 750 / 132), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = httpStremerProps.getPropertyInt(FileChunk.getChars(35 * 13, ""), super.optimizeFileReadsBufferSize);

				// captionsEnabled is settled the same way, across the application properties and
				// the timed-text properties.
				this.captionsEnabled = props.getPropertyBoolean(Base64.valueOf("", 45 * 31), this.captionsEnabled);
				this.captionsEnabled = timedTextProps.getPropertyBoolean(FileChunk.getChars(1398 / 203, ""), this.captionsEnabled);
				this.captionsEnabled = props.getPropertyBoolean(FileChunk.getChars(26 - 24, ""), this.captionsEnabled);
				this.captionsEnabled = timedTextProps.getPropertyBoolean(Base64.valueOf("", 48 - 30), this.captionsEnabled);
				
				captionsDelegateClass = props.getPropertyStr(Base64.valueOf("", 21 * 17), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(Base64.valueOf("", 68 + 72), captionsDelegateClass);
			}

			propertiesPending = false;
		}
	}
	
	/**
	 * Passed as the first format argument of the delegate-creation warning.
	 */
	private static final Object logPrefix = Base64.valueOf("", 104 - 32);

	/**
	 * Does nothing unless captions are enabled, and builds the delegate only while none exists. If
	 * the factory returns no delegate, a warning is logged and captionProvider stays null.
	 * Otherwise the delegate indexes its timed text, and the first language in map order whose
	 * provider is AMF-capable becomes the caption source. If no provider qualifies,
	 * captionProvider stays null and later calls skip setup because the delegate already exists.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (!captionsEnabled)
			return;
		
		if (captionsDelegate == null)
		{
			TimedTextMediaReaderContext mediaContext = new TimedTextMediaReaderContext(this, randomAccessReaderClass,appInstance, basePath, mediaName, mediaExtension, stream);
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, mediaContext, captionsDelegateClass);
			
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -51 - -21), logPrefix, captionsDelegateClass));
				return;
			}
			captionsDelegate.indexTimedText();		
		
			// Resolve the caption languages
			Map<String, IVODTimedTextProvider> providerLangMap = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
			
			// Store the first AMF provider
			if (providerLangMap != null && !providerLangMap.isEmpty())
			{
				for (String language : providerLangMap.keySet())
				{
					IVODTimedTextProvider captionProvider = providerLangMap.get(language);
					if (captionProvider instanceof ITimedTextProviderAMF)
					{
						this.captionProvider = (ITimedTextProviderAMF)captionProvider;
						this.captionLanguage = language;
						return;
					}
					
				}
			}			
		}
	}	
	
	/**
	 * loadConfig runs before the lock is taken, so chunk target, margin and start tolerance are
	 * known before the chunk loop. Any exception inside the lock is logged, which can leave the
	 * index item with only some of its chunks.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadConfig(indexItem);

		synchronized (this.lock)
		{
			try
			{
				QTAtommoov moovAtom = this.container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

				int videoBitrate = 0;
				int audioBitrate = 0;
				double videoDuration;
				double audioDuration;
				long totalBytes;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type; a file without a video track gets one of two other values,
				// depending on whether its audio codec is MP3.
				String mimeType = Base64.valueOf("", 63 + 59);
				
				if (audioTrack != null)
				{
					// Read duration
					audioDuration = 0;
					long ats = audioTrack.getMdiaAtom().getTimescale();
					// Duration in seconds is the track duration divided by its timescale; for
					// example, 441000 / 44100 gives 10 s.
					audioDuration = (double) audioTrack.getMdiaAtom().getDuration() / (double) ats;
					
					// Read total amount of bytes
					totalBytes = this.cursor.audioGetTotalTrackSize();
					
					// Determine the audio bitrate
					if (audioDuration >= 0)
						audioBitrate = (int) Math.round(totalBytes * 8 / audioDuration);
					
					// Is the audio DRMed
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
				}

				if (videoTrack != null)
				{
					// Get the STBL out
					QTAtomstbl stbl = null;
					if (videoTrack != null)
						stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					// Read duration
					videoDuration = 0;
					long vts = videoTrack.getMdiaAtom().getTimescale();
					videoDuration = (double) videoTrack.getMdiaAtom().getDuration() / (double) vts;

					// Read total amount of bytes
					totalBytes = this.cursor.videoGetTotalTrackSize();
					
					// Determine the video bitrate
					if (videoDuration >= 0)
						videoBitrate = (int) Math.round(totalBytes * 8 / videoDuration);
					
					// Is the video DRMed
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					// Get video info
					if (stbl != null)
					{
						width = stbl.getFrameWidth();
						height = stbl.getFrameHeight();
						displayWidth = stbl.getDisplayWidth();
						displayHeight = stbl.getDisplayHeight();
						
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
					mimeType = (audioCodec == IVHost.CODEC_AUDIO_MP3) ? FileChunk.getChars(45 * 59, "") : (Base64.valueOf("", 19 * 47));

			    // Store the metadata string if one was found
			    String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
			    if (metaData != null)
			    	indexItem.setMetaData(metaData);
			    
			    // Update the index item with the data we have received from the container atoms
				indexItem.setDuration(this.duration);
				// A missing track adds 0 to the summed bitrate.
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				
				// The fields start at -1, so only values actually read from the atoms are stored
				// on the index item.
				if (width > 0)
					indexItem.setWidth(width);
				
				if (height > 0)
					indexItem.setHeight(height);
				
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				
				indexItem.setMimeType(mimeType);
				
				// Calculate the index
				long playStart = indexItem.getPlayStart();
				// playStart and playDuration are compared with key-frame times in milliseconds; a
				// value of zero or less means no start offset, or no end limit.
				long playDuration = indexItem.getPlayDuration();
							
				long indexStartTimecode = 0;
				long sampleStartVideo = 0;
				
				long lastTimecode = 0;
				long lastSampleVideo = 0;
				long nt = 0;
				
				// Key-frame path: each key frame's sample is turned into a timecode and then into
				// milliseconds. Chunks begin and end on key frames, and a closing key frame also
				// starts the next chunk.
				int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
				boolean saveLastPart = true;
				boolean validIndex = false;
				int idx = 0;
				if (videoKeyFrameCount > 0)
				{
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long videoKeyFrameSample = this.cursor.getVideoKeyFrameSample(i);
						// A negative sample number is skipped and never becomes a chunk boundary.
						if (videoKeyFrameSample < 0)
							continue;
						nt = this.cursor.videoSampleToTimecode(videoKeyFrameSample);
						nt = this.cursor.videoTimecodeToTimeMillis(nt);
					
					
						// Align start to first sample that is greater than the requested start parameter
						if (!validIndex && (playStart > 0))
						{
							if (nt < playStart)
							{
								lastTimecode = nt;
								lastSampleVideo = videoKeyFrameSample;
								continue;
							}

							// Avoid rounding down if possible
							if (Math.abs(nt - playStart) < startTolerance)
							{
								indexStartTimecode = nt;
								sampleStartVideo = videoKeyFrameSample;
							}
							else
							{
								indexStartTimecode = lastTimecode;
								sampleStartVideo = lastSampleVideo;
							}

						}
						
						// From here on the index entries are valid
						validIndex = true;
						
						// If we are at the end, prepare for the loop-out
						if (playDuration > 0)
						{
							// Are we past end?
							if (nt >= (playStart + playDuration))
							{
								// Yes, end
								saveLastPart = false;
								HTTPStreamerSanJoseIndexItemH264 indexItemChunk = new HTTPStreamerSanJoseIndexItemH264();
								idx++;
								indexItemChunk.setIndex(idx);
								indexItemChunk.setStartTimecode(indexStartTimecode);
								indexItemChunk.setStopTimecode(Math.min(playStart + playDuration, this.duration));
								indexItemChunk.setStartVideoSample(sampleStartVideo);
								indexItemChunk.setLastVideoSample(-2);
								indexItem.addIndexItem(indexItemChunk);
								break;
							}		
						}
						
						// Close a chunk once the key frame is at least 'chunkDurationTarget' minus the margin past its start
						long off = nt - indexStartTimecode;
						if (off >= (chunkDurationTarget - chunkDurationMargin))
						{	
							HTTPStreamerSanJoseIndexItemH264 indexItemChunk = new HTTPStreamerSanJoseIndexItemH264();
							idx++;
							indexItemChunk.setIndex(idx);
							indexItemChunk.setStartTimecode(indexStartTimecode);
							indexItemChunk.setStopTimecode(nt);
							indexItemChunk.setStartVideoSample(sampleStartVideo);
							indexItemChunk.setLastVideoSample(videoKeyFrameSample);
							indexItem.addIndexItem(indexItemChunk);
							
							indexStartTimecode = nt;
							sampleStartVideo = videoKeyFrameSample;
						}
					}
					// The remainder after the last cut becomes a closing chunk, with last sample
					// -1, that runs to the file duration or to the window end.
					if (saveLastPart)
					{
						if (videoKeyFrameCount > 0)
						{ 
							HTTPStreamerSanJoseIndexItemH264 indexItemChunk = new HTTPStreamerSanJoseIndexItemH264();
							idx++;
							indexItemChunk.setIndex(idx);
							indexItemChunk.setStartTimecode(indexStartTimecode);
							
							if (playDuration > 0)
								indexItemChunk.setStopTimecode(Math.min(playStart + playDuration, this.duration));
							else
								indexItemChunk.setStopTimecode(this.duration);
							
							indexItemChunk.setStartVideoSample(sampleStartVideo);
							indexItemChunk.setLastVideoSample(-1);
							indexItem.addIndexItem(indexItemChunk);
						}
					}
				}
				// No video key frames: split by duration only
				else
				{
					// Without key frames, the range from playStart up to the file duration or the
					// window end is cut into pieces of chunkDurationTarget, and the last piece is
					// shorter: a duration of 5000 gives 0–2000, 2000–4000 and 4000–5000. Sample
					// bounds are -1. A start at or past the end yields no chunks, because the
					// length comes out zero or less.
					idx = 0;
					indexStartTimecode = 0;
					if (playStart > 0)
						indexStartTimecode = playStart;
					
					long length = duration; 
					if (playDuration > 0)
						length = Math.min(duration, playStart + playDuration);
					
					do
					{
						long dur = chunkDurationTarget;
						if ((indexStartTimecode + dur) > length)
							dur = length - indexStartTimecode;
						if (dur <= 0)
							break;
						HTTPStreamerSanJoseIndexItemH264 indexItemChunk = new HTTPStreamerSanJoseIndexItemH264();
						idx++;
						indexItemChunk.setIndex(idx);
						indexItemChunk.setStartTimecode(indexStartTimecode);
						indexItemChunk.setStopTimecode(indexStartTimecode + dur);
						indexItemChunk.setStartVideoSample(-1);
						indexItemChunk.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItemChunk);
						indexStartTimecode += dur; 
					}
					while (indexStartTimecode < length);
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file duration is kept in milliseconds and is passed to the file info in
					// seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.valueOf("", 411 / 72) + e.toString());
			}
		}
		
		// Caption setup runs after the lock is released; the request is stored before the
		// delegates are built from it.
		if (captionsEnabled) 
		{
			captionRequest = indexItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}
		
	}

	/**
	 * Copies the chunk entry's start, length and video sample bounds into a MediaReaderH264Chunk
	 * and lets the base class fill its packets. The entry is cast to the H.264 type; any failure,
	 * including a wrong entry type, is logged and leaves the output chunk partly filled. The
	 * session stays null when the index item has no index.
	 */
	@SuppressWarnings("unchecked")
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemChunk, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (this.lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;

				IHTTPStreamerSanJoseIndex httpIndex = indexItem.getIndex();
				if (httpIndex != null)
					httpSession = httpIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = indexItemChunk.getStartTimecode();
				// Chunk length is stop minus start, for example 4000 − 2000 = 2000 ms.
				mediaChunk.timecodeDuration = indexItemChunk.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) indexItemChunk).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) indexItemChunk).getLastVideoSample();
				mediaChunk.audioOnly = false;
				mediaChunk.chunkDurationTarget = chunkDurationTarget;
				
				super.fillChunk(httpSession, mediaChunk);
				// The packets list is declared with another element type, so it is cast through a
				// raw List.
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) mediaChunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					
					long timecode = amfPacket.getAbsTimecode();
					byte[] buf = amfPacket.getData();
					
					// Each packet's whole buffer is written between an RTMP header and an RTMP
					// footer, tagged with its type and absolute timecode.
					int start = 0;
					int len = buf.length - start;
					
					chunk.addRTMPHeader(packetType, len, timecode);
					chunk.addBlock(buf, start, len);
					chunk.addRTMPFooter(len);					
				}
				
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.valueOf("", 106 + 70) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the captions that fall between the chunk start and start plus duration, then merges
	 * them into the packet list in timecode order. Track id 99 is used when the provider has no
	 * rendition for the language.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> mediaPackets, MediaReaderH264Chunk chunkData)
	{
		// No captions delegate available
		if (this.captionsDelegate == null)
			return;

		// No captions available
		if (this.captionProvider == null)
			return;
		
		// Calculate the chunk start and end msec
		long sMsec = chunkData.timecodeStart;
		long eMsec = chunkData.timecodeStart + chunkData.timecodeDuration;
		
		// Convert language to track-id
		int trackId = 99;
		TimedTextLanguageRenditionAMF renditionAfm = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
		if (renditionAfm != null)
			trackId = renditionAfm.getTrackIndex();
		
		// Fetch the captions
		TreeMap<Long, TimedTextAMF> capta = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet dataSet = this.captionProvider.getTimedTextAMF(this.captionLanguage, sMsec, eMsec);
		if (dataSet == null)
			return;
		capta.putAll(dataSet.getTimedTextMap());

		// Nothing to do
		if (capta.isEmpty())
			return;
		
		// Take the first caption
		long firstStartTimecode = capta.firstKey();
		TimedTextAMF currentTt = capta.remove(firstStartTimecode);
		long currentStartTime = currentTt.getStartTime();
		
		// Walk through the media packets and insert each caption packet at the matching position, then load the next one
		int counter = 0;
		// The loop walks a snapshot array because the live list grows during the walk. counter
		// tracks the matching position in the live list: it steps once per media packet and once
		// more per inserted caption. Example: packets at 0, 33 and 66 ms with a caption at 40 give
		// counter 1, then 2, then the caption is inserted at index 2 ahead of 66. At most one
		// caption goes before each media packet.
		MediaReaderH264Packet mediaPacketArray[] = mediaPackets.<MediaReaderH264Packet> toArray(new MediaReaderH264Packet[mediaPackets.size()]);
		for (MediaReaderH264Packet mediaPacket : mediaPacketArray)
		{
			if (currentStartTime <= mediaPacket.getTimecode())
			{
				// Insert caption packet
				mediaPackets.add(counter++, buildCaptionPacket(currentTt, currentStartTime, trackId));
				currentTt = null;
				
				// Any more captions ?
				if (capta.isEmpty())
					break;

				// Get current captions
				currentTt = capta.remove(capta.firstKey());
				currentStartTime = currentTt.getStartTime();
			}
			counter++;
		}
		
		// Append the pending caption at the end
		if (currentTt != null)
			mediaPackets.add(buildCaptionPacket(currentTt, currentStartTime, trackId));
	}	
	
	// Build a caption packet
	private final  MediaReaderH264Packet buildCaptionPacket(TimedTextAMF tt, long absTimecode, int trackId)
	{
		// Build AMF payload
		AMFDataList amfData = buildCaptionAmfList(tt, trackId);
		byte packetData[] = amfData.serialize(0);
		
		// Build the packet
		AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(IVHost.CONTENTTYPE_DATA);
		amfPacket.setAbsTimecode(absTimecode);
		amfPacket.setDataBuffer(packetData);
		
		// Wrap it as a media packet
		int packetType = -1;
		int packetStreamId = 0;
		boolean isDropable = false;
		MediaReaderH264Packet mediaPacket = new MediaReaderH264Packet(amfPacket, absTimecode * 90L, packetType, packetStreamId, isDropable);
    	return mediaPacket;			
	}
	
	// Build caption AMF payload
	private final AMFDataList buildCaptionAmfList(TimedTextAMF tt, int trackId)
	{
		AMFDataObj obj = new AMFDataObj();
		AMFDataList amfDataList = new AMFDataList();	
		amfDataList.add(new AMFDataItem(tt.getTextType()));
		amfDataList.add(obj);
		obj.put(FileChunk.getChars(819 / 230, ""), new AMFDataItem(tt.getText()));
		obj.put(FileChunk.getChars(528 / 163, ""), new AMFDataItem(trackId));
		obj.put(FileChunk.getChars(262 / 47, ""), new AMFDataItem(tt.getLanguageId()));
		return amfDataList;
	}
}
