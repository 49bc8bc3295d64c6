/*
 * Keeps the server-side state of one RTP/RTSP stream. That state is its tracks, the clientless
 * media stream it creates, a media reader for on-demand content, and settings read from the
 * application instance. getAppInstance resolves the application through the session's virtual host
 * and runs initProperties once. createStream then builds the media stream. describe probes the
 * live stream or the reader for codecs, registers one track per media and returns the SDP text.
 * play and record both go through startPlayback, which sets the mode, positions on-demand reading,
 * builds the RTP-Info header and starts publishing or playback the first time. idle enforces the
 * RTSP session timeout and pushes packets for playback, and shutdown tears everything down in
 * order. Changes to the track maps, the media stream and the playback flags go through streamLock.
 * The timeout counters use timeoutLock, and repeater locking synchronizes on the
 * repeaterStreamNames list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * One instance per stream id, bound to an RTPContext at construction. createStream passes
 * getStreamLock() to the internal RTP player, so the player and this object synchronize on the
 * same monitor.
 */
public class RTPStream
{
	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the last audio
	 * and video packets found. A value of -1 means no packet of that type was found, and
	 * startPlayback passes only values of zero or more on to the player.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * A literal SDP line plus the SDPLOCATION_* section that describe inserts it into.
	 * Stream-section lines go into the session part and audio lines into the audio media block.
	 * Video lines go into the video media block and also into the single MPEG-TS media block.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int section = 0;
		
