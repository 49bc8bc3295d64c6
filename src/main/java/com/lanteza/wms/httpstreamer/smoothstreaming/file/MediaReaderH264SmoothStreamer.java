/*
 * Builds Smooth Streaming media fragments from an MP4/H.264 file that the base reader opens. Call
 * indexEntry first, under the shared lock. It fills an index entry with audio and video metadata
 * and with sorted maps of fragment start points: audio every audioDurationTarget milliseconds,
 * video at each key frame. getAudioFragment and getVideoFragment then look up the requested
 * timecode in those maps. They read the packets up to the next fragment, convert or
 * PlayReady-encrypt them as needed, and pass them to createAudioFragment or createVideoFragment.
 * Those write a moof/mdat fragment with MP4FragmentWriter and return it as a PacketFragmentList
 * whose start time and duration come from the chunk bounds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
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
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader for one file. open() selects the tracks, indexEntry() builds the fragment tables on an
 * entry, and the get*Fragment methods serve fragments from those tables while holding the base
 * class lock.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Default minimum chunk duration in milliseconds, copied into minChunkDuration.
	 */
	public static final int MINCHUNKDURATION = 10000; // 10 seconds
	public static final int SORTBUFFERDURATION = 500; // 1/2 a second
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	/**
	 * Default target duration in milliseconds, copied into targetDuration.
	 */
	public static final int TARGETDURATION = 10000; // 10 seconds
	public static final int ENCODINGSLOP = 100; // 0.1 second
	public static final int BITRATESAMPLES = 1000;
	/**
	 * Buffer size constant kept with the PlayReady settings of this reader.
	 */
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int spareChunkCount = 3;
	/**
	 * When below 2, getVideoFragment rewrites each video packet as a delimited NAL unit stream
	 * instead of length-prefixed NAL units.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Read by open() to decide whether the base reader opens the video track, so it must be set
	 * before open() is called.
	 */
	protected boolean isSmoothVideo = false;
	/**
	 * Read by open() to decide whether the base reader opens the audio track, so it must be set
	 * before open() is called.
	 */
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry records file length and duration for the stream on this session.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds a first key frame may fall after the requested play start before indexEntry
	 * also adds the preceding key frame as a fragment.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * True until init() has read the file-read settings once from a non-null application context.
	 */
	protected boolean init = true;	
	
	/**
	 * Copies the Smooth Streaming track choices into the base class flags and sets the cursor type
	 * before super.open. The base open therefore sees which tracks to load.
	 */
	@Override
	public void open(String streamName, String fileName)
	{
		super.openVideoTrack = isSmoothVideo;
		super.openAudioTrack = isSmoothAudio;
		
		setCursorType(0);
		
		super.open(streamName, fileName);
	}
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum spacing in milliseconds between audio fragment start points; with the default 2000,
	 * a new audio fragment begins at the first sample 2000 ms or more after the previous one.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;

	
	/**
	 * Crypto holder that also carries a sample description id, a key-frame flag and the media
	 * packet the buffer belongs to.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long timecode, long sampleDesc, boolean isKey, int trackId, byte[] buffer, int offset, int len, SmoothStreamingMediaPacket pendingFrame)
		{
			super(timecode, trackId, buffer, offset, len);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}
	
	/**
	 * Reads the file-read optimisation settings once per reader. Each setting is read from the
	 * application context properties, then from the HTTP streamer properties. The later read uses
	 * the earlier result as its default, so a value in the streamer properties wins.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (init)
		{
			IHTTPStreamerApplicationContext applicationContext = entry.getStreamerIndex().getAppContext();
			// The flag is cleared only inside this branch, so a call without an application
			// context leaves init true and the next call tries again.
			if (applicationContext != null)
			{
				WMSProperties appContextProp = applicationContext.getProperties();		
				WMSProperties appProp = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				// The same boolean field is read under several keys in a chain, and the last key
				// found overrides all earlier ones.
				optimizeFileReads = appContextProp.getPropertyBoolean(FileChunk.getChars(950 / 144, ""), optimizeFileReads);
				optimizeFileReads = appProp.getPropertyBoolean(Base64.valueOf("", 9 + 13), optimizeFileReads);
				
				optimizeFileReads = appContextProp.getPropertyBoolean(FileChunk.getChars(347 / 60, ""), optimizeFileReads);
				optimizeFileReads = appProp.getPropertyBoolean(FileChunk.getChars(873 / 125, ""), optimizeFileReads);
				
				optimizeFileReadsBufferSize = appContextProp.getPropertyInt(Base64.valueOf("", 53 - 39), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = appProp.getPropertyInt(FileChunk.getChars(665 / 101, ""), optimizeFileReadsBufferSize);
				
				init = false;
			}
		}
	}
	
	/**
	 * Fills the entry with audio and video metadata and with fragment maps keyed by timecode
	 * relative to the first fragment. A track is disabled on the entry when it is missing or not
	 * requested. Any exception is logged, which leaves the entry only partly filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		init(entry);

		synchronized(lock)
		{		
			try
			{
				// Play start and duration are in milliseconds; a start of 0 means from the
				// beginning and a duration of 0 means no end limit.
				long startTimecode = entry.getPlayStart();
				long dur = entry.getPlayDuration();

		     	QTAtommoov moovAtom = container.getMoovAtom();

		     	// Stores the file's PlayReady information on the entry so later steps can see
		     	// whether the source is protected.
		     	entry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
		     	
				// extract audio meta data
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrak != null && entry.isAudio())
				{
			    	SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();

					double dur2 = 0;
					long timescale = audioTrak.getMdiaAtom().getTimescale();
					long sampleCountTotal = audioTrak.getMdiaAtom().getDuration();
					// Track length in seconds, e.g. a duration of 4,410,000 at timescale 44100
					// gives 100 s.
					dur2 = (double)sampleCountTotal / (double)timescale;
					// Bitrate is total track bytes times 8 over seconds, e.g. 1,000,000 bytes over
					// 100 s gives 80,000 bits per second.
					if (dur2 >= 0)
						mediaInfoAudio.setAudioBitrate((int)Math.round((cursor.audioGetTotalTrackSize() * 8) / dur2));
					
					super.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					// Decrypt is enabled only when the encryption info has method 1 and a
					// decryptor key (see isPlayReadyDecryptEnabled).
					entry.setPlayReadyDecrypt(isPlayReadyDecryptEnabled());
					
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(sampleCountTotal));
					
					// Timecode of the first fragment. Every map key is subtracted from it, so the
					// first fragment's key is 0; it stays -1 until a fragment is stored.
					long first = -1;
					// A sorted map lets getAudioFragment find the fragment at or after a requested
					// timecode with tailMap.
					SortedMap<Long, SmoothStreamerIndexAudioFrag> audioFrags = new TreeMap<Long, SmoothStreamerIndexAudioFrag>();
					entry.setAudioFrags(audioFrags);

					long sampleCount = cursor.getAudioSampleCount();
					if (sampleCount >= 0)
					{
						long sample = 0;
						long timecode = 0;
						long lastFrag = 0;
						long lastSample = 0;
						long lastTimecode = 0;
						long lastTimecodefp = 0;
						// Only used when a play start is given; it holds the start time, in
						// milliseconds, that the video indexing stored on the shared streamer
						// index.
						long videoStartTimecode = 0;
						boolean first2 = true;
						// The value is the one the video branch stored on the shared streamer
						// index. Within this method the audio branch runs first, so it comes from
						// an earlier indexing call.
						if(startTimecode > 0)
							videoStartTimecode=entry.getStreamerIndex().getIndexVideoStartTimecode(); //get the actual start timecode for the video file	
						else
						{
							first = 0; // enforce starting at timecode 0
							// add an initial audio fragment
							sample = 0;
							timecode = 0;
							// With first forced to 0, keys equal absolute timecodes, and the first
							// fragment sits at key 0, sample 0.
							audioFrags.put(new Long(timecode-first), new SmoothStreamerIndexAudioFrag(timecode, sample));
						}
						// start the first audio fragment at the sample closest to the video start timecode
						for(sample=0;sample<sampleCount-1;sample++)
						{
							timecode = cursor.audioSampleToTimecode(sample);
							long timecodefp = cursor.audioTimecodeToTimeMillis(timecode);

							// Runs only for the first sample at or after the video start, because
							// first2 is cleared right after.
							if (first2 && startTimecode > 0)
							{
								// Samples before the video start are only remembered as the
								// previous candidate, so the closer of the two neighbours can be
								// picked.
								if (timecodefp < videoStartTimecode)
								{
									lastSample = sample;
									lastTimecode = timecode;
									lastTimecodefp = timecodefp;
									continue;
								}

								long diff = Math.abs(timecodefp - videoStartTimecode);
								// Picks whichever of the previous and current samples is nearer
								// the video start. For a start at 1000 ms with samples at 990 and
								// 1013 ms, the differences are 10 and 13, so the 990 ms sample
								// opens the first fragment.
								if (Math.abs(lastTimecodefp - videoStartTimecode) < diff)
								{
									sample = lastSample;
									timecode = lastTimecode;
									timecodefp = lastTimecodefp;
								}

								long timecodeSL = cursor.audioTimecodeToTimeSL(timecode);

								if (first < 0)
									first = timecodeSL;

								audioFrags.put(new Long(timecodeSL-first), new SmoothStreamerIndexAudioFrag(timecodeSL, sample));
								// Later fragments are spaced from this start, in milliseconds.
								lastFrag = timecodefp;
							}
							first2 = false;
							
							// Once a sample reaches start plus duration, the last fragment gets an
							// explicit end and indexing stops.
							if (dur > 0 && timecodefp >= (startTimecode + dur))
							{						
								if (audioFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag mediaReaderAudioFrag = audioFrags.get(audioFrags.lastKey());
									// Converts milliseconds to the same units as the SL timecodes,
									// ten thousand per millisecond; a start of 5000 ms with
									// duration 2000 ms gives 70,000,000.
									mediaReaderAudioFrag.endTimecode = (startTimecode + dur) * 10000;
								}
								break;
							}

							// A new fragment starts at the first sample whose time is at least
							// audioDurationTarget past the last fragment start; with a 2000 ms
							// target and the last start at 0, a sample at 2010 ms opens the next
							// one.
							if (timecodefp - lastFrag >= audioDurationTarget)
							{
								long timecodeSL = cursor.audioTimecodeToTimeSL(timecode);

								if (first < 0)
									first = timecodeSL;

								audioFrags.put(new Long(timecodeSL-first), new SmoothStreamerIndexAudioFrag(timecodeSL, sample));
								lastFrag = timecodefp;
							}
						}	
					}					

					byte[] wfx = null;

					// Audio format fields come from the AAC codec config for AAC, or from the
					// first readable MP3 frame header for MP3. Other codecs leave the wave format
					// null.
					if (audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							wfx = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
							
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is channels times 2 bytes for 16-bit samples, e.g. 4
								// for stereo.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}
							mediaInfoAudio.setAudioFourCC(FileChunk.getChars(8 + 104, ""));
							mediaInfoAudio.setAudioTag(FileChunk.getChars(-59 - -46, ""));
						}
					}
					else if (audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						boolean locatedAudioConfig = false;
						
				    	// Steps the cursor through samples until one audio sample yields a header
				    	// or the file ends, then rewinds so the cursor is back at the start for
				    	// later reads.
				    	for(;;)
				    	{
							int pktType = cursor.getCurrentType();
							cursor.getSample();
	
							// audio sample
							if (pktType == IVHost.CONTENTTYPE_AUDIO)
							{
								int pendingPlayDurationTimecode = 0;
								
								long audioSampleOfs = cursor.getFileLoc();
								int audioSampleSize = (int) cursor.getSize();
								
								byte[] audioSampleData = null;
								
								// At least 4 bytes are needed because the frame header copied
								// below is 4 bytes long.
								if (audioSampleSize >= 4)
								{
									audioSampleData = new byte[audioSampleSize];
									int br = 0;
									
									// The file stream is shared, so the seek and read must happen
									// together under its lock.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(audioSampleOfs);
										br = videoFileStream.read(audioSampleData, 0, audioSampleSize);
									}
									
									// A short read discards the sample and the loop moves on to
									// the next one.
									if (br != audioSampleSize)
										audioSampleData = null;
								}
			
								if (audioSampleData != null)
								{
									byte[] mp3Header = new byte[4];
									System.arraycopy(audioSampleData, 0, mp3Header, 0, mp3Header.length);
									
									wfx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
									
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									int headerData = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
									// A zero result means no frame sync was found, so the rate and
									// channel fields are left unset while the wave format and tags
									// are still set.
									if (headerData != 0)
									{
									 	MP3BufferedDecoder.decodeHeader(headerData, 0, mp3HeaderData);
									 	
									 	int newSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									 	int newChannelCount = 2;
										
										// Header mode 3 is mono and every other mode is treated as
										// two channels.
										switch(mp3HeaderData.h_mode)
										{
											case 0: // stereo
												newChannelCount = 2;
												break;
											case 1: // joint stereo
												newChannelCount = 2;
												break;
											case 2: // dual channel
												newChannelCount = 2;
												break;
											case 3: // mono
												newChannelCount = 1;
												break;
										}

										mediaInfoAudio.setAudioSamplingRate(newSampleRate);
										mediaInfoAudio.setAudioChannels(newChannelCount);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(newChannelCount << 1);
									}
									mediaInfoAudio.setAudioFourCC(Base64.valueOf("", 93 + 99));
									// The audio tag depends on whether the header layer value is
									// below 3.
									mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3?FileChunk.getChars(53 * 7, ""):FileChunk.getChars(21 * 25, ""));

									locatedAudioConfig = true;
								}
							}
							
							cursor.moveNextSample();
							
					    	if (locatedAudioConfig || cursor.isAtEnd())
					    	{
					    		// Rewinds whether or not a header was found, so fragment reads
					    		// start from the beginning.
					    		rewind();
					    		break;
					    	}
						}
					}
					// Stored even when null, for example for codecs other than AAC and MP3.
					mediaInfoAudio.setAudioWaveFormatEx(wfx);
				}
				else
					entry.setAudio(false);

				// extract video meta data
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);

				if (videoTrak != null && entry.isVideo())
				{
			    	SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();

			    	QTAtomstbl stblAtom = (videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom());

			    	// Marks the video as PlayReady-protected when the track has PlayReady sample
			    	// info; the entry's decrypt flag is then set again from the same check used
			    	// for audio.
			    	super.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					entry.setPlayReadyDecrypt(isPlayReadyDecryptEnabled());
					
					// Holds the SL timecode of the last key frame before the play start, used if
					// the first key frame after the start is too late.
					long lastTimecode = 0;
					long lastTimecodefp = 0;
					long first = -1;
					long lastFragVideoSample = 0;
					SortedMap<Long, SmoothStreamerIndexVideoFrag> videoFrags = new TreeMap<Long, SmoothStreamerIndexVideoFrag>();
					entry.setVideoFrags(videoFrags);

					int keySampleCount = cursor.getVideoKeyFrameCount();
					if (keySampleCount > 0)
					{
						boolean first2 = true;
						boolean setStartTimecode = true;

						// Each key frame becomes one video fragment, so fragment boundaries always
						// fall on key frames.
						for(int i=0;i<keySampleCount;i++)
						{
							long sample = cursor.getVideoKeyFrameSample(i);
							// A negative sample index is skipped.
							if (sample < 0)
								continue;

							// get timecode for sample and add to jumpTable
							long timecode = cursor.videoSampleToTimecode(sample);
							long timecodefp = cursor.videoTimecodeToTimeMillis(timecode);
							long timecodeSL0 = cursor.videoTimecodeToTimeSL(timecode);

							if (first2 && startTimecode > 0)
							{
								if (timecodefp < startTimecode)
								{
									lastFragVideoSample = sample;
									lastTimecode = timecodeSL0;
									lastTimecodefp = timecodefp;
									continue;
								}

								// key frame is too far past the start, also add the previous key frame
								if (Math.abs(timecodefp - startTimecode) > playStartTolerance)
								{
									if (setStartTimecode)
									{
										// Stores the real video start on the shared index, where
										// audio indexing reads it to align its first fragment.
										entry.getStreamerIndex().setIndexVideoStartTimecode(lastTimecodefp); //set the actual start timecode
										setStartTimecode = false;
									}

									if (first < 0)
										first = lastTimecode;

									videoFrags.put(new Long(lastTimecode-first), new SmoothStreamerIndexVideoFrag(lastTimecode, lastFragVideoSample));
								}
							}
							first2 = false;

							// Unlike audio, the video stops only when a key frame is strictly past
							// start plus duration; a key frame exactly at the limit still becomes
							// a fragment.
							if (dur > 0 && timecodefp > (startTimecode + dur))
							{						
								if (videoFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag mediaReaderVideoFrag = videoFrags.get(videoFrags.lastKey());
									mediaReaderVideoFrag.endTimecode = (startTimecode + dur) * 10000;
								}
								break;
							}

							// Records the first key frame used as the video start when no earlier
							// key frame was added.
							if (setStartTimecode)
							{
								entry.getStreamerIndex().setIndexVideoStartTimecode(timecodefp); //set the actual start timecode
								setStartTimecode = false;
							}

							if (first < 0)
								first = timecodeSL0;

							SmoothStreamerIndexVideoFrag mediaReaderVideoFrag = new SmoothStreamerIndexVideoFrag(timecodeSL0, sample);

							// Keys are relative to the first fragment, so the first fragment is at
							// key 0 and later keys are offsets in SL units.
							videoFrags.put(new Long(timecodeSL0-first), mediaReaderVideoFrag);
						}
					}

					double dur2 = 0;
					long timescale = videoTrak.getMdiaAtom().getTimescale();
					long sampleCountTotal = videoTrak.getMdiaAtom().getDuration();
					dur2 = (double)sampleCountTotal / (double)timescale;
					if (dur2 >= 0)
						mediaInfoVideo.setVideoBitrate((int)Math.round((cursor.videoGetTotalTrackSize() * 8) / dur2));
					
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(sampleCountTotal));
					
					mediaInfoVideo.setVideoFourCC(FileChunk.getChars(7 * 15, ""));
					
					if (stblAtom != null)
					{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
					}
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						// The AVCC config is split into its parts and converted to the private
						// data string the Smooth Streaming manifest carries.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
					}
				}
				else
					entry.setVideo(false);
				
				// Reports the file length and the duration divided by 1000.0 to the session under
				// the stream name.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(entry.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(entry.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.valueOf("", 57 * 7)+e.toString());
			}
		}
	}
	
	/**
	 * Returns one audio fragment starting at the first indexed fragment at or after the timecode,
	 * or null when there is none or building it fails. Packets are gathered under the lock;
	 * flushing PlayReady data and writing the fragment happen after the lock is released.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = entry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{				
			try
			{
				SortedMap<Long, SmoothStreamerIndexAudioFrag> audioFrags = entry.getAudioFrags();
				if (audioFrags != null)
				{
			     	// tailMap keeps keys at or above the timecode, so a timecode between two
			     	// fragment starts maps to the later one.
			     	SortedMap<Long, SmoothStreamerIndexAudioFrag> currentAudioFrags = audioFrags.tailMap(new Long(timecode));
					if (currentAudioFrags.size() > 0)
					{
						SmoothStreamerIndexBaseFrag currentAudioFrag = currentAudioFrags.get(currentAudioFrags.firstKey());
						
						chunk.startSample = currentAudioFrag.sample;
						chunk.startTimecode = currentAudioFrag.timecode;
						
						// The last fragment ends at its explicit end timecode when set, else at
						// the audio track duration.
						if (currentAudioFrags.size() <= 1)
						{
							if (currentAudioFrag.endTimecode > 0)
								chunk.lastTimecode = currentAudioFrag.endTimecode;
							else
								chunk.lastTimecode = entry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							// Otherwise the next fragment's sample and timecode bound the chunk,
							// so the chunk covers exactly one fragment.
							Iterator<SmoothStreamerIndexAudioFrag> iter = currentAudioFrags.values().iterator();
							iter.next();
							currentAudioFrag = iter.next();
							chunk.endSample = currentAudioFrag.sample;
							chunk.lastTimecode = currentAudioFrag.timecode;
						}
						
						QTAtomtrak audioTrak = getTrackAudioAtom(trackIndexAudio);

						// Encrypted means the source carries PlayReady sample info and is not
						// being decrypted on read.
						boolean isEncrypted = audioTrak.isPlayReadySampleInfo();
						
						if (isPlayReadyDecryptEnabled())
							isEncrypted = false;
						
				    	PlayReadyKeyInfo playReadyKey = null;
				    	PlayReadyEncryptor playReadyEncryptor = null;
				    	
				    	// Clear content (or content decrypted on read) may be encrypted on the fly
				    	// with the index key and encryptor; already encrypted content is never
				    	// encrypted again.
				    	if (!isEncrypted)
				    	{
					    	playReadyKey = entry.getStreamerIndex().getPlayReadyKeyInfo();			    	    	
					    	playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorAudio();
				    	}
				    	
				    	// Sample data is needed both for on-the-fly encryption results and for
				    	// passing through the source's own PlayReady sample info.
				    	if (isEncrypted || playReadyKey != null)
				    		playReadySampleData = new PlayReadySampleData();

						// get audio packets from current location to next location and add them to a list of packet bytes/timecodes (MediaReaderH264Packet))
						fillChunkAudio(httpStreamerSession, chunk);
						
						List<MediaReaderH264Packet> mediaReaderPackets = chunk.packets;
						Iterator<MediaReaderH264Packet> iterator = mediaReaderPackets.iterator();

						while (iterator.hasNext())
						{
							MediaReaderH264Packet mediaReaderPacket = iterator.next();

							long pktTimecode = mediaReaderPacket.getTimecodeAlt();

							AMFPacket packet = mediaReaderPacket.getPacket();
							
							long sample = mediaReaderPacket.getSample();
							
							byte[] data = packet.getData();
							int offset = mediaReaderPacket.getDataOffset();

							// Payload runs from the packet's data offset to the end of its buffer.
							int size = data.length - offset;

							if (playReadyKey != null)
							{
								// Encrypts the payload in its own buffer, so the fragment below
								// references the encrypted bytes.
								PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, offset, size);
								if (result!=null)
									playReadySampleData.add(result);
							}
							
							SmoothStreamingMediaPacket pkt = new SmoothStreamingMediaPacket();
							pkt.setType(IVHost.CONTENTTYPE_AUDIO);
							pkt.setTimecode(pktTimecode);
							pkt.setFrameType(0);
							pkt.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size));
								
							if (pendingFragment == null)
								pendingFragment = new SmoothStreamingPendingFragment();

							pendingFragment.frames.add(pkt);
							
							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = pktTimecode;

							// Running payload size of the pending fragment in bytes.
							pendingFragment.size += size;
							
							// For already encrypted sources, the per-sample PlayReady info is read
							// from the metadata file for this sample.
							if (playReadySampleData != null && playReadyKey == null)
								playReadySampleData.add(metaFileStream, audioTrak, sample);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.getChars(63 * 49, "")+timecode+FileChunk.getChars(61 + 102, "")+e.toString());
				e.printStackTrace();
			}
		}

		try
		{
			// Flush must come before the fragment is written, since the writer reads the collected
			// sample data.
			if (playReadySampleData != null)
				playReadySampleData.flush();

			if (pendingFragment != null)
				packetFragmentList = createAudioFragment(entry, pendingFragment, playReadySampleData, chunk.lastTimecode, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.valueOf("", 1499 / 250)+e.toString());
		}
		
		if (packetFragmentList != null)
		{
			packetFragmentList.setStartTime(chunk.startTimecode);
			// Duration is the distance to the next fragment start, e.g. fragments at 0 and
			// 20,000,000 give a duration of 20,000,000.
			packetFragmentList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return packetFragmentList;
	}


	/**
	 * Returns one video fragment starting at the first key-frame fragment at or after the
	 * timecode, or null. It follows the same lookup and locking as getAudioFragment, adding NAL
	 * length conversion, an optional delimited stream format and composition time offsets.
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = entry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		SmoothStreamingPendingFragment pendingFragment = null;

		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{				
			try
			{
				SortedMap<Long, SmoothStreamerIndexVideoFrag> videoFrags = entry.getVideoFrags();
				if (videoFrags != null)
				{
			     	SortedMap<Long, SmoothStreamerIndexVideoFrag> currentVideoFrags = videoFrags.tailMap(new Long(timecode));
					if (currentVideoFrags.size() > 0)
					{
						SmoothStreamerIndexBaseFrag currentVideoFrag = currentVideoFrags.get(currentVideoFrags.firstKey());
						
						chunk.startSample = currentVideoFrag.sample;
						chunk.startTimecode = currentVideoFrag.timecode;
						
						if (currentVideoFrags.size() <= 1)
						{
							if (currentVideoFrag.endTimecode > 0)
								chunk.lastTimecode = currentVideoFrag.endTimecode;
							else
								chunk.lastTimecode = entry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexVideoFrag> iter = currentVideoFrags.values().iterator();
							iter.next();
							SmoothStreamerIndexBaseFrag nextVideoFrag = iter.next();
							chunk.endSample = nextVideoFrag.sample;
							chunk.lastTimecode = nextVideoFrag.timecode;
						}
						
						// Copies the explicit end timecode of the fragment, which is non-zero only
						// when the duration limit cut the index there.
						chunk.endTimecode = currentVideoFrag.endTimecode;
						
						QTAtomtrak videoTrak = getTrackVideoAtom(trackIndexVideo);

						boolean isEncrypted = videoTrak.isPlayReadySampleInfo();
						
						if (isPlayReadyDecryptEnabled())
							isEncrypted = false;
						
				    	PlayReadyKeyInfo playReadyKey = null;
				    	PlayReadyEncryptor playReadyEncryptor = null;
				    	
				    	if (!isEncrypted)
				    	{
					    	playReadyKey = entry.getStreamerIndex().getPlayReadyKeyInfo();			    	    	
					    	playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorVideo();
				    	}
				    	
				    	if (isEncrypted || playReadyKey != null)
				    		playReadySampleData = new PlayReadySampleData();
				    	
						fillChunkVideo(httpStreamerSession, chunk);

						List<MediaReaderH264Packet> mediaReaderPackets = chunk.packets;
						Iterator<MediaReaderH264Packet> iterator = mediaReaderPackets.iterator();

						// Outgoing NAL units always use 4-byte length prefixes.
						final int nalULLenTarget = 4;

						Object nalULLenObj = null;
						H264CodecConfigParts codecConfigParts = null;
						H264CodecConfigInfo codecConfigInfo = null;
						long lastSampleDesc = -1;
						
						while (iterator.hasNext())
						{
							MediaReaderH264Packet mediaReaderPacket = iterator.next();

							long pktTimecode = mediaReaderPacket.getTimecodeAlt();
							
							AMFPacket packet = mediaReaderPacket.getPacket();
							// Composition time offset scaled by 10000, the same millisecond-to-SL
							// factor used elsewhere, e.g. an offset of 40 gives 400,000.
							int cttsTimecode = FLVUtils.getVideoTimecodeOffset(packet) * 10000;
							
							int videoFrameType = FLVUtils.getVideoFrameType(packet);
							
							long sample = mediaReaderPacket.getSample();
							long sampleDesc = mediaReaderPacket.getSampleDesc();

							byte[] data = packet.getData();
							int offset = mediaReaderPacket.getDataOffset();
							int size = data.length - offset;
							
							// The codec config is decoded again only when the sample description
							// changes between packets, not for every packet.
							if (lastSampleDesc != sampleDesc)
							{
								byte[] codecConfig = getVideoCodecConfig(sampleDesc);
								if (codecConfig != null)
								{
									codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
								}
								else
								{
									codecConfigParts = null;
								}
								lastSampleDesc = sampleDesc;
							}
							
							// Defaults to 4 bytes when no decoded config is available, which
							// leaves the packet unchanged.
							int streamNALLenSize = 4;
							if (codecConfigInfo != null)
								streamNALLenSize = codecConfigInfo.nalUnitLen;
							
							if (streamNALLenSize != nalULLenTarget)
							{
								// Example: a stream with 2-byte NAL lengths is rewritten with
								// 4-byte lengths into a new buffer; if the rewrite returns null
								// the original bytes are kept.
								byte[] newPacket = H264Utils.fixNALUnitSizeLen(data, offset, size, streamNALLenSize, nalULLenTarget);
								if (newPacket != null)
								{
									data = newPacket;
									size = data.length;
									offset = 0;
								}
							}

							// before major version 2, the NAL units are sent as a delimited stream
							if (smoothStreamingMediaMajorVersion < 2)
							{
								// Uses the codec config parts so the delimited stream can include
								// the parameter sets along with the frame's NAL units.
								byte[] elementaryStreamData = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, size, videoFrameType, codecConfigParts).toByteArray(false);
								data = elementaryStreamData;
								offset = 0;
								size = data.length;
							}

							SmoothStreamingMediaPacket pkt = new SmoothStreamingMediaPacket();
							pkt.setType(IVHost.CONTENTTYPE_VIDEO);
							pkt.setTimecode(pktTimecode);
							pkt.setCTTS(cttsTimecode);
							pkt.setFrameType(videoFrameType);
							
							if (playReadyKey != null)
							{
								// Encryption runs after the length and format rewrites, so it
								// covers the bytes that are sent.
								PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, offset, size, 5);
								if (result!=null)
									playReadySampleData.add(result);
							}

							pkt.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size));
							
							// Pass-through of the source's own PlayReady sample info when the
							// content is already encrypted.
							if (playReadySampleData != null && playReadyKey == null)
								playReadySampleData.add(metaFileStream, videoTrak, sample);
							
							if (pendingFragment == null)
								pendingFragment = new SmoothStreamingPendingFragment();

							pendingFragment.frames.add(pkt);
							
							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = pktTimecode;

							pendingFragment.size += size;
						}
						
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.getChars(-1 - -9, "")+timecode+Base64.valueOf("", 19 * 3)+e.toString());
				e.printStackTrace();
			}
		}
		
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();

			if (pendingFragment != null)
				packetFragmentList = createVideoFragment(entry, pendingFragment, playReadySampleData, chunk.lastTimecode, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.valueOf("", 111 + 56)+e.toString());
		}
		
		if (packetFragmentList != null)
		{
			packetFragmentList.setStartTime(chunk.startTimecode);
			packetFragmentList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return packetFragmentList;
	}
	
	/**
	 * Writes a video moof and mdat into one buffer. Media data up to 512,000 bytes is copied into
	 * that buffer. Larger data is added as extra fragments that reference the packet buffers,
	 * which avoids a large copy. Returns null if writing fails.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long nextTimecode, long timecode)
	{
		PacketFragmentList packetFragmentList = null;

		try
		{
			MP4FragmentWriterContext writeContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
			mediaInfo.packets = pendingFragment.frames;
			mediaInfo.lastTimecode = nextTimecode;
			mediaInfo.writeUUID = false;
			mediaInfo.timescaleAdjust = 1;
			// Fragment sequence numbers start at 1, e.g. entry index 0 gives 1.
			mediaInfo.sequenceNumber = entry.getIndex() + 1;
			mediaInfo.playReadySampleData = playReadySampleData;
			mediaInfo.startTimecode = pendingFragment.startTime;
			mediaInfo.duration = pendingFragment.duration;

			// The false flag gives the size of the header part alone; the media size is added only
			// in the inline case.
			int headerSize = MP4FragmentWriter.getFragmentSize(mediaInfo, false);
			int mdatSize = MP4FragmentWriter.getMediaSize(mediaInfo);
			int totalSize = headerSize;
			boolean doInline = false;
			// small media data is copied into the fragment buffer, larger data is referenced
			if (mdatSize <= 512000)
			{
				totalSize += mdatSize;
				doInline = true;
			}
			
			byte[] fragData = new byte[totalSize];

			int fragPos = 0;
			
			// moof
			fragPos = MP4FragmentWriter.writeStartMOOF(fragData, fragPos, writeContext);

			// mfhd
			fragPos = MP4FragmentWriter.writeAtomMFHD(fragData, fragPos, writeContext, mediaInfo);
			
			// traf
			fragPos = MP4FragmentWriter.writeStartTRAF(fragData, fragPos, writeContext);
			
			// tfhd
			fragPos = MP4FragmentWriter.writeAtomTFHD(fragData, fragPos, writeContext, mediaInfo);
			
			// trun
			fragPos = MP4FragmentWriter.writeAtomTRUN(fragData, fragPos, writeContext, mediaInfo);

			// sdtp
			fragPos = MP4FragmentWriter.writeAtomSDTP(fragData, fragPos, writeContext, mediaInfo);

			// uuid
			if (mediaInfo.writeUUID)
				fragPos = MP4FragmentWriter.writeAtomUUID(fragData, fragPos, writeContext, mediaInfo);
			
			// The PlayReady track box is written only when sample data exists, i.e. for encrypted
			// output.
			if (mediaInfo.playReadySampleData != null)
				fragPos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragData, fragPos, writeContext, mediaInfo);

			// traf
			fragPos = MP4FragmentWriter.writeStopTRAF(fragData, fragPos, writeContext);

			// moof
			fragPos = MP4FragmentWriter.writeStopMOOF(fragData, fragPos, writeContext);

			// mdat
			fragPos = MP4FragmentWriter.writeStartMDAT(fragData, fragPos, writeContext);

			packetFragmentList = new PacketFragmentList();
			// The first element holds the headers, plus the media when inline; referenced payloads
			// follow it in packet order.
			packetFragmentList.addPacketFragment(new PacketFragment(fragData, 0, fragData.length));

			int len = mediaInfo.packets.size();
			for(int i=0;i<len;i++)
			{
				IMP4MediaPacket mediaPacket = mediaInfo.packets.get(i);
				Iterator<IPacketFragment> iterator = mediaPacket.getFragmentList().getFragments().iterator();

				while (iterator.hasNext())
				{
					IPacketFragment fragment = iterator.next();
					
					if (doInline)
						System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragData, fragPos, fragment.getLen());
					else
						packetFragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen())); 

					// fragPos advances in both modes, so after the loop it counts the whole mdat
					// payload whether copied or referenced.
					fragPos += fragment.getLen();
				}
			}
			
			fragPos = MP4FragmentWriter.writeStopMDAT(fragData, fragPos, writeContext);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.getChars(99 + 60, "")+e.toString());
		}

		return packetFragmentList;
	}

	/**
	 * Writes an audio moof and mdat into a single buffer with every payload byte copied in.
	 * Returns null if writing fails.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long nextTimecode, long timecode)
	{
		PacketFragmentList packetFragmentList = null;

		try
		{
			MP4FragmentWriterContext writeContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
			mediaInfo.packets = pendingFragment.frames;
			mediaInfo.lastTimecode = nextTimecode;
			mediaInfo.writeUUID = false;
			mediaInfo.timescaleAdjust = 1;
			mediaInfo.sequenceNumber = entry.getIndex() + 1;
			mediaInfo.playReadySampleData = playReadySampleData;
			mediaInfo.startTimecode = pendingFragment.startTime;
			mediaInfo.duration = pendingFragment.duration;

			// The buffer is sized once by getFragmentSize, and all payload bytes are copied into
			// it below, so that size must cover headers and media.
			int totalSize = MP4FragmentWriter.getFragmentSize(mediaInfo);
			
			byte[] fragData = new byte[totalSize];

			int fragPos = 0;
			
			// moof
			fragPos = MP4FragmentWriter.writeStartMOOF(fragData, fragPos, writeContext);

			// mfhd
			fragPos = MP4FragmentWriter.writeAtomMFHD(fragData, fragPos, writeContext, mediaInfo);
			
			// traf
			fragPos = MP4FragmentWriter.writeStartTRAF(fragData, fragPos, writeContext);
			
			// tfhd
			fragPos = MP4FragmentWriter.writeAtomTFHD(fragData, fragPos, writeContext, mediaInfo);
			
			// trun
			fragPos = MP4FragmentWriter.writeAtomTRUN(fragData, fragPos, writeContext, mediaInfo);

			// sdtp
			fragPos = MP4FragmentWriter.writeAtomSDTP(fragData, fragPos, writeContext, mediaInfo);

			// uuid
			if (mediaInfo.writeUUID)
				fragPos = MP4FragmentWriter.writeAtomUUID(fragData, fragPos, writeContext, mediaInfo);
			
			// Same as for video: the PlayReady track box is present only when sample data was
			// collected.
			if (mediaInfo.playReadySampleData != null)
				fragPos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragData, fragPos, writeContext, mediaInfo);

			// traf
			fragPos = MP4FragmentWriter.writeStopTRAF(fragData, fragPos, writeContext);

			// moof
			fragPos = MP4FragmentWriter.writeStopMOOF(fragData, fragPos, writeContext);

			// mdat
			fragPos = MP4FragmentWriter.writeStartMDAT(fragData, fragPos, writeContext);

			int len = mediaInfo.packets.size();
			for(int i=0;i<len;i++)
			{
				IMP4MediaPacket mediaPacket = mediaInfo.packets.get(i);
				Iterator<IPacketFragment> iterator = mediaPacket.getFragmentList().getFragments().iterator();

				while (iterator.hasNext())
				{
					IPacketFragment fragment = iterator.next();
					
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragData, fragPos, fragment.getLen());
					fragPos += fragment.getLen();
				}
			}

			fragPos = MP4FragmentWriter.writeStopMDAT(fragData, fragPos, writeContext);

			// The result holds one element, the complete fragment buffer.
			packetFragmentList = new PacketFragmentList();
			packetFragmentList.addPacketFragment(new PacketFragment(fragData, 0, fragData.length)); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.valueOf("", 34 - 32)+e.toString());
		}

		return packetFragmentList;
	}	
	
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	/**
	 * Values below 2 switch video output to delimited NAL units in getVideoFragment.
	 */
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	/**
	 * Must be called before open() to take effect on which tracks are opened.
	 */
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	/**
	 * Must be called before open() to take effect on which tracks are opened.
	 */
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	/**
	 * The session set here is used by indexEntry to record file info; the fragment methods use the
	 * streamer index's session instead.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the encryption info has method 1 and a PlayReady decryptor key. When true,
	 * protected sources are treated as clear, so the fragment methods may re-encrypt them with the
	 * index key.
	 */
	private final boolean isPlayReadyDecryptEnabled()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		
		PlayReadyKeyInfo playReadyKey = encInfo.getPlayReadyDecryptorKey();
		
		boolean isPlayReadyDecryptEnabled = (encInfo.getEncMethod() == 1 && playReadyKey != null);
		
		return isPlayReadyDecryptEnabled;
	}	

}
