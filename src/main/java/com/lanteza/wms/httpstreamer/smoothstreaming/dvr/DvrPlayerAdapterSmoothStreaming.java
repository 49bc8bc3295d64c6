/*
 * Turns recorded DVR stream stores into Smooth Streaming client manifests and media fragments.
 * Manifest builders either describe one store (getAbsolutePlaylist) or merge one store per bitrate
 * into a multi-bitrate manifest (getMultibitratePlaylist); both assemble text from a header, an
 * audio track, video quality levels and a chunk timeline. Fragment requests load one stored chunk
 * by playlist index (through a multi-bitrate alignment) or by time. They may PlayReady-encrypt its
 * samples, then rewrite its atom tree to drop DVR-only atoms, shift timestamps and insert
 * read-ahead times. Store times are scaled by 10000 onto the 10,000,000 manifest timescale. A lock
 * field and a static error counter are shared between calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Depends on inherited helpers not declared here (getEntries, dvrEntriesToShiftedEntries,
 * calculateDuration, calcBitrate, getChunkHeader, getDvrProperties, determineStreamVersion,
 * getChunkEncryptionDelegate), so their behaviour sets the entry lists and bitrates used below.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log format string in this class, so each log line
	 * carries the same leading text.
	 */
	private static final Object logPrefix = FileChunk.getChars(697 / 229, "");
	
	/**
	 * Passed as the last argument of PlayReadyUtils.encryptVideo for every video packet. It is
	 * protected, so a subclass can change it for all of that subclass's video encryption.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Used only by the by-time fragment lookup and passed unchanged to getDvrChunkNearTime, in the
	 * same units as the requested start time.
	 */
	private long nearTimeTolerance = 50L; // tolerance used when looking up a chunk near a given time
	
	/**
	 * Monitor for creating the PlayReady encryptor and for running the encryption loop. Both
	 * fragment methods assign a new Object to this field before they synchronize on it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance. Encryption-related errors are logged and
	 * counted only while it is below 8, and nothing here resets it, so after eight logged errors
	 * later failures pass silently.
	 */
	private static int encryptionErrorCount = 0;
	
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpApplicationContext)
    {
    	boolean dvrDebug = super.isDebug(httpApplicationContext);
		if (httpApplicationContext != null)
		{
			WMSProperties wmsProperties = httpApplicationContext.getProperties();
			dvrDebug = wmsProperties.getPropertyBoolean(FileChunk.getChars(1007 / 193, ""), dvrDebug);
		}
		return dvrDebug;
    }

	/**
	 * Builds a single-bitrate manifest for one store and returns its text as bytes in the platform
	 * default charset. It returns null when the store is null, the store has no video, there are
	 * no video entries or shifted chunks, or any exception is thrown.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean dvrDebug = isDebug(httpApplicationContext);
		if(dvrDebug)WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(37 * 3, ""), logPrefix, playlistRequest, dvrStreamStore.getContextStr()));
		
		DvrPlayerAdapterContextSmooth sctx = createSmoothContext(httpApplicationContext);
		try
		{
			long playlistStart = 0;

			boolean isLive = true;
			if (playlistRequest != null)
			{
				// Only the start time is taken from the converted request. If conversion returns
				// null, playlistStart stays 0 and the codec entry is looked up for time 0.
				DvrPlaylistRequest convertedPR = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (convertedPR != null)
					playlistStart = convertedPR.getPlaylistStart();
					
				// A null request leaves isLive true, so the output then follows the store's own
				// liveness alone.
				isLive = playlistRequest.isLiveRequest();
			} 
			// The manifest is formatted as live only when both the request and the store are live.
			// A live request against a finished store therefore gets the VOD header.
			isLive = isLive && dvrStreamStore.isLive();
			
			// Later written minus one as the live look-ahead count. For example, a minimum of 3
			// chunks writes 2.
			int minimumChunksInDVR = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
			StringBuffer content = new StringBuffer();
			content.append(Base64.valueOf("", 53 + 37)).append("\n");

			// A store that has only audio produces no manifest at all: it logs a warning and
			// returns null.
			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-35 - -26, ""), logPrefix, dvrStreamStore));
				return null;
			}

			List<DvrManifestEntry> videoEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, dvrStreamStore, playlistRequest, true);
			if (videoEntries == null || videoEntries.isEmpty())
			{
				return null;
			}

			// get codec information from the timekey provided
			DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(playlistStart);
			// The instanceof test holds for any non-null value of this declared type, so
			// smCodecEntry is null only when no codec entry covers playlistStart. The builders
			// below read codec fields from it.
			DvrManifestCodecEntry smCodecEntry = null;
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				smCodecEntry = codecEntry;
			
			List<DvrMbrShiftedEntry> chunkList = dvrEntriesToShiftedEntries(httpApplicationContext, dvrStreamStore, videoEntries, playlistRequest, null);
			if (CollectionUtils.isEmpty(chunkList))
				return null;	
			// The duration is in store time units. It is scaled by 10000 below, together with the
			// DVR window, to fit the 10,000,000 timescale.
			long videoPlaylistDuration = calculateDuration(chunkList);
			long storeVideoDVRWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
		
			long timeScale = 10000000L;
			// Worked example: a 120000-unit playlist becomes 1,200,000,000 ticks, which is 120
			// seconds at a timescale of 10,000,000.
			long playlistDurationTime = (videoPlaylistDuration * 10000);
			long dvrDurationTime = (storeVideoDVRWindowDuration * 10000);

			// The live header carries the look-ahead count and the DVR window length. The VOD
			// header instead carries the total duration, and only when sctx.useTrackInfo is set;
			// otherwise it writes 0.
			if (isLive)
			{
				// The two placeholders are chosen from the context's enabled flags and substituted
				// into the header format together with the version numbers and timescale.
				String audioPlaceholder = sctx.audioEnabled ? Base64.valueOf("", 67 - 21) : Base64.valueOf("", 111 + 1);
				String videoPlaceholder = sctx.videoEnabled ? FileChunk.getChars(-27 - 62, "") : Base64.valueOf("", 1419 / 252);
				content.append(String.format(FileChunk.getChars(89 + 31, ""), sctx.smoothMajorVersion, sctx.smoothMinorVersion, timeScale, videoPlaceholder, audioPlaceholder));
				content.append(String.format(Base64.valueOf("", 6 - 49), minimumChunksInDVR - 1, dvrDurationTime));
			}
			else
			{
				// In the VOD branch the placeholders come from different context flags
				// (useSegmentTimes, useLiveTimeline) than in the live branch.
				String audioPlaceholder = sctx.useSegmentTimes ? FileChunk.getChars(371 / 77, "") : Base64.valueOf("", 59 * 31);
				String videoPlaceholder = sctx.useLiveTimeline ? Base64.valueOf("", 15 * 37) : Base64.valueOf("", 1152 / 183);
				content.append(String.format(Base64.valueOf("", 875 / 248), sctx.smoothMajorVersion, sctx.smoothMinorVersion, timeScale, videoPlaceholder, audioPlaceholder));
				content.append(String.format(FileChunk.getChars(-51 - -29, ""), sctx.useTrackInfo ? playlistDurationTime : 0L));
			}
			content.append("\n");
			
			// When calcBitrate yields zero or less, the video quality level is declared at 400000.
			int videoEntryBitrateForPlaylist = calcBitrate(videoEntries);
			if(videoEntryBitrateForPlaylist <= 0)
				videoEntryBitrateForPlaylist = 400000;
			
			content.append(buildVideoPlaylist(dvrStreamStore, sctx, chunkList, smCodecEntry, videoEntryBitrateForPlaylist, null));
		
			if (dvrStreamStore.hasAudio())
			{
				// Audio entries come from the same store as the video, and chunkList is replaced
				// with the audio list. The protection header below is therefore built from the
				// audio chunks when the store has audio, and from the video chunks otherwise.
				List<DvrManifestEntry> audioEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, dvrStreamStore, playlistRequest, true);
				
				chunkList = dvrEntriesToShiftedEntries(httpApplicationContext, dvrStreamStore, audioEntries, playlistRequest, null);

				int audioEntryBitrateForPlaylist = calcBitrate(audioEntries);
				// Audio falls back to 12500 when no positive bitrate can be calculated from the
				// entries.
				if(audioEntryBitrateForPlaylist <= 0)
					audioEntryBitrateForPlaylist = 12500;
				
				content.append(buildAudioPlaylist(dvrStreamStore, sctx, chunkList, smCodecEntry, audioEntryBitrateForPlaylist, null));
			}

			// An empty string comes back when the store has no encryption delegate or no PlayReady
			// key, so nothing is appended in that case.
			String protectionHeader = getProtectionHeader(httpApplicationContext, dvrStreamStore, chunkList);
			if (!StringUtils.isEmpty(protectionHeader))
				content.append(protectionHeader);

			// The closing text is appended after the protection header, so any protection element
			// sits inside the finished document.
			content.append(FileChunk.getChars(61 * 31, ""));
			
			if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(5 * 27, ""), logPrefix, dvrStreamStore.getContextStr(), content.toString()));

			return content.toString().getBytes();
		}
		catch(Exception ex)
		{
			// Any failure while building is logged with the store context and printed; the method
			// then falls through to return null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-25 - -2, ""), logPrefix, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Produces the protection element for a manifest from the encryption info of the first entry
	 * in the list. Only a PlayReadyKeyInfo yields text. Any other key type is logged and ignored.
	 * A missing delegate, an empty list or a missing key gives an empty string. If encoding
	 * throws, the method returns whatever parts were already appended to the buffer.
	 */
	private final String getProtectionHeader(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> videoEntries)
	{
		StringBuffer protectionHeader = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (encryptionDelegate != null && !videoEntries.isEmpty())
		{
			DvrMbrShiftedEntry shiftedEntry = videoEntries.get(0);
			DvrManifestEntry recordedEntry = shiftedEntry.entry;
			long entryIndex = recordedEntry.getIndex();
			// Type 2 is the same encryption type that the fragment methods request with
			// getEncryption(2), so the manifest and the fragments use the same key record. The
			// entry index is narrowed to int for the call.
			IDvrEncryptionInfo encryptionKey = encryptionDelegate.getEncryptionInfo(2, (int) entryIndex, recordedEntry, httpApplicationContext, dvrStreamStore);
			if (encryptionKey != null)
			{
				if (encryptionKey instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionKey;
					try
					{
						String protectionHeaderEncoded = "";
						byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
						// When the key has no header bytes, the element is still written around an
						// empty encoded value.
						if (protectionHeaderBytes != null)
							protectionHeaderEncoded = Base64.encodeBytes(protectionHeaderBytes, 8);
						protectionHeader.append(FileChunk.getChars(39 - -53, ""));
						protectionHeader.append(Base64.valueOf("", -31 - 21) + protectionHeaderEncoded + Base64.valueOf("", 63 * 31) + "\n");
						protectionHeader.append(FileChunk.getChars(5 * 7, ""));
					}
					catch (Exception ex)
					{
						// Shares the static cap with the fragment methods, so manifest and
						// fragment errors together use up the same eight log slots.
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(3 * 17, ""), logPrefix, dvrStreamStore.getContextStr(), entryIndex, encryptionKey, ex.getMessage(), recordedEntry), ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 49 * 31), logPrefix, encryptionKey));
					encryptionKey = null;
				}
			}
		}
		return protectionHeader.toString();
	}

	/**
	 * Converts a window length given in seconds into store units by multiplying by 1000; zero or
	 * negative input gives 0. Example: 3600 becomes 3,600,000, which the callers then scale by
	 * 10000 to 36,000,000,000 ticks.
	 */
	protected long determineDvrWindowDuration(int dvrWindowDuration)
	{
		long storeVideoDVRWindowDuration = 0;
		if (dvrWindowDuration > 0)
			storeVideoDVRWindowDuration = dvrWindowDuration * 1000;
		return storeVideoDVRWindowDuration;
	}

	/**
	 * Builds one manifest from several bitrate streams. It first chooses an audio source stream,
	 * resolves a store for each bitrate, builds the audio track, and then adds one video quality
	 * level per store that has entries, under a single video stream index with one chunk timeline.
	 * Any exception, including a non-numeric bitrate key, is logged and "" is returned.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpApplicationContext, Map<String, String> queryMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String uri, boolean isLive, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			StringBuffer finalPlaylistResponse = new StringBuffer();
			boolean dvrDebug = isDebug(httpApplicationContext);
			if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(526 / 112, ""), logPrefix, playlistRequest, appInstance.getName(), sessionInfo, uri));

			String managerId = sessionInfo.getDvrManagerId();
			int minimumChunksInDVR = -1;
			DvrPlayerAdapterContextSmooth sctx = createSmoothContext(httpApplicationContext);
			
			IDvrStreamStore audioManifestStore = null;

			// use the named audio stream if it is listed, otherwise the first stream that has a name
			int audioBitrateForPlaylist = 12500;
			
			// Only audioPlaylistName receives a value here; bitratePlaylistName is assigned inside
			// each loop.
			String bitratePlaylistName,audioPlaylistName = livePlaylist.getAudioStreamName();
			String defaultStreamPlaylistName = null;
			// The first entry with a stream name becomes the default and supplies the fallback
			// audio bitrate. A later entry whose name matches the audio stream name replaces the
			// default name but not the bitrate. Example: "300000"→a, "800000"→b with audio name b
			// gives default b and bitrate 300000.
			for(String bitrate:livePlaylist.getBitrates())
			{
				// Integer.parseInt throws on a non-numeric key, which sends control to the outer
				// catch and makes the whole manifest "".
				int bandwidth = Integer.parseInt(bitrate);
				SmoothStreamingLivePlaylistEntry bitratesPlaylistEntry = livePlaylist.get(bitrate);
				bitratePlaylistName = bitratesPlaylistEntry.getStreamName();
				if (bitratePlaylistName == null)
					continue;
				if (defaultStreamPlaylistName == null)
				{
					defaultStreamPlaylistName = bitratePlaylistName;
					audioBitrateForPlaylist = bandwidth;
				}
				if (bitratePlaylistName.equals(audioPlaylistName))
					defaultStreamPlaylistName = bitratePlaylistName;
			}
			
			// find the best stream version manager
			IDvrStreamManager SMAudioManifestManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, defaultStreamPlaylistName, true);
			if (SMAudioManifestManager == null)
			{
				// A missing manager only logs a warning. audioManifestStore then stays null and
				// may be filled by the first store with audio in the loop below.
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-51 - -54, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), defaultStreamPlaylistName));
			}
			else
			{
				String streamVersion = determineStreamVersion(SMAudioManifestManager, defaultStreamPlaylistName);
				audioManifestStore = SMAudioManifestManager.getStreamStore(streamVersion);
				if (audioManifestStore == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(47 * 51, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), defaultStreamPlaylistName, streamVersion));
			}
			
			// Holds only the bitrates whose store was resolved. Its size becomes the track count
			// declared in the video stream index, even for stores that later turn out to have no
			// entries.
			HashMap<String, IDvrStreamStore> storeMap = new HashMap<String, IDvrStreamStore>();

			// get all the storeManifest objects for each bitrate entry
			boolean liveStream = true;

			List<String> sortedPlaylistBitrates = livePlaylist.getBitrates();
		
			// The video stores are resolved in the same order as getBitrates. liveStream stays
			// true only if every resolved store is live.
			for(String sortedBitrate:sortedPlaylistBitrates)
			{
				SmoothStreamingLivePlaylistEntry storeEntry = livePlaylist.get(sortedBitrate);
				IDvrStreamStore dvrStreamStore = null;
				bitratePlaylistName = storeEntry.getStreamName();
				// find the best stream version manager for mbr playlist
				IDvrStreamManager SMManifestManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, bitratePlaylistName, true);
				if (SMManifestManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 32 + 63), logPrefix, appInstance == null?"":appInstance.getContextStr(), bitratePlaylistName));
				}
				else
				{
					String streamVersion = determineStreamVersion(SMManifestManager, bitratePlaylistName);
					dvrStreamStore = SMManifestManager.getStreamStore(streamVersion);
					if (dvrStreamStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-48 - 23, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), bitratePlaylistName, streamVersion));
					}
					else
					{
						storeMap.put(sortedBitrate, dvrStreamStore);
						
						if (!dvrStreamStore.isLive())
							liveStream = false;
					
						// The audio fallback is taken from the first resolved store that has
						// audio, in bitrate order, when the named audio stream could not be
						// resolved.
						if (audioManifestStore == null && dvrStreamStore.hasAudio())
							audioManifestStore = dvrStreamStore;	// take the audio from the first valid manifest
					}
				}
			}

			if (playlistRequest != null)
				liveStream = liveStream && playlistRequest.isLiveRequest();	// if public request is VOD then always format it as VOD
			
			// The parameter isLive only chooses how the audio bitrate is determined, while
			// liveStream, which combines store and request liveness, chooses the header format.
			long timeScale = 10000000L;
			long storeVideoDVRWindowDuration = 0;
			long playlistDuration = 0;
			String audioTrackItems = "";
			
			// build the audio track from the selected store
			if (audioManifestStore != null && audioManifestStore.hasAudio())
			{
				List<DvrManifestEntry> playlistEntries;
				IDvrManifest initialManifest = audioManifestStore.getManifest();
				// The request is converted with this store's own time map, so each store's start
				// time is expressed on its own timeline before the codec lookup.
				DvrPlaylistRequest audioPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(initialManifest.getTimeMap(), playlistRequest);				
				DvrManifestCodecEntry audioManifestEntry = initialManifest.getCodecEntryForTime(audioPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry smCodecEntry = null;
				if(audioManifestEntry != null && audioManifestEntry instanceof DvrManifestCodecEntry)smCodecEntry = audioManifestEntry;
			
				// The look-ahead count comes from whichever store reaches this check first: the
				// audio store if there is one, otherwise the first video store processed in the
				// loop below.
				if(minimumChunksInDVR == -1)
					minimumChunksInDVR = audioManifestStore.getDvrManager().getMinimumAvailableChunks();
				
				playlistEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, audioManifestStore, audioPlaylistRequest, false);
				if (playlistEntries == null || playlistEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 505 / 139), logPrefix, audioManifestStore.getContextStr()));
				}
				else
				{
					// In VOD mode the declared audio bitrate is the playlist's positive entry
					// audio bitrate, or else its parsed audio bitrate string, or else the fallback
					// chosen while scanning the bitrates.
					if (!isLive)
					{
						if(livePlaylist.getEntryBitrateAudio() > 0)
							audioBitrateForPlaylist = livePlaylist.getEntryBitrateAudio();
						else if(livePlaylist.getAudioBitrate() != null)
							audioBitrateForPlaylist = Integer.parseInt(livePlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry playlistAlignedEntry = null;
					if (mbrAlignment != null)
						playlistAlignedEntry = mbrAlignment.get(audioManifestStore.getStreamName());	// lookup by stream name

					List<DvrMbrShiftedEntry> chunkList = dvrEntriesToShiftedEntries(httpApplicationContext, audioManifestStore, playlistEntries, playlistRequest, playlistAlignedEntry);
					int audioEntryBitrateForPlaylist = audioBitrateForPlaylist;
					// In live mode the bitrate is calculated from the entries, and the VOD
					// fallback value is used only when that result is not positive.
					if (isLive)
					{ 
						audioEntryBitrateForPlaylist = calcBitrate(playlistEntries);
						if(audioEntryBitrateForPlaylist <= 0)
							audioEntryBitrateForPlaylist = audioBitrateForPlaylist;
					}
					audioTrackItems = buildAudioPlaylist(audioManifestStore, sctx, chunkList, smCodecEntry, audioEntryBitrateForPlaylist, playlistAlignedEntry);
				}
			}
			
			String protectionHeader = "";
			// The value -1 marks that no first chunk index has been recorded yet. Only the first
			// store that yields a non-empty chunk list sets it, and that store also updates the
			// session.
			long firstKeyframe = -1;
			int currentQuality = 0;
			StringBuffer videoTrackItems = new StringBuffer();
			StringBuffer videoQualityIndex = new StringBuffer();
			// Walks the same sorted bitrates. Bitrates without a resolved store are logged and
			// skipped.
			for(String playlistBandwidth:sortedPlaylistBitrates)
			{
				int bandwidth = Integer.parseInt(playlistBandwidth);
				IDvrStreamStore dvrStream = storeMap.get(playlistBandwidth);
				if (dvrStream == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(402 / 66, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), playlistBandwidth));
					continue;
				}

				if(minimumChunksInDVR  == -1)
					minimumChunksInDVR = dvrStream.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest initialManifest = dvrStream.getManifest();
				DvrPlaylistRequest mbrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(initialManifest.getTimeMap(), playlistRequest);				
		
				List<DvrManifestEntry> playlistEntries;

				playlistEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, dvrStream, mbrPlaylistRequest, false);
				DvrManifestCodecEntry codecEntry = initialManifest.getCodecEntryForTime(mbrPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry smCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)smCodecEntry = codecEntry;
				
				// Stores with no entries add no quality level and do not advance currentQuality,
				// so quality indices stay contiguous. Example: empty 300000, then 800000 and
				// 1500000, gives indices 0 and 1.
				if (playlistEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry playlistAlignedEntry = null;
					if (mbrAlignment != null)
						playlistAlignedEntry = mbrAlignment.get(dvrStream.getStreamName());	// lookup by stream name

					List<DvrMbrShiftedEntry> chunkList = dvrEntriesToShiftedEntries(httpApplicationContext, dvrStream, playlistEntries, playlistRequest, playlistAlignedEntry);
					
					if(firstKeyframe == -1 && !CollectionUtils.isEmpty(chunkList))
					{
						firstKeyframe = getFirstChunkIndex(chunkList);
						sessionInfo.setFirstChunkIndex(firstKeyframe);
					}
					
					// the first usable store supplies the stream index, durations and chunk timeline
					if (videoQualityIndex.length() == 0)
					{
						// The protection header, the stream index, the duration, the DVR window
						// and the shared timeline are all taken from this first store. Later
						// bitrates contribute only their quality level.
						protectionHeader = getProtectionHeader(httpApplicationContext, dvrStream, chunkList);
						
						videoQualityIndex.append(buildVideoStreamIndex(dvrStream, storeMap.size(), chunkList, smCodecEntry));
						videoQualityIndex.append("\n");
						playlistDuration = calculateDuration(chunkList);
						storeVideoDVRWindowDuration = determineDvrWindowDuration(dvrStream.getDvrStorageWindowSeconds());
						videoTrackItems.append(buildChunkTimeline(sctx, chunkList));
					}
					
					videoQualityIndex.append(buildVideoQualityLevel(sctx, currentQuality++, chunkList, smCodecEntry, bandwidth));
					videoQualityIndex.append("\n");
				}
			}
			
			// The timeline and the closing text of the video stream index are added after all
			// quality levels, so they follow the last level in the output.
			if (!StringUtils.isEmpty(videoTrackItems.toString()))
			{
				videoQualityIndex.append(videoTrackItems);
				videoQualityIndex.append(Base64.valueOf("", 9 * 21));
				videoQualityIndex.append("\n");
			}
			
			// Both values stay 0 when no video store produced entries, so the header then declares
			// a zero duration or window.
			long playlistDurationTime = (playlistDuration * 10000);
			long dvrDurationTime = (storeVideoDVRWindowDuration * 10000);
			if (liveStream)
			{
				String audioPlaceholder = sctx.audioEnabled ? FileChunk.getChars(49 - 13, "") : Base64.valueOf("", 45 * 7);
				String videoPlaceholder = sctx.videoEnabled ? FileChunk.getChars(984 / 185, "") : FileChunk.getChars(37 * 13, "");
				finalPlaylistResponse.append(String.format(Base64.valueOf("", 45 * 3), sctx.smoothMajorVersion, sctx.smoothMinorVersion, timeScale, videoPlaceholder, audioPlaceholder));
				// If no audio or video store was processed, minimumChunksInDVR is still -1 and
				// this writes -2.
				finalPlaylistResponse.append(String.format(Base64.valueOf("", 642 / 129), minimumChunksInDVR - 1, dvrDurationTime));
			}
			else
			{
				String audioPlaceholder = sctx.useSegmentTimes ? FileChunk.getChars(-12 - 28, "") : FileChunk.getChars(63 * 63, "");
				String videoPlaceholder = sctx.useLiveTimeline ? Base64.valueOf("", 88 + 55) : FileChunk.getChars(-7 - 46, "");
				finalPlaylistResponse.append(String.format(Base64.valueOf("", 1372 / 242), sctx.smoothMajorVersion, sctx.smoothMinorVersion, timeScale, videoPlaceholder, audioPlaceholder));
				finalPlaylistResponse.append(String.format(FileChunk.getChars(9 * 63, ""), sctx.useTrackInfo ? playlistDurationTime : 0L));
			}
			finalPlaylistResponse.append("\n");

			// Output order is: header, audio track, video stream index with its levels and
			// timeline, protection header, closing text.
			finalPlaylistResponse.append(audioTrackItems);
			finalPlaylistResponse.append(videoQualityIndex);
			
			if (!StringUtils.isEmpty(protectionHeader))
				finalPlaylistResponse.append(protectionHeader);
			
			finalPlaylistResponse.append(Base64.valueOf("", 22 - -53));

			if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(9 - 29, ""), logPrefix, finalPlaylistResponse.toString()));
	
			return finalPlaylistResponse.toString();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(948 / 213, ""), logPrefix, uri), ex);
			ex.printStackTrace();
		}

		return "";
	}
	
	/**
	 * Emits a complete audio stream element: a header with the clip count, then quality level 0,
	 * then the timeline and closing text. An empty chunk list returns "". The track name wraps the
	 * store's random string in fixed text.
	 */
	private final String buildAudioPlaylist(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth sctx, List<DvrMbrShiftedEntry> chunkList, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignedEntry)
	{
		StringBuffer audioTrackItems = new StringBuffer();
		int totalClips = chunkList.size();
		String storeRandomStr = getStoreRandomString(dvrStreamStore);
		if (totalClips > 0)
		{
			String audioTrackName = FileChunk.getChars(-29 - -45, "") + storeRandomStr + Base64.valueOf("", -20 - -18);
			audioTrackItems.append(String.format(FileChunk.getChars(250 / 63, ""), totalClips, 1, audioTrackName)).append("\n");
			audioTrackItems.append(buildAudioStreamIndex(sctx, 0, chunkList, codecEntry, bitrate)).append("\n");
			audioTrackItems.append(buildChunkTimeline(sctx, chunkList)).append(Base64.valueOf("", 1289 / 224)).append("\n");
		}
		return audioTrackItems.toString();
	}

	/**
	 * Returns the index of the first shifted entry. Callers must pass a non-empty list, because
	 * get(0) throws on an empty one.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> chunkList)
	{
		DvrMbrShiftedEntry shiftedEntry = chunkList.get(0);
		return shiftedEntry.index;
	}

	/**
	 * Formats the audio quality level from the codec entry: bitrate, sampling rate, channel count
	 * and the codec config as hex. AAC and MP3 get their own codec id and audio type text; any
	 * other codec keeps the defaults set just above.
	 */
	private final String buildAudioStreamIndex(DvrPlayerAdapterContextSmooth sctx, int index, List<DvrMbrShiftedEntry> chunkList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String protectionStatus = "";
		MediaCodecInfoAudio audioCodecInfo = codecEntry.getAudioCodec();
		int audioCodecId = audioCodecInfo.getCodecId();
		int samplingRate = audioCodecInfo.getAudioSampleFrequency();
		String codecHexEncoded = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());
		
		String playerCodecId = FileChunk.getChars(-58 - -57, "");
		String audioType = Base64.valueOf("", 40 - 42);
		
		if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
		{
			playerCodecId = Base64.valueOf("", -52 - 5);
			audioType = FileChunk.getChars(15 + 15, "");
		}
		else if (audioCodecId == IVHost.CODEC_AUDIO_MP3)
		{
			playerCodecId = FileChunk.getChars(20 - 2, "");
			audioType = FileChunk.getChars(31 * 37, "");
		}
		
		String trackIndex = String.format(FileChunk.getChars(1208 / 188, ""), index, bitrate, playerCodecId, samplingRate, audioCodecInfo.getAudioChannels(), audioType, codecHexEncoded);
		return trackIndex + FileChunk.getChars(63 * 9, "");
	}
	
	/**
	 * Emits a complete single-track video stream element: a header with the chunk count and the
	 * width and height given twice, then quality level 0, then the timeline and closing text. An
	 * empty list returns "".
	 */
	private final String buildVideoPlaylist(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth sctx, List<DvrMbrShiftedEntry> chunkList, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignedEntry)
	{
		StringBuffer videoTrackItems = new StringBuffer();	
		
		int totalClips = chunkList.size();
		String storeRandomStr = getStoreRandomString(dvrStreamStore);
			
		if (totalClips > 0)
		{
			int trackNumber = 0;
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			String extTrackName = FileChunk.getChars(14 - -42, "") + storeRandomStr + Base64.valueOf("", 899 / 188);
			videoTrackItems.append(String.format(Base64.valueOf("", 74 + 117), chunkList.size(), 1, videoWidth, videoHeight, videoWidth, videoHeight, extTrackName)).append("\n");
			videoTrackItems.append(buildVideoQualityLevel(sctx, trackNumber, chunkList, codecEntry, bitrate)).append("\n");
			videoTrackItems.append(buildChunkTimeline(sctx, chunkList)).append(Base64.valueOf("", 4 - -1)).append("\n");
		}
		
		return videoTrackItems.toString();
	}

	/**
	 * Emits only the opening of a video stream element. trackListCount is the number of quality
	 * levels declared. The caller must append the levels, the timeline and the closing text.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, int trackListCount, List<DvrMbrShiftedEntry> chunkList, DvrManifestCodecEntry codecEntry)
	{
		String videoIndex = ""; 
		int totalClips = chunkList.size();
		String storeRandomStr = getStoreRandomString(dvrStreamStore);
		
		if (totalClips > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			String extTrackName = FileChunk.getChars(811 / 192, "") + storeRandomStr + FileChunk.getChars(1146 / 170, "");
			videoIndex = String.format(Base64.valueOf("", 31 * 17),  totalClips, trackListCount, videoWidth, videoHeight, videoWidth, videoHeight, extTrackName);
		}
		
		return videoIndex;
	}
	
	/**
	 * Formats one video quality level with index, bitrate, fourcc (taken from sctx.h264CodecId)
	 * and dimensions. An empty or null chunk list returns "". When the codec config cannot be
	 * split into parts, the private-data field is left empty.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth sctx, int currentQuality, List<DvrMbrShiftedEntry> chunkList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String videoQuality = ""; 
		if(CollectionUtils.isEmpty(chunkList))
			return videoQuality;
		if(chunkList.size() > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			
			byte[] codecConfigs = videoCodecInfo.getCodecConfig();
			String codecPrivateDataEncoded = "";
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfigs, 0, codecConfigs.length);		// must break out SPS and PPS data before generating PrivateData field	
			
			if (parts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(parts);
				codecPrivateDataEncoded = FileChunk.getChars(43 * 47, "") + BufferUtils.encodeHexString(privateData) + "";
			}
			
			String fourcc = sctx.h264CodecId;
			String trackQualityIndex = String.format(FileChunk.getChars(13 * 19, ""), currentQuality, bitrate, fourcc, videoWidth, videoHeight, codecPrivateDataEncoded);
			videoQuality = trackQualityIndex + Base64.valueOf("", 33 * 5);
		}
		
		return videoQuality;
	}

	/**
	 * Writes one timeline line per chunk, with start × 10000. Example: chunks [0,2000] and
	 * [2000,4000] give starts 0 and 20,000,000, and unless playReadyDecrypt is set only the second
	 * line carries a duration, 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth sctx, List<DvrMbrShiftedEntry> chunkList)
	{
		StringBuffer chunkTimeline = new StringBuffer();
		for (int i = 0; i < chunkList.size(); i++)
		{
			DvrMbrShiftedEntry recEntry = chunkList.get(i);
			
			// the duration is always written for the last chunk
			String chunkDuration = "";
			// When playReadyDecrypt is set, every chunk carries its own duration, not just the
			// last one.
			if (sctx.playReadyDecrypt || (i + 1) == chunkList.size())
				chunkDuration = String.format(FileChunk.getChars(-95 + 106, ""), (recEntry.stop - recEntry.start) * 10000);
			
			String previousChunkEndTime = "";
			long startTime = recEntry.start * 10000;
			chunkTimeline.append(String.format(FileChunk.getChars(99 - 48, ""), startTime, chunkDuration)).append("\n");
		}		
		return chunkTimeline.toString();
	}

	/**
	 * A new context is built for each request from the current DVR properties, so flag changes
	 * take effect on the next manifest.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpApplicationContext)
	{
		WMSProperties wmsProperties = getDvrProperties(httpApplicationContext);
		return new DvrPlayerAdapterContextSmooth(wmsProperties, httpApplicationContext);
	}

	/**
	 * Serves one chunk for a playlist index. The alignment maps the index to an actual store, a
	 * store index and a time delta. The chunk is then loaded, optionally PlayReady-encrypted,
	 * rewritten with the delta and read-ahead times, and returned as one fragment. mbrAlignment
	 * must be non-null. The method returns null when the mapping, the actual store, the chunk or
	 * its entry is missing, or when encryptor setup fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, int streamType, long lowestStoreMediaIndex, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean dvrDebug = isDebug(httpApplicationContext);
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(246 / 74, ""), logPrefix, dvrStreamStore.getContextStr(), streamType, lowestStoreMediaIndex));
		
		PacketFragmentList resultFrags = null;
		DvrChunk dvrChunk = null;
		
		DvrMbrAlignedEntry playlistAlignedEntry = null;
		long playlistDelta = 0;
		playlistAlignedEntry = mbrAlignment.getAlignedEntryByIndex(dvrStreamStore, lowestStoreMediaIndex);
		
		if (playlistAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(82 - 77, ""), logPrefix, lowestStoreMediaIndex, dvrStreamStore.getStreamName()));
			return resultFrags;
		}
		if (playlistAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(60 - 48, ""), logPrefix, lowestStoreMediaIndex, dvrStreamStore.getStreamName(), playlistAlignedEntry.actualStore));
			return resultFrags;
		}
		
		// One less than the store's minimum chunk count. Read-ahead rewriting happens only when
		// this is positive.
		int readAheadClips = getChunkLookback(dvrStreamStore);

		// The store index is narrowed to int for both lookups.
		dvrChunk = playlistAlignedEntry.actualStore.getDvrChunkByIndex(streamType, (int) playlistAlignedEntry.actualStoreIndex);
		DvrManifestEntry entry = playlistAlignedEntry.actualStore.getManifest().getRecordedEntryByIndex(streamType, (int) playlistAlignedEntry.actualStoreIndex);
		// The delta shifts this chunk's timestamps. Each read-ahead entry is shifted by its own
		// aligned delta instead.
		playlistDelta = playlistAlignedEntry.delta;

		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 107 + 9), logPrefix, dvrStreamStore.getContextStr(), entry, dvrChunk));

		if (dvrChunk != null && entry != null)
		{
			// Chunks whose header version is below 3 have their codec config packets stripped in
			// place before any encryption or rewriting.
			if(getChunkHeader(dvrChunk).version < 3)DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			
			// Only DvrManifestChunkEntry carries encryption info. Any other entry type leaves the
			// chunk unencrypted.
			DvrEncryptionInfoHolder encryptionHash = null;
			if(entry instanceof DvrManifestChunkEntry)
				encryptionHash = ((DvrManifestChunkEntry)entry).getEncryptions();
			
			PlayReadyEncryptor playReadyEncryptor = null;
			encryptorLock = new Object();
			PlayReadyKeyInfo playReadyKeyInfo = null;
			if (encryptionHash != null && !encryptionHash.isEmpty())
			{
				// A key that is not a PlayReadyKeyInfo is logged and discarded, so the null cast
				// below yields no encryptor.
				IDvrEncryptionInfo encryptionKey = encryptionHash.getEncryption(2);
				if (encryptionKey != null && !(encryptionKey instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 524 / 100), logPrefix, encryptionKey));
					encryptionKey = null;
				}
				playReadyKeyInfo = (PlayReadyKeyInfo)encryptionKey;
				
				if(playReadyKeyInfo != null)
				{
					synchronized(encryptorLock)
					{
						try
						{
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playReadyKeyInfo);
						}
						catch(Exception ex)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 17 * 41), logPrefix, dvrStreamStore.getContextStr(), lowestStoreMediaIndex, playReadyKeyInfo, ex.getMessage(), entry), ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
							// An encryptor that fails to initialise aborts the whole request with
							// null rather than returning the chunk.
							return null;
						}
					}
				}
			}		
			
			// Each raw packet is encrypted as audio or video according to streamType; packets of
			// any other stream type are skipped. The returned fragments collect into resultFrags,
			// which becomes the new data payload, while sampleData gathers the per-sample records
			// for the PlayReady atom. flush closes the sample data once all packets are added.
			if(playReadyEncryptor != null)
			{
				PlayReadySampleData sampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					try
					{
						resultFrags = new PacketFragmentList();
						List<byte[]> rawPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] rawPacket : rawPackets)
						{
							int totalSize = rawPacket.length;
							PlayReadyEncryptionResult sampleEncryptionResult = null;
							if (streamType == IVHost.CONTENTTYPE_AUDIO)
								sampleEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPacket, 0, totalSize);
							else if (streamType == IVHost.CONTENTTYPE_VIDEO)
								sampleEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPacket, 0, totalSize, dvrSmoothPlayReadyH264ClearSize);
							if (sampleEncryptionResult != null)
							{
								resultFrags.addPacketFragments(sampleEncryptionResult.getFragments());
								sampleData.add(sampleEncryptionResult);
							}
						}
						sampleData.flush();
					}
					catch (Exception ex)
					{
						// Setting sampleData to null skips addPlayReadyProtection, so dvrChunk
						// continues as it was loaded.
						sampleData = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 44 - 28), logPrefix, dvrStreamStore.getContextStr(), lowestStoreMediaIndex, playReadyEncryptor, ex.getMessage(), entry), ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
					}
				}
				
				if (sampleData != null)
				{
					try
					{
						// On success dvrChunk becomes a protected copy. If this throws, dvrChunk
						// keeps its previous value and processing continues.
						dvrChunk = addPlayReadyProtection(dvrChunk, playReadyEncryptor.getKeyInfo(), sampleData, resultFrags);				
					}
					catch (Exception ex)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 1137 / 169), logPrefix, dvrStreamStore.getContextStr(), lowestStoreMediaIndex, playReadyEncryptor, ex.getMessage(), entry), ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
					}
				}
			}
			
			// Looks up the playlist indices after the requested one. Example: index 10 with a
			// look-ahead of 2 checks 11 and 12. Indices without an alignment entry are logged and
			// skipped, and those without an actual store are skipped silently. Each read-ahead
			// entry must be a DvrManifestChunkEntry for the cast to succeed.
			if (dvrChunk != null && readAheadClips > 0)
			{
				List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
				for(int i = 1; i <= readAheadClips; i++)
				{
					playlistAlignedEntry = mbrAlignment.getAlignedEntryByIndex(dvrStreamStore, lowestStoreMediaIndex + i);
					if (playlistAlignedEntry == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 58 + 64), logPrefix, dvrStreamStore.getContextStr(), lowestStoreMediaIndex + i));
						continue;
					}
					if (playlistAlignedEntry.actualStore == null)
						continue;
					
					DvrManifestChunkEntry aheadEntry = (DvrManifestChunkEntry)playlistAlignedEntry.actualStore.getRecordedEntryByIndex(streamType, (int)playlistAlignedEntry.actualStoreIndex);
					if (aheadEntry != null)
					{
						long entryStart = aheadEntry.getStartTimecode();
						long entryDuration = aheadEntry.getStopTimecode() - entryStart;
						readAheadEntries.add(new DvrStartDuration(entryStart + playlistAlignedEntry.delta, entryDuration));
					}
				}
				// The rewrite also stamps the requested playlist index into the chunk and adds
				// this chunk's own delta to its time value.
				dvrChunk = rewriteChunkWithTimes(streamType, dvrStreamStore.isLive(), (int) lowestStoreMediaIndex, dvrChunk, playlistDelta, readAheadEntries);				
			}
			
			// The whole rewritten chunk is serialized into a single fragment, replacing the list
			// of encrypted fragments built above.
			if (dvrChunk != null)
			{
				byte[] chunkData = dvrChunk.getBytes();
				resultFrags = new PacketFragmentList();
				resultFrags.addPacketFragment(new PacketFragment(chunkData));
			}
		}
		
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(21 * 37, ""), logPrefix, dvrStreamStore.getContextStr(), resultFrags == null ? -1 : resultFrags.size(), dvrChunk));

		return resultFrags;
	}

	/**
	 * Serves the chunk near a given start time from one store, with no multi-bitrate alignment and
	 * no time shift. It applies the same stripping and PlayReady steps as the index-based method.
	 * Read-ahead times come from the store's following entries, and the chunk is rewritten without
	 * touching its index or time atoms. It returns null for a null store or a failed encryptor
	 * setup.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, int streamType, long startTime)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean dvrDebug = isDebug(httpApplicationContext);
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-27 - 40, ""), logPrefix, dvrStreamStore.getContextStr(), streamType, startTime));
		
		PacketFragmentList resultFrags = null;
		DvrChunk recordedChunk = null;
		DvrManifestEntry recordedEntry = null;
		if (dvrStreamStore != null)
		{
			int readAheadClips = getChunkLookback(dvrStreamStore);

			// The chunk is found within nearTimeTolerance of startTime, but the manifest entry is
			// looked up by exact time key. The two lookups can therefore disagree, and both must
			// succeed for encryption to run.
			recordedChunk = dvrStreamStore.getDvrChunkNearTime(streamType, startTime, nearTimeTolerance);
			recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(streamType, startTime);
			if (recordedChunk == null && startTime == 1)	// nothing found at time 1, fall back to time 0
			{
				recordedChunk = dvrStreamStore.getDvrChunkNearTime(streamType, 0, nearTimeTolerance);
				recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(streamType, 0);
			}
		
			if (recordedChunk != null && recordedEntry != null)
			{
				// Same stripping rule as the index path: header versions below 3 lose their codec
				// config packets in place.
				if(getChunkHeader(recordedChunk).version < 3)DvrChunkToAMFPacketParser.stripCodecConfigPackets(recordedChunk);
				
				DvrEncryptionInfoHolder encryptionHash = null;
				if(recordedEntry instanceof DvrManifestChunkEntry)
					encryptionHash = ((DvrManifestChunkEntry)recordedEntry).getEncryptions();
				
				PlayReadyEncryptor playReadyEncryptor = null;
				encryptorLock = new Object();
				PlayReadyKeyInfo playReadyKeyInfo = null;
				if (encryptionHash != null && !encryptionHash.isEmpty())
				{
					IDvrEncryptionInfo encryptionKey = encryptionHash.getEncryption(2);
					if (encryptionKey != null && !(encryptionKey instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(15 - 44, ""), logPrefix, encryptionKey));
						encryptionKey = null;
					}
					playReadyKeyInfo = (PlayReadyKeyInfo)encryptionKey;
					
					if(playReadyKeyInfo != null)
					{
						synchronized(encryptorLock)
						{
							try
							{
								playReadyEncryptor = new PlayReadyEncryptor();
								playReadyEncryptor.init(playReadyKeyInfo);
							}
							catch(Exception ex)
							{
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 60 - 16), logPrefix, dvrStreamStore.getContextStr(), startTime, playReadyKeyInfo, ex.getMessage(), recordedEntry), ex);
									encryptionErrorCount++;
									ex.printStackTrace();
								}
								return null;
							}
						}
					}
				}		
				
				if(playReadyEncryptor != null)
				{
					PlayReadySampleData sampleData = new PlayReadySampleData();
					synchronized(encryptorLock)
					{
						try
						{
							resultFrags = new PacketFragmentList();
							List<byte[]> rawPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(recordedChunk);
							for (byte[] rawPacket : rawPackets)
							{
								int totalSize = rawPacket.length;
								PlayReadyEncryptionResult sampleEncryptionResult = null;
								if (streamType == IVHost.CONTENTTYPE_AUDIO)
									sampleEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawPacket, 0, totalSize);
								else if (streamType == IVHost.CONTENTTYPE_VIDEO)
									sampleEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawPacket, 0, totalSize, dvrSmoothPlayReadyH264ClearSize);
								if (sampleEncryptionResult != null)
								{
									resultFrags.addPacketFragments(sampleEncryptionResult.getFragments());
									sampleData.add(sampleEncryptionResult);
								}
							}
							sampleData.flush();
						}
						catch (Exception ex)
						{
							sampleData = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 61 * 21), logPrefix, dvrStreamStore.getContextStr(), startTime, playReadyEncryptor, ex.getMessage(), recordedEntry), ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
						}
					}
					
					if (sampleData != null)
					{
						try
						{
							recordedChunk = addPlayReadyProtection(recordedChunk, playReadyEncryptor.getKeyInfo(), sampleData, resultFrags);				
						}
						catch (Exception ex)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(807 / 196, ""), logPrefix, dvrStreamStore.getContextStr(), startTime, playReadyEncryptor, ex.getMessage(), recordedEntry), ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
						}
					}
				}
			}
			
			// This runs even when the manifest entry was not found, as long as a chunk was. With
			// no read-ahead, or fewer than two returned entries, the chunk is not rewritten and
			// keeps its DVR header and codec atoms.
			if (recordedChunk != null && readAheadClips > 0)
			{
				// Asks for one more entry than the look-ahead because the first result is the
				// current chunk. Example: a look-ahead of 2 requests up to 3 entries and keeps the
				// last 2.
				List<DvrManifestEntry> readAheadEntries = dvrStreamStore.getRecordedEntriesWithLimit(streamType, startTime, readAheadClips + 1);
				if (readAheadEntries.size() > 1)
				{
					// skip the first entry, it is the chunk being returned rather than a read ahead
					List<DvrManifestEntry> readAheadList = readAheadEntries.subList(1, readAheadEntries.size());
					
					List<DvrStartDuration> readAheadSDList = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry aheadEntry: readAheadList)
					{
						long entryStart = aheadEntry.getStartTimecode();
						long entryDuration = aheadEntry.getStopTimecode() - entryStart;
						readAheadSDList.add(new DvrStartDuration(entryStart, entryDuration));
					}
					
					recordedChunk = rewriteChunkReadAhead(streamType, dvrStreamStore.isLive(), recordedChunk, readAheadSDList);
				}
			}
			
			if (recordedChunk != null)
			{
				byte[] data = recordedChunk.getBytes();
				resultFrags = new PacketFragmentList();
				resultFrags.addPacketFragment(new PacketFragment(data));
			}
		}
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(52 - 14, ""), logPrefix, dvrStreamStore.getContextStr(), resultFrags == null ? -1 : resultFrags.size(), recordedChunk));

		return resultFrags;
	}
	
	/**
	 * Holds a start time and a duration in store units for one read-ahead chunk.
	 * buildReadAheadAtom scales both by 10000. It is a non-static inner class, so every instance
	 * is tied to an adapter.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.valueOf("", 28 - -54), startTime, duration);
		}
	}
	
	/**
	 * Works on a deep copy of the chunk, so the stored chunk is never changed. It parses the atom
	 * tree, removes the DVR header and codec info atoms (matched by the DvrChunkCreator GUIDs),
	 * stamps the store index and adds the time offset. Live output gets its read-ahead atom
	 * refilled, while VOD output has it removed. The tree is then serialized back.
	 */
	private final DvrChunk rewriteChunkWithTimes(int streamType, boolean isLive, int storeIndex, DvrChunk dvrChunk, long additionalTime, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] chunkData = newChunk.getBytes();
		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(chunkData);
		IAtom containerAtom = atomRoot.getAtom(Base64.valueOf("", 29 * 63));
		
		// remove the DVR header and codec info atoms
		containerAtom.removeAtom(FileChunk.getChars(38 + 31, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(FileChunk.getChars(-41 - -64, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom readAheadTimes;
		IAtom indexAtom = containerAtom.getAtom(Base64.valueOf("", 7 * 17));
		if (indexAtom != null)
		{
			// write the store index at offset 4
			byte[] indexData = indexAtom.getData();
			// Overwrites 4 bytes starting at offset 4 of the index atom's data; the byte order is
			// whatever BufferUtils.intToByteArray writes.
			BufferUtils.intToByteArray(storeIndex, indexData, 4, 4);
			indexAtom.setData(indexData);
		}
		
		IAtom innerAtom = containerAtom.getAtom(FileChunk.getChars(17 * 43, ""));	
		
		// A zero delta leaves the duration-GUID atom untouched.
		if (additionalTime != 0)
		{
			IAtom durationAtom = innerAtom.getAtom(Base64.valueOf("", -56 - 61), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] durationData = durationAtom.getData();					
				// the offset is added in 100ns ticks
				long timecodeOffsetMillis = BufferUtils.byteArrayToLong(durationData, 20, 8) + (additionalTime * 10000L);
				BufferUtils.longToByteArray(timecodeOffsetMillis, durationData, 20, 8);
				durationAtom.setData(durationData);
			}
		}
		
		// A live chunk without a read-ahead atom gets none added. Only an existing atom's data is
		// replaced.
		if (isLive)
		{
			readAheadTimes = innerAtom.getAtom(Base64.valueOf("", -16 - 16), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadTimes != null)
			{
				byte[] readAheadData = buildReadAheadAtom(readAheadEntries);
				readAheadTimes.setData(readAheadData);
			}
		}
		else
			innerAtom.removeAtom(Base64.valueOf("", -7 + 29), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

		// Write out all new elements
		chunkData = (new AtomTreeToBytes()).toBytes(atomRoot);
		
		newChunk.setBytes(chunkData);
		return newChunk;
	}

	/**
	 * Like rewriteChunkWithTimes but with no index or time changes. It also removes the DVR header
	 * and codec atoms and sets or removes the read-ahead atom. A chunk with no bytes is returned
	 * as an unparsed copy.
	 */
	private final DvrChunk rewriteChunkReadAhead(int streamType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		IAtom readAheadTimes;
		byte[] chunkData = newChunk.getBytes();
		if (chunkData.length == 0)
			return newChunk;
		
		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(chunkData);				
		IAtom containerAtom = atomRoot.getAtom(Base64.valueOf("", -66 - 7));
		
		// remove the DVR header and codec info atoms
		containerAtom.removeAtom(Base64.valueOf("", 42 - -51), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(FileChunk.getChars(39 * 49, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom innerAtom = containerAtom.getAtom(FileChunk.getChars(1183 / 200, ""));	
		if (isLive)
		{
			readAheadTimes = innerAtom.getAtom(Base64.valueOf("", 942 / 231), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadTimes != null)
			{
				byte[] readAheadData = buildReadAheadAtom(readAheadEntries);
				readAheadTimes.setData(readAheadData);
			}
		}
		else
			innerAtom.removeAtom(Base64.valueOf("", 1232 / 218), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

		// Write out all new elements
		chunkData = (new AtomTreeToBytes()).toBytes(atomRoot);
		
		newChunk.setBytes(chunkData);
		return newChunk;
	}

	/**
	 * Builds the protected chunk from a deep copy. It replaces the top-level data atom's payload
	 * with the fragment bytes and adds the PlayReady atom inside a container two levels down. The
	 * copy's bytes are rewritten only when that atom was built; otherwise the data change stays in
	 * the discarded tree and the copy keeps the original bytes. Exceptions propagate to the
	 * caller, which logs them.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList clearSampleFragList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] chunkData = newChunk.getBytes();
		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(chunkData);				
		IAtom containerAtom = atomRoot.getAtom(FileChunk.getChars(-10 - -13, "")).getAtom(Base64.valueOf("", 43 - 63));
		IAtom dataAtom = atomRoot.getAtom(Base64.valueOf("", 21 * 19));
		
		dataAtom.setData(clearSampleFragList.toByteArray());
		
		IAtom sampleEnc = buildPlayReadyAtom(sampleData);
		if (sampleEnc != null)
		{
			containerAtom.addAtom(sampleEnc);
			chunkData = (new AtomTreeToBytes()).toBytes(atomRoot);
			newChunk.setBytes(chunkData);
		}
		
		return newChunk;
	}
	
	/**
	 * Sizes a buffer of 29 + 16 bytes per entry, scales starts and durations by 10000, and has
	 * MP4FragmentWriter write a complete read-ahead atom. The returned data omits the first 8
	 * bytes. Example: 2 entries give a 61-byte buffer and a 53-byte result; no entries give 29 and
	 * 21.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadEntries)
	{
		byte[] readAheadAtom = null;
		int clipCount = readAheadEntries.size();
		readAheadAtom = new byte[29 + (clipCount << 4)];	
		MP4FragmentWriterContext contextInfo = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaContent = new MP4FragmentWriterMedia();

		mediaContent.readAheadStartTimes = new long[clipCount];
		mediaContent.readAheadDurations = new long[clipCount];
		for (int i = 0; i < clipCount; i++)
		{
			DvrStartDuration entry = readAheadEntries.get(i);
			mediaContent.readAheadStartTimes[i] = entry.startTime * 10000;
			mediaContent.readAheadDurations[i] = entry.duration * 10000;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadAtom, 0, contextInfo, mediaContent);
		
		// drop the first 8 bytes of the written atom before it is set as atom data
		int bytes = readAheadAtom.length - 8;
		byte[] realReadAheadAtom = new byte[bytes];
		System.arraycopy(readAheadAtom, 8, realReadAheadAtom, 0, bytes);
		
		return realReadAheadAtom;
	}
	
	/**
	 * Sizes the buffer from the sample data, writes the PlayReady track atom into it and parses
	 * the bytes back into a single atom for insertion into the tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int totalSize = MP4FragmentWriter.getPlayReadySize(sampleData);
		byte[] playReadyAtomData = new byte[totalSize];
		MP4FragmentWriterContext contextInfo = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaContent = new MP4FragmentWriterMedia();
		mediaContent.playReadySampleData = sampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(playReadyAtomData, 0, contextInfo, mediaContent);
		return (new AtomBytesToTree()).bytesToAtom(playReadyAtomData);
	}
	
	/**
	 * Example: a minimum of 3 chunks gives a look-ahead of 2. A minimum of 1 gives 0, and both
	 * fragment methods then skip read-ahead rewriting.
	 */
	private final int getChunkLookback(IDvrStreamStore storeManifest)
	{
		return storeManifest.getDvrManager().getMinimumAvailableChunks() - 1;  // ok to be 0
	}

	/**
	 * Returns "" for a null store. Any other store must be a DvrStreamStoreBase, because the cast
	 * fails otherwise.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String storeRandomStr = "";
		if (dvrStreamStore != null)
			storeRandomStr = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		return storeRandomStr;
	}
	
	/**
	 * Maps a time in the stream to a playlist index in two steps: the alignment gives the actual
	 * store and store index for the time, then maps that store index back to a playlist index. It
	 * returns -1 for a null store, a time with no aligned entry, or an entry without an actual
	 * store. mbrAlignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore store, int streamType, long timeInStream, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (store == null)
			return -1;
		
		boolean dvrDebug = isDebug(httpApplicationContext);
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 122 - 43), logPrefix, store.getContextStr(), streamType, timeInStream));

		long playlistIndex = -1;
		DvrMbrAlignedEntry playlistAlignedEntry = mbrAlignment.getAlignedEntryByTime(store, timeInStream);
		// The aligned entry is logged at warn level, but only when debug is enabled.
		if(dvrDebug) WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 89 - 33), logPrefix, playlistAlignedEntry));
		
		if (playlistAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 55 * 9), logPrefix, timeInStream, store.getStreamName()));
			return playlistIndex;
		}
		
		if (playlistAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(53 * 43, ""), logPrefix, timeInStream, store.getStreamName(), playlistAlignedEntry.actualStore));
			return playlistIndex;
		}
		
		long streamIndex = playlistAlignedEntry.actualStoreIndex;
		
		playlistIndex = mbrAlignment.getPlaylistIndexByStoreIndex(playlistAlignedEntry.actualStore, streamIndex);
		
		return playlistIndex;
	}
}
