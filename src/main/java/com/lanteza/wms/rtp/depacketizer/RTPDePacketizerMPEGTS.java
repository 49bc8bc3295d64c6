/*
 * Turns a stream of MPEG transport stream packets, optionally carried inside RTP, into audio and
 * video packets written to RTP tracks. handleRTPPacket removes an RTP header when it detects one,
 * then handleRTPPacketInner walks the 188 byte packets. It parses PAT and PMT sections,
 * reassembling those that span packets, to choose one audio and one video elementary PID and
 * create their tracks. For those PIDs it reads PES headers for PTS and DTS and feeds payload to
 * appendAudioData and appendVideoData, which build the current frame in instance fields. A new
 * payload unit start, or a filled audio frame, triggers flushAudioFrame or flushVideoFrame, which
 * split frames, emit codec configuration and write timed packets; all this state depends on
 * packets arriving in transport order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as its own IRTPTimecodeProvider: startup hands this instance to the RTCP event handler,
 * which can then call getAdjTimecode.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * SYSTEMTIME_ROLLOVERWINDOW is the default time-sync window in milliseconds;
	 * handleRTPPacketInner multiplies it by 90 to get 90 kHz ticks, so 2000 ms becomes 180000
	 * ticks. SYSTEMTIME_ROLLOVERMASK keeps the low 33 bits, the width of a PES timestamp.
	 * SYSTEMTIME_HIGHMASK selects bits 33 through 43, the part of the wall clock that is placed
	 * above those 33 bits.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFl;
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000l;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * A transport packet is always 188 bytes and handleRTPPacketInner steps through the buffer in
	 * these units. TS_RTPHEADER is the 12 byte fixed RTP header, used to test whether a TS sync
	 * byte follows it.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * splice_command_type values of an SCTE-35 splice_info_section. handleRTPPacketInner decodes
	 * only SPLICECOMMANDTYPE_SPLICEINSERT in detail; any other command type is logged as a warning
	 * and its descriptor loop is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	/**
	 * PMT stream_type values recognised as video. STREAMTYPES_VIDEO pairs each with a server codec
	 * id and streamTypeToVideoCodec scans it, so two stream types can map to one codec, as both
	 * MPEG-2 entries do.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, IVHost.CODEC_VIDEO_H264}, {STREAMTYPE_VIDEO1_MPEG2, IVHost.CODEC_VIDEO_MPEG2}, {STREAMTYPE_VIDEO2_MPEG2, IVHost.CODEC_VIDEO_MPEG2}, {STREAMTYPE_VIDEO_MPEG4, IVHost.CODEC_VIDEO_MPEG4}};

	/**
	 * PMT stream_type values recognised as audio, mapped to codec ids by STREAMTYPES_AUDIO.
	 * parsePMT consults this table before the video table, so a type listed here is handled as
	 * audio.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81;

	public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, IVHost.CODEC_AUDIO_AAC}, {STREAMTYPE_AUDIO_AAC_2, IVHost.CODEC_AUDIO_AAC}, {STREAMTYPE_AUDIO_MP3_1, IVHost.CODEC_AUDIO_MP3}, {STREAMTYPE_AUDIO_MP3_2, IVHost.CODEC_AUDIO_MP3}, {STREAMTYPE_AUDIO_AC3_1, IVHost.CODEC_AUDIO_AC3}, {STREAMTYPE_AUDIO_AC3_2, IVHost.CODEC_AUDIO_AC3}};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Registered with rtcpHandler in startup, with this depacketizer set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private long syncTimecode = -1;
	private long basePts = -1;

	private boolean waitForFirstEnd = true;

	private int pendingCount = 0;

	/**
	 * Filled by parsePAT: patPid holds the PID listed for program number 0, whose packets
	 * handleRTPPacketInner ignores, and pmtPids holds every other listed PID, whose packets are
	 * parsed as PMT sections. Entries are only ever added.
	 */
	private int patPid = -1;
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; -1 means none chosen yet, and while both are -1 no PES
	 * payload is processed.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * Selection hints copied from the RTPStream in startup. A non-negative streamAudioPid or
	 * streamVideoPid forces that exact PID, audioLanguage selects audio by ISO 639 code, and a
	 * non-negative programId restricts parsePMT to that program; -1 or null leaves the choice to
	 * the first stream found.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	private String audioLanguage = null;
	private int programId = -1;

	private boolean debugPackets = false;

	private boolean hasPendingData = false;
	/**
	 * Created by parsePMT when the first audio or video PID is chosen; appendAudioData discards
	 * all audio while audioTrack is null.
	 */
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * lastSyncTime is the PTS of the PES that last started a video frame and currentSyncTime the
	 * newest PTS seen; comparing them decides whether a new PES begins a new frame.
	 */
	private long lastSyncTime = -1;
	private long currentSyncTime = -1;

	/**
	 * Audio frame assembly state. expectedFrameSize is the PES payload length set by
	 * startAudioFrame, -1 when no frame is open; accumulatedSize counts bytes appended so far;
	 * skipBytes counts header bytes still to drop before payload becomes fragments.
	 * sizeCheckResult is 0 until the first frame header is checked, then 1 when the PES is larger
	 * than that frame and -1 otherwise.
	 */
	private int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	private int expectedFrameSize = -1;
	private int accumulatedSize = 0;
	private boolean awaitingCodecConfig = true;
	/**
	 * 90 kHz timestamps are kept as 33-bit values in RolloverLong counters, whose high bits the
	 * time sync step may preset with setHighBits.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	private int skipBytes = 0;
	/**
	 * Sampling-rate and channel indices of the last AAC header turned into codec config; -1 until
	 * the first one, which forces a config to be built. codecConfigPending marks a new config that
	 * is written before the next audio frame.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean codecConfigPending = false;
	private int sizeCheckResult = 0;

	/**
	 * When true, audio is split at ADTS, MP3 or AC-3 frame boundaries as it arrives; when false,
	 * the whole PES payload is buffered and split in flushAudioFrame, with any leftover tail
	 * carried into the next PES.
	 */
	private boolean splitAudioFrames = true;

	/**
	 * With useTimecodeSync a new video frame begins at a PES whose PTS differs from the last one;
	 * otherwise frames are found by searching buffered payload for a start code. syncCounter
	 * counts consecutive PES starts with an unchanged PTS and forces a new frame once it exceeds
	 * syncMaxCount.
	 */
	private boolean useTimecodeSync = true;

	private int syncCounter = 0;
	private int syncMaxCount = 30;
	private boolean syncStarted = false;

	/**
	 * Used only when useTimecodeSync is false: after a PES with a new PTS starts, the payload of
	 * its first two packets is collected here with the PES timestamps, then split at the first
	 * start code.
	 */
	private byte pendingBuffer[] = null;
	private int pendingLength = 0;
	private int pendingPackets = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingOffset = 0;

	/**
	 * frameBuffer holds a whole audio PES when frames are split at flush time; frameRemainder
	 * keeps the unparsed end of the previous buffer, which is placed in front of the next one;
	 * maxFrameSize is the largest frame written, used to limit how long a kept tail may be.
	 */
	private byte frameBuffer[] = null;
	private byte frameRemainder[] = null;
	private int maxFrameSize = -1;

	private boolean loggedFirstPacket = false;

	/**
	 * Continuity checks: appendAudioData maintains videoCounter and videoCounterOk, and
	 * appendVideoPayload maintains audioCounter and audioCounterOk, which flushVideoFrame consults
	 * in strict mode. -1 means no packet seen since the last flush.
	 */
	private int videoCounter = -1;
	private boolean videoCounterOk = true;
	private int audioCounter = -1;
	private boolean audioCounterOk = true;

	/**
	 * strictMode makes flushVideoFrame drop a frame that saw a continuity break; verboseLog logs
	 * each dropped video frame.
	 */
	private boolean strictMode = false;
	private boolean verboseLog = false;

	/**
	 * Video frame state: pendingBytes is the payload length expected for the current frame, -1 or
	 * 0 when unknown, and audioBytes counts the bytes appended so far; flushVideoFrame drops the
	 * frame when a known expectation is not met. codecConfigNeeded stays true until a codec config
	 * is found, and no video frame is written before then.
	 */
	private int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	private int pendingBytes = -1;
	private int audioBytes = 0;
	private boolean codecConfigNeeded = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * startTimestamp and endTimestamp hold the current frame's PTS and DTS, with the flags telling
	 * whether each was present in the PES header.
	 */
	private RolloverLong startTimestamp = new RolloverLong(33);
	private boolean hasStartTimestamp = false;
	private RolloverLong endTimestamp = new RolloverLong(33);
	private boolean hasEndTimestamp = false;

	private RTPPacket videoPacket = new RTPPacket();

	private int fragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();

	private PacketFragment currentFragment = null;
	private int fragmentIndex = 0;
	private boolean fragmentPending = false;

	/**
	 * PIDs and program numbers already logged, so each is reported once; reportedAudioPids is used
	 * for every elementary stream type, not only audio.
	 */
	private Set<Integer> reportedAudioPids = new HashSet<Integer>();
	private Set<Integer> reportedPmtPids = new HashSet<Integer>();

	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte _bytes[], int _offset, int _len)
		{
			bytes = _bytes;
			offset = _offset;
			len = _len;
		}
	}

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;

	private int prevPid = -1;
	private int packetOffset = -1;

	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;

	private long lastTimestamp = -1;
	private long previousPts = -1;

	/**
	 * With reorderVideo, H.264 frames are held back one at a time in pendingVideoPacket so a frame
	 * can be retimed when the next one has an earlier timecode; lastReorderTime is the latest
	 * timecode written from that hold.
	 */
	private boolean reorderVideo = false;
	private RTPPacket pendingVideoPacket = null;
	private long lastReorderTime = -1;

	/**
	 * When enabled, a PMT stream of type 0x86 becomes scte35Pid, whose sections are decoded and
	 * printed.
	 */
	private boolean scte35Enabled = false;

	private RolloverLong pcrTimestamp = new RolloverLong(33);

	private byte[] scratchBuffer = null;

	private int unusedPid = -1;

	private int sampleCounter = 0;

	private int scte35Pid = -1;

	/**
	 * Limits how often repeated per-packet warnings reach the log.
	 */
	private WMSLoggingThrottle throttledLog = new WMSLoggingThrottle();

	/**
	 * MP3 header parser state, created on first use and reused for every 4 byte header test.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Sections larger than the rest of one transport packet are reassembled here: pmtHolders keyed
	 * by PMT PID, patHolder for the PAT. A holder is dropped on a continuity mismatch or once
	 * complete.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * Time sync maps the 33-bit PES clock onto wall-clock time. Until timeSyncDone, audio and
	 * video packets are dropped; timeSyncWindow, in milliseconds, sets how far from a 33-bit wrap
	 * the timestamps must be before the mapping is taken.
	 */
	private boolean timeSyncEnabled = false;
	private long timeSyncWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean timeSyncDone = false;

	/**
	 * Static, so it is added to every PTS and DTS parsed by any instance; setDebugTSOffset prints
	 * and sets it.
	 */
	public static long debugTSOffset = 0;

	static public void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.valueOf("", 21 + 23) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Result of splice_time: b holds the 33-bit time when the time_specified flag is set, else 0,
	 * and c the number of bytes consumed, 5 or 1.
	 */
	class SpliceTime {
		boolean a = false;
		long b = 0;
		int c = 0;

		public String toString()
		{
			return FileChunk.getChars(114 + 86, "") + b;
		}
	}

	/**
	 * Result of splice_descriptor: a is the descriptor tag, b its length byte, c the following
	 * 32-bit identifier, d the remaining b - 4 bytes and e the total bytes consumed.
	 */
	class SpliceDescriptor
	{
		int a = 0;
		int b = 0;
		long c = 0;
		byte[] d = null;
		int e = 0;

		public String toString()
		{
			return FileChunk.getChars(7 * 57, "") + a + Base64.valueOf("", 279 / 56) + b + Base64.valueOf("", 27 - 41) + c + FileChunk.getChars(9 * 53, "") + ((d == null) ? FileChunk.getChars(18 + 32, "") : DebugUtils.formatBytesShort(d));
		}
	}

	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		public String toString()
		{
			return Base64.valueOf("", 9 * 29) + descriptorTag + FileChunk.getChars(35 - 42, "") + descriptorLen + Base64.valueOf("", 2 - -43) + systemId + FileChunk.getChars(11 * 33, "") + Integer.toHexString(pid) + FileChunk.getChars(9 - 38, "") + ((data == null) ? FileChunk.getChars(12 - 26, "") : ("" + data.length + Base64.valueOf("", 38 - -24) + DebugUtils.formatBytesShort(data)));
		}
	}

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int fragmentCount = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			fragmentCount = 0;
		}
	}

	/**
	 * A partial PMT section: data is sized to the program descriptors plus stream loop, position
	 * counts bytes filled, continuity is the counter the next packet must carry, and programNumber
	 * and programInfoLength are kept for parsePMT.
	 */
	class PMTHolder
	{
		private byte data[] = null;
		private int position = 0;
		private int continuity = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}

	/**
	 * A partial PAT program loop, filled the same way as PMTHolder: position counts bytes filled
	 * and continuity is the counter the next packet must carry.
	 */
	class PATHolder
	{
		private byte data[] = null;
		private int position = 0;
		private int continuity = -1;
	}

	/**
	 * Linear lookup in STREAMTYPES_AUDIO: the first matching row wins and an unlisted type yields
	 * CODEC_AUDIO_UNKNOWN.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return IVHost.CODEC_AUDIO_UNKNOWN;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO, yielding CODEC_VIDEO_UNKNOWN for an unlisted type.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return IVHost.CODEC_VIDEO_UNKNOWN;
	}

	/**
	 * Determine if this RTPDePacketizer can handle the track.
	 * @param track RTPTrack
	 * @return boolean
	 */
	public boolean canHandle(RTPTrack track)
	{
		// Accepts the track when its sample type, lower-cased, starts with either of two prefixes;
		// a null sample type is rejected.
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		if (sampleType.toLowerCase().startsWith(FileChunk.getChars(-49 - 44, "")) || sampleType.toLowerCase().startsWith(FileChunk.getChars(13 - -26, "")))
			return true;
		return false;
	}

	/**
	 * Initialize the RTPDePacketizer
	 * @param context RTPContext
	 * @param item RTPDePacketizerItem
	 */
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 35 * 39));

		// configure audio packet
		audioPacket.setType(IVHost.CONTENTTYPE_AUDIO);
		// Defaults until parsePMT identifies the real codecs and replaces them with setCodec.
		audioPacket.setCodec(IVHost.CODEC_AUDIO_AAC);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(IVHost.CONTENTTYPE_VIDEO);
		videoPacket.setCodec(IVHost.CODEC_VIDEO_H264);
		videoPacket.setDebugLog(debugLog);

		// Each setting is read under two keys; the second read takes the first result as its
		// default, so the second key wins when both are set and either one alone is honoured.
		splitAudioFrames = properties.getPropertyBoolean(Base64.valueOf("", 75 + 3), splitAudioFrames);
		splitAudioFrames = properties.getPropertyBoolean(FileChunk.getChars(904 / 188, ""), splitAudioFrames);
		useTimecodeSync = properties.getPropertyBoolean(Base64.valueOf("", -15 - 35), useTimecodeSync);
		useTimecodeSync = properties.getPropertyBoolean(Base64.valueOf("", 15 + 104), useTimecodeSync);

		reorderVideo = properties.getPropertyBoolean(FileChunk.getChars(7 + 103, ""), reorderVideo);
		reorderVideo = properties.getPropertyBoolean(Base64.valueOf("", 1016 / 231), reorderVideo);

		scte35Enabled = properties.getPropertyBoolean(Base64.valueOf("", 6 - 51), scte35Enabled);

		strictMode = properties.getPropertyBoolean(FileChunk.getChars(37 - 53, ""), strictMode);
		verboseLog = properties.getPropertyBoolean(Base64.valueOf("", 25 * 41), verboseLog);

		syncMaxCount = properties.getPropertyInt(FileChunk.getChars(382 / 74, ""), syncMaxCount);

		timeSyncEnabled = properties.getPropertyBoolean(FileChunk.getChars(66 - 41, ""), timeSyncEnabled);
		timeSyncWindow = properties.getPropertyLong(Base64.valueOf("", 53 * 13), timeSyncWindow);

		// Only settings that differ from their defaults are logged.
		if (!splitAudioFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 57 - -48) + splitAudioFrames);
		if (!useTimecodeSync)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 20 - -29) + useTimecodeSync);
		if (reorderVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(9 + 100, "") + reorderVideo);
		if (strictMode)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(736 / 114, ""));
		if (verboseLog)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 23 * 61));

	}

	/**
	 * Obtain the adjusted playback time code for the track.
	 * @param track RTPTrack
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a sync timecode exists and the RTCP handler reports time sync ready for
		// the track; then that timecode is converted using the track's timescale.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			}
		}
		return -1;
	}

	/**
	 * RTCP packets are not processed by this depacketizer.
	 * @param remoteAddress SocketAddress
	 * @param track RTPTrack
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int offset, int length)
	{

	}

	/**
	 * This method is called when playback of this track is terminated.
	 * @param track RTPTrack
	 */
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * This method is called to start playback of the track.
	 * @param track RTPTrack
	 */
	public void startup(RTPTrack track)
	{
		// Sets the timecode provider before adding the event handler as a listener, then copies
		// the stream's selection hints that parsePMT reads; packets parsed before this runs see
		// the defaults -1 and null.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();
		streamAudioPid = stream.getMPEGTSAudioPID();
		streamVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * parse program association table
	 * @param track RTPTrack
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 */
	public void parsePAT(RTPTrack track, byte buffer[], int offset, int length)
	{
		try
		{
			int pos = 0;
			// Each program entry is 4 bytes, a 16-bit program number and a 13-bit PID. The caller
			// passes only the program loop, section_length minus 9, so a section_length of 13
			// gives one entry. Program 0 yields patPid; any other number adds its PID to pmtPids,
			// where a duplicate leaves the set unchanged.
			int programCount = (length / 4);
			for (int i = 0; i < programCount; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;
				int programPid = (BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x1FFF);
				pos += 2;

				if (programNumber == 0)
					patPid = programPid;
				else
					pmtPids.add(new Integer(programPid));

				if (debugPackets)
				{
					System.out.println(Base64.valueOf("", 1036 / 152) + programNumber);
					System.out.println(Base64.valueOf("", 33 - 57) + Integer.toHexString(programPid));
				}
			}
		}
		catch (Exception e)
		{
			// A buffer shorter than the declared entries ends parsing here; entries read before
			// the failure stay recorded.
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 9 + 80) + e.toString());
		}
	}

	/**
	 * parse program map table
	 * @param track RTPTrack
	 * @param programNumber int
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 * @param programInfoLength int
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] buffer, int offset, int length, int programInfoLength)
	{
		try
		{
			// offset points just after program_info_length, so starting pos at programInfoLength
			// skips the program descriptors. length covers those descriptors and the stream loop
			// but not the CRC; each loop entry is a stream_type byte, a 13-bit PID and a 10-bit
			// ES_info_length followed by that many descriptor bytes.
			int pos = 0 + programInfoLength;

			// Candidates remember the first audio and video stream accepted within this section
			// when no PID or language was requested, so later streams of the same kind in the
			// section are not chosen.
			int audioPidCandidate = -1;
			int videoPidCandidate = -1;
			// The body runs before the length test, so the first stream entry is read even when
			// length is no larger than programInfoLength.
			do
			{
				int streamType = buffer[offset + pos] & 0xFF;
				pos++;
				int elementaryPid = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x1FFF;
				pos += 2;
				int esInfoLength = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x03FF;
				pos += 2;

				Set<String> languages = new HashSet<String>();
				String languageStr = "";

				if (esInfoLength > 0)
				{
					// Walks tag and length pairs inside ES_info; a 0x0A descriptor contributes its
					// first three bytes, lower-cased, as a language code. The walk stops once
					// another pair would not fit or the position reaches ES_info_length, and pos
					// then advances by the full ES_info_length either way.
					int epos = 0;
					while ((epos + 2) <= esInfoLength)
					{
						int et = buffer[offset + pos + epos] & 0xFF;
						epos++;
						int el = buffer[offset + pos + epos] & 0xFF;
						epos++;
						// ISO 639 language descriptor
						if (et == 0x0A && el >= 3)
						{
							String language = null;
							try
							{
								// Decoded with the platform default charset; if it fails, language
								// stays null and the descriptor adds nothing.
								language = new String(buffer, offset + pos + epos, 3);
							}
							catch (Exception e)
							{
							}
							if (language != null)
							{
								language = language.toLowerCase();
								languages.add(language);
								if (languageStr.length() > 0)
									languageStr += "";
								languageStr += language;
							}
						}
						epos += el;
						if (epos >= esInfoLength)
							break;
					}
					pos += esInfoLength;
				}

				if (languageStr.length() <= 0)
					languageStr = FileChunk.getChars(9 * 45, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(5 * 39, "") + Integer.toHexString(elementaryPid) + FileChunk.getChars(489 / 77, "") + Integer.toHexString(streamType) + Base64.valueOf("", 112 + 51) + languageStr);

				// A stream belongs to the wanted program when no programId is set or it equals
				// this section's program number; streams of other programs are only logged.
				boolean isMatchingProgram = false;

				if (!(programId >= 0 && programId != programNumber))
					isMatchingProgram = true;

				Integer programNumberObj = new Integer(programNumber);
				Integer elementaryPidObj = new Integer(elementaryPid);

				// Each program number is logged once, stating whether it matches the requested
				// program.
				if (!reportedPmtPids.contains(programNumberObj))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -41 + 103) + (isMatchingProgram ? Base64.valueOf("", 32 + 40) : FileChunk.getChars(-36 - 63, "")) + Base64.valueOf("", 375 / 110) + Integer.toHexString(programNumber) + FileChunk.getChars(273 / 62, "") + ((programId >= 0) ? Base64.valueOf("", 321 / 76) + Integer.toHexString(programId) : FileChunk.getChars(85 - 39, "")) + "");
					reportedPmtPids.add(programNumberObj);
				}

				if (isMatchingProgram)
				{
					// The audio table is consulted first and the video table only when the audio
					// result is negative; a type in neither falls through to the SCTE-35 or
					// generic branch.
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);

					if (audioCodec >= 0)
					{
						boolean useService = false;

						// Audio choice order: an explicit PID must match exactly; otherwise a
						// requested language must appear among this stream's language descriptors;
						// otherwise the first audio stream of the section is taken. A requested
						// PID or language that never appears leaves audio unselected.
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == elementaryPid)
								useService = true;
						}
						else if (audioLanguage != null)
						{
							if (languages.contains(audioLanguage.toLowerCase()))
								useService = true;
						}
						else if (audioPidCandidate < 0)
						{
							useService = true;
							audioPidCandidate = elementaryPid;
						}

						if (useService)
						{
							// With a fixed programId, a later section naming a different accepted
							// audio PID switches audioPid to it; without one, only the first
							// selection, while audioPid is -1, takes effect.
							if (programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 572 / 176) + Integer.toHexString(programNumber) + Base64.valueOf("", 67 + 44) + Integer.toHexString(elementaryPid) + Base64.valueOf("", 73 + 109) + (streamAudioPid >= 0 ? Base64.valueOf("", 1559 / 226) + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.valueOf("", 29 * 35) + audioLanguage : Base64.valueOf("", 75 + 30))) + FileChunk.getChars(40 - -35, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.getChars(13 * 25, "") + languageStr);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;
							}
							else if (audioPid == -1)
							{
								// The first selection records the codec, marks the PID as logged
								// so the generic report below is skipped, and creates the audio
								// track on the stream.
								reportedAudioPids.add(elementaryPidObj);
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(33 * 41, "") + Integer.toHexString(programNumber) + Base64.valueOf("", 101 + 23) + Integer.toHexString(elementaryPid) + FileChunk.getChars(11 + 122, "") + (streamAudioPid >= 0 ? Base64.valueOf("", 11 * 3) + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.getChars(117 + 85, "") + audioLanguage : FileChunk.getChars(1113 / 232, ""))) + Base64.valueOf("", 30 + 40) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.valueOf("", 7 * 29) + languageStr);
								this.audioCodec = audioCodec;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;

								// add new audio track
								{
									// The new audio track copies every track-info entry of another
									// stream track looked up by name, when present, and extracts
									// its codec config from those entries.
									audioTrack = new RTPTrack(Base64.valueOf("", 102 + 110));
									track.getStream().addTrackInternal(audioTrack);

									audioTrack.setStream(track.getStream());
									audioTrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);
									setAudioCodecId(track, this.audioCodec);
									audioPacket.setCodec(this.audioCodec);

									RTPTrack videoTrack = track.getStream().getTrack(Base64.valueOf("", -38 - -21));
									if (videoTrack != null)
									{
										for (String name : videoTrack.getTrackInfoKeys())
										{
											String val = videoTrack.getTrackInfo(name);
											audioTrack.addTrackInfo(name, val);
										}
										audioTrack.extractCodecConfigFromTrackInfo();
									}

								}

							}
						}

						if (!reportedAudioPids.contains(elementaryPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(5 * 35, "") + Integer.toHexString(programNumber) + Base64.valueOf("", 20 - 44) + Integer.toHexString(elementaryPid) + FileChunk.getChars(13 * 9, "") + (streamAudioPid >= 0 ? Base64.valueOf("", 27 * 55) + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.valueOf("", 31 * 29) + audioLanguage : FileChunk.getChars(760 / 209, ""))) + Base64.valueOf("", 715 / 189) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.valueOf("", 927 / 152) + languageStr);
							reportedAudioPids.add(elementaryPidObj);
						}

					}
					else if (videoCodec >= 0)
					{
						// Video has no language rule: an explicit PID must match, otherwise the
						// first video stream of the section is taken.
						boolean useService = false;

						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == elementaryPid)
								useService = true;
						}
						else if (videoPidCandidate < 0)
						{
							useService = true;
							videoPidCandidate = elementaryPid;
						}

						if (useService)
						{
							// As for audio, a fixed programId lets a later section switch
							// videoPid, while without one only the first selection counts.
							if (programId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(726 / 104, "") + Integer.toHexString(programNumber) + Base64.valueOf("", 59 * 59) + Integer.toHexString(elementaryPid) + FileChunk.getChars(19 * 17, "") + (streamVideoPid >= 0 ? FileChunk.getChars(281 / 63, "") + Integer.toHexString(streamVideoPid) : FileChunk.getChars(59 * 27, "")) + FileChunk.getChars(506 / 96, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;
							}
							else if (videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 821 / 250) + Integer.toHexString(programNumber) + Base64.valueOf("", 831 / 217) + Integer.toHexString(elementaryPid) + FileChunk.getChars(33 * 59, "") + (streamVideoPid >= 0 ? FileChunk.getChars(1188 / 191, "") + Integer.toHexString(streamVideoPid) : Base64.valueOf("", 1095 / 235)) + FileChunk.getChars(38 + 69, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								reportedAudioPids.add(elementaryPidObj);
								this.videoCodec = videoCodec;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;

								// add new video track
								{
									// The new video track is built like the audio one, copying
									// track info from another stream track found by name when
									// present.
									videoTrack = new RTPTrack(FileChunk.getChars(105 - 39, ""));
									track.getStream().addTrackInternal(videoTrack);

									videoTrack.setStream(track.getStream());
									videoTrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);
									setVideoCodecId(track, this.videoCodec);
									videoPacket.setCodec(this.videoCodec);
									RTPTrack audioTrack = track.getStream().getTrack(FileChunk.getChars(-35 - -4, ""));
									if (audioTrack != null)
									{
										for (String name : audioTrack.getTrackInfoKeys())
										{
											String val = audioTrack.getTrackInfo(name);
											videoTrack.addTrackInfo(name, val);
										}
										videoTrack.extractCodecConfigFromTrackInfo();
									}
								}
							}
						}

						if (!reportedAudioPids.contains(elementaryPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 95 + 18) + Integer.toHexString(programNumber) + FileChunk.getChars(-24 - -5, "") + Integer.toHexString(elementaryPid) + Base64.valueOf("", 1490 / 246) + (streamVideoPid >= 0 ? FileChunk.getChars(25 * 55, "") + Integer.toHexString(streamVideoPid) : FileChunk.getChars(10 - -40, "")) + FileChunk.getChars(63 * 33, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							reportedAudioPids.add(elementaryPidObj);
						}

					}
					else
					{
						// With scte35Enabled, stream type 0x86 marks the SCTE-35 PID; only the
						// first such PID is kept and later ones are just logged.
						if (scte35Enabled && streamType == 0x86)
						{
							if (!reportedAudioPids.contains(elementaryPidObj))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(39 + 92, "") + Integer.toHexString(programNumber) + Base64.valueOf("", 39 * 41) + Integer.toHexString(elementaryPid) + Base64.valueOf("", 46 + 74) + streamType);
								reportedAudioPids.add(elementaryPidObj);
							}

							if (scte35Pid == -1)
								scte35Pid = elementaryPid;
						}
						else
						{
							if (!reportedAudioPids.contains(elementaryPidObj))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1237 / 190, "") + Integer.toHexString(programNumber) + FileChunk.getChars(3 * 41, "") + Integer.toHexString(elementaryPid) + Base64.valueOf("", 203 / 63) + streamType);
								reportedAudioPids.add(elementaryPidObj);
							}
						}
					}
				}

			}
			while (pos < length);

		}
		catch (Exception e)
		{
			// A section that runs past the buffer ends here; selections and tracks made for
			// earlier entries remain in place.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(3 + 107, "") + e.toString());
		}
	}

	/**
	 * This method is called when a RTP packet is received.
	 * @param remoteAddress SocketAddress
	 * @param track RTPTrack
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 */
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		// RTP framing is recognised when the first byte is not the TS sync byte, the datagram is
		// at least 200 bytes, and a sync byte sits right after a 12 byte RTP header; otherwise the
		// buffer is passed on unchanged.
		int tsOffset = offset;
		int tsLength = length;

		// transport stream wrapped in RTP: strip the RTP header
		if (buffer[tsOffset] != TS_SYNCBYTE && tsLength >= 200 && buffer[tsOffset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Padding is removed first and extensions skipped next, so tsLength counts only TS
			// bytes; a 1328 byte datagram with a bare header leaves 1316 bytes, seven TS packets.
			int paddedLength = removeRTPPadding(buffer, tsOffset, tsLength);
			int rtpLength = skipRTPExtensions(buffer, tsOffset, paddedLength, TS_RTPHEADER);
			tsOffset += rtpLength;
			tsLength = paddedLength - rtpLength;

			// The RTP framing is logged only for the first such packet.
			if (!loggedFirstPacket)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(729 / 107, ""));
				loggedFirstPacket = true;
			}
		}

		handleRTPPacketInner(remoteAddress, track, buffer, tsOffset, tsLength);
	}

	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime st = new SpliceTime();

		// Bit 7 of the first byte is time_specified_flag. When set, its low bit and the next four
		// bytes form the 33-bit time, five bytes in all; otherwise one byte is consumed and b
		// stays 0. Example: FE 00 00 00 10 gives b 16 and c 5.
		int pos = 0;

		// time_specified_flag
		if ((buffer[offset + pos] & 0x80) == 0x80)
		{
			long v = 0;

			v = buffer[offset + pos] & 0x01;
			pos++;

			v = v << 8;
			v = v + (buffer[offset + pos] & 0xFF);
			pos++;

			v = v << 8;
			v = v + (buffer[offset + pos] & 0xFF);
			pos++;

			v = v << 8;
			v = v + (buffer[offset + pos] & 0xFF);
			pos++;

			v = v << 8;
			v = v + (buffer[offset + pos] & 0xFF);
			pos++;

			st.b = v;
		}
		else
		{
			pos++;
		}

		st.c = pos;
		return st;
	}

	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor sd = new SpliceDescriptor();

		// Reads tag, length and a 32-bit identifier, 6 bytes, then copies the length - 4 bytes
		// that follow. Since length counts bytes after the length byte, e is length + 2 when
		// length exceeds 4; length 15 copies 11 bytes and gives e 17. A copy past the buffer end
		// leaves d zero-filled, but e still advances.
		int pos = 0;
		sd.a = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.b = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.c = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.c = sd.c << 8;
		sd.c = sd.c + (buffer[offset + pos] & 0xFF);
		pos++;
		sd.c = sd.c << 8;
		sd.c = sd.c + (buffer[offset + pos] & 0xFF);
		pos++;
		sd.c = sd.c << 8;
		sd.c = sd.c + (buffer[offset + pos] & 0xFF);
		pos++;

		if (sd.b > 4)
		{
			sd.d = new byte[sd.b - 4];
			try
			{
				System.arraycopy(buffer, offset + pos, sd.d, 0, sd.b - 4);
			}
			catch (Exception e)
			{

			}
			pos += (sd.b - 4);
		}

		sd.e = pos;

		return sd;
	}

	protected void handleRTPPacketInner(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		// packetPos advances in 188 byte steps; each pass parses one packet header, its optional
		// adaptation field and then the payload by PID.
		int packetPos = 0;

		do
		{
			int pos = 0;
			int packetStart = offset + packetPos;
			packetOffset = packetPos + pos;
			currentBuffer = buffer;
			currentBufferOffset = offset;

			byte b1 = buffer[packetStart + pos]; // TS_SYNCBYTE
			pos++;

			// A packet without the sync byte is skipped with a throttled warning; the loop still
			// moves on exactly 188 bytes and does not search for the next sync byte.
			if (b1 != TS_SYNCBYTE)
			{
				if (throttledLog.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 99 + 91) + Integer.toHexString(0xFF & b1));
			}
			else
			{
				// Transport Error Indicator
				boolean isTEI = (buffer[packetStart + pos] & 0x80) == 0x80;
				// Payload Unit Start Indicator
				boolean isPUSI = (buffer[packetStart + pos] & 0x40) == 0x40;
				// Transport Priority
				boolean isTP = (buffer[packetStart + pos] & 0x20) == 0x20;

				// The PID is 13 bits: the low 5 bits of the second byte and all of the third. For
				// header bytes 47 41 00 the PID is 0x100 and PUSI is set by the 0x40 bit.
				int pid = buffer[packetStart + pos] & 0x1F;
				pos++;

				pid = (pid << 8) + (buffer[packetStart + pos] & 0xFF);
				Integer pidObj = new Integer(pid);
				pos++;

				// Transport Scrambling Control
				int tsc = ((buffer[packetStart + pos] >> 6) & 0x3);
				// Adaptation Field Control
				int afc = ((buffer[packetStart + pos] >> 4) & 0x3);
				// Continuity Counter
				int cc = (buffer[packetStart + pos] & 0xF);
				pos++;

				if (debugPackets)
				{
					System.out.println(FileChunk.getChars(19 * 47, "") + Integer.toHexString(pid));
					System.out.println(FileChunk.getChars(579 / 92, "") + Integer.toHexString(b1));
					System.out.println(Base64.valueOf("", 770 / 178) + isTEI);
					System.out.println(Base64.valueOf("", 1253 / 241) + isPUSI);
					System.out.println(Base64.valueOf("", 83 - 24) + isTP);
					System.out.println(FileChunk.getChars(-29 - 7, "") + tsc);
					System.out.println(FileChunk.getChars(1212 / 206, "") + afc);
					System.out.println(Base64.valueOf("", -52 - 49) + cc);
				}

				int adapFieldLen = 0;
				int adapFlags = 0;
				long pcrExt = 0;
				long opcrExt = 0;
				int spliceDown_backTimer = 0;
				int privateDataLen = 0;
				int adapReserved = 0;
				int ltwValidPrivate = 0;
				int piecewiseRate = 0;
				long pcrBase = 0;
				long opcrBase = 0;

				// adaptation_field_control: bit 1 means an adaptation field follows the header and
				// bit 0 means a payload follows. Value 0 is logged, and since neither bit is set
				// nothing more of the packet is read.
				if (afc == 0)
				{
					if (throttledLog.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -76 + 114));
				}

				if ((afc & 0x02) == 0x02)
				{
					// has adaptation field
					adapFieldLen = buffer[packetStart + pos] & 0xFF;
					pos++;
					// adaptation_field_length counts the bytes after itself; a zero length field
					// has no flag byte and consumes only the length byte.
					if (adapFieldLen > 0)
					{
						// adapFieldStart lets pos be reset after the optional fields, so whatever
						// they consumed cannot misplace the payload.
						int adapFieldStart = pos;

						if (debugPackets)
						{
							System.out.println(Base64.valueOf("", 39 - 13) + adapFieldLen + Base64.valueOf("", 27 * 35) + DebugUtils.formatBytes(buffer, packetStart + pos, adapFieldLen));
						}

						adapFlags = buffer[packetStart + pos] & 0xFF;
						boolean discontinuity = (buffer[packetStart + pos] & 0x80) == 0x80;
						boolean randomAccess = (buffer[packetStart + pos] & 0x40) == 0x40;
						boolean transportPriority = (buffer[packetStart + pos] & 0x20) == 0x20;
						boolean flagPCR = (buffer[packetStart + pos] & 0x10) == 0x10;
						boolean flagpOPCR = (buffer[packetStart + pos] & 0x08) == 0x08;
						boolean flagSplicingPoint = (buffer[packetStart + pos] & 0x04) == 0x04;
						boolean flagTransportPrivateData = (buffer[packetStart + pos] & 0x02) == 0x02;
						boolean flagAdaptationFieldExtension = (buffer[packetStart + pos] & 0x01) == 0x01;
						pcrBase = 0;
						pcrExt = 0;
						opcrBase = 0;
						opcrExt = 0;
						pos++;

						if (debugPackets)
						{
							System.out.println(Base64.valueOf("", -5 + 27) + adapFieldLen);
							System.out.println(FileChunk.getChars(47 * 21, "") + Integer.toHexString(adapFlags));
							System.out.println(FileChunk.getChars(1027 / 231, "") + discontinuity);
							System.out.println(Base64.valueOf("", 69 + 113) + randomAccess);
							System.out.println(Base64.valueOf("", 339 / 75) + transportPriority);
							System.out.println(FileChunk.getChars(53 + 99, "") + flagPCR);
							System.out.println(Base64.valueOf("", 982 / 193) + flagpOPCR);
							System.out.println(FileChunk.getChars(-2 - -27, "") + flagSplicingPoint);
							System.out.println(FileChunk.getChars(76 - 28, "") + flagTransportPrivateData);
							System.out.println(Base64.valueOf("", 37 * 23) + flagAdaptationFieldExtension);
						}

						if (flagPCR)
						{
							int pcrPos = packetStart + pos;
							// The PCR is 6 bytes: a 33-bit base, 6 reserved bits and a 9-bit
							// extension. Reading 5 bytes and shifting right 7 leaves the base; the
							// extension is the low 9 bits of the 2 bytes starting at the fifth
							// byte, so pos advances 4 then 2.
							pcrBase = BufferUtils.byteArrayToLong(buffer, packetStart + pos, 5) >> 7;
							pos += 4;
							pcrExt = (BufferUtils.byteArrayToLong(buffer, packetStart + pos, 2) & 0x1FFL);
							pos += 2;
						}

						if (flagpOPCR)
						{
							// The OPCR has the same 6 byte layout as the PCR.
							opcrBase = BufferUtils.byteArrayToLong(buffer, packetStart + pos, 5) >> 7;
							pos += 4;
							opcrExt = (BufferUtils.byteArrayToLong(buffer, packetStart + pos, 2) & 0x1FFL);
							pos += 2;
						}

						if (debugPackets)
						{
							System.out.println(Base64.valueOf("", 24 + 126) + pcrBase);
							System.out.println(FileChunk.getChars(21 * 63, "") + pcrExt);
							System.out.println(FileChunk.getChars(3 + 36, "") + opcrBase);
							System.out.println(Base64.valueOf("", 29 - 53) + opcrExt);
						}

						if (flagSplicingPoint)
						{
							// splice_countdown is a single byte.
							spliceDown_backTimer = buffer[packetStart + pos] & 0xFF;
							pos++;
						}

						if (debugPackets)
						{
							System.out.println(Base64.valueOf("", 484 / 143) + spliceDown_backTimer);
						}

						byte privateData[] = null;
						if (flagTransportPrivateData)
						{
							// Transport private data is length-prefixed; a failed copy leaves the
							// array zero-filled but pos still advances by the declared length.
							privateDataLen = buffer[packetStart + pos] & 0xFF;
							pos++;
							privateData = new byte[privateDataLen];
							try
							{
								System.arraycopy(buffer, packetStart + pos, privateData, 0, privateDataLen);
							}
							catch (Exception e)
							{

							}
							pos += privateDataLen;
						}

						if (debugPackets)
						{
							if (privateData != null)
							{
								System.out.println(Base64.valueOf("", 51 - 17) + privateData.length + Base64.valueOf("", 81 + 15) + DebugUtils.formatBytesShort(privateData));
							}
						}

						if (flagAdaptationFieldExtension)
						{
							// The extension is not decoded; the reset to adapFieldStart +
							// adapFieldLen below skips it.
							int adaptationFieldExtensionLength = buffer[packetStart + pos] & 0xFF;
							pos++;

							int saveAdaptationOffset = pos + adaptationFieldExtensionLength;
						}

						// Jumps past everything the adaptation field declares, including stuffing
						// bytes.
						pos = adapFieldStart + adapFieldLen;
					}
				}

				// process payload for TS packets

				if ((afc & 0x01) == 0x01)
				{
					// payload
					if (pid == 0) // PAT
					{
						if (debugPackets)
						{
							System.out.println(Base64.valueOf("", 770 / 121));
						}

						// A packet without PUSI continues a PAT section only when a holder exists
						// and its continuity counter is the expected one; anything else discards
						// the partial section.
						if (!isPUSI)
						{
							if (patHolder != null)
							{
								// Copies at most what the holder still needs; once full, the
								// program loop is parsed and the holder released. The next
								// expected counter wraps modulo 16, so after cc 15 the holder
								// waits for 0.
								int len = 188 - pos;
								if (len > 0 && patHolder.continuity == cc)
								{
									if ((patHolder.position + len) > patHolder.data.length)
										len = patHolder.data.length - patHolder.position;

									try
									{
										System.arraycopy(buffer, packetStart + pos, patHolder.data, patHolder.position, len);
									}
									catch (Exception e)
									{
									}
									patHolder.position += len;
									patHolder.continuity = (cc + 1) % 16;
									if (patHolder.position >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// With PUSI the first payload byte is pointer_field, the number of
							// bytes to skip before the section begins.
							int offsetAdjust = buffer[packetStart + pos] & 0xFF;
							pos++;

							pos += offsetAdjust;

							// PAT
							int tableId = buffer[packetStart + pos] & 0xFF;
							pos++;

							// Section Information
							boolean sectionSyntaxIndicator = (buffer[packetStart + pos] & 0x80) == 0x80;
							int sectionLengthHigh = buffer[packetStart + pos] & 0x0F;
							pos++;
							// section_length is 12 bits, the low nibble of one byte and all of the
							// next.
							int sectionLength = (sectionLengthHigh << 8) + (buffer[packetStart + pos] & 0xFF);
							pos++;

							int transportStreamId = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2);
							pos += 2;

							int versionNumber = (buffer[packetStart + pos] >> 1) & 0x1F;
							boolean currentNext = (buffer[packetStart + pos] & 0x01) == 0x01;
							pos++;

							int sectionNumber = buffer[packetStart + pos] & 0xFF;
							pos++;
							int lastSectionNumber = buffer[packetStart + pos] & 0xFF;
							pos++;

							if (debugPackets)
							{
								System.out.println(FileChunk.getChars(49 * 53, "") + tableId);
								System.out.println(FileChunk.getChars(18 + 76, "") + sectionSyntaxIndicator);
								System.out.println(FileChunk.getChars(14 - 43, "") + sectionLength);
								System.out.println(Base64.valueOf("", -57 - -42) + transportStreamId);
								System.out.println(Base64.valueOf("", 77 + 112) + versionNumber);
								System.out.println(FileChunk.getChars(17 - 26, "") + currentNext);
								System.out.println(Base64.valueOf("", 1118 / 222) + sectionNumber);
								System.out.println(FileChunk.getChars(199 / 39, "") + lastSectionNumber);
							}

							// minSize is what remains of this packet from the program loop on, and
							// len the loop size: section_length minus 5 header bytes after the
							// length field and the 4 byte CRC. No room left or a size outside 1 to
							// 5119 discards any partial PAT. Example: section_length 13 gives len
							// 4, which fits and is parsed at once.
							int minSize = 188 - pos;
							int len = sectionLength - 9;

							if (minSize > 0 && len > 0 && len < 5120)
							{
								// A loop larger than the rest of the packet is buffered in a new
								// PATHolder that expects the next packet to carry cc + 1.
								if (len > minSize)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[len];

									try
									{
										System.arraycopy(buffer, packetStart + pos, patHolder.data, patHolder.position, minSize);
									}
									catch (Exception exc)
									{
									}
									patHolder.position += minSize;
									patHolder.continuity = (cc + 1) % 16;
								}
								else
								{
									parsePAT(track, buffer, packetStart + pos, sectionLength - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (pmtPids.contains(pidObj)) // PMT
					{

						if (debugPackets)
						{
							System.out.println(FileChunk.getChars(-15 - 17, ""));
						}

						// Continuation packets extend the holder for this PID only with the
						// expected counter; the holder is removed once complete, on a mismatch, or
						// when there is none.
						if (!isPUSI)
						{
							PMTHolder ptmHolder = pmtHolders.get(pidObj);
							boolean completed = false;
							if (ptmHolder != null)
							{
								int len = 188 - pos;
								if (len > 0 && ptmHolder.continuity == cc)
								{
									if ((ptmHolder.position + len) > ptmHolder.data.length)
										len = ptmHolder.data.length - ptmHolder.position;

									try
									{
										System.arraycopy(buffer, packetStart + pos, ptmHolder.data, ptmHolder.position, len);
									}
									catch (Exception e)
									{
									}
									ptmHolder.position += len;
									ptmHolder.continuity = (cc + 1) % 16;
									if (ptmHolder.position >= ptmHolder.data.length)
									{
										parsePMT(track, ptmHolder.programNumber, ptmHolder.data, 0, ptmHolder.data.length, ptmHolder.programInfoLength);
										completed = true;
									}
								}
								else
								{
									completed = true;
								}
							}
							else
							{
								completed = true;
							}

							if (completed)
							{
								pmtHolders.remove(pidObj);
							}
						}
						else
						{
							// As for the PAT, pointer_field gives the bytes to skip before the
							// section.
							int offsetAdjust = buffer[packetStart + pos] & 0xFF;
							pos++;

							pos += offsetAdjust;

							// PMT
							int tableId = buffer[packetStart + pos] & 0xFF;
							pos++;

							// Section Information
							boolean sectionSyntaxIndicator = (buffer[packetStart + pos] & 0x80) == 0x80;
							int sectionLengthHigh = buffer[packetStart + pos] & 0x0F;
							pos++;
							// Here section_length is masked to 10 bits.
							int sectionLength = ((sectionLengthHigh << 8) + (buffer[packetStart + pos] & 0xFF)) & 0x3FF;
							pos++;

							// sectionStart marks the first byte counted by section_length.
							int sectionStart = pos;
							int programNumber = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2);
							pos += 2;

							int versionNumber = (buffer[packetStart + pos] >> 1) & 0x1F;
							boolean currentNext = (buffer[packetStart + pos] & 0x01) == 0x01;
							pos++;

							int sectionNumber = buffer[packetStart + pos] & 0xFF;
							pos++;
							int lastSectionNumber = buffer[packetStart + pos] & 0xFF;
							pos++;

							int pcrPid = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2) & 0x1FFF;
							pos += 2;

							int programInfoLength = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2) & 0x3FF;
							pos += 2;

							if (debugPackets)
							{
								System.out.println(Base64.valueOf("", 33 - 43) + tableId);
								System.out.println(FileChunk.getChars(9 + 106, "") + sectionSyntaxIndicator);
								System.out.println(FileChunk.getChars(82 - 66, "") + sectionLength);
								System.out.println(FileChunk.getChars(19 * 7, "") + programNumber);
								System.out.println(FileChunk.getChars(61 * 57, "") + currentNext);
								System.out.println(Base64.valueOf("", 4 - -25) + sectionNumber);
								System.out.println(FileChunk.getChars(-59 - -47, "") + lastSectionNumber);
								System.out.println(Base64.valueOf("", 373 / 80) + Integer.toHexString(pcrPid));
								System.out.println(Base64.valueOf("", 19 * 25) + programInfoLength);
							}

							// len is section_length minus the 9 fixed bytes after it (program
							// number, version, section numbers, PCR PID and program_info_length)
							// and minus the 4 byte CRC, leaving program descriptors plus stream
							// loop. Example: section_length 23 gives 23 - 9 - 4 = 10.
							int len = 0;

							// track loop
							len = pos - sectionStart;
							len = sectionLength - len;
							len = len - 4; // remove CRC

							int spos = 0;
							int spos2 = pos;

							if (programInfoLength > 0)
							{
								int psdLen = programInfoLength;
								spos = pos + psdLen;
							}

							boolean completed = false;
							// Only table_id 0x02 is handled; other tables neither start nor clear
							// a holder.
							if (tableId == 0x02) // PMT
							{
								// The room left is measured from the end of program_info_length,
								// where parsePMT expects its data to start.
								int minSize = 188 - spos2;

								if (minSize > 0 && len > 0 && len < 5120)
								{
									if (len > minSize)
									{
										// A section larger than the rest of the packet is buffered
										// per PID, keyed in pmtHolders, so PMTs on several PIDs
										// can reassemble at the same time.
										PMTHolder ptmHolder = new PMTHolder();

										ptmHolder.data = new byte[len];
										ptmHolder.position = 0;
										ptmHolder.continuity = (cc + 1) % 16;
										ptmHolder.programNumber = programNumber;
										ptmHolder.programInfoLength = programInfoLength;
										try
										{
											System.arraycopy(buffer, packetStart + spos2, ptmHolder.data, ptmHolder.position, minSize);
										}
										catch (Exception e)
										{
										}
										ptmHolder.position += minSize;

										pmtHolders.put(pidObj, ptmHolder);
									}
									else
									{
										parsePMT(track, programNumber, buffer, packetStart + spos2, len, programInfoLength);
										completed = true;
									}
								}
								else
								{
									completed = true;
								}
							}

							if (completed)
							{
								pmtHolders.remove(pidObj);
							}

						}
					}
					else
					{
						// Packets on the PID that parsePAT stored for program 0 carry no audio or
						// video and only show up in debug output.
						if (patPid != -1 && pid == patPid)
						{
							if (debugPackets)
								System.out.println(Base64.valueOf("", -9 - 22));
						}
						else if (scte35Pid != -1 && pid == scte35Pid)
						{
							// The splice section is decoded from this packet alone and printed to
							// standard output field by field; nothing is passed to the tracks. A
							// read outside the buffer throws and ends in the throttled warning
							// below.
							try
							{
								System.out.println(DebugUtils.formatBytes(buffer, packetStart + pos, 188 - pos));

								// skip the offset
								int offsetAdjust = buffer[packetStart + pos] & 0xFF;
								pos++;

								pos += offsetAdjust;

								int tableId = buffer[packetStart + pos] & 0xFF;
								pos++;
								System.out.println(Base64.valueOf("", 25 * 35) + Integer.toHexString(0xFF & tableId));

								boolean sectionSyntaxIndicator = (buffer[packetStart + pos] & 0x80) == 0x80;
								boolean privateSection = (buffer[packetStart + pos] & 0x40) == 0x40;
								int sectionLength = ((buffer[packetStart + pos] & 0x0F)) << 8;
								pos++;
								sectionLength += buffer[packetStart + pos] & 0xFF;
								pos++;

								System.out.println(Base64.valueOf("", 80 + 53) + sectionSyntaxIndicator);
								System.out.println(FileChunk.getChars(-60 - 31, "") + privateSection);
								System.out.println(FileChunk.getChars(1057 / 217, "") + sectionLength);

								int spliceProtocolVersion = (buffer[packetStart + pos] & 0xFF);
								pos++;
								System.out.println(Base64.valueOf("", 774 / 117) + spliceProtocolVersion);

								boolean encryptedPacket = (buffer[packetStart + pos] & 0x80) == 0x80;
								int encryptionAlgorithm = (buffer[packetStart + pos] >> 1) & 0x3F;
								System.out.println(Base64.valueOf("", 71 + 103) + encryptedPacket);
								System.out.println(Base64.valueOf("", 47 * 25) + encryptionAlgorithm);

								// pts_adjustment is 33 bits: the low bit of the encryption byte
								// followed by four full bytes.
								long pts = (buffer[packetStart + pos] & 0x01);
								pos++;
								pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
								pos++;
								pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
								pos++;
								pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
								pos++;
								pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
								pos++;

								System.out.println(FileChunk.getChars(59 * 19, "") + pts);

								// After cw_index one byte is skipped, and the 12 bits formed by
								// the low nibble of the next byte and the byte after it are kept
								// in tier.
								int cwIndex = (buffer[packetStart + pos] & 0xFF);
								pos++;
								System.out.println(FileChunk.getChars(51 - -12, "") + cwIndex);
								pos++;

								int tier = (buffer[packetStart + pos] & 0x0F);
								pos++;
								tier = (tier << 8) + (buffer[packetStart + pos] & 0xFF);
								pos++;

								System.out.println(FileChunk.getChars(15 + 4, "") + tier);

								int spliceCommandType = (buffer[packetStart + pos] & 0xFF);
								pos++;
								System.out.println(FileChunk.getChars(49 * 21, "") + spliceCommandType);

								boolean knownCommandType = true;

								// splice_event_id is four bytes, followed by a byte whose top bit
								// is the cancel indicator; only when it is 0 are the flags and
								// timing fields read.
								if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
								{

									long spliceEventId = (long) (buffer[packetStart + pos] & 0xFF);
									pos++;
									spliceEventId = (spliceEventId << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;
									spliceEventId = (spliceEventId << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;
									spliceEventId = (spliceEventId << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;

									System.out.println(FileChunk.getChars(-28 - -54, "") + spliceEventId);

									int spliceEventCancelIndicator = (buffer[packetStart + pos] >> 7) & 0x1;
									pos++;

									System.out.println(FileChunk.getChars(768 / 132, "") + spliceEventCancelIndicator);

									if (spliceEventCancelIndicator == 0)
									{
										// f1 to f4 are the top four bits of the flag byte. With f2
										// set a single splice time follows when f4 is clear; with
										// f2 clear a component count follows, each component
										// giving a tag and, when f4 is clear, its own splice time.
										// The component loop also stops at the packet's 188 byte
										// end.
										boolean f1 = ((buffer[packetStart + pos] & 0x80) == 0x80);
										boolean f2 = ((buffer[packetStart + pos] & 0x40) == 0x40);
										boolean f3 = ((buffer[packetStart + pos] & 0x20) == 0x20);
										boolean f4 = ((buffer[packetStart + pos] & 0x10) == 0x10);

										pos++;

										System.out.println(FileChunk.getChars(35 - 14, "") + f1);
										System.out.println(FileChunk.getChars(125 - 77, "") + f2);
										System.out.println(Base64.valueOf("", 29 * 55) + f3);
										System.out.println(Base64.valueOf("", 18 - 57) + f4);

										if (f2)
										{
											if (!f4)
											{
												SpliceTime st = splice_time(buffer, packetStart + pos);
												pos = pos + st.c;
												System.out.println(FileChunk.getChars(22 - 29, "") + st.b);
											}
										}

										if (!f2)
										{
											int componentCount = (buffer[packetStart + pos] & 0xFF);
											pos++;
											System.out.println(Base64.valueOf("", -36 - -40) + componentCount);

											int c = 0;
											while (c < componentCount && pos < 188)
											{
												int componentTag = (buffer[packetStart + pos] & 0xFF);
												pos++;
												System.out.println(FileChunk.getChars(6 + 121, "") + c + Base64.valueOf("", -3 - 34) + componentTag);

												if (!f4)
												{
													SpliceTime st = splice_time(buffer, packetStart + pos);
													pos = pos + st.c;
													System.out.println(FileChunk.getChars(359 / 57, "") + st.b);
												}

												c++;
											}
										}

										if (f3)
										{
											// break_duration: bit 7 is printed as f5, and the low
											// bit plus four more bytes form a 33-bit duration,
											// five bytes in all.
											boolean f5 = (buffer[packetStart + pos] & 0x80) == 0x80;
											System.out.println(FileChunk.getChars(61 * 51, "") + f5);

											long duration = (long) (buffer[packetStart + pos] & 0x01);
											pos++;
											duration = (duration << 8) + (buffer[packetStart + pos] & 0xFF);
											pos++;
											duration = (duration << 8) + (buffer[packetStart + pos] & 0xFF);
											pos++;
											duration = (duration << 8) + (buffer[packetStart + pos] & 0xFF);
											pos++;
											duration = (duration << 8) + (buffer[packetStart + pos] & 0xFF);
											pos++;

											System.out.println(FileChunk.getChars(63 * 5, "") + duration);
										}

										// unique_program_id is two bytes.
										int uniqueProgramId = (buffer[packetStart + pos] & 0xFF);
										pos++;
										uniqueProgramId = (uniqueProgramId << 8) + (buffer[packetStart + pos] & 0xFF);
										pos++;
										System.out.println(Base64.valueOf("", 46 + 110) + uniqueProgramId);

										int availNum = (buffer[packetStart + pos] & 0xFF);
										System.out.println(Base64.valueOf("", 39 * 39) + availNum);

										int availsExpected = (buffer[packetStart + pos] & 0xFF);
										System.out.println(FileChunk.getChars(3 * 31, "") + availsExpected);

									}

								}
								else
								{
									WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(517 / 75, "") + spliceCommandType);
									knownCommandType = false;
								}

								if (knownCommandType)
								{

									// descriptor_loop_length is read as 16 bits. Descriptors are
									// read while at least 6 bytes remain both in the declared loop
									// and in the packet, each subtracting the size e it consumed;
									// a non-positive e ends the loop so it cannot repeat forever.
									int descriptorLoopLength = (buffer[packetStart + pos] & 0xFF);
									pos++;
									descriptorLoopLength = (descriptorLoopLength << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;

									System.out.println(Base64.valueOf("", 9 * 29) + descriptorLoopLength);

									int descIdx = 0;
									while (descriptorLoopLength >= 6 && (pos + 6) <= 188)
									{
										SpliceDescriptor sd = splice_descriptor(buffer, packetStart + pos);
										System.out.println(FileChunk.getChars(41 * 63, "") + descIdx + FileChunk.getChars(41 * 13, "") + sd.toString());
										if (sd.e <= 0)
											break;
										pos = pos + sd.e;
										descriptorLoopLength = descriptorLoopLength - sd.e;
										descIdx++;
									}
								}
							}
							catch (Exception e)
							{
								if (throttledLog.doLog())
									WMSLoggerFactory.getLogger(null).warn("parseSCTE35: " + e.toString());
							}

						}
						else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
						{
							int availPayloadLen = 188 - pos;
							if (debugPackets)
							{
								if (pid == audioPid)
									System.out.println(FileChunk.getChars(63 * 37, ""));
								else if (pid == videoPid)
									System.out.println(FileChunk.getChars(993 / 223, ""));
								else if (pid == scte35Pid)
									System.out.println(Base64.valueOf("", 33 * 57));
								else
									System.out.println(FileChunk.getChars(34 - 36, ""));
							}

							// Defaults for packets without PUSI; a pts of -1 leaves
							// currentSyncTime unchanged for them.
							int pesLength = -1;
							long pts = -1;
							long dts = -1;
							if (isPUSI)
							{
								// start of an audio/video packet: bytes before the PES start code belong to the previous frame
								int len = 0;
								// Bytes before the PES start code still belong to the previous
								// PES, so they are appended first with this packet's counter. The
								// search stops at payload offset 185 so the three byte test stays
								// inside the 188 byte packet.
								int spos = pos;
								while (pos < 185)
								{
									// seek 00 00 01 ...
									if (buffer[packetStart + pos + 0] == 0x00 && buffer[packetStart + pos + 1] == 0x00 && buffer[packetStart + pos + 2] == 0x01)
										break;
									pos++;
									len++;
								}

								if (len > 0)
								{
									if (pid == audioPid)
										appendAudioData(track, cc, buffer, packetStart + spos, len);
									else if (pid == videoPid)
										appendVideoData(track, cc, buffer, packetStart + spos, len);
								}

								// Packet Start code prefix
								int packetStartCodePrefix = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 3);
								pos += 3;

								// Stream id
								int streamId = buffer[packetStart + pos] & 0xFF;
								pos++;

								// PES packet length
								int ptsLen = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2);
								pos += 2;

								int oPtsPos = pos;

								int PESScramblingControl = (buffer[packetStart + pos] >> 4) & 0x3;
								boolean PESPriority = (buffer[packetStart + pos] & 0x08) == 0x08;
								boolean dataAlignmentIndicator = (buffer[packetStart + pos] & 0x04) == 0x04;
								boolean copyright = (buffer[packetStart + pos] & 0x02) == 0x02;
								boolean originalOrCopy = (buffer[packetStart + pos] & 0x01) == 0x01;
								pos++;

								int PTSDTSindicator = (buffer[packetStart + pos] & 0xFF);
								int PTSDTSFlags = (buffer[packetStart + pos] >> 6) & 0x3;
								boolean ESCRflag = (buffer[packetStart + pos] & 0x20) == 0x20;
								boolean ESratFlag = (buffer[packetStart + pos] & 0x10) == 0x10;
								boolean DSMTrickModeFlag = (buffer[packetStart + pos] & 0x08) == 0x08;
								boolean additionalCopyInfoFlag = (buffer[packetStart + pos] & 0x04) == 0x04;
								boolean PESCRCFlag = (buffer[packetStart + pos] & 0x02) == 0x02;
								boolean PESExtensionFlag = (buffer[packetStart + pos] & 0x01) == 0x01;
								pos++;

								int PESHeaderDataLength = buffer[packetStart + pos] & 0xFF;
								pos++;
								int PESHeaderDataLengthPos = pos;

								// PES_packet_length counts bytes after itself, which include the
								// two flag bytes, the header length byte and the header data, so
								// the payload is ptsLen - (PESHeaderDataLength + 3); 1000 and 10
								// give 987. A length of 0, used for unbounded video PES, goes
								// negative and is clamped to 0, meaning size unknown.
								pesLength = ptsLen - (PESHeaderDataLength + 3);
								if (pesLength < 0)
									pesLength = 0;

								if (debugPackets)
								{
									System.out.println(FileChunk.getChars(629 / 115, "") + Integer.toHexString(PTSDTSindicator));
									System.out.println(Base64.valueOf("", 817 / 236) + packetStartCodePrefix);
									System.out.println(FileChunk.getChars(4 - 31, "") + Integer.toHexString(streamId));
									System.out.println(Base64.valueOf("", 27 * 15) + pesLength);
									System.out.println(Base64.valueOf("", 56 - -55) + PESScramblingControl);
									System.out.println(Base64.valueOf("", 40 - -37) + PESPriority);
									System.out.println(FileChunk.getChars(863 / 196, "") + dataAlignmentIndicator);
									System.out.println(FileChunk.getChars(-40 - 33, "") + copyright);
									System.out.println(Base64.valueOf("", 40 + 10) + originalOrCopy);
									System.out.println(FileChunk.getChars(380 / 60, "") + PTSDTSFlags);
									System.out.println(Base64.valueOf("", 8 - -62) + ESCRflag);
									System.out.println(Base64.valueOf("", 72 - 31) + ESratFlag);
									System.out.println(Base64.valueOf("", 5 * 63) + DSMTrickModeFlag);
									System.out.println(FileChunk.getChars(47 - -4, "") + additionalCopyInfoFlag);
									System.out.println(Base64.valueOf("", 43 * 49) + PESCRCFlag);
									System.out.println(FileChunk.getChars(15 * 3, "") + PESExtensionFlag);
									System.out.println(FileChunk.getChars(1 - 26, "") + PESHeaderDataLength);
									if (PESHeaderDataLength > 0)
									{
										byte headerData[] = new byte[PESHeaderDataLength];
										try
										{
											System.arraycopy(buffer, packetStart + pos, headerData, 0, headerData.length);
										}
										catch (Exception e)
										{
										}
										System.out.println(FileChunk.getChars(33 * 39, "") + DebugUtils.formatBytes(headerData));
									}
								}

								// PTS is 33 bits over 5 bytes as groups of 3, 15 and 15 bits, each
								// followed by a marker bit that the >> 1 drops. Example: 21 00 05
								// BF 21 decodes to 90000, one second at 90 kHz. DTS follows only
								// when both flag bits are set.
								if ((PTSDTSFlags & 0x02) == 0x02)
								{
									// PTS field, optionally followed by DTS field
									int ptsPos = packetStart + pos;
									pts = 0;
									pts += ((buffer[packetStart + pos] >> 1) & 0x7);
									pos++;
									pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;
									pts = (pts << 7) + ((buffer[packetStart + pos] >> 1) & 0x7F);
									pos++;
									pts = (pts << 8) + (buffer[packetStart + pos] & 0xFF);
									pos++;
									pts = (pts << 7) + ((buffer[packetStart + pos] >> 1) & 0x7F);
									pos++;

									// The shared debug offset shifts every parsed timestamp, PTS
									// and DTS alike.
									pts += debugTSOffset;
									int dtsPos = packetStart + pos;

									if ((PTSDTSFlags & 0x01) == 0x01)
									{
										dts = 0;
										dts += ((buffer[packetStart + pos] >> 1) & 0x7);
										pos++;
										dts = (dts << 8) + (buffer[packetStart + pos] & 0xFF);
										pos++;
										dts = (dts << 7) + ((buffer[packetStart + pos] >> 1) & 0x7F);
										pos++;
										dts = (dts << 8) + (buffer[packetStart + pos] & 0xFF);
										pos++;
										dts = (dts << 7) + ((buffer[packetStart + pos] >> 1) & 0x7F);
										pos++;

										dts += debugTSOffset;
									}
								}

								if (debugPackets)
								{
									System.out.println(Base64.valueOf("", 23 * 15) + Integer.toHexString(pid) + Base64.valueOf("", -18 - -37) + PTSDTSFlags + Base64.valueOf("", -95 + 106) + pts + Base64.valueOf("", 1 - 27) + dts);
								}

								int ESCRflag_base_int0 = 0;
								int ESCRflag_base_int1 = 0;
								int ESCRflag_base_ext = 0;

								// ESCR takes 6 bytes and is decoded bit by bit, skipping reserved
								// and marker bits; pos advances by 6 even if the copy fails.
								if (ESCRflag)
								{
									byte ESCRbytes[] = new byte[6];
									try
									{
										System.arraycopy(buffer, packetStart + pos, ESCRbytes, 0, ESCRbytes.length);
									}
									catch (Exception e)
									{
									}
									pos += ESCRbytes.length;
									BitReader bitReader = new BitReader(ESCRbytes);
									bitReader.skip(2);
									ESCRflag_base_int0 += bitReader.getInt(3);
									ESCRflag_base_int0 = ESCRflag_base_int0 << 15;
									bitReader.skip(1);
									ESCRflag_base_int1 += bitReader.getInt(15);
									ESCRflag_base_int0 += ESCRflag_base_int1;
									ESCRflag_base_int0 = ESCRflag_base_int0 << 15;
									bitReader.skip(1);
									ESCRflag_base_int1 = 0;
									ESCRflag_base_int1 += bitReader.getInt(15);
									ESCRflag_base_int0 += ESCRflag_base_int1;
									bitReader.skip(1);
									ESCRflag_base_ext += bitReader.getInt(9);

								}

								if (debugPackets)
								{
									System.out.println(Base64.valueOf("", 884 / 174) + ESCRflag_base_int0);
								}

								int ESrate = 0;

								// ES_rate occupies 3 bytes, with its 22 bits between two marker
								// bits.
								if (ESratFlag)
								{
									int ESratBytes = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 3);
									pos += 3;
									ESrate = ((ESratBytes >> 1) & 0x003FFFFF);
								}

								if (debugPackets)
								{
									System.out.println(Base64.valueOf("", 120 - 67) + ESrate);
								}

								// DSM trick mode and additional copy info take one byte each and
								// are only skipped.
								if (DSMTrickModeFlag)
								{
									pos++;
								}

								if (additionalCopyInfoFlag)
								{
									pos++;
								}

								int prevPESPacketCRC = 0;

								if (PESCRCFlag)
								{
									prevPESPacketCRC = BufferUtils.byteArrayToInt(buffer, packetStart + pos, 2);
									pos += 2;
								}

								if (debugPackets)
								{
									System.out.println(Base64.valueOf("", -21 - -4) + prevPESPacketCRC);
								}

								boolean b_PESPrivateDataFlag = false;
								boolean b_PackHeaderFieldFlag = false;
								boolean b_ProgramPacketSeqCounterFlag = false;
								boolean b_STDbufferFlag = false;
								boolean b_PESExtensionFlagFlag2 = false;

								byte privateData[] = null;
								byte packHeaderField[] = null;
								int packetSequenceCounter = 0;
								int originalStuffLength = 0;
								int PSTDbufferSize = 0;
								byte ref_streamId[] = null;

								// The extension flag byte selects which optional extension fields
								// follow, in this fixed order.
								if (PESExtensionFlag)
								{
									b_PESPrivateDataFlag = (buffer[packetStart + pos] & 0x80) == 0x80;
									b_PackHeaderFieldFlag = (buffer[packetStart + pos] & 0x40) == 0x40;
									b_ProgramPacketSeqCounterFlag = (buffer[packetStart + pos] & 0x20) == 0x20;
									b_STDbufferFlag = (buffer[packetStart + pos] & 0x10) == 0x10;
									b_PESExtensionFlagFlag2 = (buffer[packetStart + pos] & 0x01) == 0x01;
									pos++;

									// PES private data is a fixed 16 bytes.
									if (b_PESPrivateDataFlag)
									{
										privateData = new byte[16];
										try
										{
											System.arraycopy(buffer, packetStart + pos, privateData, 0, privateData.length);
										}
										catch (Exception e)
										{
										}
										pos += privateData.length;
									}

									if (b_PackHeaderFieldFlag)
									{
										int PESExtFlag_PHF_fieldLen = buffer[packetStart + pos] & 0xFF;
										pos++;
										packHeaderField = new byte[PESExtFlag_PHF_fieldLen];
										if (PESExtFlag_PHF_fieldLen > 0)
										{
											try
											{
												System.arraycopy(buffer, packetStart + pos, packHeaderField, 0, packHeaderField.length);
											}
											catch (Exception e)
											{
											}
											pos += packHeaderField.length;
										}
									}

									if (b_ProgramPacketSeqCounterFlag)
									{
										packetSequenceCounter = (buffer[packetStart + pos] & 0x7F);
										pos++;

										originalStuffLength = (buffer[packetStart + pos] & 0x3F);
										pos++;
									}

									// The 0x20 bit is the scale: set means units of 1024 bytes, a
									// shift of 10, and clear means 128, a shift of 7; only the 5
									// bits in this byte are used and one byte is consumed.
									if (b_STDbufferFlag)
									{
										int PSTDbufferSizeHigh = (buffer[packetStart + pos] & 0x1F);
										if ((buffer[packetStart + pos] & 0x20) == 0x20)
										{
											PSTDbufferSize = PSTDbufferSizeHigh << 10;
										}
										else
										{
											PSTDbufferSize = PSTDbufferSizeHigh << 7;
										}
										pos++;
									}

									if (b_PESExtensionFlagFlag2)
									{
										int PESExtFlag2_fieldLen = (buffer[packetStart + pos] & 0x7F);
										pos++;
										ref_streamId = new byte[PESExtFlag2_fieldLen];

										if (PESExtFlag2_fieldLen > 0)
										{
											try
											{
												System.arraycopy(buffer, packetStart + pos, ref_streamId, 0, ref_streamId.length);
											}
											catch (Exception e)
											{
											}
											pos += ref_streamId.length;
										}
									}
								}

								if (debugPackets)
								{
									System.out.println(FileChunk.getChars(39 - 46, "") + b_PESPrivateDataFlag);
									System.out.println(Base64.valueOf("", 26 - 10) + (privateData == null ? Base64.valueOf("", 904 / 239) : ("" + privateData.length + Base64.valueOf("", 38 - -38) + DebugUtils.formatBytesShort(privateData))));
									System.out.println(FileChunk.getChars(-9 - 63, "") + b_PackHeaderFieldFlag);
									System.out.println(FileChunk.getChars(-64 - 53, "") + (packHeaderField == null ? FileChunk.getChars(125 + 96, "") : ("" + packHeaderField.length + FileChunk.getChars(-32 - -49, "") + DebugUtils.formatBytesShort(packHeaderField))));
									System.out.println(Base64.valueOf("", 393 / 99) + b_ProgramPacketSeqCounterFlag);
									System.out.println(FileChunk.getChars(218 / 57, "") + packetSequenceCounter);
									System.out.println(Base64.valueOf("", 22 + 86) + originalStuffLength);
									System.out.println(Base64.valueOf("", 33 * 9) + b_STDbufferFlag);
									System.out.println(Base64.valueOf("", 17 + 27) + PSTDbufferSize);
									System.out.println(Base64.valueOf("", 19 + 60) + b_PESExtensionFlagFlag2);
									System.out.println(FileChunk.getChars(37 * 3, "") + (ref_streamId == null ? Base64.valueOf("", 125 - 77) : ("" + ref_streamId.length + Base64.valueOf("", 208 / 32) + DebugUtils.formatBytesShort(ref_streamId))));
								}

								// Whatever the optional fields consumed, pos is reset to the end
								// declared by PES_header_data_length, so unknown or stuffing bytes
								// are skipped; a count larger than declared is also logged.
								int nHeaderCount = pos - PESHeaderDataLengthPos;
								if (nHeaderCount != PESHeaderDataLength)
								{
									if (nHeaderCount > PESHeaderDataLength && throttledLog.doLog())
										WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 290 / 56) + nHeaderCount + "" + PESHeaderDataLength);
									pos = PESHeaderDataLengthPos + PESHeaderDataLength;
								}
							}

							// optionally align the 33 bit timestamps with system time
							boolean acceptAVPacket = true;
							// Runs until one packet passes, which must be a PES start with a
							// timestamp (DTS if present, else PTS). rollTS replaces the low 33
							// bits of the 90 kHz wall clock with the stream timestamp. That packet
							// and every audio or video packet before it are dropped while the
							// stream timestamp, rollTS's low bits or the wall clock's low bits lie
							// within the window of either end of the 33-bit range.
							if (timeSyncEnabled && !timeSyncDone)
							{
								long nowTS = System.currentTimeMillis() * 90;
								long localMapTS = nowTS & SYSTEMTIME_ROLLOVERMASK;
								long mpegTS = dts >= 0 ? dts : pts;
								long rollTS = (nowTS + (mpegTS - localMapTS));
								long localRollTS = rollTS & SYSTEMTIME_ROLLOVERMASK;
								long rollWindow = timeSyncWindow * 90;
								if (!isPUSI || (mpegTS < 0 || (mpegTS < rollWindow) || (mpegTS > SYSTEMTIME_ROLLOVERMASK - rollWindow)) ||
										(localRollTS < rollWindow || localRollTS > SYSTEMTIME_ROLLOVERMASK - rollWindow) ||
										(localMapTS < rollWindow || localMapTS > SYSTEMTIME_ROLLOVERMASK - rollWindow))
									acceptAVPacket = false;
								else
								{
									timeSyncDone = true;
									acceptAVPacket = true;
									// Bits 33 to 43 of the mapped time become the high bits of
									// every timestamp counter. Example: a wall clock of 5 * 2^33 +
									// 1000000 ticks and a PTS of 3000000 give rollTS 5 * 2^33 +
									// 3000000 and high bits 5 * 2^33.
									long systemTSHighBits = rollTS & SYSTEMTIME_HIGHMASK;
									WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 3 * 53) + Long.toHexString(systemTSHighBits));
									audioTimestamp.setHighBits(systemTSHighBits);
									videoTimestamp.setHighBits(systemTSHighBits);
									startTimestamp.setHighBits(systemTSHighBits);
									endTimestamp.setHighBits(systemTSHighBits);
									pcrTimestamp.setHighBits(systemTSHighBits);
								}
							}

							if (acceptAVPacket)
							{
								if (pid == audioPid)
								{
									// Each PES start closes the previous audio frame and opens one
									// with the new size and timestamps before the rest of this
									// packet is appended.
									if (isPUSI)
									{
										flushAudioFrame(track);

										startAudioFrame(track, pesLength, pts, dts);
									}

									appendAudioData(track, cc, buffer, packetStart + pos, 188 - pos);
								}
								else if (pid == videoPid)
								{
									if (pts >= 0)
									{
										currentSyncTime = pts;
									}

									if (useTimecodeSync)
									{
										if (isPUSI)
										{
											// A PES start begins a new video frame when its PTS
											// differs from the last frame start or more than
											// syncMaxCount starts in a row shared one PTS;
											// otherwise its payload length is added to the current
											// frame's expected size. Example: PTS 3000, 3000, 6000
											// form one frame from the first two and start another
											// at the third.
											if ((syncCounter > syncMaxCount) || (lastSyncTime != currentSyncTime))
											{
												// No flush happens before the first frame has been
												// started.
												if (syncStarted)
													flushVideoFrame(track);

												startVideoFrame(track, pesLength, pts, dts);
												syncStarted = true;
												lastSyncTime = currentSyncTime;
												syncCounter = 0;
											}
											else
											{
												if (syncStarted)
													addPendingBytes(track, pesLength);
												syncCounter++;
											}
										}

										appendVideoData(track, cc, buffer, packetStart + pos, 188 - pos);
									}
									else
									{
										// While the pending buffer is open, payload goes only into
										// it; two packets of at most 184 bytes each fit within its
										// 1024 bytes.
										if (pendingBuffer != null)
										{
											try
											{
												System.arraycopy(buffer, packetStart + pos, pendingBuffer, pendingLength, 188 - pos);
											}
											catch (Exception exc)
											{
											}
											pendingLength += (188 - pos);
											pendingPackets++;

											// After two packets the first 00 00 01 is found, moved
											// back one byte when a zero precedes it to cover a
											// four byte start code. Bytes before it finish the
											// previous frame, which is flushed, and a new frame
											// starts with the saved timestamps and size 0 so
											// flushVideoFrame skips its length check. Without a
											// start code the buffered payload is discarded.
											if (pendingPackets >= 2)
											{
												// split the buffered data at the first start code
												int bprefixidx = 0;
												while (bprefixidx < (pendingLength - 2))
												{
													if (pendingBuffer[bprefixidx + 0] != 0x00 || pendingBuffer[bprefixidx + 1] != 0x00 || pendingBuffer[bprefixidx + 2] != 0x01)
													{
														bprefixidx++;
														continue;
													}

													if (bprefixidx > 0 && pendingBuffer[bprefixidx - 1] == 0x00)
														bprefixidx--;

													if (bprefixidx > 0 && syncStarted)
														appendVideoData(track, -1, pendingBuffer, 0, bprefixidx);

													if (syncStarted)
														flushVideoFrame(track);

													startVideoFrame(track, 0, pendingPts, pendingDts);
													syncStarted = true;
													appendVideoData(track, -1, pendingBuffer, bprefixidx, pendingLength - bprefixidx);
													break;
												}

												pendingBuffer = null;
												pendingPackets = 0;
												pendingLength = 0;
											}
										}
										else
										{
											// A PES start with a new PTS opens the pending buffer
											// instead of starting a frame; a repeated PTS keeps
											// the current frame, adding nothing to its expected
											// size.
											if (isPUSI)
											{
												if ((syncCounter > syncMaxCount) || (lastSyncTime != currentSyncTime))
												{
													pendingOffset = pesLength;
													pendingPts = pts;
													pendingDts = dts;
													pendingBuffer = new byte[1024];
													pendingPackets = 0;
													pendingLength = 0;

													try
													{
														System.arraycopy(buffer, packetStart + pos, pendingBuffer, pendingLength, 188 - pos);
													}
													catch (Exception exc)
													{
													}
													pendingLength += (188 - pos);
													pendingPackets++;

													lastSyncTime = currentSyncTime;
													syncCounter = 0;
												}
												else
												{
													if (syncStarted)
														addPendingBytes(track, 0);
													syncCounter++;
												}
											}

											if (pendingBuffer == null)
												appendVideoData(track, -1, buffer, packetStart + pos, 188 - pos);
										}

									}
								}
							}
						}
					}
				}
			}

			// A buffer that is an exact multiple of 188 returns here. Otherwise the loop ends with
			// fewer than 188 bytes left, which are logged and not kept; 1320 bytes give seven
			// packets and 4 unread bytes.
			packetPos += TS_PACKETLEN;
			if (packetPos == length)
				return;
		}
		while ((packetPos + TS_PACKETLEN) <= length);

		if (throttledLog.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -42 - 45) + (packetPos + TS_PACKETLEN) + "" + length);
	}

	private final void flushAudioFrame(RTPTrack track)
	{

		try
		{
			// Writes only a complete PES: the expected size must be positive and exactly reached.
			// An incomplete PES, or one of unknown size 0, is dropped by the resets at the end,
			// which run on every call.
			if (expectedFrameSize > 0 && accumulatedSize == expectedFrameSize)
			{
				// Timecodes are milliseconds: a timestamp of 180000 at a 90000 timescale gives
				// 2000.
				int rate = track.getTimescale();
				long timecode = Math.round(((double) audioTimestamp.get() * 1000) / rate);

				// whole PES payload was buffered: locate and write the individual frames
				if (!splitAudioFrames && frameBuffer != null)
				{
					// appendAudioData reserved room for the previous tail at the start of
					// frameBuffer, and the tail is copied there now so a frame split across two
					// PES is rebuilt.
					if (frameRemainder != null)
					{
						try
						{
							System.arraycopy(frameRemainder, 0, frameBuffer, 0, frameRemainder.length);
						}
						catch (Exception e)
						{
						}
						frameRemainder = null;
					}

					int unusedtail = 0;

					long timestamp = audioTimestamp.get();

					if (audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						int bpos = 0;
						int frames = 0;

						// Slides one byte at a time until a header decodes with a positive size,
						// then accepts the frame only if another ADTS sync word starts right after
						// it. The frame whose successor would fall within two bytes of the end is
						// not written here; it becomes part of the tail carried into the next PES.
						while (true)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, bpos);
							if (aacFrame == null)
							{
								bpos++;
								continue;
							}

							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								bpos++;
								continue;
							}

							int nextPos = bpos + frameSize;
							if (nextPos + 2 >= frameBuffer.length)
								break;

							// accept the frame only if the next ADTS sync word follows it
							if ((frameBuffer[nextPos + 0] & 0xFF) == 0xFF && (frameBuffer[nextPos + 1] & 0xF0) == 0xF0)
							{
								// A frame whose rate or channel index differs from the last config
								// produces a new 2 byte AAC config, marks stream metadata for
								// resending and sets codecConfigPending so the config is written
								// before this frame.
								boolean configChanged = true;

								if (aacRateIndex >= 0)
								{
									configChanged = !AACUtils.compareFrameParams(frameBuffer, bpos, aacRateIndex, aacChannelIndex);
								}

								// When protection is present the 7 byte header is followed by a 2
								// byte CRC, so the raw payload starts 9 bytes in.
								int errBytes = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								if (configChanged)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();
									byte aacCodecConfig[] = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
									audioTrack.setCodecConfig(aacCodecConfig);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								timecode = Math.round(((double) timestamp * 1000) / rate);

								if (codecConfigPending)
								{
									if (audioCodec == IVHost.CODEC_AUDIO_AAC)
									{
										byte codecConfig[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 508 / 105) + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
									}

									codecConfigPending = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(frameBuffer, bpos + (7 + errBytes), frameSize - (7 + errBytes));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								// The timestamp grows by the frame's samples in timescale units:
								// 1024 samples at 48000 Hz with a 90000 timescale add 1920. With
								// an unknown rate it grows by the raw sample count.
								int sampleRate = aacFrame.getSampleRate();

								if (sampleRate > 0)
									timestamp = timestamp + (long) (aacFrame.getSampleCount() * rate / sampleRate);
								else
									timestamp = timestamp + (long) aacFrame.getSampleCount();

								bpos += frameSize;
								unusedtail = bpos;
								maxFrameSize = Math.max(maxFrameSize, frameSize);

								frames++;
							}
							else
							{
								bpos++;
							}

							if (bpos >= frameBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						// The code treats calculateFrameSize as excluding the 4 header bytes, so
						// each frame spans frameSize + 4. A frame that overruns the buffer ends
						// the scan once a frame was written; before that the search slides on one
						// byte.
						int bpos = 0;
						int frames = 0;

						while (true)
						{
							if ((bpos + 4) >= frameBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(frameBuffer, bpos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							int syncFrame = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (syncFrame == 0)
							{
								bpos++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(syncFrame, 0, mp3Header);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								bpos++;
								continue;
							}

							if ((bpos + frameSize + 4) > frameBuffer.length)
							{
								if (frames > 0)
									break;
								bpos++;
							}
							else
							{
								timecode = Math.round(((double) timestamp * 1000) / rate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(frameBuffer, bpos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									timestamp = timestamp + (long) (sampleCount * rate / sampleRate);
								else
									timestamp = timestamp + (long) sampleCount;

								bpos += frameSize + 4;
								unusedtail = bpos;
								maxFrameSize = Math.max(maxFrameSize, frameSize);

								frames++;
							}
						}
					}
					else if (audioCodec == IVHost.CODEC_AUDIO_AC3)
					{
						// The AC-3 frame size covers the whole frame; more than 8 bytes must
						// remain to try a header, and an overrunning frame ends the scan once a
						// frame was written.
						int bpos = 0;
						int frames = 0;

						while ((bpos + 8) < frameBuffer.length)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(frameBuffer, bpos, frameBuffer.length - bpos);
							if (ac3Frame == null)
							{
								bpos++;
								continue;
							}

							int frameSize = ac3Frame.getFrameSize();
							if (frameSize <= 0)
							{
								bpos++;
								continue;
							}

							if ((bpos + frameSize) > frameBuffer.length)
							{
								if (frames > 0)
									break;
								bpos++;
							}
							else
							{
								timecode = Math.round(((double) timestamp * 1000) / rate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(frameBuffer, bpos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = ac3Frame.getSampleRate();
								int sampleCount = ac3Frame.getSamplesPerFrame();

								if (sampleRate > 0)
									timestamp = timestamp + (long) (sampleCount * rate / sampleRate);
								else
									timestamp = timestamp + (long) sampleCount;

								bpos += frameSize;
								unusedtail = bpos;
								maxFrameSize = Math.max(maxFrameSize, frameSize);

								frames++;
							}
						}
					}

					// keep a short unparsed tail for the next frame
					int tail = frameBuffer.length - unusedtail;
					// Example: with frames up to 400 bytes a 900 byte tail is kept but a 1500 byte
					// one is dropped. When no frame was written maxFrameSize is still unset, so
					// the whole unparsed buffer is kept.
					if (tail > 0 && (maxFrameSize <= 0 || tail <= (maxFrameSize * 3)))
					{
						frameRemainder = new byte[tail];
						try
						{
							System.arraycopy(frameBuffer, unusedtail, frameRemainder, 0, frameRemainder.length);
						}
						catch (Exception exc)
						{
						}
					}

					frameBuffer = null;
				}

				// Audio output waits until a codec config is known; codecs other than AAC need
				// none.
				if (awaitingCodecConfig && (audioCodec != IVHost.CODEC_AUDIO_AAC || audioTrack.isCodecConfig()))
					awaitingCodecConfig = false;

				// A config that became pending in appendAudioData is written here, ahead of the
				// frames that follow.
				if (codecConfigPending)
				{
					if (audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						byte codecConfig[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(30 - -39, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}

					codecConfigPending = false;
				}

				if (!awaitingCodecConfig && splitAudioFrames)
				{
					// frameBuffer is set here only when appendAudioData found the PES larger than
					// its first frame and buffered it whole; the frames are then walked from the
					// start with accumulatedSize as the byte budget.
					if (frameBuffer != null)
					{
						long timestamp = audioTimestamp.get();

						int bpos = 0;
						int bcount = accumulatedSize;

						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						{

							do
							{
								// Each step needs more than 7 bytes, decodes the header at bpos
								// and writes the frameSize - 7 bytes after it, less the 2 CRC
								// bytes when present. A header that fails to decode or a frame
								// larger than what remains ends the walk.
								if (bcount <= 7)
									break;

								timecode = Math.round(((double) timestamp * 1000) / rate);

								AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, bpos);
								if (aacFrame == null)
									break;

								bcount -= 7;
								bpos += 7;

								int frameSize = aacFrame.getSize();

								if (frameSize <= 7 || bcount < (frameSize - 7))
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1266 / 214, "") + timecode);

								int errBytes = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(frameBuffer, bpos + errBytes, frameSize - 7 - errBytes);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								bcount -= (frameSize - 7);
								bpos += (frameSize - 7);

								if (bcount <= 0)
									break;

								int sampleRate = aacFrame.getSampleRate();

								if (sampleRate > 0)
									timestamp = timestamp + (long) (aacFrame.getSampleCount() * rate / sampleRate);
								else
									timestamp = timestamp + (long) aacFrame.getSampleCount();

							}
							while (true);
						}
						else if (audioCodec == IVHost.CODEC_AUDIO_MP3)
						{
							// Each frame needs a decodable 4 byte header and frameSize + 4 bytes
							// inside the buffer; the first failure ends the walk.
							do
							{
								if ((bpos + 4) < frameBuffer.length)
								{
									if (mp3Header == null)
									{
										mp3Header = new MP3HeaderData();
										mp3HeaderBytes = new byte[4];
									}
									try
									{
										System.arraycopy(frameBuffer, bpos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
									}
									catch (Exception e)
									{
									}
									int syncFrame = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
									if (syncFrame != 0)
									{
										// get frame size
										MP3BufferedDecoder.decodeHeader(syncFrame, 0, mp3Header);

										int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
										if (frameSize > 0)
										{
											if ((bpos + frameSize + 4) > frameBuffer.length)
											{
												break;
											}

											timecode = Math.round(((double) timestamp * 1000) / rate);

											audioPacket.clearFragments();
											audioPacket.setTimecode(timecode);
											PacketFragment fragment = new PacketFragment(frameBuffer, bpos, frameSize + 4);
											audioPacket.addFragment(fragment);
											audioPacket.write(audioTrack, timecode);

											int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
											int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

											if (sampleRate > 0)
												timestamp = timestamp + (long) (sampleCount * rate / sampleRate);
											else
												timestamp = timestamp + (long) sampleCount;

											bcount -= (frameSize + 4);
											bpos += (frameSize + 4);
											continue;
										}
									}
								}

								break;
							}
							while (bcount > 0);
						}
						else if (audioCodec == IVHost.CODEC_AUDIO_AC3)
						{
							// Each frame needs more than 8 bytes left, a decodable header and its
							// whole size inside the buffer; the first failure ends the walk.
							do
							{
								if ((bpos + 8) < frameBuffer.length)
								{
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(frameBuffer, bpos, frameBuffer.length - bpos);
									if (ac3Frame == null)
										break;

									int frameSize = ac3Frame.getFrameSize();

									if (frameSize > 0)
									{

										if ((bpos + frameSize) > frameBuffer.length)
										{
											break;
										}

										timecode = Math.round(((double) timestamp * 1000) / rate);

										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
										PacketFragment fragment = new PacketFragment(frameBuffer, bpos, frameSize);
										audioPacket.addFragment(fragment);
										audioPacket.write(audioTrack, timecode);

										int sampleRate = ac3Frame.getSampleRate();
										int sampleCount = ac3Frame.getSamplesPerFrame();

										if (sampleRate > 0)
											timestamp = timestamp + (long) (sampleCount * rate / sampleRate);
										else
											timestamp = timestamp + (long) sampleCount;

										bcount -= frameSize;
										bpos += frameSize;
										continue;
									}
								}

								break;
							}
							while (bcount > 0);
						}

					}
					else
					{
						// In the single-frame case the header-stripped fragments gathered by
						// appendAudioData are written as one packet at the PES timestamp.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 122 + 66) + timecode);
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception ex)
		{

		}

		// These resets run whether or not the frame was written and even after an exception, so
		// state from a dropped frame does not carry into the next; videoCounter is the counter
		// appendAudioData keeps.
		expectedFrameSize = -1;
		accumulatedSize = 0;
		audioPacket.clearFragments();
		sizeCheckResult = 0;
		frameBuffer = null;
		videoCounter = -1;
		videoCounterOk = true;
	}

	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			// The frame is written only if its byte count matches the expected PES lengths, when
			// known as pendingBytes > 0, and, in strict mode, appendVideoPayload saw no continuity
			// break.
			if (!((pendingBytes > 0 && audioBytes != pendingBytes) || (strictMode && !audioCounterOk)))
			{
				// populate timecode end
				int rate = track.getTimescale();
				long timecode = Math.round(((double) videoTimestamp.get() * 1000) / rate);
				long offset = 0;

				// With both PTS and DTS the timecode is the DTS and the offset PTS minus DTS in
				// milliseconds: PTS 93003 and DTS 90000 at 90000 give 1000 and 33.
				if (hasStartTimestamp && hasEndTimestamp)
				{
					long start = Math.round(((double) startTimestamp.get() * 1000) / rate);
					long end = Math.round(((double) endTimestamp.get() * 1000) / rate);

					timecode = end;
					offset = start - end;
				}

				// H.264 payload arrives with Annex B start codes and is rewritten with length
				// prefixes before writing.
				if (videoCodec == IVHost.CODEC_VIDEO_H264)
				{
					convertStartCodesToLengths(videoPacket);
				}

				if (codecConfigNeeded)
				{
					byte[] codecConfig = null;

					switch (videoCodec)
					{
						case IVHost.CODEC_VIDEO_H264:
							codecConfig = videoTrack.getCodecConfig();

							// if SPS bytes found in fragment, create codec config from SPS/PPS
							if (codecConfig == null)
							{
								// Without a stored config, the SPS and PPS NAL units in this frame
								// are combined with the track's profile-level bytes; if none are
								// present the frame is not written and the search repeats on the
								// next frame.
								RTPPacketCodecConfigInfo codecInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecInfo != null)
								{
									byte profileLevelID[] = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecInfo.sps, codecInfo.ppss, profileLevelID);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(43 * 25, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case IVHost.CODEC_VIDEO_MPEG4:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case IVHost.CODEC_VIDEO_MPEG2:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}

					// if codec config is present, set on track object and write to client
					if (codecConfig != null)
					{
						// A config found is stored on the track, stream metadata is marked for
						// resending, and the config is written ahead of this frame with the same
						// timecode.
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						codecConfigNeeded = false;
					}
				}

				if (!codecConfigNeeded)
				{
					// set timecode on packet
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 946 / 190) + timecode);
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(offset);

					// reorder frames
					if (videoCodec == IVHost.CODEC_VIDEO_H264 && reorderVideo)
					{
						// When the current timecode is earlier than the held frame's, the held
						// frame moves to the midpoint of the current one and lastReorderTime, and
						// its offset keeps its presentation time. Example: held 1100, current
						// 1066, last 1033 give timecode 1049 and offset 51.
						if (pendingVideoPacket != null)
						{
							long pts = pendingVideoPacket.getTimecode();

							// if current packet dts < pending packet pts, move the pending packet's dts between the neighbours
							if (timecode < pts)
							{
								long ndts = (timecode + lastReorderTime) / 2L;
								long noffset = pts - ndts;
								pendingVideoPacket.setTimecode(ndts);
								pendingVideoPacket.setTimeoffset(noffset);
							}

							lastReorderTime = Math.max(lastReorderTime, pendingVideoPacket.getTimecode());
							pendingVideoPacket.write(videoTrack, pendingVideoPacket.getTimecode());
						}
						// A copy is held because videoPacket's fragments are cleared at the end of
						// every flush.
						pendingVideoPacket = videoPacket.clone();
					}
					else
					{
						// populate media transfer timecode
						boolean writePacket = true;
						videoPacket.setTimecodeMillis(timecode);

						// format MP4V/MPEG2 based packets
						List<RTPPacket> packets = null;
						// MPEG-4 formatting may decide not to write the packet, and MPEG-2
						// formatting yields a list of packets that are written one by one when it
						// is not empty.
						switch (videoCodec)
						{
							case IVHost.CODEC_VIDEO_MPEG4:
								writePacket = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case IVHost.CODEC_VIDEO_MPEG2:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								writePacket = packets.size() > 0;
								break;
							default:
								break;
						}

						if (writePacket)
						{
							if (packets != null)
							{
								for (RTPPacket p : packets)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
			else
			{
				if (verboseLog)
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -60 - 21) + audioBytes + "" + pendingBytes + "" + audioCounterOk + FileChunk.getChars(19 - 10, "") + videoTimestamp.get());
			}
		}
		catch (Exception ex)
		{
			// Failures are logged with a stack trace at a throttled rate, and the resets below
			// still run.
			if (throttledLog.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 80 + 106) + track.getTrackId() + Base64.valueOf("", 29 * 53) + ex.toString());
				ex.printStackTrace();
			}
		}

		// The frame state and audioCounter, the continuity counter appendVideoPayload keeps, are
		// cleared for the next frame.
		pendingBytes = -1;
		audioBytes = 0;

		fragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		currentFragment = null;
		fragmentPending = false;
		fragmentIndex = 0;

		tempChunks.clear();
		tempChunkCount = 0;

		audioCounter = -1;
		audioCounterOk = true;
	}

	private final void startAudioFrame(RTPTrack track, int size, long pts, long dts)
	{
		// size is the payload length from the PES header, 0 when unknown, which stops
		// appendAudioData from taking data; the frame timestamp is the DTS when present, else the
		// PTS.
		expectedFrameSize = size;
		accumulatedSize = 0;
		// AAC payload starts with a 7 byte ADTS header
		skipBytes = (audioCodec == IVHost.CODEC_AUDIO_AAC) ? 7 : 0;
		audioPacket.clearFragments();

		audioTimestamp.set(dts >= 0 ? dts : pts);
		sizeCheckResult = 0;

		frameBuffer = null;
	}

	private final void addPendingBytes(RTPTrack track, int offset)
	{
		// Raises the byte count the current video frame must reach; called when a following PES
		// shares the frame's PTS.
		pendingBytes = pendingBytes + offset;
	}

	private final void startVideoFrame(RTPTrack track, int size, long pts, long dts)
	{
		// videoTimestamp keeps its previous value when neither PTS nor DTS is present;
		// startTimestamp and endTimestamp record PTS and DTS separately so flushVideoFrame derives
		// an offset only when both exist.
		pendingBytes = size;
		audioBytes = 0;
		videoPacket.clearFragments();
		fragmentCount = 0;

		if (pts >= 0 || dts >= 0)
		{
			videoTimestamp.set(dts >= 0 ? dts : pts);
		}

		hasStartTimestamp = false;
		if (pts >= 0)
		{
			startTimestamp.set(pts);
			hasStartTimestamp = true;
		}

		hasEndTimestamp = false;
		if (dts >= 0)
		{
			endTimestamp.set(dts);
			hasEndTimestamp = true;
		}

		pendingFragment.clear();
		currentFragment = null;
		fragmentPending = false;
		fragmentIndex = 0;

		tempChunks.clear();
		tempChunkCount = 0;
	}

	private final void appendAudioData(RTPTrack track, int cc, byte buffer[], int offset, int length)
	{
		// track continuity counter
		if (cc >= 0)
		{
			// The first chunk seeds the counter with cc + 1 and each later chunk must carry
			// counter modulo 16; cc 15 sets 16 and the next packet must carry 0. A mismatch only
			// clears videoCounterOk.
			if (videoCounter >= 0)
			{
				if ((videoCounter % 16) != cc)
					videoCounterOk = false;
				videoCounter++;
			}
			else
			{
				videoCounter = cc + 1;
				videoCounterOk = true;
			}
		}

		if (audioTrack == null)
		{
			// discarding audio packets
			return;
		}

		// A chunk is dropped whole when no frame is open or it would overflow the announced size,
		// so a PES announced with size 0 takes no data.
		if (expectedFrameSize < 0 || (accumulatedSize + length) > expectedFrameSize)
		{
			return;
		}

		int dataLen = length;
		int dataOffset = offset;

		if (splitAudioFrames)
		{
			if (audioCodec == IVHost.CODEC_AUDIO_AAC)
			{
				AACFrame aacFrame = null;
				boolean configChanged = false;

				// calculate the value to skip
				if (accumulatedSize == 0 && dataLen >= 7)
				{
					// At the frame start the ADTS header is decoded once: its rate and channel
					// indices are compared with the last ones, and skipBytes covers 7 header bytes
					// plus 2 CRC bytes when protection is present.
					aacFrame = AACUtils.decodeFrame(buffer, dataOffset);

					if (aacRateIndex >= 0)
					{
						configChanged = !AACUtils.compareFrameParams(buffer, dataOffset, aacRateIndex, aacChannelIndex);
					}
					else
					{
						configChanged = true;
					}

					skipBytes = 7;
					if (aacFrame != null)
					{
						boolean protect_absent = aacFrame.isErrorBitsAbsent();
						if (!protect_absent)
							skipBytes += 2;
					}
				}

				// check if the declared sizes match - only do this once
				if (sizeCheckResult == 0 && aacFrame != null)
				{
					// Example: a 2000 byte PES whose first ADTS frame is 371 bytes holds several
					// frames and yields 1, so its data is buffered and split at flush; a PES equal
					// to its frame size yields -1 and goes straight into fragments.
					sizeCheckResult = (expectedFrameSize > aacFrame.getSize()) ? 1 : -1;
				}

				if (configChanged && aacFrame != null)
				{
					aacRateIndex = aacFrame.getRateIndex();
					aacChannelIndex = aacFrame.getChannelIndex();
					byte aacCodecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
					audioTrack.setCodecConfig(aacCodecConfig);
					track.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (audioCodec == IVHost.CODEC_AUDIO_MP3)
			{
				if (accumulatedSize == 0 && dataLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(buffer, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
					int syncFrame = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
					if (syncFrame != 0)
					{
						// get frame size
						MP3BufferedDecoder.decodeHeader(syncFrame, 0, mp3Header);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// The MP3 frame spans frameSize + 4 bytes, so only a PES larger than that
						// is treated as holding several frames.
						sizeCheckResult = (expectedFrameSize > (frameSize + 4)) ? 1 : -1;
					}
				}
			}
			else if (audioCodec == IVHost.CODEC_AUDIO_AC3)
			{
				if (accumulatedSize == 0 && dataLen >= 8)
				{
					AC3Frame ac3Frame = null;
					ac3Frame = AC3Utils.decodeAC3Frame(buffer, dataOffset, dataLen);
					if (ac3Frame != null)
					{
						int frameSize = ac3Frame.getFrameSize();
						sizeCheckResult = (expectedFrameSize > frameSize) ? 1 : -1;
					}
				}
			}

		}

		// fragment audio packet data
		if (splitAudioFrames && sizeCheckResult <= 0)
		{
			// skipBytes can exceed one chunk, so it is consumed across calls: with skipBytes 9 and
			// a 5 byte chunk nothing is added and 4 remain to skip.
			if (skipBytes > 0)
			{
				if (skipBytes <= dataLen)
				{
					dataLen -= skipBytes;
					dataOffset += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= dataLen;
					dataOffset += dataLen;
					dataLen = 0;
				}
			}

			if (dataLen > 0)
			{
				PacketFragment fragment = new PacketFragment(buffer, dataOffset, dataLen);
				audioPacket.addFragment(fragment);
			}
		}
		else // just accumulate the audio packet data
		{
			// The buffer is allocated once per PES with room for the previous tail at its start,
			// and each chunk lands after it at its accumulated offset, headers included.
			int fsize = (frameRemainder != null) ? frameRemainder.length : 0;

			if (frameBuffer == null)
			{
				frameBuffer = new byte[expectedFrameSize + fsize];
			}
			try
			{
				System.arraycopy(buffer, offset, frameBuffer, fsize + accumulatedSize, length);
			}
			catch (Exception e)
			{
			}
		}

		// increment the accumulated size
		accumulatedSize += length;
		// accumulatedSize counts raw chunk bytes, headers included; reaching the announced size
		// flushes at once, so the flush at the next PES start finds no open frame.
		if (accumulatedSize == expectedFrameSize)
		{
			flushAudioFrame(track);
		}
	}

	private final void appendVideoData(RTPTrack track, int cc, byte buffer[], int offset, int length)
	{
		appendVideoPayload(track, cc, buffer, offset, length, false);
	}

	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void convertStartCodesToLengths(RTPPacket videoPacket)
	{
		// lengthOffset is the byte position of the current fragment within the whole packet; the
		// lengthStart values record where the previous start code sits and in which buffer, so its
		// 4 bytes can be overwritten with that NAL unit's length once the next start code or the
		// end is reached.
		int lengthOffset = 0;

		int lengthStartPos = -1;
		int lengthStartLen = -1;
		int lengthStartOffset = -1;
		byte lengthStartBuffer[] = null;

		for (IPacketFragment fragment : videoPacket.getFragments())
		{
			byte bytes[] = fragment.getBuffer();
			int bytesOffset = fragment.getOffset();
			int bytesLen = fragment.getLen();
			boolean replacedBuffer = false;

			// Stepping by 3 cannot miss a 00 00 01 start code, because one of its bytes always
			// lands on a tested position and each of its bytes is 0 or 1. From a hit the code
			// walks back up to two bytes to find where the code begins.
			for (int pos = 0; pos < bytesLen; pos += 3)
			{
				if ((bytes[bytesOffset + pos] & 0xff) <= 1)
				{
					boolean foundPrefix = false;
					boolean didFixupPrefix = false;
					int prefixPos = pos;
					int tail = 0;

					while ((bytes[bytesOffset + pos] & 0xff) <= 1)
					{
						if (pos < (bytesLen - 2) && bytes[bytesOffset + pos + 0] == 0 && bytes[bytesOffset + pos + 1] == 0 && bytes[bytesOffset + pos + 2] == 1)
						{
							foundPrefix = true;
							break;
						}
						tail++;
						if (tail > 2)
							break;
						if (pos <= 0)
							break;
						pos--;
					}
					if (!foundPrefix)
					{
						pos = prefixPos;
						continue;
					}

					// A zero before the three byte code makes it a four byte start code,
					// overwritten in place; otherwise a zero is inserted into a copy of the
					// fragment so four bytes are available.
					if (pos > 0 && bytes[bytesOffset + pos - 1] == 0)
					{
						pos--;
						didFixupPrefix = true;
					}

					if (lengthStartPos >= 0)
					{
						// The previous NAL unit runs from after its 4 byte prefix to here.
						// Example: 00 00 01 65 AA BB becomes 00 00 00 01 65 AA BB, and at the end
						// its length 7 - 0 - 4 = 3 replaces the prefix, giving 00 00 00 03 65 AA
						// BB.
						BufferUtils.intToByteArray(lengthOffset + pos - (lengthStartPos + lengthStartLen) - 4, lengthStartBuffer, lengthStartOffset + lengthStartLen, 4);
					}

					// 3 byte start code: insert a byte so the length fits
					if (!didFixupPrefix)
					{
						int newBytesLen = bytesLen + 1;
						byte tempBuffer[] = new byte[newBytesLen];
						int tempPos = 0;

						if (pos > 0)
						{
							try
							{
								System.arraycopy(bytes, bytesOffset, tempBuffer, tempPos, pos);
							}
							catch (Exception e)
							{
							}
							tempPos += pos;
						}

						tempBuffer[tempPos] = 0x00;
						tempPos++;

						try
						{
							System.arraycopy(bytes, bytesOffset + pos, tempBuffer, tempPos, bytesLen - pos);
						}
						catch (Exception e)
						{
						}
						tempPos += (bytesLen - pos);

						bytes = tempBuffer;
						bytesOffset = 0;
						bytesLen = newBytesLen;
						replacedBuffer = true;
					}

					lengthStartPos = lengthOffset;
					lengthStartLen = pos;
					lengthStartOffset = bytesOffset;
					lengthStartBuffer = bytes;

					// Together with the loop's step of 3 this moves past the start code just
					// handled.
					pos += 2;
				}
			}

			// A fragment that received an inserted byte now points at the enlarged copy.
			if (replacedBuffer)
			{
				fragment.setBuffer(bytes);
				fragment.setOffset(bytesOffset);
				fragment.setLen(bytesLen);
			}

			lengthOffset += bytesLen;
		}

		if (lengthStartPos >= 0)
		{
			BufferUtils.intToByteArray(lengthOffset - (lengthStartPos + lengthStartLen) - 4, lengthStartBuffer, lengthStartOffset + lengthStartLen, 4);
		}

		// The packet size includes every inserted byte.
		videoPacket.setSize(lengthOffset);
	}

	private final void appendVideoPayload(RTPTrack track, int cc, byte buffer[], int offset, int length, boolean lastChunk)
	{
		// track continuity counter
		if (cc >= 0)
		{
			// Chunks replayed from the pending buffer pass cc -1 and skip the check; otherwise the
			// counter must match modulo 16 and a mismatch clears audioCounterOk.
			if (audioCounter >= 0)
			{
				if ((audioCounter % 16) != cc)
					audioCounterOk = false;
				audioCounter++;
			}
			else
			{
				audioCounter = cc + 1;
				audioCounterOk = true;
			}
		}

		// a fragment ending in a possible partial start code is merged with the new data
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte fragmentBytes[] = lastFragment.getBuffer();
			int fragmentLen = lastFragment.getLen();
			int fragmentOffset = lastFragment.getOffset();

			// If the last fragment ends in a 0 or 1 byte, a start code may be split between it and
			// the new data, so both are copied into one new array that replaces the fragment;
			// convertStartCodesToLengths only finds start codes inside one fragment.
			if (fragmentLen > 0 && (fragmentBytes[fragmentOffset + (fragmentLen - 1)] & 0xff) <= 1)
			{
				int adjLength = fragmentLen + length;
				byte adjBytes[] = new byte[adjLength];
				int adjPos = 0;
				try
				{
					System.arraycopy(fragmentBytes, fragmentOffset, adjBytes, adjPos, fragmentLen);
				}
				catch (Exception e)
				{
				}
				adjPos += fragmentLen;
				try
				{
					System.arraycopy(buffer, offset, adjBytes, adjPos, length);
				}
				catch (Exception e)
				{
				}
				adjPos += length;

				lastFragment.setBuffer(adjBytes);
				lastFragment.setOffset(0);
				lastFragment.setLen(adjPos);

				audioBytes += length;
				videoPacket.incSize(length);
				return;
			}
		}

		PacketFragment fragment = new PacketFragment(buffer, offset, length);

		videoPacket.addFragment(fragment);

		// audioBytes counts payload appended to this frame and is compared with pendingBytes in
		// flushVideoFrame.
		audioBytes += length;

	}

}
