/*
 * Assembles a live stream into fragments for three tracks (audio, video and data) and keeps a
 * manifest XML string up to date as those fragments change. Each incoming packet goes to
 * packetHandler, which receives this packetizer in init. Audio and video fragments pass through
 * public calls keyed by their start timecode: start, media packets, end, then header. The header
 * call moves a pending fragment into its completed SmoothStreamingFragments list, trims that list
 * and rebuilds the manifest under ismcXMLLock. Each audio or video step also records a numbered
 * SmoothStreamingRepeaterHolder event under reapeaterItemsLock, which also guards the PlayReady
 * key and encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Number of internal timecode units per millisecond. Fragment timecodes and durations are kept
	 * in these units, so getPlaylistDuration divides by it, for example 300,000,000 / 10000 =
	 * 30000 ms.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Completed fragments for each track. getLastFragmentStartTimecode combines the audio and
	 * video lists, and updateISMCXML reads all three.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_VIDEO);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_AUDIO);

	/**
	 * Fragments that have been started but have no header yet, keyed by start timecode. A second
	 * start at the same timecode replaces the earlier entry. An entry leaves the map only through
	 * setFragment*Header or a clear.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * This initial text is what getXMLISMC returns until the first build in which some track has
	 * fragments.
	 */
	protected String xmlISMC = FileChunk.getChars(5 - -5, "");
	/**
	 * Cached pieces of the last manifest build. updateISMCXML writes them together under
	 * ismcXMLLock, so a reader holding that lock sees one consistent build.
	 */
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	// shared lock for synchronzing the Ismc xml files
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced with a fresh handler on every stream reset, which drops whatever state the old
	 * handler held.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Defaults only; init overwrites them from properties. Duration settings are in milliseconds,
	 * and updateISMCXML multiplies the manifest target by 10000 before comparing it with fragment
	 * timecodes.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;

	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;

	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;

	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids. They start at 0, are taken at fragment start and are never reset,
	 * not even by internalResetStream.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	protected int maxChunkLogCount = 10;		// the max number of chunks to log per stream.  0 = unlimited.

	protected int packetSortTime = 0;

	protected boolean alignAudioWithVideo = false;

	// Object used to synchronize access to the PlayReady key and the Repeater Items
	protected Object reapeaterItemsLock = new Object();

	/**
	 * Counts every repeater item added to either list. Each increment happens under
	 * reapeaterItemsLock in the same block as the add.
	 */
	protected long repeaterSeq = 0;
	
	/**
	 * Both lists share reapeaterItemsLock, so an add to one list and the sequence increment cannot
	 * interleave with work on the other list.
	 */
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * The data tracks use the manifest lock, so their changes serialize with manifest publication.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	/**
	 * Non-null only when init or setPlayReadKeyInfo supplied complete key info. While it is null,
	 * no protection element is built.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Application context string followed by the stream name. It is used in log lines and passed
	 * to each fragment list.
	 */
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_DATA);

	protected long nextFragmentIdData = 0;

	protected boolean xmlIsLiveData = false;

	/** Emit data events during live data streaming  */
	protected boolean enableDataEvents = false;			//disabled by default

	/** The frequency live data events are sent if streaming data. */
	protected int dataEventFrequency = 2000;

	/**
	 * Set from outside. When dataTrackHandler is null, data fragments are stored but no data
	 * stream element is written to the manifest.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Empty unless enabled in init. It is inserted into the audio, video and data stream index
	 * elements of the manifest.
	 */
	private String randomId = "";

	/**
	 * Callers hold this lock to read several manifest getters as one consistent snapshot.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Repeater lists are created here, not in init, so they exist and share reapeaterItemsLock
	 * before any configuration is read.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, IVHost.CONTENTTYPE_AUDIO);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, IVHost.CONTENTTYPE_VIDEO);
	}

	/**
	 * The order matters here. The base class is initialised first, then settings are read and
	 * pushed into the fragment lists, then key info is set up. packetHandler.init runs last, so
	 * the handler sees a fully configured packetizer.
	 */
	@Override
	public void init(String streamName, String streamFileName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, streamFileName, appInstance,packetizerItem);
		// Looked up with the create flag set. updateISMCXML still checks for null before using it.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.valueOf("", 11 - -10),true);
		contextStr = appInstance.getContextStr()+""+streamName;

		// props holds the packetizer's own properties and propsInstance the application
		// instance's. Where a setting is read from both, the instance read comes second, so an
		// instance value wins and otherwise the packetizer value or the field default stays.
		WMSProperties props = getProperties();
		WMSProperties propsInstance = appInstance.getProperties();
		readAheadSize = props.getPropertyInt(Base64.valueOf("", -13 - 49), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.getChars(63 * 21, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.valueOf("", 14 + 74), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.getChars(53 * 7, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.valueOf("", 90 + 100), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.valueOf("", 35 * 13), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.getChars(1255 / 204, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.getChars(39 * 43, ""), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.getChars(50 - 28, ""),smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.valueOf("", -14 - 9), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.valueOf("", 45 * 37), smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = props.getPropertyBoolean(FileChunk.getChars(53 * 27, ""), alignAudioWithVideo);

		// Two property names are read in turn, each taking the previous result as its default, so
		// the second name's value wins when present.
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(1208 / 230, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.valueOf("", 787 / 117), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.valueOf("", 1124 / 177), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(73 + 110, ""), packetSortTime);

		// The instance properties are read after the packetizer properties, so the instance
		// setting overrides.
		enableDataEvents = props.getPropertyBoolean(Base64.valueOf("", 32 - -51), enableDataEvents);
		enableDataEvents = propsInstance.getPropertyBoolean(FileChunk.getChars(-11 + 112, ""), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(FileChunk.getChars(65 - 33, ""), dataEventFrequency);
		dataEventFrequency = propsInstance.getPropertyInt(FileChunk.getChars(1039 / 227, ""), dataEventFrequency);

		// All three fragment lists get identical buffer and manifest thresholds. The repeater
		// thresholds are not passed here; they are only used in the repeater trim calls.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// Manifest version numbers are read from packetizer properties first, then from instance
		// properties, which override.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.valueOf("", 292 / 64), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.valueOf("", 104 - 36), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = propsInstance.getPropertyInt(Base64.valueOf("", 433 / 67), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = propsInstance.getPropertyInt(Base64.valueOf("", 49 * 29), smoothStreamingMediaMinorVersion);

		// Four property reads, each defaulting to the previous result, so the last key present
		// decides.
		boolean useRandomUdmcId = false;
		useRandomUdmcId = props.getPropertyBoolean(FileChunk.getChars(514 / 77, ""), useRandomUdmcId);
		useRandomUdmcId = propsInstance.getPropertyBoolean(Base64.valueOf("", 80 - 23), useRandomUdmcId);
		useRandomUdmcId = props.getPropertyBoolean(FileChunk.getChars(13 * 61, ""), useRandomUdmcId);
		useRandomUdmcId = propsInstance.getPropertyBoolean(Base64.valueOf("", 36 - 30), useRandomUdmcId);

		// randomId becomes a fixed prefix followed by 8 random characters.
		if (useRandomUdmcId)
			randomId = FileChunk.getChars(26 + 34, "")+HTTPStreamerUtils.getRandomString(8)+"";

		// When no key info is configured, an empty object is created so the module hook can fill
		// it in. Anything still incomplete after the hook is discarded, leaving the stream
		// unprotected.
		PlayReadyKeyInfo pri = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (pri == null)
			pri = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, pri);
		if (!pri.isComplete())
			pri = null;

		if (pri != null)
		{
			setPlayReadKeyInfo(pri);
		}
		packetHandler.init(this);
	}

	/**
	 * Installs or clears the key together with a separate PlayReadyEncryptor for each track, both
	 * built from the same key info, under reapeaterItemsLock so they always change as a set.
	 * Passing null clears all three. The log line is written outside the lock.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo pri)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = pri;
			if (pri != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(pri);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(pri);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		if (pri != null)
		{	
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(-25 - 13, "")+contextStr+FileChunk.getChars(63 * 33, "")+PlayReadyUtils.algorithmIdToString(pri.getAlgorithmId())+FileChunk.getChars(11 + 120, "")+pri.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	/**
	 * Delegates to the current handler, which may have been replaced by a reset.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler and the audio and video fragments. Data fragments are not cleared,
	 * and fragment id counters keep counting up. Each clear also records a type 5 repeater event.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(234 / 34, "")+stream.getContextStr()+"");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * The packetizer is touched with the current time before the packet is handled, and the same
	 * time is passed along.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket rtmpPacket)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		packetHandler.handlePacket(nowTime, stream, rtmpPacket);
	}

	/**
	 * Last sequence of the audio repeater list alone, unlike getRepeaterLastSeqence, which counts
	 * both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills list with audio repeater items, using sequence as the starting point the list
	 * implementation interprets.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		repeaterListAudio.getRepeaterItems(list, sequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Reads the cross-track counter under its lock. The initial -1 is always overwritten.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized(reapeaterItemsLock)
		{
			sequence = repeaterSeq;
		}
		return sequence;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		repeaterListVideo.getRepeaterItems(list, sequence);
	}

	/**
	 * Adds and increments in one locked block. Only end-of-fragment events pass trim=true; the
	 * trim then uses the repeater thresholds and the earlier of the latest audio and video
	 * fragment starts.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder newItem, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(newItem);
			repeaterSeq++;

			if (trim)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder newItem, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(newItem);
			repeaterSeq++;

			if (trim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
	}

	/**
	 * Turns a pending fragment into a completed one. The stop timecode is start plus duration, for
	 * example 20,000,000 + 20,000,000 = 40,000,000. The header data comes first, followed by each
	 * frame's packet fragments in arrival order. The result is stored under its start timecode,
	 * the list is trimmed against pendingTimecode, and the manifest is rebuilt.
	 */
	private final void addFragment(SmoothStreamingFragments mainChunkMap,
			SmoothStreamingPendingFragment pendingFragment,
			SmoothStreamingFragmentHeader header,
			long pendingTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);

		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList rtmpPacketFragments = fragment.getFragmentList();
		rtmpPacketFragments.addPacketFragment(header.getHeaderData());

		for (IMP4MediaPacket frame : pendingFragment.frames)
			rtmpPacketFragments.addPacketFragments(frame.getFragmentList());
		
		mainChunkMap.addFragment(fragment.getStartTimecode(), fragment);
		mainChunkMap.trim(pendingTimecode);

		updateISMCXML();
	}

	/**
	 * Drops pending and completed audio, rebuilds the manifest, then records a type 5 event that
	 * carries no fragment id.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setType(IVHost.CONTENTTYPE_AUDIO);
		rh.setRepeaterType(5);
		addAudioRepeaterItem(rh, false);
	}

	/**
	 * Opens a pending audio fragment and assigns its id, then records a type 1 event.
	 */
	public void startFragmentAudio(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(pendingFragment.fragmentId);
		rh.setType(IVHost.CONTENTTYPE_AUDIO);
		rh.setRepeaterType(1);
		rh.setStartTime(timecode);
		addAudioRepeaterItem(rh, false);
	}

	/**
	 * A null packet is ignored silently. A timecode with no pending fragment only logs a warning,
	 * so packets sent after the header or without a start are lost.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket rawMediaPacket)
	{
		if (rawMediaPacket != null)
		{
			// Pending fragments are found by their start timecode, not by the packet's own time.
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(rawMediaPacket);

				SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
				rh.setFragmentId(pendingFragment.fragmentId);
				rh.setType(IVHost.CONTENTTYPE_AUDIO);
				rh.setRepeaterType(2);
				rh.setStartTime(timecode);
				rh.setMediaPacket(rawMediaPacket);
				addAudioRepeaterItem(rh, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(5 + 52, "")+getContextStr()+Base64.valueOf("", 59 + 16)+timecode);
			}
		}
	}

	/**
	 * Returns the earlier of the latest audio and video start timecodes, for example
	 * min(60,000,000, 58,000,000) = 58,000,000. A value of 0 or less counts as an empty track.
	 * Returns -1 when neither track qualifies.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long audioTime = audioFragments.getLastStartTimecode();
		long videoTime = videoFragments.getLastStartTimecode();
		if (audioTime > 0 && videoTime > 0)
			return Math.min(audioTime, videoTime);
		else if (audioTime > 0)
			return audioTime;
		else if (videoTime > 0)
			return videoTime;
		return -1;
	}

	/**
	 * Removes the pending entry, so later packet or end calls for this timecode only log warnings.
	 * The expected order is therefore start, packets, end, then header. Records a type 3 event
	 * carrying the header and media info.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader smoothFragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			addFragment(audioFragments, pendingFragment, smoothFragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(IVHost.CONTENTTYPE_AUDIO);
			rh.setRepeaterType(3);
			rh.setStartTime(timecode);
			rh.setFragmentHeader(smoothFragmentHeader);
			rh.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(rh, false);

			// With maxChunkLogCount 10, fragments with ids 0 to 10 are logged, which is 11 lines.
			// A value of 0 logs every fragment and a negative value logs none. Dividing by 10000
			// prints the duration in milliseconds.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(743 / 212, "")+getContextStr()+FileChunk.getChars(65 + 122, "")+pendingFragment.fragmentId+Base64.valueOf("", 42 - 36)+pendingFragment.frames.size()+Base64.valueOf("", -53 - 56)+pendingFragment.duration/10000);
		}
	}

	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * timecodeEnd. A negative gap is replaced by the last non-negative gap. For frames 0, 100, 50,
	 * 150 and end 200, the gaps are 100, -50 (becomes 100), 100 and 50, totalling 350. With no
	 * frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long timecodeEnd)
	{
		long duration = 0;
		// recalculate the duration
		long previousTimecode = -1;
		long frameDuration = 0;
		for (IMP4MediaPacket frame : pendingFragment.frames)
		{
			long timecode = frame.getTimecode();

			// A negative frame timecode is treated the same as having no previous frame.
			if (previousTimecode >= 0)
			{
				// calculate the time diff between frmaes and use it for the duration
				long timeDiff = timecode - previousTimecode;

				// if we were to get passed a bad timecode then use the previous value that we got
				if (timeDiff < 0)
					timeDiff = frameDuration;
				else
					frameDuration = timeDiff;

				duration += timeDiff;
			}

			previousTimecode = timecode;
		}
		if (previousTimecode >= 0)
		{
			long timeDiff = timecodeEnd - previousTimecode;

			// if we were to get passed a bad timecode then use the previous value that we got
			if (timeDiff < 0)
				timeDiff = frameDuration;

			duration += timeDiff;
		}
		return duration;
	}

	/**
	 * Duration is normally end minus start and is rebuilt from frame times only when that is
	 * negative. The pending entry stays in the map until its header arrives. This is the only
	 * audio event that trims the repeater list.
	 */
	public void endFragmentAudio(long timecode, long timecodeEnd)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			// calculate the duration
			pendingFragment.duration = timecodeEnd - timecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, timecodeEnd);

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(IVHost.CONTENTTYPE_AUDIO);
			rh.setRepeaterType(4);
			rh.setStartTime(timecode);
			rh.setEndTime(timecodeEnd);
			addAudioRepeaterItem(rh, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 1351 / 232)+getContextStr()+FileChunk.getChars(50 - 63, "")+timecode);
	}

	/**
	 * Video counterpart of clearFragmentAudio. It also records a type 5 repeater event without a
	 * fragment id.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setType(IVHost.CONTENTTYPE_VIDEO);
		rh.setRepeaterType(5);
		addVideoRepeaterItem(rh, false);
	}

	/**
	 * Opens a pending video fragment under the next video id and records a type 1 event.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(pendingFragment.fragmentId);
		rh.setType(IVHost.CONTENTTYPE_VIDEO);
		rh.setRepeaterType(1);
		rh.setStartTime(timecode);
		addVideoRepeaterItem(rh, false);
	}

	/**
	 * Adds a video packet to the fragment that started at timecode. A null packet is skipped, and
	 * an unknown timecode is only logged.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket rawMediaPacket)
	{
		if (rawMediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(rawMediaPacket);

				SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
				rh.setFragmentId(pendingFragment.fragmentId);
				rh.setType(IVHost.CONTENTTYPE_VIDEO);
				rh.setRepeaterType(2);
				rh.setStartTime(timecode);
				rh.setMediaPacket(rawMediaPacket);
				addVideoRepeaterItem(rh, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 41 * 3)+getContextStr()+FileChunk.getChars(42 - 16, "")+timecode);
			}
		}
	}

	/**
	 * Finishes a video fragment. Because the entry is removed from the pending map, any later
	 * calls for this timecode only log warnings.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader smoothFragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addFragment(videoFragments, pendingFragment, smoothFragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(IVHost.CONTENTTYPE_VIDEO);
			rh.setRepeaterType(3);
			rh.setStartTime(timecode);
			rh.setFragmentHeader(smoothFragmentHeader);
			rh.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(rh, false);

			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(92 + 41, "")+getContextStr()+Base64.valueOf("", 126 + 50)+pendingFragment.fragmentId+Base64.valueOf("", 999 / 209)+pendingFragment.frames.size()+Base64.valueOf("", 443 / 84)+pendingFragment.duration/10000);
		}
	}

	/**
	 * Same duration rule as endFragmentAudio. A type 4 event with trim=true is what prunes the
	 * video repeater list.
	 */
	public void endFragmentVideo(long timecode, long timecodeEnd)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			// calculate the duration
			pendingFragment.duration = timecodeEnd - timecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, timecodeEnd);

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(IVHost.CONTENTTYPE_VIDEO);
			rh.setRepeaterType(4);
			rh.setStartTime(timecode);
			rh.setEndTime(timecodeEnd);
			addVideoRepeaterItem(rh, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", -11 - -56)+getContextStr()+Base64.valueOf("", 12 + 3)+timecode);
	}

	/**
	 * Builds every manifest piece in local variables, which shadow the fields, outside the lock,
	 * then publishes them all at once. When all three lists are empty nothing is published and the
	 * previous manifest stays in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();

			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlSamplesData = new StringBuffer();

			StringBuffer xmlProtection = new StringBuffer();

			int videoSize = videoFragments.size();
			int audioSize = audioFragments.size();
			int dataSize = dataFragments.size();

			if (videoSize > 0 || audioSize > 0 || dataSize > 0)
			{
				// Element [0] is used as a start, [1] as a stop and [2] as a duration below.
				// Either array may be null, in which case that track is left out of window
				// selection.
				long[] audioTimes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoTimes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The target is converted to timecode units, for example 24000 ms × 10000 =
				// 240,000,000, then raised to the longer span of either track.
				long durationMS = smoothManifestTargetDuration;
				durationMS *= 10000;

				if (audioTimes != null)
					durationMS = Math.max(durationMS, audioTimes[2]);
				if (videoTimes != null)
					durationMS = Math.max(durationMS, videoTimes[2]);

				long startTimecode = -1;
				long stoptTimecode = -1;

				// With both tracks present, the window is aligned to their overlap. For example,
				// with audio 0..300M, video 10M..310M and a 240M target, the overlap is 10M..300M
				// and the window is 60M..300M. A shorter positive overlap starts at the overlap
				// start and is clamped to the later stop. With no overlap, the window ends at the
				// later stop.
				if (audioTimes != null && videoTimes != null)
				{
					long startTimecodeAudio = Math.max(audioTimes[0], videoTimes[0]);
					long stoptTimecodeAudio = Math.min(audioTimes[1], videoTimes[1]);

					long syncDuration = stoptTimecodeAudio - startTimecodeAudio;
					if (syncDuration >= durationMS)
					{
						stoptTimecode = stoptTimecodeAudio;
						startTimecode = stoptTimecode - durationMS;
						// Clamping at zero keeps the window durationMS long. For example, a stop
						// of 200M with a 240M duration becomes 0..240M.
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stoptTimecode = startTimecode + durationMS;
						}
					}
					else if (syncDuration > 0)
					{
						startTimecode = startTimecodeAudio;
						stoptTimecode = startTimecode + durationMS;
						if (stoptTimecode > Math.max(audioTimes[1], videoTimes[1]))
						{
							stoptTimecode = Math.max(audioTimes[1], videoTimes[1]);
							startTimecode = stoptTimecode - durationMS;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stoptTimecode = startTimecode + durationMS;
							}
						}
					}
					else
					{
						stoptTimecode = Math.max(audioTimes[1], videoTimes[1]);
						startTimecode = stoptTimecode - durationMS;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stoptTimecode = startTimecode + durationMS;
						}
					}
				}
				else if (audioTimes != null)
				{
					stoptTimecode = audioTimes[1];
					startTimecode = stoptTimecode - durationMS;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stoptTimecode = startTimecode + durationMS;
					}
				}
				else if (videoTimes != null)
				{
					stoptTimecode = videoTimes[1];
					startTimecode = stoptTimecode - durationMS;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stoptTimecode = startTimecode + durationMS;
					}
				}

				// Top-level element text built from the two version numbers and readAheadSize.
				String xmlSmoothStreamingMedia = Base64.valueOf("", 9 * 63) + smoothStreamingMediaMajorVersion + Base64.valueOf("", 19 * 53)
						+ smoothStreamingMediaMinorVersion + FileChunk.getChars(-11 - 6, "") + readAheadSize
						+ FileChunk.getChars(16 - -48, "") + "\n";

				if (audioSize > 0)
				{
					// Held so the media info and the fragment time list come from the same state
					// of the list.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						xmlStreamIndexAudio = Base64.valueOf("", 64 + 19) + randomId + Base64.valueOf("", 60 - -34)
								+ FileChunk.getChars(110 - 101, "") + FileChunk.getChars(19 - 60, "") + FileChunk.getChars(5 * 49, "")
								+ FileChunk.getChars(61 * 39, "") + "\n";

						String audioWaveFormatEx = "";
						// Codec data appears only when present, written as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioWaveFormatEx = Base64.valueOf("", 13 + 103) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";

						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						xmlQualityLevelAudio = FileChunk.getChars(49 * 31, "") + audioFourCC + FileChunk.getChars(98 - 58, "")
								+ mediaInfoAudio.getAudioSamplingRate() + FileChunk.getChars(1077 / 196, "") + mediaInfoAudio.getAudioChannels()
								+ Base64.valueOf("", 29 * 35) + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.getChars(-31 + 34, "")
								+ mediaInfoAudio.getAudioPacketSize() + FileChunk.getChars(399 / 82, "") + mediaInfoAudio.getAudioTag() + ""
								+ audioWaveFormatEx + Base64.valueOf("", 442 / 89) + "\n";

						// Only fragments inside the chosen window are listed, subject to the
						// minimum count. Only the final entry gets a duration attribute, equal to
						// its stop minus its start; earlier entries carry just their start time.
						List<?> audioFragmentTimes = audioFragments.getTimeInfo(startTimecode, stoptTimecode, smoothManifestMinFragmentCount);

						Iterator<?> iterAudio = audioFragmentTimes.iterator();
						int audioCount = 0;
						while (iterAudio.hasNext())
						{
							long[] startTime = (long[]) iterAudio.next();
							audioCount++;
							String timeDuration = "";
							if (audioCount == audioFragmentTimes.size())
								timeDuration = Base64.valueOf("", 59 * 59) + (startTime[1] - startTime[0]) + "";
							xmlSamplesAudio.append(FileChunk.getChars(55 * 19, "") + startTime[0] + "" + timeDuration + Base64.valueOf("", 324 / 105) + "\n");
						}
					}
				}

				if (videoSize > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						xmlStreamIndexVideo = Base64.valueOf("", 15 * 35) + mediaInfoVideo.getVideoWidth() + FileChunk.getChars(8 - -41, "")
								+ mediaInfoVideo.getVideoHeight() + FileChunk.getChars(43 * 9, "") + mediaInfoVideo.getDisplayWidth()
								+ Base64.valueOf("", -46 - 24) + mediaInfoVideo.getDisplayHeight() + Base64.valueOf("", 673 / 137) + randomId
								+ Base64.valueOf("", 43 + 54) + Base64.valueOf("", 746 / 125) + Base64.valueOf("", 947 / 154)
								+ FileChunk.getChars(13 * 43, "") + FileChunk.getChars(15 - -37, "") + "\n";

						String videoCodecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							videoCodecPrivateData = Base64.valueOf("", -45 + 114) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// For one specific fourCC value, the codec id configured on the Smooth
						// Streaming application context is written instead, when that context
						// exists.
						if (appContext != null && FileChunk.getChars(17 * 41, "").equals(videoFourCC))
						{
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
						}

						xmlQualityLevelVideo = FileChunk.getChars(210 / 65, "") + videoFourCC + Base64.valueOf("", 33 - 14) + mediaInfoVideo.getVideoWidth()
								+ Base64.valueOf("", 253 / 54) + mediaInfoVideo.getVideoHeight() + "" + videoCodecPrivateData
								+ FileChunk.getChars(37 * 15, "") + "\n";

						List<?> videoFragmentTimes = videoFragments.getTimeInfo(startTimecode, stoptTimecode, smoothManifestMinFragmentCount);

						Iterator<?> iterVideo = videoFragmentTimes.iterator();
						int videoCount = 0;
						while (iterVideo.hasNext())
						{
							long[] startTime = (long[]) iterVideo.next();
							videoCount++;
							String timeDuration = "";
							if (videoCount == videoFragmentTimes.size())
								timeDuration = Base64.valueOf("", 39 * 47) + (startTime[1] - startTime[0]) + "";
							xmlSamplesVideo.append(Base64.valueOf("", -11 - 57) + startTime[0] + "" + timeDuration + Base64.valueOf("", 124 + 115) + "\n");
						}

					}
				}
				// Build Data track
				if (dataSize > 0)
				{
					// A data stream element is written only when a data track handler is set.
					appendDataTrackManifest(xmlSamplesData, startTimecode, stoptTimecode, dataTrackHandler);
				}

				// Build PlayReady
				if (playReadyKeyInfo != null)
				{
					String headerBase64 = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (headerBytes != null)
					{
						// Base64.encodeBytes is called with option flag 8.
						headerBase64 = Base64.encodeBytes(headerBytes, 8);
					}

					xmlProtection.append(Base64.valueOf("", -36 + 87));
					xmlProtection.append(Base64.valueOf("", 25 * 41) + headerBase64 + Base64.valueOf("", 995 / 185) + "\n");
					xmlProtection.append(Base64.valueOf("", 11 * 63));
				}

				StringBuffer xml = new StringBuffer();

				// The full string and every cached piece are assigned inside one lock, so getters
				// never mix two builds. Audio comes before video, then data, then protection, then
				// the closing text.
				synchronized (ismcXMLLock)
				{
					xml.append(FileChunk.getChars(121 - 24, ""));
					xml.append(xmlSmoothStreamingMedia);
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMedia;

					xmlIsAudio = audioSize > 0;
					if (xmlIsAudio)
					{
						xml.append(xmlStreamIndexAudio);
						xml.append(xmlQualityLevelAudio);
						xml.append(xmlSamplesAudio);
						xml.append(FileChunk.getChars(24 + 88, ""));
					}
					xmlIsVideo = videoSize > 0;
					if (xmlIsVideo)
					{
						// Part of the text is removed only from the copy placed in the full
						// manifest. The cached xmlStreamIndexVideo keeps the unmodified text.
						String streamIndexVideo = xmlStreamIndexVideo.replace(Base64.valueOf("", 1205 / 238), "");

						xml.append(streamIndexVideo);
						xml.append(xmlQualityLevelVideo);
						xml.append(xmlSamplesVideo);
						xml.append(Base64.valueOf("", 21 - 28));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo;
					this.xmlQualityLevelVideo = xmlQualityLevelVideo;
					this.xmlSamplesVideo = xmlSamplesVideo.toString();

					this.xmlStreamIndexAudio = xmlStreamIndexAudio;
					this.xmlQualityLevelAudio = xmlQualityLevelAudio;
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					xmlIsLiveData = dataSize > 0;
					if (xmlIsLiveData)
					{
						xml.append(xmlSamplesData.toString());
					}

					xmlIsProtection = xmlProtection.length() > 0;
					if (xmlIsProtection)
					{
						xml.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();

					xml.append(Base64.valueOf("", -14 - -54));

					this.xmlISMC = xml.toString();
				}
			}
		}
		catch (Exception e)
		{
			// An exception before the publishing block leaves every cached field at its previous
			// value.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(53 + 55, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no video media info has been recorded yet.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
		}
		return bitrate;
	}

	/**
	 * Returns 0 when no audio media info has been recorded yet.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
		}
		return bitrate;
	}

	/**
	 * Looks up a completed audio fragment by its start timecode.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean packetize)
	{
		return audioFragments.getFragmentBytes(timecode, packetize);
	}

	/**
	 * Defaults framesToIgnore to 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean packetize)
	{
		return getVideoPacket(timecode, packetize, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean packetize, int framesToIgnore)
	{
		return videoFragments.getFragmentBytes(timecode, packetize, framesToIgnore);
	}

	/**
	 * Every manifest getter reads under ismcXMLLock, so each returns a value from a completed
	 * build.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * Uses the longer of the two tracks and converts it to milliseconds.
	 */
	public long getPlaylistDuration()
	{
		return (Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / (long) MILLISTOSILVERLIGHT);
	}

	/**
	 * A requested duration of 0 always passes; otherwise the stream must be at least that long in
	 * milliseconds.
	 */
	public boolean testPlaylistDuration(long duration)
	{
		long streamDuration = getPlaylistDuration();
		return duration == 0 || streamDuration >= duration;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler handler)
	{
		dataHandler = handler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Unlike the audio and video clears, this records no repeater event.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * A data fragment is completed in a single step with no frames, so it holds only the header
	 * data. It takes the next data id and records no repeater event.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		addFragment(dataFragments, pendingFragment, header, getLastFragmentStartTimecode());
	}

	/**
	 * Writes nothing unless the handler returns a track that has at least one quality level.
	 * Optional name, subtype and language attributes become empty strings when unset. An empty
	 * type or bitrate falls back to a fixed default. Quality levels are numbered from 0 in list
	 * order.
	 */
	private final void appendDataTrackManifest(StringBuffer sbManifest, long startTimecode, long stoptTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String type = dataTrack.getType();
						if (StringUtils.isEmpty(type))
						{
							type = FileChunk.getChars(108 + 114, "");
						}

						String name = dataTrack.getName();
						String nameStr = StringUtils.isEmpty(name) ? "" : String.format(FileChunk.getChars(1066 / 244, ""), name);

						String subType = dataTrack.getSubType();
						String subTypeStr = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.getChars(21 * 13, ""), subType);

						String language = dataTrack.getLanguage();
						String languageStr = StringUtils.isEmpty(language) ? "" : String.format(Base64.valueOf("", -62 - -8), language);

						int qualityLevelsSize = qualityLevels.size();

						sbManifest.append(String.format(Base64.valueOf("", 55 * 13), type, subTypeStr, nameStr, languageStr, qualityLevelsSize));

						sbManifest.append("\n");

						sbManifest.append(String.format(Base64.valueOf("", 662 / 113) + randomId + FileChunk.getChars(45 * 51, ""),
								FileChunk.getChars(85 + 79, ""), FileChunk.getChars(425 / 114, "")));
						sbManifest.append("\n");

						int qualityLevel = 0;
						for (SmoothStreamingDataTrackQualityLevel qualityLevelObj : qualityLevels)
						{
							String fourCC = qualityLevelObj.getFourCC();
							String fourCCStr = StringUtils.isEmpty(fourCC) ? "" : String.format(FileChunk.getChars(14 + 12, ""), fourCC);

							String bitrate = qualityLevelObj.getBitrate();
							if (StringUtils.isEmpty(bitrate))
							{
								bitrate = Base64.valueOf("", 260 / 51);
							}

							sbManifest.append(String.format(Base64.valueOf("", -46 - 43), qualityLevel, bitrate, fourCCStr));

							sbManifest.append("\n");

							qualityLevel++;
						}

						// loop through data fragments for times
						List<?> fragmentTimes = dataFragments.getTimeInfo(startTimecode, stoptTimecode, smoothManifestMinFragmentCount);

						Iterator<?> iterFraments = fragmentTimes.iterator();
						int count = 0;
						while (iterFraments.hasNext())
						{
							long[] startTime = (long[]) iterFraments.next();
							count++;
							String timeDuration = "";
							if (count == fragmentTimes.size())
								timeDuration = FileChunk.getChars(-44 - 6, "") + (startTime[1] - startTime[0]) + "";
							sbManifest.append(FileChunk.getChars(1083 / 177, "") + startTime[0] + ""
									+ timeDuration + Base64.valueOf("", 19 * 59) + "\n");
						}

						sbManifest.append(FileChunk.getChars(86 + 36, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception leaves whatever was already appended to sbManifest, and the rest of the
			// manifest build continues.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first packet fragment stored for timecode. Returns null when there
	 * is no data list, no fragment at that timecode, or an empty fragment list.
	 */
	public byte[] getDataPacket(long timecode, boolean packetize)
	{
		if (dataFragments == null)
			return null;

		PacketFragmentList frags = dataFragments.getFragmentBytes(timecode, packetize);
		if (frags == null)
			return null;

		List<IPacketFragment> fragments = frags.getFragments();
		if (!CollectionUtils.isEmpty(fragments))
		{
			// The loop returns on its first element, so any later fragments are never read.
			for (IPacketFragment packetFragment : fragments)
			{
				return packetFragment.getBuffer();
			}
		}
		return null;
	}
}