		public RTSPExtraLine(int section, String line)
		{
			this.section = section;
			this.line = line;
		}
	}

	/**
	 * Used both as the section of extra SDP lines and as the dest argument of describe. There a
	 * positive dest forces MPEG-TS output, a negative one turns it off, and zero
	 * (SDPLOCATION_STREAM) falls back to forceMPEGTSOut.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * The mode starts as MODE_UNKNOWN and is fixed by the first startPlayback call, unless setMode
	 * assigns it directly.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE. avSyncNameToId maps configured names
	 * to these ids. startPlayback switches to SYSTEMCLOCK when at most one track exists on first
	 * start.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	
	/**
	 * Tracks keyed by their own track id. describe and switchSetupToMPEGTS fill this map through
	 * addTrack, and shutdown and clearTracks empty it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Second track map. Of the methods here only getMetadataPacket reads it, and it takes it in
	 * place of the main map whenever it has entries. clearTracks and shutdown do not empty it.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Lookup from a name to a track id, kept apart from the tracks map and filled only through
	 * addTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for the track maps, the media stream, playback flags and the VOD timecodes.
	 * createStream also hands it to the RTP player, so a method that already holds it can call
	 * into the player without a second lock.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;
	
	/**
	 * Both maps are copied into the metadata packet as string items. Entries with null values are
	 * skipped there.
	 */
	private Map<String, String> streamInfoMap = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of the tracks for which metadata was already written. checkSendMetadata consults it, and
	 * resetSentMetadataFlag empties it so that metadata goes out again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;
			
	private String host = null;
	private String outHost = null;
	
	/**
	 * getAppInstance returns null unless appName and appInstanceName are both non-null, whatever
	 * their initial values are.
	 */
	private String appName = Base64.valueOf("", 565 / 99);
	private String appInstanceName = FileChunk.getChars(37 * 27, "");
	private String streamName = FileChunk.getChars(47 - 62, "");
	private String streamNameLogging = FileChunk.getChars(-10 - 47, "");
	private String streamExt = Base64.valueOf("", 19 * 7);
	private String streamQueryStr = "";
	/**
	 * setRTSPBindIpAddress stores an empty address as null, so null is the only "not set" value
	 * here.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.valueOf("", 1294 / 253);
	private String rtspConnectionAddressType = FileChunk.getChars(1471 / 220, "");
	private String rtspOriginIpAddress = Base64.valueOf("", -29 - -59);
	private String rtspOriginAddressType = Base64.valueOf("", 9 * 43);
	private boolean rtspAlwaysUseSDPPorts = false;
		
	/**
	 * Both stay -1 until a caller sets them. Only the accessors touch them in this class.
	 */
	private long streamSessionId = -1L;
	private long streamSessionVersion = -1L;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	/**
	 * Created lazily by getUDPTransport and cached. shutdown unbinds it and drops the reference,
	 * so the next getUDPTransport call builds a new one.
	 */
	private IUDPTransport udpTransport = null;
		
	/**
	 * Overwritten from the application instance in createStream, and possibly by startPlayback for
	 * single-track streams.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	
	/**
	 * Default in milliseconds, replaced by the application's value in createStream.
	 */
	private int maxRTCPWaitTime = 10000;
	
	/**
	 * -1 means not set. These MPEG-TS values are only stored and read back through accessors here.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	
	private String transportMode = null;
	
	/**
	 * Wall-clock base for getNormalizedNTPTimecode. firstTimecode stays -1 until the first call
	 * pins the first media timecode.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1;
	
	/**
	 * Only the monitor of this list is used here. repeaterItems holds what lockRepeaterStreams
	 * acquired for unlockRepeaterStreams to release, and repeaterLocked limits locking to one
	 * attempt.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
		
	/**
	 * Set only at the end of a successful initProperties. If an exception interrupts it, it stays
	 * false and the next getAppInstance tries again.
	 */
	private boolean propertiesInitialized = false;
	/**
	 * Milliseconds. isPublishStreamReady treats a live stream older than this as ready. Zero or a
	 * negative value turns the shortcut off.
	 */
	private int publishReadyTimeout = 10000;
	
	private String metadataProviderClass = null;
	
	/**
	 * describe derives mpegtsOut from its dest argument. forceMPEGTSOut is consulted only when
	 * dest is zero and no RTP destination overrides it.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Both default to true. lockRepeaterStreams may replace them from media caster settings, and
	 * isPublishStreamReady uses them to decide which packet types must be present.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * getAutoAllocateInterleavePorts hands out this value and then adds 2, so successive calls
	 * return 0, 2, 4 and so on.
	 */
	private int nextInterleavePort = 0;
	/**
	 * Selects the data source: the published IMediaStream when true, mediaReader when false. It is
	 * set from the stream-type definition in initProperties, or through setLive.
	 */
	private boolean live = false;
	
	/**
	 * Opened in createStream only for non-live streams while mediaReaderEnabled is true. shutdown
	 * closes it and clears the field.
	 */
	private IMediaReader mediaReader = null;
	private boolean mediaReaderEnabled = true;
	
	/**
	 * Milliseconds. idle closes the RTSP session once isTimeout reports this much time without a
	 * touch. Zero or less turns the check off.
	 */
	private int rtspSessionTimeout = 90000;
	
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touch increments touchCount. isTimeout compares it with lastTouchCount to detect activity
	 * and measures silence from lastTimeoutCheck. All three are guarded by timeoutLock, not
	 * streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * Starts true. startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	
	/**
	 * Set by startPlayback when a play with a range arrives after the stream has already started.
	 * It is exposed to the player through isResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD positions in milliseconds. startPlayback sets the start from the seek result and copies
	 * it to vodLastTimeTC. vodPlayLen stays 0 unless the requested stop matches the file's
	 * duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes multicast host, port and TTL values from it. startPlayback also
	 * skips VOD positioning and RTP-Info, and idle does not push packets.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = FileChunk.getChars(494 / 84, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * Stores the context and id only. Settings are loaded later, on the first successful
	 * getAppInstance call.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public Object getStreamLock()
	{
		return this.streamLock;
	}
	
	/**
	 * Sets the track's back-reference before publishing it in the map. A track whose id is already
	 * present replaces the old entry.
	 */
	public void addTrack(RTPTrack newTrack)
	{
		synchronized (this.streamLock)
		{
			newTrack.setStream(this);
			this.tracks.put(newTrack.getTrackId(), newTrack);
		}
	}
	
	/**
	 * Returns the removed track, or null when no track has that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized (this.streamLock)
		{
			track = this.tracks.remove(trackId);
		}
		
		return track;
	}
	
	public void addTrackInternal(RTPTrack newTrack)
	{
		synchronized (this.streamLock)
		{
			newTrack.setStream(this);
			this.internalTracks.put(newTrack.getTrackId(), newTrack);
		}
	}
	
	/**
	 * Only the internal map is touched. The same id may still exist in the main tracks map.
	 */
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		
		synchronized (this.streamLock)
		{
			track = this.internalTracks.remove(trackId);
		}
		
		return track;
	}
	
	/**
	 * Clears only the main map. internalTracks and trackIds are left as they are.
	 */
	public void clearTracks()
	{
		synchronized (this.streamLock)
		{
			this.tracks.clear();
		}
	}
	
	/**
	 * Byte counts are dropped when no media stream exists yet or after shutdown.
	 */
	public void incrementMediaInBytes(long byteCount)
	{
		synchronized (this.streamLock)
		{
			if (this.stream != null)
				this.stream.incrementMediaInBytes(byteCount);
		}
	}
	
	/**
	 * Tolerant lookup for ids taken from request URLs. A track matches when the requested id ends
	 * with its id or equals it ignoring case, and the first match in map order wins. For example
	 * "a/b/t1" finds track "t1". A track with an empty id matches any request, and with several
	 * candidates the winner depends on HashMap order.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;

		synchronized (this.streamLock)
		{
			for (RTPTrack t : this.tracks.values())
			{
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
					break;
				}
				if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
					break;
				}
			}
			
		}
		
		return track;
	}
	
	/**
	 * Exact, case-sensitive lookup. Returns null when the id is absent.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;

		synchronized (this.streamLock) {
			track = this.tracks.get(trackId);
		}
		
		return track;
	}
	
	public void addTrackId(String name, String trackId)
	{
		synchronized (this.streamLock) {
			this.trackIds.put(name, trackId);
		}
	}
	
	public String getTrackId(String name)
	{
		String trackId = null;
		
		synchronized (this.streamLock) {
			trackId = this.trackIds.get(name);
		}
		
		return trackId;
	}
	
	/**
	 * Returns a copy of the key set taken under the lock, so the caller can iterate it without
	 * holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		
		synchronized (this.streamLock) {
			trackNames.addAll(this.tracks.keySet());
		}
		
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	/**
	 * Reads the field under streamLock so that callers see a stream set or cleared on another
	 * thread.
	 */
	public IMediaStream getStream()
	{
		IMediaStream s = null;

		synchronized (this.streamLock) {
			s = this.stream;
		}
		
		return s;
	}

	/**
	 * Returns the first audio track in HashMap order, or null. When several audio tracks exist,
	 * which one comes back is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		
		synchronized (this.streamLock)
		{
			for (RTPTrack t : this.tracks.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}

		}
		
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;

		synchronized (this.streamLock)
		{
			for (RTPTrack t : this.tracks.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}

		}
		
		return track;
	}
	
	/**
	 * A stream track is the single combined track describe creates for MPEG-TS output. getRTPInfo
	 * returns empty info whenever one exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;

		synchronized (this.streamLock)
		{
			for (RTPTrack t : this.tracks.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}

		}
		
		return track;
	}

	public void addStreamInfo(String name, String value)
	{
		synchronized (this.streamLock)
		{
			streamInfoMap.put(name, value);
		}
	}

	public String getStreamInfo(String name)
	{
		String value = null;

		synchronized (this.streamLock) {
			value = streamInfoMap.get(name);
		}
		
		return value;
	}

	public void addStreamAttribute(String name, String value)
	{
		synchronized (this.streamLock)
		{
			streamAttributes.put(name, value);
		}
	}

	/**
	 * Copies the session reference under the lock, then asks it for the virtual host outside the
	 * lock. Returns null before a session is attached.
	 */
	public IVHost getVHost()
	{
		RTPSession rtpSession = null;
		
		synchronized (this.streamLock)
		{
			rtpSession = this.session;
		}
		
		if (rtpSession != null)
			return rtpSession.getVHost();
		
		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Unsynchronized check, so it can lag behind a concurrent createStream or shutdown.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Returns true when no media caster type is configured. Returns false without an application
	 * instance.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isReady = false;
		
		if (getMediaCasterType() == null)
			return true;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return isReady;

		// Non-live streams count as ready at once. For live ones a published stream with this name
		// must exist.
		boolean useMediastream = isLive();
		if (!useMediastream)
			return true;
		
		IMediaStream mediaStream = null;

		if (useMediastream)
		{
			mediaStream = appInstance.getStreams().getStream(getStreamName());
			if (mediaStream == null)
				return isReady;
		}
		else
		{
			if (this.mediaReader == null)
				return isReady;
		}
		
		// Readiness by age. With the default 10000 ms timeout, a stream that has run for 12000 ms
		// is ready even if packets are missing.
		if (publishReadyTimeout > 0 && mediaStream.getElapsedTime().getTime() > publishReadyTimeout)
		{
			isReady = true;
		}
		else if (mediaStream.isPublishStreamReady(waitForAudio, waitForVideo))
		{
			AMFPacket[] lastPackets = getLastPacketsByType(mediaStream);
			AMFPacket lastAudioPacket = lastPackets[0];
			AMFPacket lastVideoPacket = lastPackets[1];

			// Each required type needs a last packet from the backward scan. With waitForAudio
			// true and waitForVideo false, one audio packet is enough.
			isReady = (!waitForAudio || lastAudioPacket != null) && (!waitForVideo || lastVideoPacket != null);
		}

		return isReady;
	}
	
	/**
	 * Acquires media caster stream items for the repeater stream names, at most once per instance.
	 * When a context flag from the caster definition is on, each name is mapped first and also
	 * becomes this stream's name, so the last mapped name wins.
	 */
	public void lockRepeaterStreams(List<String> repeaterStreamNames)
	{
		synchronized(this.repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
			// Set before any check, so a call that returns early still blocks later attempts.
			repeaterLocked = true;
			
			String mcType = this.getMediaCasterType();
			if (mcType == null)
				return;
			
			IApplicationInstance appInstance = this.getAppInstance();
			IVHost vhost = appInstance.getVHost();

			MediaCasterStreamMap mcStreamMap = appInstance.getMediaCasterStreams();
			MediaCasterItem mcItem = vhost.getMediaCasterList().getMediaCasterDef(mcType);
			
			boolean addContextStr = false;
			if (mcItem != null)
				addContextStr = mcItem.getProperties().getPropertyBoolean(Base64.valueOf("", 766 / 127), addContextStr);
			
			if (mcItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.getChars(29 * 11, "") + mcType);
				return;
			}

			// Caster definition values are read first. The application's media caster properties
			// then override them, each using the current value as its default.
			waitForAudio = mcItem.getProperties().getPropertyBoolean(Base64.valueOf("", 1236 / 252), waitForAudio);
			waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(11 * 25, ""), waitForAudio);
			waitForVideo = mcItem.getProperties().getPropertyBoolean(Base64.valueOf("", 361 / 78), waitForVideo);
			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(70 + 121, ""), waitForVideo);

			WMSReadWriteLock masLock = mcStreamMap.getLock();
			
			// Acquisition happens under the caster map's write lock. An exception ends the loop,
			// is logged, and the lock is still released in the finally block.
			masLock.writeLock().lock();
			try
			{
				Iterator<String> iter = repeaterStreamNames.iterator();
				while(iter.hasNext())
				{
					String streamName = iter.next();
					if (addContextStr)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						this.setStreamName(streamName);
					}

					// A null acquire result is not kept, so unlockRepeaterStreams only releases
					// items that were actually obtained.
					MediaCasterStreamItem mediaCasterStreamItem = mcStreamMap.acquire(streamName, mcItem);
					if (mediaCasterStreamItem != null)
						this.repeaterItems.add(mediaCasterStreamItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(750 / 145, "") + e.toString());
			}
			finally
			{
				masLock.writeLock().unlock();
			}
			
			// Logging runs after the write lock is released, to keep the locked section short.
			Iterator<String> iter = repeaterStreamNames.iterator();
			while(iter.hasNext())
			{
				String streamName = iter.next();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.valueOf("", 58 + 78) + streamName);
			}
		}
	}
	
	/**
	 * Does nothing unless locking happened and at least one item was acquired. Releases each item
	 * under the caster map's write lock and collects their ids, which are logged after the lock is
	 * released.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(this.repeaterStreamNames)
		{
			if (!repeaterLocked)
				return;
			if(this.repeaterItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> streamNames = new ArrayList<String>();
			
			MediaCasterStreamMap mcStreamMap = appInstance.getMediaCasterStreams();
			
			WMSReadWriteLock masLock = mcStreamMap.getLock();
			masLock.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> iter = this.repeaterItems.iterator();
				while(iter.hasNext())
				{
					MediaCasterStreamItem mediaCasterStreamItem = iter.next();
					if (mediaCasterStreamItem == null)
						continue;

					mediaCasterStreamItem.release();
					streamNames.add(mediaCasterStreamItem.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 15 - 37) + e.toString());
			}
			finally
			{
				masLock.writeLock().unlock();
			}
			
			
			Iterator<String> iter = streamNames.iterator();
			while(iter.hasNext())
			{
				String streamName = iter.next();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(620 / 173, "") + streamName);
			}

		}
	}

	/**
	 * Resolves the media caster type for this stream's type, falling back to the application's
	 * stream type. The stream-type definition gives the first value and the application's stream
	 * properties may override it. Returns null without an application instance or a known type
	 * definition.
	 */
	public String getMediaCasterType()
	{
		String mcType = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return mcType;

		String streamType = this.getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
			return mcType;
		
		mcType = streamItem.getProperties().getPropertyStr(Base64.valueOf("", -24 - 4), mcType);
		mcType = appInstance.getStreamProperties().getPropertyStr(Base64.valueOf("", 1182 / 205), mcType);

		return mcType;
	}
	
	/**
	 * Gets a reader for the extension and initializes it with the storage path. It opens the file
	 * only when sync is true. An exception is logged, and the reader obtained before the failure
	 * is still returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String name, String ext, boolean sync)
	{
		IMediaReader reader = null;
		
		try
		{
			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			
			if (reader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				reader.init(appInstance, stream, ext, streamStoragePath, name);
				
				if (sync)
					reader.open(streamStoragePath, name);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(53 * 7, "") + e.toString());
		}
		
		return reader;
	}
	
	/**
	 * Creates the media stream once, under streamLock. It returns true only when this call created
	 * it, and false when one already existed, no application instance resolved, or an error
	 * occurred.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean streamStarted = false;
		
		try
		{
			synchronized(this.streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// AV sync method and RTCP wait time come from the application instance and
						// replace the defaults each time a stream is created.
						this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();

						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// isModePublish is false both for play and for an unknown mode. So the
						// fixed stream type is used unless MODE_PUBLISH was set before this call.
						if (!this.isModePublish())
							streamType = Base64.valueOf("", 4 + 85);
						
						stream = streams.getStreamClientless(streamIndex, streamType);

						if (stream != null)
						{
							// Links the new stream back to this object and shares streamLock with
							// the RTP player, which both later rely on.
							stream.setRTPStream(this);
							RTPPlayer rtpPlayer = this.getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);

							appInstance.getModFunctions();
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(61 * 55, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1090 / 235), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(46 + 72, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.valueOf("", 475 / 116), "", 200, FileChunk.getChars(903 / 213, "") + streamType + Base64.valueOf("", 55 * 17) + streamIndex);

							// Only VOD streams get a reader. It is opened right away using the
							// stream name and extension.
							if (this.mediaReaderEnabled && !this.isLive())
							{
								mediaReader = openMediaReader(appInstance, stream, getStreamName(), this.getStreamExt(), true);
							}
							
							streamStarted = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", -23 - -37) + e.toString());
			e.printStackTrace();
		}
		
		return streamStarted;
	}

	/**
	 * Tears the stream down in a fixed order. Repeater items are released before streamLock is
	 * taken. Then, under the lock, tracks are shut down, the reader closed, the stream logged,
	 * closed, unpublished or unregistered and removed from the map, and the transport unbound.
	 * Each step has its own try block, so one failure does not skip the others.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(this.streamLock)
			{
				// Iterating a copy keeps the loop valid even if a track's shutdown changes the
				// tracks map on this thread.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());

				IMediaReader localMediaReader = this.mediaReader;
				IMediaStream localStream = this.stream;
				IUDPTransport localUDPTransport = this.udpTransport;
				IApplicationInstance localAppInstance = this.getAppInstance();

				// One diagnostic string listing the resources being closed, reused in every error
				// message below.
				String tracksClosingCause = Base64.valueOf("", -55 - 62) + localMediaReader + FileChunk.getChars(20 + 126, "") + localStream + Base64.valueOf("", 71 + 56) + localUDPTransport + Base64.valueOf("", 333 / 76) + localAppInstance + "";

				for(RTPTrack track : trackList)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(47 * 31, "") + tracksClosingCause + FileChunk.getChars(8 + 91, "") + e.toString());
					}
				}
				
				if (localMediaReader != null)
				{
					try
					{
						localMediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(533 / 80, "") + tracksClosingCause + Base64.valueOf("", 27 * 11) + e.toString());
					}
				}
				
				if (localStream != null)
				{
					try
					{
						if (localAppInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 * 27, ""), localAppInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(63 * 19, ""), localAppInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51 + 2, ""), localAppInstance.getName());
						}
						
						// The log event differs for played and published streams.
						if (localStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, FileChunk.getChars(28 - 37, ""), "", 200, localStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.valueOf("", 117 + 48), "", 200, localStream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(481 / 116, "") + tracksClosingCause + Base64.valueOf("", 1164 / 254) + e.toString());
					}

					try
					{
						// The stream is closed before it is unpublished or removed from the
						// application's play streams.
						localStream.close();
						if (!localStream.isPlay())
						{
							localStream.publish();
							localStream.stopPublishing();
						}
						else
						{
							if (localAppInstance != null)
								localAppInstance.removePlayStreamByName(localStream);
						}

						if (localStream.isPlay())
						{
							// The stop event goes out at most once: the flag that startPlayback
							// set is cleared before listeners are notified.
							if (localStream.isSendPlayStopLogEvent())
							{
								localStream.setSendPlayStopLogEvent(false);
								localStream.notifyActionStop();
							}
						}
						else
							localStream.notifyActionUnPublish(localStream.getName(), localStream.isRecord(), localStream.isAppend());
					}
					catch(Exception e)
					{
						// Reports the first stack frame of the underlying cause when there is one,
						// so the log shows where the failure began.
						Throwable throwable = e.getCause() != null ? e.getCause() : e;
						String stackElementStr = FileChunk.getChars(57 * 61, "");
						StackTraceElement ste[] = throwable.getStackTrace();
						if (ste != null && ste.length > 0)
							stackElementStr = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber() + "";

						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-42 - 18, "") + tracksClosingCause + "" + stackElementStr + FileChunk.getChars(-5 - 17, "") + e.toString());
					}
					
					try
					{
						if (localAppInstance != null)
							localAppInstance.getStreams().removeStream(localStream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-25 - 50, "") + tracksClosingCause + Base64.valueOf("", -15 - 58) + e.toString());
					}

				}

				try
				{
					if (localUDPTransport != null)
						localUDPTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(38 + 46, "") + tracksClosingCause + FileChunk.getChars(-44 - 46, "") + e.toString());
				}

				// Fields are cleared even when steps above failed. Because stream is null again, a
				// later createStream builds a new one.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 12 - -49) + e.toString());
		}

	}
	
	/**
	 * Loads the settings once per instance. The flag is checked before and after taking
	 * streamLock, so threads that lose the race return without reloading. Application-level
	 * addresses are applied first and RTP properties override them.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		if (appInstance == null || propertiesInitialized)
			return;

		IVHost vhost = appInstance.getVHost();

		try
		{
			synchronized(this.streamLock)
			{
				if (propertiesInitialized)
					return;

				WMSProperties props = appInstance.getRTPProperties();
				
				this.setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
				this.setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
				this.setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
				this.setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
				this.setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
				
				// Each property lookup uses the value set just above as its default, so a missing
				// property keeps the application-level address.
				this.setRTSPBindIpAddress(props.getPropertyStr(Base64.valueOf("", -61 - -55), getRTSPBindIpAddress()));
				this.setRTSPConnectionIpAddress(props.getPropertyStr(Base64.valueOf("", -36 - -37), getRTSPConnectionIpAddress()));
				this.setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.getChars(37 * 33, ""), getRTSPConnectionAddressType()));
				this.setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.getChars(112 / 35, ""), getRTSPOriginIpAddress()));
				this.setRTSPOriginAddressType(props.getPropertyStr(FileChunk.getChars(-43 - -6, ""), getRTSPOriginAddressType()));
				
				// Every line passes the field's current value as the default, so absent properties
				// keep the initial values.
				this.publishReadyTimeout = props.getPropertyInt(FileChunk.getChars(-26 - 60, ""), this.publishReadyTimeout);
				this.metadataProviderClass = props.getPropertyStr(Base64.valueOf("", -59 - -11), this.metadataProviderClass);
				this.forceMPEGTSOut = props.getPropertyBoolean(Base64.valueOf("", 26 + 87), this.forceMPEGTSOut);
				this.forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.getChars(17 + 83, ""), this.forceRTSPInterleaved);
				this.udpManagedDeliveryDelay = props.getPropertyInt(Base64.valueOf("", 27 * 33), this.udpManagedDeliveryDelay);
				this.udpManagedDeliveryCount	= props.getPropertyInt(FileChunk.getChars(33 * 51, ""), this.udpManagedDeliveryCount);
				this.rtspSessionName = props.getPropertyStr(Base64.valueOf("", 730 / 174), this.rtspSessionName);
				
				this.rtspSessionDescription = props.getPropertyStr(FileChunk.getChars(25 * 41, ""), this.rtspSessionDescription);
				this.sendSDESEvents = props.getPropertyBoolean(Base64.valueOf("", 47 * 39), this.sendSDESEvents);
				this.mediaReaderEnabled = props.getPropertyBoolean(Base64.valueOf("", 86 + 79), this.mediaReaderEnabled);
				this.rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.valueOf("", 33 * 15), this.rtspAlwaysUseSDPPorts);
				this.rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.getChars(56 + 102, ""), this.rtpIgnoreProfileLevelId);
				this.rtpIgnoreSPropParameterSets = props.getPropertyBoolean(FileChunk.getChars(61 * 55, ""), this.rtpIgnoreSPropParameterSets);
				this.resyncAudioVideoOnSR = props.getPropertyBoolean(Base64.valueOf("", 115 + 1), this.resyncAudioVideoOnSR);
				this.blockUDPOut = props.getPropertyBoolean(Base64.valueOf("", -4 - 56), this.blockUDPOut);

				// These two come only from the application instance. RTP properties do not
				// override them.
				this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
				this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
					
				String streamTypeStr = this.getStreamType();
				if (streamTypeStr == null)
					streamTypeStr = appInstance.getStreamType();
				
				StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamTypeStr);
				if (streamItem != null)
				{
					WMSProperties streamProperties = streamItem.getProperties();
					// live changes only when the stream-type definition contains this key.
					// Otherwise it keeps its current value, which setLive may have set.
					if (streamProperties.containsKey(FileChunk.getChars(9 * 7, "")))
					{
						this.live = streamProperties.getPropertyBoolean(FileChunk.getChars(47 + 113, ""), this.live);
					}
				}

				propertiesInitialized = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 39 * 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the application and instance by name under the virtual host's application lock, and
	 * logs a warning when the application is missing. Every non-null result passes through
	 * initProperties, which returns at once after the first success.
	 */
	public IApplicationInstance getAppInstance()
	{
		IVHost vhost = getVHost();
		if (vhost == null || appName == null || appInstanceName == null)
			return null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock reentrantLock = vhost.getApplicationLock();

		reentrantLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", -9 - 32) + appName + FileChunk.getChars(10 + 57, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(60 - 34, "") + e.toString());
		}
		finally
		{
			reentrantLock.writeLock().unlock();
		}
		
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean paused = false;
		
		synchronized (this.streamLock)
		{
			paused = this.paused;
		}
		
		return paused;
	}

	/**
	 * Converts the reader's duration from milliseconds to seconds, so 90500 gives 90.5. Returns
	 * -1.0 without a reader or when the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1.0;

		synchronized (this.streamLock)
		{
			if (this.mediaReader != null)
			{
				long durMillis = this.mediaReader.getDuration();
				if (durMillis > 0)
					duration = (double)durMillis / 1000.0;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		
		synchronized (this.streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		
		return resetPlayStream;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (this.streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns the internal player only when the stream's player is a MediaStreamRTPPlay, otherwise
	 * null. Callers must ensure stream is non-null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		
		return rtpPlayer;
	}

	/**
	 * Shared by play and record. The result is returned with the requested range even when no
	 * media stream exists. The rest runs under streamLock and, for stream state, under the
	 * stream's own monitor as well.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);

		if (stream == null)
			return result;

		try
		{
			String rtpInfoHeader = null;
			RTPInfo rtpInfo = null;
			synchronized (this.streamLock)
			{

				// The first playback call fixes the mode. Later calls with another mode do not
				// change it.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// without a range a VOD stream starts at its first media packet
				boolean gotRange = !(rangeStart < 0.0);

				// Example: a VOD request with rangeStart -1.0 gives false and takes the peek path
				// below. Any live request counts as ranged.
				gotRange |= isLive();
				
				this.paused = false;
				// Only a ranged request after the first start asks the player to reset.
				if (this.streamStarted && gotRange)
					this.resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession rtpSession = this.getSession();
								
				// Without a range, the session's stored range is reported back. With one, the
				// session stores it for later range-less requests.
				if (rangeStart < 0.0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				String streamName = null;

				if (this.mode == RTPStream.MODE_PLAY)
				{
					if (this.rtpDestination == null)
					{
						// determine VOD timecode start/stop
						if (!this.isLive() && gotRange)
						{
							// Each ranged VOD request starts from a clean state: no play length
							// and start 0 until the seek below succeeds.
							vodPlayLen = 0;
							vodStartTimeTC = 0;

							IMediaReader mreader = getMediaReader();
							if (mreader != null)
							{
								if (rangeStart >= 0.0)
								{
									// Seconds to milliseconds: 12.5 becomes 12500.
									long start = Math.round(rangeStart * 1000.0);
									long stop = Math.round(rangeStop * 1000.0);

									// The play length is recorded only when the stop is within 2
									// ms of the file's duration. With a 60000 ms file, a stop of
									// 60.0 gives 60000, while a stop of 30.0 leaves 0.
									if (stop > 0 && Math.abs(mreader.getDuration() - stop) <= 2)
										vodPlayLen = stop;

									if (start > 0)
									{
										// A null seek result rewinds to the start, and the VOD
										// start becomes 0.
										PlaylistSeekResult prevSeekResult = mreader.seek(start, 3);
										if (prevSeekResult == null)
										{
											vodStartTimeTC = 0;
											mreader.rewind();
										}
										else
										{
											long startTimecode = 0;

											switch (1)
											{
												case 1:
													{
														// Prefers the seek result's video position and
														// timecode when that position exists and is valid.
														// Otherwise it uses the general position and
														// timecode.
														if (prevSeekResult.getVideoStreamPos() != null
																&& prevSeekResult.getVideoStreamPos().isValid())
														{
															startTimecode = prevSeekResult.getResultVideoTimecode();
															mreader.setStreamPosition(prevSeekResult.getVideoStreamPos());
														}
														else
														{
															startTimecode = prevSeekResult.getResultTimecode();
															mreader.setStreamPosition(prevSeekResult.getStreamPos());
														}
														break;
													}
												case 3:
													startTimecode = prevSeekResult.getResultTimecode();
													mreader.setStreamPosition(prevSeekResult.getStreamPos());
													
													break;
												case 4:
													startTimecode = prevSeekResult.getResultTimecode();
													mreader.setStreamPosition(prevSeekResult.getStreamPos());
													break;
												default:
													break;
											}
											// The start timecode in milliseconds. It feeds
											// getVODStartTimeTC and the seek notification further
											// down.
											vodStartTimeTC = startTimecode;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mreader.rewind();
									}

								}
								else
								{
									vodStartTimeTC = 0;
									mreader.rewind();
								}
							}
							// Playback progress begins at the start position.
							vodLastTimeTC = vodStartTimeTC;
						}

						// Sequence numbers default to 1 and are taken from the RTP player when one
						// exists.
						int videoSequence = 1;
						int audioSequence = 1;
						
						RTPPlayer player = getRTPPlayer();
						if (player != null)
						{
							videoSequence = player.getNextVideoSequence();
							audioSequence = player.getNextAudioSequence();
						}
						
						if (!gotRange)
						{
							// find first video or audio frame time
							long rtpTimecode = -1;

							List<AMFPacket> packets = null;
							// Peeks windows of growing length, 1000 ms on the first pass and 8000
							// ms on the eighth. It stops at the first audio or video packet found.
							for (int i = 0; i < 8; i++)
							{
								packets = player.peekVODPackets(this, (1000 + (i * 1000)));
								for (AMFPacket packet : packets)
								{
									int type = packet.getType();
									if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO)
									{
										rtpTimecode = packet.getAbsTimecode();
										break;
									}
								}
								
								if (rtpTimecode >= 0)
									break;
							}
							
							if (rtpTimecode >= 0)
							{
								// Example: a first packet at 2300 ms reports a range start of 2.3
								// s. The same timecode seeds RTP-Info and resets the player's VOD
								// throttling.
								result.setRangeStart(rtpTimecode / 1000.0);
								rtpInfoHeader = formatRTPInfo(rtpTimecode, videoSequence, audioSequence);
								player.resetVODThrottling(rtpTimecode);
							}
						}
						else
						{
							// Ranged requests take their RTP-Info and target sequence numbers from
							// getRTPInfo.
							rtpInfo = getRTPInfo(rangeStart, videoSequence, audioSequence);
							
							if (rtpInfo != null)
								rtpInfoHeader = rtpInfo.rtpInfo;
						}
						
						result.setRTPInfo(rtpInfoHeader);
					}
				}
				
				// Nested monitor: streamLock is already held here. Any code taking both locks must
				// use the same order to avoid deadlock.
				synchronized (this.stream)
				{
					// Opening happens only on the first call. Publish sets name, extension and
					// query string, notifies the stream map and starts publishing. Play marks the
					// stream as playing and restarts its player.
					if (!this.streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(this.streamName);
							stream.setExt(this.streamExt);
							stream.setQueryStr(this.streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(this.streamName, streamName, this.streamExt, this.streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 460 / 96), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 291 / 45), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 103 - 100), appInstance.getName());
					// Runs on every call, not just the first, so a repeated record notifies
					// publish listeners again.
					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 930 / 171), "", 200, this.streamName);
						
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 27 + 51), "", 200, this.streamName);
						
						this.getSession().clearLoggingValues();

						stream.notifyActionPublish(this.streamName, record, append);
					}
					else
					{
						// A restart of an already started VOD stream counts as a seek. It logs the
						// seek event and notifies with vodStartTimeTC instead of a new play.
						boolean seeking = false;
						if (this.streamStarted && !this.isLive())
							seeking = true;

						this.getSession().updateLoggingValues();
						
						if (!gotRange)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 57 * 17), "", 200, this.streamName);
						else if (seeking)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(62 - -23, ""), "", 200, this.streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", -32 - -18), "", 200, this.streamName);

						this.getSession().clearLoggingValues();
						
						// Arms the play-stop event that shutdown sends once.
						stream.setSendPlayStopLogEvent(true);
						
						// The RTP session is registered with the application only on the first
						// start.
						if (rtpSession != null && !this.streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (seeking)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(this.streamName, 0.0, -1.0, 1);
					}
				}
				
				// Passes the sequence numbers found by getRTPInfo to the RTP player so it can
				// target those packets. Negative values are left out.
				IMediaStream mediaStream = getStream();
				if (rtpInfo != null && mediaStream != null)
				{
					IMediaStreamPlay player = mediaStream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}

				// A stream starting with zero or one track switches to system-clock AV sync.
				if (this.tracks.size() <= 1 && !streamStarted)
					this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				// After this, later calls take the restart and seek paths above.
				this.streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(30 - -6, "") + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1.0 for both bounds means no range.
		return record(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double stop)
	{
		return startPlayback(status, MODE_PUBLISH, start, stop);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double stop)
	{
		return startPlayback(status, MODE_PLAY, start, stop);
	}
	
	/**
	 * Forwards to every track under streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (this.streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(sessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (this.streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(sessionInfo);
			}
		}
	}
	
	/**
	 * Marks the stream paused before pausing the tracks. The loop stops at the first track that
	 * leaves status not good, so the remaining tracks stay unpaused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (this.streamLock)
			{
				this.paused = true;
				
				IMediaStream mediaStream = this.getStream();
				if (mediaStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.valueOf("", -42 - -50), "", 200, this.streamName);
				
				for (RTPTrack t : tracks.values())
				{
					t.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(112 - 27, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same early stop as pause, but it iterates without taking streamLock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack t : tracks.values())
		{
			t.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF data list of a name item plus a mixed array. The array holds per-track
	 * objects, top-level audio and video values, and the stream info and attributes. Codec ids
	 * come from the published stream, or AAC and H.264 when there is none. Returns null if an
	 * exception occurs.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaPacketData = null;
				
		try
		{
			AMFDataMixedArray levelMap = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			int audioCodecId = IVHost.CODEC_AUDIO_AAC;
			int videoCodecId = IVHost.CODEC_VIDEO_H264;
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackList = new AMFDataArray();

			Collection<RTPTrack> items = null;
			// The internal tracks win whenever there are any.
			if (this.internalTracks.size() > 0)
				items = internalTracks.values();
			else
				items = tracks.values();
				
			for (RTPTrack track : items)
			{
				AMFDataObj trackObj = new AMFDataObj();
				
				trackObj.put(Base64.valueOf("", 1359 / 202), new AMFDataItem(track.getTimescale()));
				trackObj.put(FileChunk.getChars(117 + 98, ""), new AMFDataItem(Base64.valueOf("", 589 / 120)));

				AMFDataArray trackExtra = new AMFDataArray();
				{
					AMFDataObj objEntry = new AMFDataObj();
					objEntry.put(FileChunk.getChars(20 + 60, ""), new AMFDataItem(track.getSampleType()));
					trackExtra.add(objEntry);
				}
				
				trackObj.put(FileChunk.getChars(1274 / 242, ""), trackExtra);
				
				// Bitrates are written divided by 1024 further down, so 262144 becomes 256.
				int trackBitrate = track.getBitrate();

				byte[] config = track.getCodecConfig();
				if (track.isAudio())
				{
					trackObj.put(FileChunk.getChars(63 * 57, ""), "");
					
					// Channel count and sample rate start from the track (its timescale) and are
					// replaced by the decoded AAC config when it parses.
					int audioChannelCount = track.getChannelCount();
					int audioSampleRate = track.getTimescale();
					
					if (config != null)
					{
						trackObj.put(Base64.valueOf("", 38 + 55), BufferUtils.encodeHexString(config));

						if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
							if (aacFrame != null)
							{
								trackObj.put(FileChunk.getChars(39 * 29, ""), aacFrame.toString());
								
								audioChannelCount = aacFrame.getChannels();
								audioSampleRate = aacFrame.getSampleRate();
								
							}
						}
					}
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					// These keys sit at the top level, so with several audio tracks the last one
					// processed wins.
					levelMap.put(Base64.valueOf("", 46 - 4), new AMFDataItem(audioChannelCount));
					levelMap.put(Base64.valueOf("", 27 + 95), new AMFDataItem(audioSampleRate));
					levelMap.put(FileChunk.getChars(32 - 10, ""), new AMFDataItem(audioCodecStr));
					
					if (trackBitrate > 0)
					{
						levelMap.put(FileChunk.getChars(47 * 9, ""), new AMFDataItem(trackBitrate / 1024));
					}
				}
				
				if (track.isVideo())
				{
					trackObj.put(FileChunk.getChars(59 - 45, ""), "");
					
					int trackDisplayWidth = track.getDisplayWidth();
					int trackDisplayHeight = track.getDisplayHeight();
					int trackFrameWidth = track.getFrameWidth();
					int trackFrameHeight = track.getFrameHeight();

					int pixelWidth = track.getDisplayWidth();
					int pixelHeight = track.getDisplayHeight();

					double videoFPS = 0.0;
					
					if (config != null)
					{
						// The config is split as AVCC whatever the codec id. A null result adds no
						// profile or parameter-set entries.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(config, 0, config.length);
						if (configParts != null)
						{
							String profileLevelStr = configParts.getProfileLevelIdStr();
							String configStr = configParts.getSpropParameterSetsStr();

							trackObj.put(FileChunk.getChars(37 + 78, ""), profileLevelStr);
							trackObj.put(FileChunk.getChars(19 * 15, ""), configStr);
						}
						
						ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, config);
						if (videoInfo != null)
						{
							trackObj.put(FileChunk.getChars(12 + 78, ""), videoInfo.toString());
							
							// Sizes from the codec config are used only when the track gives
							// neither display dimension. The frame rate is taken from the config
							// in any case.
							if (trackDisplayWidth <= 0 && trackDisplayHeight <= 0)
							{
								trackDisplayWidth = videoInfo.getDisplayWidth();
								trackDisplayHeight = videoInfo.getDisplayHeight();

								trackFrameWidth = videoInfo.getFrameWidth();
								trackFrameHeight = videoInfo.getFrameHeight();
								
								pixelWidth = videoInfo.getDisplayWidth();
								pixelHeight = videoInfo.getDisplayHeight();
							}
							videoFPS = videoInfo.getFrameRate();

						}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					levelMap.put(FileChunk.getChars(29 * 5, ""), new AMFDataItem(videoCodecStr));

					// Dimensions are written only when both display values are positive.
					if (trackDisplayWidth > 0 && trackDisplayHeight > 0)
					{
						levelMap.put(Base64.valueOf("", 126 / 42), new AMFDataItem(trackDisplayWidth));
						levelMap.put(Base64.valueOf("", 18 + 29), new AMFDataItem(trackDisplayHeight));
						
						levelMap.put(FileChunk.getChars(426 / 63, ""), new AMFDataItem(trackFrameWidth));
						levelMap.put(FileChunk.getChars(37 * 29, ""), new AMFDataItem(trackFrameHeight));
						
						levelMap.put(Base64.valueOf("", 25 * 9), new AMFDataItem(pixelWidth));
						levelMap.put(Base64.valueOf("", 42 + 121), new AMFDataItem(pixelHeight));
					}
					
					if (videoFPS > 0.0)
					{
						levelMap.put(FileChunk.getChars(933 / 147, ""), new AMFDataItem(videoFPS));
					}
					
					if (trackBitrate > 0)
					{
						levelMap.put(Base64.valueOf("", -10 - -28), new AMFDataItem(trackBitrate / 1024));
					}
				}

				trackList.add(trackObj);
			}
			
			levelMap.put(FileChunk.getChars(202 / 40, ""), trackList);
			
			AMFDataObj dataObj = new AMFDataObj();

			for(String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				dataObj.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj attrObj = new AMFDataObj();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				attrObj.put(key, new AMFDataItem(value));
			}
			dataObj.put(Base64.valueOf("", -36 - 48), attrObj);
			
			levelMap.put(FileChunk.getChars(36 - 33, ""), dataObj);

			AMFDataList levelList = new AMFDataList();
			levelList.add(new AMFDataItem(FileChunk.getChars(41 - 19, "")));
			levelList.add(levelMap);

			// Any exception before this point leaves the result null, and sendMetadata then writes
			// nothing.
			metaPacketData = levelList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(57 * 3, "") + e.toString());
			e.printStackTrace();
		}

		return metaPacketData;
	}
	
	/**
	 * Creates a new provider on every call by loading the configured class and calling its
	 * no-argument constructor. Returns null without an application instance or configured class,
	 * and on failure, which is logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return metadataProvider;
		
		if (this.metadataProviderClass == null)
			return metadataProvider;

		try
		{
			Class<?> clazz = Class.forName(this.metadataProviderClass);
			if (clazz != null)
			{
				metadataProvider = (IRTPMetadataProvider)clazz.newInstance();
				if (metadataProvider == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 21 * 45) + metadataProviderClass);
			}
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(16 + 116, "") + metadataProviderClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(55 + 53, "") + e.toString());
		}

		return metadataProvider;
	}

	/**
	 * Writes one data packet at the given timecode, using a provider's packet if a provider class
	 * is configured and the built-in one otherwise. It writes to this.stream directly, so any
	 * failure there is caught and logged.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] metaPacketData = null;
			
			if (metadataProvider != null)
				metaPacketData = metadataProvider.getMetadataPacket(this);
			else
				metaPacketData = getMetadataPacket();
			
			if (metaPacketData != null)
			{
				// 18: AMF0 data packet
				this.stream.setDataType(IVHost.CONTENTTYPE_DATA);
				this.stream.setDataTC(timecode, true);
				this.stream.setDataSize(metaPacketData.length);
				this.stream.startDataPacket();
				this.stream.addDataData(metaPacketData, 0, metaPacketData.length);
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(126 - 53, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(this.streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata at most once per track id until reset. Holding streamLock keeps two tracks
	 * from both sending for the same id at the same moment. The id is marked even when
	 * sendMetadata logged a failure. With two tracks, metadata is written twice, once per track on
	 * its first call.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(this.streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Iterates the tracks without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Returns the cached transport, building it on first use. It tries a class named in the
	 * stream's properties (the key depends on isMulticast), then the server's port-sharing
	 * manager, then the built-in multicast or unicast transport. The first call's isMulticast
	 * decides what is cached, and later calls return it whatever they pass.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String transportClassName = null;
			IMediaStream stream = this.getStream();
			if (stream != null)
				transportClassName = stream.getProperties().getPropertyStr(isMulticast ? FileChunk.getChars(35 * 19, "") : Base64.valueOf("", 51 + 81), transportClassName);

			if (transportClassName != null)
			{
				try
				{
					Class<?> transportClass = Class.forName(transportClassName);
					if (transportClass != null)
						udpTransport = (IUDPTransport)transportClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(12 + 12, "") + transportClassName + Base64.valueOf("", 17 + 18) + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 122 - 2) + transportClassName);
			}
			
			if (udpTransport == null)
			{
				// try to use the port sharing manager
				UDPPortSharingManager mgr = Server.getInstance().getUDPPortSharingManager();
				// Used only when no transport class was configured or it could not be
				// instantiated.
				if (mgr != null)
					udpTransport = mgr.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				// port sharing manager wasn't available, use a normal transport
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Tags the transport's logs with the application's context string when one resolves.
			if (udpTransport != null && this.getAppInstance() != null)
				udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	/**
	 * Returns a copy taken under the lock, so later changes do not show through.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(this.streamLock)
		{
			map.putAll(streamInfoMap);
		}
		return map;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(this.streamLock)
		{
			map.putAll(streamAttributes);
		}
		return map;
	}

	/**
	 * Matches the lower-cased name by prefix against three names, in order. Anything else gives
	 * AVSYNCMETHODS_UNKNOWN, and a null name throws.
	 */
	public static int avSyncNameToId(String selectedAVSync)
	{
		int avSyncId = AVSYNCMETHODS_UNKNOWN;
		if (selectedAVSync.toLowerCase().startsWith(FileChunk.getChars(41 - 7, "")))
			avSyncId = AVSYNCMETHODS_SENDERREPORT;
		else if (selectedAVSync.toLowerCase().startsWith(Base64.valueOf("", 3 * 25)))
			avSyncId = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (selectedAVSync.toLowerCase().startsWith(FileChunk.getChars(-37 - 44, "")))
			avSyncId = AVSYNCMETHODS_RTPTIMECODE;
		return avSyncId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}	
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly for an active stream. When an RTSP session is given and the timeout is
	 * positive, a detected timeout closes the session, closes any tunneling POST sessions and
	 * returns. Otherwise, for playback without an RTP destination, the player is asked to send
	 * packets. level records how far the call got, for the warning logged on an exception.
	 */
	public void idle(IoSession rtspSession, RtmpResponseMessage rtpResponse)
	{
		String sessionDebugString = FileChunk.getChars(21 - 41, "");
		int level = 0;
		
		try
		{
			synchronized(this.streamLock)
			{
				if (rtspSession != null)
				{
					level = 1;
					int timeoutMillis = this.getRTSPSessionTimeout();
					if (timeoutMillis > 0)
					{
						long now = System.currentTimeMillis();
						// Each call counts as a check. The first call, and any call after a touch,
						// only restarts the silence interval.
						boolean timedOut = isTimeout(now, timeoutMillis);
						
						level = 2;
						if (timedOut)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								sessionDebugString = rtpSession.getSessionId() + "";
							
							IApplicationInstance localAppInstance = getAppInstance();
							if (localAppInstance != null)
								sessionDebugString += localAppInstance.getContextStr() + "";
							
							IMediaStream localStream = getStream();
							if (localStream != null)
								sessionDebugString += localStream.getName();
							
							level = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 92 - 36) + sessionDebugString + FileChunk.getChars(25 * 33, "") + timeoutMillis);
							try
							{
								rtspSession.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 22 - 2) + sessionDebugString + FileChunk.getChars(487 / 126, "") + e.toString());
							}
							
							level = 4;
							// For RTSP-over-HTTP tunnels, the POST sessions tied to this session
							// are closed too.
							if (rtpSession != null)
							{
								String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								
								if (tunnelSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
									if (tunnelSession != null)
									{
										try
										{
											tunnelSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 5 * 25) + sessionDebugString + Base64.valueOf("", 60 - -33) + e.toString());
										}
									}
								}
							}
							
							level = 5;
							return;
						}
					}
								
				}
			
				level = 6;
				// Publishing streams are only checked for timeout. Packet pushing below is for
				// playback.
				if (!isModePublish())
				{
					level = 7;
					IMediaStream mediaStream = this.getStream();
					if (mediaStream != null)
					{
						level = 8;
						if (mediaStream.isPlaying())
						{
							level = 9;
							IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
							if (streamPlayer != null)
							{
								level = 10;
								if (this.rtpDestination == null)
								{
									// Scratch array the player fills. A null output stream is
									// passed when there is no response message.
									long nextSendTime[] = new long[8];
									streamPlayer.play(rtpResponse == null ? null : rtpResponse.getOutputStream(), null, null, null, nextSendTime);
									level = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 43 + 3) + sessionDebugString + "" + level + Base64.valueOf("", 361 / 61) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the live stream's play packets from newest to oldest. It stops once both a usable
	 * audio and a usable video packet are found. The array holds the last audio packet, the last
	 * video packet, then their codec config packets, with null for anything not found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream realStream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		int audioCodecId = realStream.getPublishAudioCodecId();
		int videoCodecId = realStream.getPublishVideoCodecId();

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		List<AMFPacket> packets = realStream.getPlayPackets();
				
		if (packets != null && packets.size() > 0)
		{
			for(int i = packets.size() - 1; i >= 0; i--)
			{
				AMFPacket packet = packets.get(i);
				int type = packet.getType();
				if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							// In FLV AAC and H.264 tag bodies the second byte is the packet type,
							// where 1 marks media and 0 codec config. For these codecs only media
							// packets qualify. For other codecs any packet of two bytes or more
							// does.
							int codecConfig = packet.getSecondByte();
							if (audioCodecId != IVHost.CODEC_AUDIO_AAC || codecConfig == 1)
							{
								lastAudioPacket = packet;
								// The codec config is fetched for the chosen packet's timecode, so
								// config and packet match even if the config changed during the
								// stream.
								audioCodecConfigPacket = realStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}
				else if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					if (lastVideoPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							int codecConfig = packet.getSecondByte();
							if (videoCodecId != IVHost.CODEC_VIDEO_H264 || codecConfig == 1)
							{
								lastVideoPacket = packet;
								videoCodecConfigPacket = realStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		
		lastPackets[0] = lastAudioPacket;
		lastPackets[1] = lastVideoPacket;
		lastPackets[2] = audioCodecConfigPacket;
		lastPackets[3] = videoCodecConfigPacket;
				
		return lastPackets;
	}
	
	/**
	 * Reads forward from start in one-second steps, up to 12 seconds past it. It keeps the first
	 * media packet of each type and remembers codec config packets (second byte 0) seen along the
	 * way. Example: start 5.0 gives read limits of 6000, 7000 and so on up to 17000 ms, twelve
	 * reads in all.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double start)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
	
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
				
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		PlaylistCursor cursor = new PlaylistCursor();
		long params[] = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		long startTC = 0;
		// A negative start reads from 0.
		if (start >= 0.0)
			startTC = Math.round(start * 1000.0);
		
		long timeInc = 1000;
		long maxTimeInc = 1000;
		long endTC = startTC + (timeInc * 12);
		
		IMediaReaderStreamPosition readerPos = mediaReader.getStreamPosition();
		long currTC = startTC + timeInc;
		
		do
		{
			packets.clear();
	
			writeControl.setMaxTC(currTC);
			mediaReader.writePackets(packets, cursor, writeControl , writeResults, params, null);
			
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				int type = packet.getType();
				if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioPacket == null && packet.getSize() >= 2)
					{
						int codecConfig = packet.getSecondByte();
						if (FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC && codecConfig != 1)
						{
							if (codecConfig == 0)
								audioCodecConfigPacket = packet;
						}
						else
							lastAudioPacket = packet;
					}
				}
				else if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					if (lastVideoPacket == null && packet.getSize() >= 2)
					{
						int codecConfig = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) == IVHost.CODEC_VIDEO_H264 && codecConfig != 1)
						{
							if (codecConfig == 0)
								videoCodecConfigPacket = packet;
						}
						else
							lastVideoPacket = packet;
					}
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}

			if (lastVideoPacket != null && lastAudioPacket != null)
				break;
			
			currTC += maxTimeInc;
			
		} while (currTC <= endTC);
		
		// Restores the reader's position, so probing does not move playback.
		mediaReader.setStreamPosition(readerPos);
		
		lastPackets[0] = lastAudioPacket;
		lastPackets[1] = lastVideoPacket;
		lastPackets[2] = audioCodecConfigPacket;
		lastPackets[3] = videoCodecConfigPacket;
				
		return lastPackets;
	}
	
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, SDPLOCATION_STREAM, status);
	}
	
	/**
	 * Expands the configured session-name template using the virtual host name and home path,
	 * application, instance and stream name. Without a template the stream name is used, so this
	 * never returns null while a stream name is set.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance)
	{
		String value = this.rtspSessionName;
		
		if (value != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			
			env.put(Base64.valueOf("", 984 / 155), appInstance.getVHost().getName());
			env.put(FileChunk.getChars(-50 - 61, ""), appInstance.getVHost().getHomePath());
			env.put(FileChunk.getChars(25 * 63, ""), appInstance.getApplication().getName());
			env.put(Base64.valueOf("", 12 - 40), appInstance.getName());
			env.put(Base64.valueOf("", 445 / 115), this.getStreamName());

			value = SystemUtils.expandEnvironmentVariables(value, env);
		}
		
		if (value == null)
			value = this.getStreamName();
		
		return value;
	}
	
	/**
	 * Same expansion as the session name, but with no fallback. A null result makes describe leave
	 * out the session-information line.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance)
	{
		String value = this.rtspSessionDescription;
		
		if (value != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			
			env.put(FileChunk.getChars(101 + 88, ""), appInstance.getVHost().getName());
			env.put(FileChunk.getChars(1340 / 212, ""), appInstance.getVHost().getHomePath());
			env.put(Base64.valueOf("", 46 - 55), appInstance.getApplication().getName());
			env.put(Base64.valueOf("", 49 * 21), appInstance.getName());
			env.put(FileChunk.getChars(-21 + 23, ""), this.getStreamName());

			value = SystemUtils.expandEnvironmentVariables(value, env);
		}
		
		return value;
	}
	
	/**
	 * Rebuilds the track list as one combined stream track (type 0) for MPEG-TS, using packetizer
	 * 0 and both audio and video stream info. It does this only when mpegtsOut is already set. The
	 * tracks are cleared first, so an early return for a missing source or packetizer leaves no
	 * tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext =  appInstance.getVHost().getRTPContext();
			int ptsTimescale = -1;
			
			if (this.mpegtsOut)
			{
				this.clearTracks();
			
				IMediaStream mediaStream = null;
				IMediaReader mediaReader = null;
				
				boolean useMediastream = isLive();
				
				if (useMediastream)
				{
					mediaStream = appInstance.getStreams().getStream(getStreamName());
					if (mediaStream == null)
						return;
				}		
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}

				AMFPacket[] lastPackets = useMediastream ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
				AMFPacket lastAudioPacket = lastPackets[0];
				AMFPacket lastVideoPacket = lastPackets[1];
				AMFPacket audioCodecConfigPacket = lastPackets[2];
				AMFPacket videoCodecConfigPacket = lastPackets[3];

				int defaultPacketizerId = 0;
				
				RTPPacketizerItem rtpPacketizerDef = rtpContext.getStreamPacketizerItem(appInstance, defaultPacketizerId);
				if (rtpPacketizerDef == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 129 / 35) + defaultPacketizerId);
					return;
				}
				
				IRTPPacketizer rtpPacketizer = rtpPacketizerDef.getInstance(appInstance, this.getSession());
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 34 - -35) + defaultPacketizerId);
					return;
				}

				Base64.valueOf("", 29 * 41);
				RTPTrack track = new RTPTrack(FileChunk.getChars(33 + 114, ""));
				this.addTrack(track);
				track.setTrackType(0);

				rtpPacketizer.extractStreamInfo(track, lastAudioPacket, audioCodecConfigPacket);
				rtpPacketizer.extractStreamInfo(track, lastVideoPacket, videoCodecConfigPacket);

				int streamTimescale = rtpPacketizer.getDescribeInfo(track, mediaStream, null, null, 0, ptsTimescale).getTimescale();

				track.setRTPPacketizer(rtpPacketizer);
				track.setTimescale(streamTimescale);
			}
		}
	}
	
	/**
	 * Builds the SDP for this stream and registers the matching tracks as a side effect. Without
	 * an application instance it sets 403, and without a live stream or reader it sets 404,
	 * returning null in both cases. Repeated calls replace tracks with the same ids.
	 */
	public String describe(RTPSession rtpSession, int dest, RTPRequestStatus status)
	{
		StringBuffer sdpOutStrBuf = new StringBuffer();
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{

			RTPContext rtpContext =  appInstance.getVHost().getRTPContext();
			boolean multicastMode = false;
			String host = this.rtspConnectionIpAddress;
			String connectionAddrType = this.rtspOriginAddressType;
			String audioHost = null;
			String videoHost = null;
			int streamPort = 0;			
			int videoPort = 0;			
			int audioPort = 0;			
			int ttl = -1;

			if (this.rtpDestination != null)
			{
				// A configured RTP destination overrides dest: stream destinations give a positive
				// value and force MPEG-TS, and all others give -1 and turn it off.
				dest = this.rtpDestination.isStream() ? SDPLOCATION_AUDIO : -1;
				multicastMode = this.rtpDestination.isMulticast();
				if (multicastMode)
				{
					connectionAddrType = rtpDestination.getHostType();
					host = this.rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					ttl = this.rtpDestination.getTTL();

					if (this.rtpDestination.getAudioPort() > 0)
						audioPort = this.rtpDestination.getAudioPort();
					if (this.rtpDestination.getVideoPort() > 0)
						videoPort = this.rtpDestination.getVideoPort();
					if (this.rtpDestination.getStreamPort() > 0)
						streamPort = this.rtpDestination.getStreamPort();
				}
			}
			
			// Examples: dest SDPLOCATION_AUDIO or SDPLOCATION_VIDEO turns MPEG-TS on, -1 turns it
			// off, and SDPLOCATION_STREAM uses forceMPEGTSOut.
			if (dest > 0)
				this.mpegtsOut = true;
			else if (dest < 0)
				this.mpegtsOut = false;
			else
				this.mpegtsOut = forceMPEGTSOut; 						
			
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			boolean useMediastream = isLive();
			
			if (useMediastream)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
				{
					RTSPStatics.setStatus(status, 404);
					return (sdpOutStrBuf.length() == 0 ? null : sdpOutStrBuf.toString());
				}
			}		
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return (sdpOutStrBuf.length() == 0 ? null : sdpOutStrBuf.toString());
				}
			}
			
			String mediaProtocol = FileChunk.getChars(53 * 35, "");
			
			// TTL text is added only for multicast with a positive TTL.
			String ttlStr = multicastMode && ttl > 0 ? "" + ttl : "";
			
			String durationStr = FileChunk.getChars(19 * 57, "");
			// VOD streams report their duration in seconds: a 125000 ms reader gives 125.0.
			if (!this.live)
				durationStr = Base64.valueOf("", 110 + 38) + mediaReader.getDuration() / 1000.0;
			
			// The RTP session id serves as both the session id and the version on the origin line.
			String sessionVersion = rtpSession.getSessionId();
			String sessionName = this.resolveSessionName(appInstance);
			String sessionInfo = this.resolveSessionDescription(appInstance);

			sdpOutStrBuf.append(FileChunk.getChars(29 * 13, ""));
			sdpOutStrBuf.append(FileChunk.getChars(27 * 45, "") + sessionVersion + " " + sessionVersion + Base64.valueOf("", 55 * 25) + this.rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.valueOf("", 1029 / 172));
			sdpOutStrBuf.append(Base64.valueOf("", -64 - 4) + sessionName + FileChunk.getChars(8 - -32, ""));
			if (sessionInfo != null)
				sdpOutStrBuf.append(FileChunk.getChars(112 + 27, "") + sessionInfo + FileChunk.getChars(48 + 71, ""));
			if (host != null)
				sdpOutStrBuf.append(Base64.valueOf("", 120 - 50) + connectionAddrType + " " + host + ttlStr + FileChunk.getChars(33 + 68, ""));
			sdpOutStrBuf.append(FileChunk.getChars(51 * 61, ""));
			sdpOutStrBuf.append(FileChunk.getChars(40 - 14, "") + sdpLang + Base64.valueOf("", 55 * 23));
			sdpOutStrBuf.append(FileChunk.getChars(41 * 49, "") + durationStr + Base64.valueOf("", 61 * 39));
			sdpOutStrBuf.append(FileChunk.getChars(57 * 23, ""));
			
			if (this.rtspSessionExtraLines.size() > 0)
			{
				for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
				{
					if (extraLine.section != SDPLOCATION_STREAM)
						continue;

					sdpOutStrBuf.append(extraLine.line + FileChunk.getChars(452 / 109, ""));
				}
			}
			
			// Codecs come from packets actually present. An audio or video codec stays unknown
			// when no such packet is found, and that media then gets no track or SDP block.
			AMFPacket[] lastPackets = useMediastream ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
			AMFPacket lastAudioPacket = lastPackets[0];
			AMFPacket lastVideoPacket = lastPackets[1];
			AMFPacket audioCodecConfigPacket = lastPackets[2];
			AMFPacket videoCodecConfigPacket = lastPackets[3];

			int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
			if (lastAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);
			
			int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
			if (lastVideoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);
							
			int ptsTimescale = -1;
			IRTPPacketizer rtpPacketizer = null;
			
			if (mpegtsOut)
			{
				int defaultPacketizerId = 0;

				// MPEG-TS output always uses packetizer 0. If it is missing, a warning is logged
				// and no stream block is added.
				RTPPacketizerItem rtpPacketizerDef = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, defaultPacketizerId);
				if (rtpPacketizerDef == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", -43 - 15) + defaultPacketizerId);
				}
				else
				{
					rtpPacketizer = rtpPacketizerDef.getInstance(appInstance, rtpSession);							
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 2 - 15) + defaultPacketizerId);
					}
					else
					{
						String streamTrackName = FileChunk.getChars(-2 - 18, "");
						RTPTrack track = new RTPTrack(Base64.valueOf("", 56 - 63));
						this.addTrack(track);
						track.setTrackType(0);
						
						rtpPacketizer.extractStreamInfo(track, lastAudioPacket, audioCodecConfigPacket);
						rtpPacketizer.extractStreamInfo(track, lastVideoPacket, videoCodecConfigPacket);
												
						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, mediaStream, null, null, 0, ptsTimescale);						
						// The combined track uses the timescale chosen by the packetizer's
						// describe info.
						ptsTimescale = describeInfo.getTimescale();
						
						track.setRTPPacketizer(rtpPacketizer);
						track.setTimescale(ptsTimescale);
						if (this.rtpDestination != null)
							track.setRTPWrapped(this.rtpDestination.isRTPWrapped());
						
						// The port stays 0 unless a multicast destination supplies a stream port.
						// The same holds for the audio and video ports below.
						sdpOutStrBuf.append(FileChunk.getChars(37 * 55, "") + streamPort + " " + mediaProtocol + " " + describeInfo.getSDPTypeId() + Base64.valueOf("", 37 * 45));
						sdpOutStrBuf.append(describeInfo.getSDPStr());
						
						if (this.rtspSessionExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
							{
								if (extraLine.section != SDPLOCATION_VIDEO)
									continue;
			
								sdpOutStrBuf.append(extraLine.line + FileChunk.getChars(57 * 3, ""));
							}
						}
	
						sdpOutStrBuf.append(FileChunk.getChars(48 - 32, "") + streamTrackName + FileChunk.getChars(43 * 19, ""));
					}
				}
			}				
			
			// Numbering follows creation order: audio gets 1 and video 2 when both exist, and
			// video alone gets 1.
			int trackId = 1;
			
			if (!mpegtsOut && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
			{
				RTPPacketizerItem rtpPacketizerDef = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (rtpPacketizerDef == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(96 - 68, "") + audioCodecId + Base64.valueOf("", 104 - 27) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer trackPacketizer = rtpPacketizerDef.getInstance(appInstance, rtpSession);							
					if (trackPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(41 * 27, "") + audioCodecId + FileChunk.getChars(-55 - 10, "") + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String ptsStr = Base64.valueOf("", 838 / 121) + trackId;
						trackId++;
						RTPTrack track = new RTPTrack(ptsStr);
						this.addTrack(track);
						track.setTrackType(IVHost.CONTENTTYPE_AUDIO);
						
						trackPacketizer.extractStreamInfo(track, lastAudioPacket, audioCodecConfigPacket);
												
						RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(track, mediaStream, lastAudioPacket, audioCodecConfigPacket, 0, ptsTimescale);							

						track.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
						// Timescale and channel count come from the packetizer's describe info,
						// not from the packets.
						track.setTimescale(describeInfo.getTimescale());
						track.setChannelCount(describeInfo.getChannels());
						if (this.rtpDestination != null)
							track.setRTPWrapped(this.rtpDestination.isRTPWrapped());
													
						if (rtpPacketizer == null)
						{
							sdpOutStrBuf.append(FileChunk.getChars(120 + 86, "") + audioPort + " " + mediaProtocol + " " + describeInfo.getSDPTypeId() + Base64.valueOf("", -40 - -54));
							if (audioHost != null)
								sdpOutStrBuf.append(FileChunk.getChars(35 * 57, "") + connectionAddrType + " " + audioHost + ttlStr + FileChunk.getChars(1034 / 158, ""));
							sdpOutStrBuf.append(describeInfo.getSDPStr());
							
							if (this.rtspSessionExtraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
								{
									if (extraLine.section != SDPLOCATION_AUDIO)
										continue;
				
									sdpOutStrBuf.append(extraLine.line + FileChunk.getChars(41 * 33, ""));
								}
							}
	
							sdpOutStrBuf.append(FileChunk.getChars(798 / 225, "") + ptsStr + Base64.valueOf("", 40 + 107));
						}
					}
				}
			}
			
			if (!mpegtsOut && videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
			{
				RTPPacketizerItem rtpPacketizerDef = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (rtpPacketizerDef == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 21 * 7) + videoCodecId + Base64.valueOf("", 41 * 45) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer trackPacketizer = rtpPacketizerDef.getInstance(appInstance, rtpSession);							
					if (trackPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 19 * 61) + videoCodecId + FileChunk.getChars(41 - 62, "") + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String ptsStr = FileChunk.getChars(104 - 43, "") + trackId;
						trackId++;
						RTPTrack track = new RTPTrack(ptsStr);
						this.addTrack(track);
						track.setTrackType(IVHost.CONTENTTYPE_VIDEO);
						
						trackPacketizer.extractStreamInfo(track, lastVideoPacket, videoCodecConfigPacket);
												
						RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(track, mediaStream, lastVideoPacket, videoCodecConfigPacket, 0, ptsTimescale);							

						track.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
						track.setTimescale(describeInfo.getTimescale());
						if (this.rtpDestination != null)
							track.setRTPWrapped(this.rtpDestination.isRTPWrapped());
						
						if (rtpPacketizer == null)
						{
							sdpOutStrBuf.append(Base64.valueOf("", 29 * 7) + videoPort + " " + mediaProtocol + " " + describeInfo.getSDPTypeId() + Base64.valueOf("", 9 * 9));
							if (videoHost != null)
								sdpOutStrBuf.append(Base64.valueOf("", 918 / 186) + connectionAddrType + " " + videoHost + ttlStr + Base64.valueOf("", -12 - -15));

							sdpOutStrBuf.append(describeInfo.getSDPStr());

							if (this.rtspSessionExtraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
								{
									if (extraLine.section != SDPLOCATION_VIDEO)
										continue;
				
									sdpOutStrBuf.append(extraLine.line + FileChunk.getChars(83 + 121, ""));
								}
							}
								
							sdpOutStrBuf.append(Base64.valueOf("", 726 / 150) + ptsStr + Base64.valueOf("", 15 * 39));
						}
					}
				}
			}					

		}
		
		return (sdpOutStrBuf.length() == 0 ? null : sdpOutStrBuf.toString());
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps media timecodes to wall-clock NTP time, anchored at the first call. With creation time
	 * T and a first timecode of 5000, that call gives T and a later 7500 gives T plus 2500 ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		synchronized(this.streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			timecode = startTimeMillis + (timecode - firstTimecode);
		}
		
		return SystemUtils.toNTPTime(timecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the last audio and video packets at the requested start. The header
	 * stays null when a combined stream track exists, when no application instance resolves, or
	 * when there is no source. A VOD probe starts at rangeStart, while live streams use their
	 * newest packets.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSequence, int audioSequence)
	{
		RTPInfo info = new RTPInfo();
		
		long rtpTimecode = -1;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return info;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return info;
			
			AMFPacket lastAudioPacket = null;
			AMFPacket lastVideoPacket = null;

		
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			
			boolean useMediastream = isLive();
			
			if (useMediastream)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
					return info;
			}		
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return info;
			}
			
			AMFPacket[] lastPackets = useMediastream ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, rangeStart);
			lastAudioPacket = lastPackets[0];
			lastVideoPacket = lastPackets[1];

			if (lastAudioPacket != null || lastVideoPacket != null)
			{
				if (lastVideoPacket != null)
					rtpTimecode = lastVideoPacket.getAbsTimecode();

				// When both types are present, audio's timecode wins: video at 4000 and audio at
				// 4020 give 4020.
				if (lastAudioPacket != null)
					rtpTimecode = lastAudioPacket.getAbsTimecode();
				
				if (rtpTimecode >= 0)
				{
					info.rtpInfo = formatRTPInfo(rtpTimecode, videoSequence, audioSequence);
					
					if (lastAudioPacket != null)
						info.audioSeq = lastAudioPacket.getSeq();
					if (lastVideoPacket != null)
						info.videoSeq = lastVideoPacket.getSeq();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 64 - 41) + e.toString());
		}
		
		return info;
	}

	/**
	 * Produces one entry per track, in HashMap order, using the track's setup URL when set and its
	 * map key otherwise. Returns null when there are no tracks. The sequence number is chosen by
	 * track type, and the timestamp is the timecode scaled to the track's timescale.
	 */
	public String formatRTPInfo(long rtpTimecode, int videoSequence, int audioSequence)
	{
		String rtpInfoHeader = null;
		for (String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String url = trackName;
			String rtpInfoTrackName = track.getRTSPSetupURL();
			if (rtpInfoTrackName != null)
				url = rtpInfoTrackName;
						
			int seq = track.isVideo() ? videoSequence : audioSequence;
				
			// RTP timestamps wrap at 32 bits
			long rtpInfoTC = ((rtpTimecode * track.getTimescale() / 1000) % 4294967296L);
			// Example: 2300 ms gives 207000 at a 90000 Hz timescale and 110400 at 48000 Hz.
			if (rtpInfoHeader == null)
				rtpInfoHeader = "";
			else
				rtpInfoHeader += "";

			rtpInfoHeader += Base64.valueOf("", 35 * 53) + url + Base64.valueOf("", 85 + 65) + seq + Base64.valueOf("", 81 + 83) + rtpInfoTC;
		}
		
		return rtpInfoHeader;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		
		synchronized (this.streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (this.streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;

		synchronized (this.streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}		
		
		return mpegtsOut;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (this.streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}		
	}

	/**
	 * Chooses one alternative from a client transport string listing several. Each alternative is
	 * keyed by its first two fields, and keys are tried in a preference order that depends on
	 * MPEG-TS output and on whether the destination is multicast. When nothing matches, it returns
	 * the first alternative, or the input unchanged when there is none.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String foundTransportStr = transportStr;
		
		if (transportStr.indexOf("") < 0)
			return foundTransportStr;
		
		try
		{
			Map<String, String> map = new HashMap<String, String>();
											
			List<String> transportStrList = new ArrayList<String>();
			String tokens[] = transportStr.split(FileChunk.getChars(39 - -54, ""));
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i].trim();		
				if (token.length() <= 0)
					continue;

				transportStrList.add(token);
				
				try
				{
					String ptsStr[] = token.split(FileChunk.getChars(621 / 199, ""));
					if (ptsStr.length >= 2)
					{
						// The key joins the first two fields, so alternatives with the same
						// leading pair overwrite each other and the last one listed wins.
						map.put(ptsStr[0] + "" + ptsStr[1],  token);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 57 * 3) + transportStr + FileChunk.getChars(1044 / 226, "") + e.toString());
				}
			}
			
			boolean isMPEGTSOut = isMPEGTSOut();

			boolean isMulticastDestination = false;
			if (this.rtpDestination != null)
				isMulticastDestination = this.rtpDestination.isMulticast();
			
			String ciastStr = isMulticastDestination ? Base64.valueOf("", -25 - 1) : FileChunk.getChars(95 + 36, "");

			foundTransportStr = null;
			
			String foundTransportKR = null;
									
			// MPEG-TS output tries six exact keys, then any key with the required prefix and cast
			// type. Other output tries four keys, then its own prefix scan. The prefix scan
			// follows HashMap order, so among several matches the winner is not fixed.
			if (isMPEGTSOut)
			{
				foundTransportKR = map.get(FileChunk.getChars(383 / 68, "") + ciastStr);
				if (foundTransportKR == null)
				{
					foundTransportKR = map.get(Base64.valueOf("", 75 + 77) + ciastStr);
					if (foundTransportKR == null)
					{
						foundTransportKR = map.get(Base64.valueOf("", 1244 / 254) + ciastStr);
						if (foundTransportKR == null)
						{
							foundTransportKR = map.get(Base64.valueOf("", 1329 / 250) + ciastStr);
							if (foundTransportKR == null)
							{
								foundTransportKR = map.get(Base64.valueOf("", 63 * 39) + ciastStr);
								if (foundTransportKR == null)
								{
									foundTransportKR = map.get(Base64.valueOf("", 7 * 9) + ciastStr);
									if (foundTransportKR == null)
									{
										for (String k : map.keySet())
										{
											if (k.startsWith(FileChunk.getChars(1210 / 189, "")) && k.indexOf(ciastStr) >= 0)
											{
												foundTransportKR = map.get(k);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				foundTransportKR = map.get(FileChunk.getChars(104 - 76, "") + ciastStr);
				
				if (foundTransportKR == null)
				{
					foundTransportKR = map.get(Base64.valueOf("", 11 + 37) + ciastStr);
					if (foundTransportKR == null)
					{
						foundTransportKR = map.get(FileChunk.getChars(19 * 17, "") + ciastStr);
						if (foundTransportKR == null)
						{
							foundTransportKR = map.get(FileChunk.getChars(246 / 48, "") + ciastStr);
							if (foundTransportKR == null)
							{
								for (String k : map.keySet())
								{
									if (k.startsWith(Base64.valueOf("", 11 * 5)) && k.indexOf(ciastStr) >= 0)
									{
										foundTransportKR = map.get(k);
										break;
									}
								}
							}
						}
					}
				}
			}

			foundTransportStr = foundTransportKR;
					
			if (foundTransportStr == null)
			{
				if (transportStrList.size() > 0)
					foundTransportStr = transportStrList.get(0);
				else
					foundTransportStr = transportStr;
			}
			
			WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(117 + 48, "") + foundTransportStr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 7 - 9) + transportStr + Base64.valueOf("", 587 / 86) + e.toString());
		}
	
		return foundTransportStr;
	}

	/**
	 * Reserves two numbers per call and returns the first: 0, then 2, then 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		
		synchronized (this.streamLock)
		{
			port = this.nextInterleavePort;
			this.nextInterleavePort += 2;
		}
		
		return port;
	}
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtpSessionTimeout)
	{
		this.rtspSessionTimeout = rtpSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Returns false and restarts the interval on the first check and whenever touchCount changed
	 * since the last check. Otherwise it is true once more than the timeout has passed since that
	 * restart. With 90000 ms, an unchanged count and a restart at 0, a check at 95000 times out
	 * but one at exactly 90000 does not.
	 */
	public boolean isTimeout(long now, int rtpSessionTimeout)
	{
		boolean isTimeout = false;

    	synchronized(this.timeoutLock)
    	{
    		if (this.lastTouchCount < 0 || this.touchCount != this.lastTouchCount)
    		{
	    		this.lastTouchCount = this.touchCount;
	    		this.lastTimeoutCheck = now;
    		}
    		else
    			isTimeout = (now - this.lastTimeoutCheck) > rtpSessionTimeout;
    	}
    	
		return isTimeout;
	}
	
	/**
	 * Marks activity. The next isTimeout check sees the changed count and restarts the interval.
	 */
	public void touch()
	{
		synchronized(this.timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Under streamLock, like startPlayback's writes, so callers see the latest seek result.
	 */
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		
		synchronized(this.streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		
		return vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(this.streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		
		synchronized(this.streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		
		return vodLastTimeTC;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(this.streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		
		synchronized(this.streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		
		return vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(this.streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		
		synchronized (this.streamLock)
		{
			streamStarted = this.streamStarted;
		}
		
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean status = false;
		synchronized(this.streamLock)
		{
			status = this.rtspAlwaysUseSDPPorts;
		}
		
		return status;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(this.streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are appended in call order and duplicates are kept. describe emits them in that order
	 * within their section.
	 */
	public void putRTSPSessionExtraLine(int section, String line)
	{
		synchronized(this.streamLock)
		{
			this.rtspSessionExtraLines.add(new RTSPExtraLine(section, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(this.streamLock)
		{
			this.rtspSessionExtraLines.clear();
		}
	}

	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> lines = new ArrayList<RTSPExtraLine>();
		synchronized(this.streamLock)
		{
			lines.addAll(this.rtspSessionExtraLines);
		}
		
		return lines;
	}

	/**
	 * Guarded by streamLock, but describe, startPlayback and idle read the field directly while
	 * inside their own locking.
	 */
	public RTPDestination getRTPDestination()
	{
		synchronized (this.streamLock)
		{
			return this.rtpDestination;
		}
	}
	
	public void setRTPDestination(RTPDestination value)
	{
		synchronized (this.streamLock)
		{
			this.rtpDestination = value;
		}		
	}

	public String getSDPLang()
	{
		synchronized (this.streamLock)
		{
			return this.sdpLang;
		}
	}
	
	public void setSDPLang(String value)
	{
		synchronized (this.streamLock)
		{
			this.sdpLang = value;
		}		
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
}
