/*
 * Turns the contents of a DVR stream store into segment playlists and packetized media chunks for
 * one HTTP streaming format. For a playlist, the request is moved into the DVR time scale and
 * manifest entries are fetched. The entries are then shifted through the base class and written
 * out as a header followed by one line pair per segment, with a key line inserted only where the
 * key changes. For a chunk, convertDvrChunks parses the stored video and audio chunks into AMF
 * packets, sorts them by timecode, snaps audio timestamps to a sample grid and feeds the packets
 * to a packetizer. Both paths ask the base class's encryption delegate for per-chunk key data.
 * Encryptor creation is serialized on a per-instance lock, and failures are counted in a static
 * counter shared by every instance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message this class writes, so all its log
	 * lines share one prefix.
	 */
	private static final Object logPrefix = Base64.valueOf("", 252 / 42);
	
    /**
     * Serializes setEncMethodIfNotSet, encryptor creation and encryptor init across concurrent
     * convertDvrChunks calls on this adapter instance; separate instances each hold their own
     * lock.
     */
    private Object encryptorLock = new Object();

	/**
	 * Starts from the base class flag and lets an application property override it; the base value
	 * is the property default, so a missing key or a null context leaves the base decision
	 * unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean bDebugLog = super.isDebug(appContext);
		
		if(appContext != null)
		{
			WMSProperties props = appContext.getProperties();
			bDebugLog = props.getPropertyBoolean(FileChunk.getChars(105 + 46, ""), bDebugLog);
		}

		return bDebugLog;
	}

	/**
	 * Returns null for a null store, a null request, no matching entries or any exception, so
	 * callers only ever see playlist bytes or null. A null request is checked only after the debug
	 * log, which therefore may print a null request.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean walkBackward, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistInfo)
	{
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 627 / 136), logPrefix, streamStore));
			return null;
		}
		
		if(isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-20 - -4, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
		
		if(playlistRequest == null)
			return null;

		// entries are looked up in the DVR time scale, the playlist is built from the original request
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			// The entries found here are handed to the list overload together with the original,
			// unconverted request, which supplies the live flag and the playlist start.
			List<DvrManifestEntry> dvrEntries = getEntries(streamStore, dvrTimeScaleRequest, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appContext, streamStore, walkBackward, dvrEntries, playlistRequest, playlistInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 317 / 78), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Same flow as the single-stream variant, with two differences. When walking backward only
	 * audio entries are fetched, and otherwise all entries are fetched. Both lookups pass false
	 * where the single-stream variant passes true.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean walkBackward, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistInfo)
	{
		if(isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(19 - -51, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
		
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(33 * 33, ""), logPrefix, streamStore));
			return null;
		}
		
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			if(walkBackward)
			{
				List<DvrManifestEntry> dvrEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, streamStore, dvrTimeScaleRequest, false);
				if(dvrEntries == null || dvrEntries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(appContext, streamStore, walkBackward, dvrEntries, playlistRequest, playlistInfo);
			}
			else
			{
				List<DvrManifestEntry> dvrEntries = getEntries(streamStore, dvrTimeScaleRequest, false);
				if(dvrEntries == null || dvrEntries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(appContext, streamStore, walkBackward, dvrEntries, playlistRequest, playlistInfo);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 345 / 64), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Builds the playlist text from already fetched entries: shifted entries, target duration,
	 * header lines, then segment lines. Any exception, including a failed cast of appContext to
	 * the streamer context type, is logged and turns into null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean walkBackward, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistInfo)
	{
		try
		{
			if(dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 29 * 57), logPrefix));
				return null;
			}
			
			if(playlistRequest == null)
				return null;

			// A live playlist needs both a live request and a live store; the context flags below
			// can then force the choice either way, with forceLivePlaylist checked first so it
			// wins when both are set.
			boolean useLivePlaylist = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry alignmentEntry = null;

			if(streamStore != null)
			{
				useLivePlaylist = useLivePlaylist && streamStore.isLive();
				if(playlistInfo != null)
					alignmentEntry = playlistInfo.get(streamStore.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino dvrContext = getDvrAdapterContext(appContext);
			if(dvrContext.forceLivePlaylist)
				useLivePlaylist = true;
			else if(dvrContext.forceNonLivePlaylist)
				useLivePlaylist = false;
			
			// Alignment shifting can drop every entry, in which case no playlist is produced at
			// all.
			List<DvrMbrShiftedEntry> shiftedEntries =  dvrEntriesToShiftedEntries(appContext, streamStore, dvrEntries, playlistRequest, alignmentEntry);
			if(CollectionUtils.isEmpty(shiftedEntries))
				return null;

			int mediaSequence = 0;
			
			// The media sequence number is the shifted index of the first entry, not its manifest
			// index; it stays 0 if that first element is null.
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
			if(shiftedEntry != null)
				mediaSequence = (int)shiftedEntry.index;
			
			int targetDuration = computeTargetDuration(shiftedEntries);
			
			// The version line is written only for a positive version, so a value of 0 or less
			// omits it.
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();

			StringBuffer playlistSB = new StringBuffer();
			playlistSB.append(Base64.valueOf("", 95 - 61));
			if(extXVersion > 0)
				playlistSB.append(FileChunk.getChars(117 - 27, "").replace("", extXVersion + "") + "\n");
			
			playlistSB.append(FileChunk.getChars(850 / 157, "") + (dvrContext.allowCaching ? Base64.valueOf("", -56 - 46) : Base64.valueOf("\n\n", 40 - -60)) + "\n");
			
			playlistSB.append(FileChunk.getChars(29 * 63, "") + targetDuration + "\n");
			playlistSB.append(FileChunk.getChars(-51 - -58, "") + mediaSequence + "\n");
			// This extra fixed line is written only when the playlist is not live.
			if(!useLivePlaylist)
				playlistSB.append(Base64.valueOf("", 7 * 21));

			String segmentsTemplate = FileChunk.getChars(-37 - -1, "");
			
			// Walking backward swaps in a different segment template, and a third template is used
			// when the codec entry at the playlist start reports MP3 audio.
			if(walkBackward)
			{
				segmentsTemplate = Base64.valueOf("", 51 - 12);

				if(streamStore != null)
				{
					IDvrManifest dvrManifest = streamStore.getManifest();
					if(dvrManifest != null)
					{
						DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if(dvrManifestCodecEntry != null)
						{
							if(dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry mcAV = dvrManifestCodecEntry;
								int audioCodecId = mcAV.getAudioCodec().getCodecId();
								if(audioCodecId == IVHost.CODEC_AUDIO_MP3)
									segmentsTemplate = FileChunk.getChars(412 / 70, "");
							}
						}
					}
				}
			}
			
			playlistSB.append(buildSegmentLines(segmentsTemplate, appContext, streamStore, shiftedEntries, alignmentEntry));

			if(isDebug(appContext))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 9 + 88), logPrefix, (streamStore == null ? Base64.valueOf("", -16 - 47) : streamStore.getContextStr()), playlistSB.toString()));

			// Encoded with the platform default charset, since getBytes is called without an
			// argument.
			return playlistSB.toString().getBytes();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-40 - 52, ""), logPrefix, (streamStore == null ? FileChunk.getChars(-20 - -21, "") : streamStore.getContextStr())), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Derives the whole-second target duration from the longest entry as round(maxMs/1000 + 0.5).
	 * Examples: 9200 ms gives 9.7 and rounds to 10, 8400 ms gives 8.9 and rounds to 9, and an
	 * exact 9000 ms gives 9.5, which rounds up to 10. An empty or null list returns 2, and a list
	 * of zero-length entries returns 1.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if(shiftedEntries == null || shiftedEntries.isEmpty())
			return 2;
		
		long maxDuration = 0;
		
		for(DvrMbrShiftedEntry sEntry : shiftedEntries)
		{
			long entryDuration = sEntry.stop - sEntry.start;
			if(entryDuration > maxDuration)
				maxDuration = entryDuration;
		}
		
		return (int)Math.round((maxDuration / 1000.0) + 0.5);
	}

	/**
	 * Writes a duration line and a URL line for each shifted entry, skipping null entries and
	 * entries without a manifest entry. A key line is written before a segment only when its key
	 * text differs from the last one written, so a run of segments sharing one key gets a single
	 * key line. Encryption is looked up only when a delegate exists and the entry is a
	 * DvrManifestChunkEntry.
	 */
	private final String buildSegmentLines(String segmentsTemplate, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer playlistPart = new StringBuffer();
		
		if(shiftedEntries == null)
			return "";
		
		String encKeyUrl = "";

		// the result is not used, durations are always written as floating point
		boolean floatingPointDurations = true;
		if(appContext != null)
			((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations(); 
				
		int streamCount = shiftedEntries.size();
		String mediaName = getMediaName(streamStore);
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(streamStore);
		
		if(streamCount > 0)
		{
			for(int i = 0; i < streamCount; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				if(shiftedEntry == null || shiftedEntry.entry == null)
					continue;
				
				DvrManifestEntry dvrEntry = shiftedEntry.entry;
				
				long duration = shiftedEntry.stop-shiftedEntry.start;
				
				CupertinoEncInfo cupertinoEncInfo = null;
				long chunkIndex = dvrEntry.getIndex();
				
				// The delegate receives the manifest entry's own index cast to int, while the URL
				// below uses the shifted index; the two can differ after alignment.
				if(encryptionDelegate != null && (Object)dvrEntry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex, dvrEntry, appContext, streamStore);
					if(encryptionInfo != null)
					{
						// Encryption info of any other type is logged and ignored, so that segment
						// is listed without a key line.
						if(encryptionInfo instanceof CupertinoEncInfo)
							cupertinoEncInfo = (CupertinoEncInfo)encryptionInfo;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(6 - 60, ""), logPrefix, encryptionInfo)); 
					}
				}
				
				if(cupertinoEncInfo != null && cupertinoEncInfo.isValid())
				{
					String thisEncKeyUrl = buildKeyTag(cupertinoEncInfo);
					if(thisEncKeyUrl != null && !thisEncKeyUrl.equals(encKeyUrl))
					{
						playlistPart.append(thisEncKeyUrl);
						encKeyUrl = thisEncKeyUrl;
					} 
				}

				String programIdTag = "";
				String extinfDuration = "";
				
				// Durations are milliseconds divided by 1000.0 and printed with Double's default
				// formatting, e.g. 6006 ms becomes 6.006 and 4000 ms becomes 4.0.
				if (floatingPointDurations)
					extinfDuration = (duration / 1000.0)+"";
				else
					extinfDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration)+"";
				
				playlistPart.append(FileChunk.getChars(47 * 49, "") + extinfDuration + "" + "\n");

				// The URL comes from a template by substituting the media name, then the shifted
				// entry index, then the segment template chosen by the caller.
				String url = FileChunk.getChars(413 / 78, "");
				url = url.replace("", mediaName);
				url = url.replace(Base64.valueOf("", 838 / 121), "" + shiftedEntry.index);
				url = url.replace(FileChunk.getChars(716 / 103, ""), segmentsTemplate);
				
				playlistPart.append(String.format(Base64.valueOf("", 57 * 33), Base64.valueOf("", 68 + 90), FileChunk.getChars(9 * 59, "")).replace(FileChunk.getChars(115 + 123, ""), url)).append("\n");
			}
		}
		return playlistPart.toString();
	}

	/**
	 * Returns null when the method is not reported in the playlist, or when a key-header method
	 * has no URL, and that null makes the caller write no key line. The key-header branch appends
	 * the optional IV in hex, the key format and the key format versions as parameters, then
	 * inserts the method name and the URL. If the method also reports the second header type and
	 * that header is present, the second branch replaces the whole result with an optional IV line
	 * plus the header line.
	 */
	private final String buildKeyTag(CupertinoEncInfo cupertinoEncInfo)
	{
		String encPart = null;
		
		int encMethod = cupertinoEncInfo.getEncMethod();
		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String url = cupertinoEncInfo.getEncUrl();
				if(url == null)
					return encPart;
				
				String encParamsStr = "";
				byte[] encKeyIFVBytes = cupertinoEncInfo.getEncIVBytes();
				if(encKeyIFVBytes != null)
					encParamsStr += Base64.valueOf("", -39 - 25)+BufferUtils.encodeHexString(encKeyIFVBytes);
				
				String encKeyFormat = cupertinoEncInfo.getEncKeyFormat();
				if(encKeyFormat != null)
					encParamsStr += Base64.valueOf("", 18 + 92)+cupertinoEncInfo.getEncKeyFormat()+"";
				
				String encKeyFormatVersions = cupertinoEncInfo.getEncKeyFormatVersion();
				if(encKeyFormatVersions != null)
					encParamsStr += FileChunk.getChars(917 / 251, "")+cupertinoEncInfo.getEncKeyFormatVersion()+"";
				
				encPart = Base64.valueOf("", 31 + 26).replace("", CupertinoEncInfo.encMethodToString(cupertinoEncInfo.getEncMethod())) + encParamsStr + "\n";
				
				String repeaterStr = "";
				if(url.indexOf("") >= 0)
					repeaterStr = "";
				encPart = encPart.replace(FileChunk.getChars(31 * 27, ""), url + repeaterStr + Base64.valueOf("", -12 - -15));
			}
			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = cupertinoEncInfo.getEncPlayReadyHeader();
				if(playReadyHeader != null)
				{
					String encParamsStr = "";
					byte[] encKeyIFVBytes = cupertinoEncInfo.getEncIVBytes();
					if(encKeyIFVBytes != null)
						encParamsStr += FileChunk.getChars(25 * 61, "") + BufferUtils.encodeHexString(encKeyIFVBytes) + "\n";
					encPart = encParamsStr + FileChunk.getChars(123 + 97, "").replace("", playReadyHeader) + "\n";
				}
			}
		}
		
		return encPart;
	}

	/**
	 * Falls back to a fixed name only when the store is null; any other store must be a
	 * DvrStreamStoreBase, or the cast throws and the calling playlist build returns null.
	 */
	private final String getMediaName(IDvrStreamStore streamStore)
	{
		String mediaName = FileChunk.getChars(1241 / 225, "");
		
		if(streamStore != null)
		{
			DvrStreamStoreBase dvrStore = (DvrStreamStoreBase) streamStore;
			mediaName = dvrStore.getCupertinoMediaName();
		}
		
		return mediaName;
	}

	/**
	 * Builds one packetized chunk from up to two stored chunks and returns it, or returns null
	 * when there is no store, no usable media, an encryptor failure or any exception. Video counts
	 * only in stream mode 1. The chunk's timing and index come from the video entry when video is
	 * present, and otherwise from the audio entry.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry aacDvrEntry, DvrChunk aacDvrChunk, DvrManifestEntry avDvrEntry, DvrChunk avDvrChunk, DvrManifestEntry audioDvrEntry, DvrChunk audioDvrChunk, long offset)
	{
		try
		{
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 4 - 22), logPrefix));
				return null;
			}
			
			boolean bDebugLog = isDebug(appContext);
			
			if(bDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(49 * 3, ""), logPrefix, streamStore.getContextStr(), streamMode, aacDvrEntry, avDvrEntry, offset));
			
			// the first entry/chunk pair carries the video, the second one the audio
			boolean hasVideo = (aacDvrEntry != null && aacDvrChunk != null && streamMode == 1);
			boolean hasAudio = (avDvrEntry != null && avDvrChunk != null);
			if(!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 94 - 41), logPrefix, streamStore.getContextStr(), avDvrEntry, aacDvrEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrContext = getDvrAdapterContext(appContext);
			
			WMSProperties dvrStoreProperties = streamStore.getProperties();
			
			// Number of audio packets grouped into one holder before it is handed to the
			// packetizer; the default is 3 when the store does not set it.
			int packetMultiplicity = dvrStoreProperties.getPropertyInt(FileChunk.getChars(49 - 19, ""), 3);
			
			long mediaChunkStartMS = 0;
			long mediaChunkEndMS = 0;
			int chunkIndex = 0;
			
			if(hasVideo)
			{
				if(aacDvrEntry != null)
				{
					mediaChunkStartMS = aacDvrEntry.getStartTimecode();
					mediaChunkEndMS = aacDvrEntry.getStopTimecode();
					chunkIndex = aacDvrEntry.getIndex();
				}
			}
			else
			{
				if(avDvrEntry != null)
				{
					mediaChunkStartMS = avDvrEntry.getStartTimecode();
					mediaChunkEndMS = avDvrEntry.getStopTimecode();
					chunkIndex = avDvrEntry.getIndex();
				}
			}
			
			// Only the start is shifted by the offset, so the duration below shrinks by it: start
			// 10000, stop 16000 and offset 2000 give start 12000 and duration 4000.
			mediaChunkStartMS += offset;
			
			MediaCodecInfoAudio mediaInfoAudio = null;
			MediaCodecInfoVideo mediaInfoVideo = null;
			
			int streamAudioCodecID = IVHost.CODEC_AUDIO_UNKNOWN;
			int streamVideoCodecID = IVHost.CODEC_VIDEO_UNKNOWN;
			
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;
			
			if(hasAudio)
			{
				// audio
				streamAudioCodecID = IVHost.CODEC_AUDIO_AAC;

				mediaInfoAudio = avDvrChunk.getMediaInfoAudio();
				if(mediaInfoAudio != null)
				{
					streamAudioCodecID = mediaInfoAudio.getCodecId();
					audioSampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			if(hasVideo)
			{
				// video
				streamVideoCodecID = IVHost.CODEC_VIDEO_H264;

				mediaInfoVideo = aacDvrChunk.getMediaInfoVideo();
				if(mediaInfoVideo != null)
					streamVideoCodecID = mediaInfoVideo.getCodecId();
			}
			
			long mediaChunkStart90 = mediaChunkStartMS * 90L;
			
			DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();

			ICupertinoEncryptor encryptor = null;
			CupertinoEncInfo cupertinoEncInfo = null;
			
			// The video entry is preferred for the key lookup. The audio entry is used when there
			// is no video, or when the video entry is not a DvrManifestChunkEntry.
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(streamStore);
			if(encryptionDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				
				if(hasVideo && (Object)aacDvrEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, aacDvrEntry, appContext, streamStore);
				else
					if(hasAudio && (Object)avDvrEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, avDvrEntry, appContext, streamStore);

				// Info of an unexpected type is logged and dropped, so the chunk is produced
				// unencrypted.
				if(encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 224 / 34), logPrefix, encryptionInfo)); 
					encryptionInfo = null;
				}
				
				if(encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					cupertinoEncInfo = (CupertinoEncInfo)encryptionInfo;
					
					if(cupertinoEncInfo.isValid())
					{
						// The chunk is produced unencrypted when the info is invalid. When the
						// encryptor cannot be created or initialised, the whole chunk is abandoned
						// and null is returned, and only the first 8 such failures across all
						// instances are logged.
						synchronized(encryptorLock)
						{
							cupertinoEncInfo.setEncMethodIfNotSet();
							try
							{
								encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								encryptor.init(cupertinoEncInfo, chunkIndex, streamMode);
								tsPacketizer.setEncryptor(encryptor);
							}
							catch(Exception e)
							{
								if(encryptErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(11 * 5, ""), logPrefix, streamStore.getContextStr(), chunkIndex, cupertinoEncInfo, e.getMessage(), aacDvrEntry, avDvrEntry), e);
									encryptErrorCount++;
									
									e.printStackTrace();
								}
								return null;
							}
						}
					}
					else
						cupertinoEncInfo = null;
				}
			}
			
			// The chunk is marked non-cacheable, and when encryption applies it also carries the
			// same key fields that buildKeyTag reports in the playlist.
			LiveStreamPacketizerCupertinoChunk newCupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			
			newCupertinoChunk.setStartTimecode(mediaChunkStartMS);
			newCupertinoChunk.setCacheable(false);
			newCupertinoChunk.setStreamMode(streamMode);
			
			newCupertinoChunk.setDuration(mediaChunkEndMS - mediaChunkStartMS);
			
			if(cupertinoEncInfo != null)
			{
				newCupertinoChunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				newCupertinoChunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				newCupertinoChunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				newCupertinoChunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());
				newCupertinoChunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				newCupertinoChunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				newCupertinoChunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}
			
			if(hasAudio)
				newCupertinoChunk.setCodecInfoAudio(mediaInfoAudio);
			
			if(hasVideo)
				newCupertinoChunk.setCodecInfoVideo(mediaInfoVideo);
			
			// The packetizer must be initialised with the chunk and the codec IDs before any
			// addToChunk call in the loop below.
			tsPacketizer.init(newCupertinoChunk, dvrContext, streamMode, streamVideoCodecID, mediaInfoVideo, streamAudioCodecID, mediaInfoAudio, mediaChunkStartMS);

			DvrChunkToAMFPacketParser packetParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> packets;
			List<AMFPacket> videoPackets = null;
			List<AMFPacket> audioPackets = null;
			
			if(hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(aacDvrChunk, offset);
			
			long audioTimecodeDelta = 0;
			if(hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(avDvrChunk, offset);
				
				// The audio delta is the sub-millisecond remainder between the header's 90 kHz
				// start and its millisecond start times 90. For example, 1000 ms with 90045 ticks
				// gives 45 ticks. Deltas beyond 180 ticks (2 ms) are treated as unreliable and
				// reset to 0.
				UUIDDvrHeaderData uqd = packetParser.extractHeaderInfo(avDvrChunk);
				if(uqd != null)
				{
					audioTimecodeDelta = uqd.packetStart90 - (uqd.packetStart * 90L);
					if(Math.abs(audioTimecodeDelta) > 180L)
						audioTimecodeDelta = 0;
				}
			}
			
			if(hasAudio && audioPackets != null)
			{
				// When codec info lacks the sample rate or frame size, they are decoded from the
				// first audio packet; for MP3 this reads that packet before it is removed below.
				if(audioSampleFrequency == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(streamAudioCodecID, audioPackets.get(0));
					if(mediaCodecInfoAudio != null)
					{
						audioSampleFrequency = mediaCodecInfoAudio.getAudioSampleFrequency();
						audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}

			packets = new ArrayList<AMFPacket>();
			
			if(audioPackets != null && !audioPackets.isEmpty())
			{
				// For MP3 the first audio packet is dropped before merging; the remaining audio
				// packets go in ahead of the video packets.
				if(streamAudioCodecID == IVHost.CODEC_AUDIO_MP3)
					audioPackets.remove(0);
				packets.addAll(audioPackets);
			}

			if(videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);

			// Collections.sort is stable, so packets with equal timecodes keep audio-before-video
			// order.
			Collections.sort(packets, new PacketTimeComparator());

			CupertinoPacketHolder groupHolder = null;
			
			int audioPacketCount = 0;
			
			int nextSamplingRate = -1;
			long audioSample = 0;
			
			for(AMFPacket curPacket: packets)
			{
				int curType = curPacket.getType();

				CupertinoPacketHolder curHolder = packetToHolder(curPacket);
				curPacket.setAbsTimecode(curHolder.getTimecode());

				// Audio is packetized only when both the sample rate and the frame size are
				// positive; otherwise audio packets match neither branch and are left out, as is
				// any packet that is neither audio nor video.
				if(curType == IVHost.CONTENTTYPE_AUDIO && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long timecode = curHolder.getTimecode();
					long timecode90 = timecode * 90L + audioTimecodeDelta;
					
					// keep audio timestamps on the sample grid while they stay within a millisecond of it
					if(streamAudioCodecID == IVHost.CODEC_AUDIO_MP3 || streamAudioCodecID == IVHost.CODEC_AUDIO_AAC)
					{
						// The grid restarts at the first packet, because nextSamplingRate starts
						// at -1. Example at 48000 Hz with 1024 samples per frame: a packet at 1000
						// ms sets the sample to 48000. A packet at 1021 ms expects sample 49024
						// (1021.33 ms), which is within 1 ms, so it gets 49024*90000/48000 = 91920
						// ticks instead of 91890. A larger gap resyncs the grid from the packet's
						// own timecode.
						if(nextSamplingRate == -1 || nextSamplingRate != audioSampleFrequency)
						{
							nextSamplingRate = audioSampleFrequency;
							audioSample = Math.round((timecode * 90L + audioTimecodeDelta) * nextSamplingRate / 90000.0);   
						}
						else
						{
							long nextAudioSample = audioSample + audioSamplesPerFrame;
							
							double nextAudioSampleTimecodeMS = nextAudioSample * 1000.0 / nextSamplingRate;
							int timecodeDeltaMS = (int)Math.abs(Math.round(nextAudioSampleTimecodeMS) - timecode);
							if(timecodeDeltaMS <= 1)
							{
								timecode90 = Math.round((double)(nextAudioSample * 90000L) / nextSamplingRate);
								audioSample = nextAudioSample;
							}
							else
							{
								audioSample = Math.round((timecode * 90L + audioTimecodeDelta) * nextSamplingRate / 90000.0);
								timecode90 = timecode * 90L + audioTimecodeDelta;
							}
						}
					}

					curHolder.setTimecode90(timecode90);
					// A group takes its timecodes from its first packet and is flushed once it
					// holds packetMultiplicity packets. The count below is of groups, not packets:
					// 10 audio packets with multiplicity 3 flush as 3, 3, 3 and a final 1 after
					// the loop, giving 4.
					if(groupHolder == null)
					{
						groupHolder = new CupertinoPacketHolder();
						groupHolder.setType(IVHost.CONTENTTYPE_AUDIO);
						groupHolder.setCodecInfo(mediaInfoAudio);
						groupHolder.setTimecode(timecode);
						groupHolder.setTimecode90(timecode90);
					}
	
					groupHolder.addHolder(curHolder);
					if(groupHolder.getHolders().size() == packetMultiplicity)
					{
						tsPacketizer.addToChunk(groupHolder, streamMode);
						audioPacketCount++;
						groupHolder = null;
					}
				}
				else
					if(curType == IVHost.CONTENTTYPE_VIDEO)
				{
					curHolder.setCodecInfo(mediaInfoVideo);
					tsPacketizer.addToChunk(curHolder, streamMode);
				}
			}

			if(groupHolder != null)
			{
				tsPacketizer.addToChunk(groupHolder, streamMode);
				audioPacketCount++;
			}
			
			newCupertinoChunk.setAudioCount(audioPacketCount);
			// Runs once, after every packet and the leftover audio group have been added and
			// before the chunk's counts are read for logging.
			tsPacketizer.replaceHolder(null, true);

			if(bDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(16 - -5, ""), logPrefix, (streamStore == null ? Base64.valueOf("", 43 * 29) : streamStore.getContextStr()), newCupertinoChunk.getAudioCount(), newCupertinoChunk.getVideoCount(), newCupertinoChunk.getBlockCount(), newCupertinoChunk.getDataSize()));
			
			return newCupertinoChunk;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-41 - 46, ""), logPrefix, (streamStore == null ? Base64.valueOf("", 905 / 240) : streamStore.getContextStr())), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds audio codec info from one packet, returning null for codecs other than AAC and MP3,
	 * for packets that are too short, or when no header is found. For AAC, at least 4 bytes are
	 * needed; the config is decoded from offset 2, and every byte after the first two is kept as
	 * the codec config. For MP3, at least 5 bytes are needed; four header bytes are read from
	 * offset 1, and a zero sync result means no header was found.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int streamAudioCodecID, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaInfoAudio = null;
		
		if(streamAudioCodecID == IVHost.CODEC_AUDIO_AAC)
		{
			AACFrame aacFrame = audioPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2) : null;
			
			if(aacFrame != null)
			{
				byte[] codecInfo = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, codecInfo, 0, codecInfo.length);
				
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.setCodecId(streamAudioCodecID);
				mediaInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaInfoAudio.setCodecConfig(codecInfo);
			}
		}
		else
			if(streamAudioCodecID == IVHost.CODEC_AUDIO_MP3)
		{
			if(audioPacket.getSize() >= 5)
			{
				byte[] mp3Headers = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				System.arraycopy(audioPacket.getData(), 1, mp3Headers, 0, 4);
				int mp3HeaderValue = MP3BufferedDecoder.syncHeader((byte)0, mp3Headers, mp3HeaderData);
				if(mp3HeaderValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3HeaderValue, 0, mp3HeaderData);
					// Mode values outside 0 to 3 also keep the default of 2 channels.
					int audioChannels = 2;
					// only mode 3 is single channel
					switch(mp3HeaderData.h_mode)
					{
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
					mediaInfoAudio = new MediaCodecInfoAudio();
					mediaInfoAudio.setCodecId(streamAudioCodecID);
					mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					mediaInfoAudio.setAudioChannels(audioChannels);
					mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}

		return mediaInfoAudio;
	}

	/**
	 * Orders packets by absolute timecode, returning the sign of the difference rather than
	 * casting the long difference to int, which could overflow.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket inPacket1, AMFPacket inPacket2)
		{
			long delta = inPacket1.getAbsTimecode() - inPacket2.getAbsTimecode();
			if(delta < 0)
				return -1;
			else if(delta > 0)
				return 1;
			
			return 0;
		}
	}	

	/**
	 * Wraps a packet with its type, its codec read from the packet header (0 for types other than
	 * audio and video), a codec-config flag, and its timecode in milliseconds and in 90 kHz ticks
	 * (ms × 90). Only video holders get a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket)
	{
		long timecode = amfPacket.getAbsTimecode();
		boolean isDecMetaData = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int type = amfPacket.getType();
		int codecId = 0;
		
		if(type == IVHost.CONTENTTYPE_AUDIO)
			codecId = FLVUtils.getAudioCodec(amfPacket);
		else
			if(type == IVHost.CONTENTTYPE_VIDEO)
			codecId = FLVUtils.getVideoCodec(amfPacket);
		
		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, type, codecId, isDecMetaData, timecode, timecode * 90L);
		
		if(type == IVHost.CONTENTTYPE_VIDEO)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
			packetHolder.setKey(isKeyFrame);
		}

		return packetHolder;
	}
	
	/**
	 * A new context is built from the current DVR properties on each call, so property changes
	 * take effect on the next playlist or chunk request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextCupertino(dvrProperties, appContext);
	}
	
	/**
	 * Static, so it is shared by every instance. It is never reset, which means that after 8
	 * encryptor failures later failures still return null but are no longer logged.
	 */
	private static int encryptErrorCount = 0;
}
