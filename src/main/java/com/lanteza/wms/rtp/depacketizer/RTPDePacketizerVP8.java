/*
 * Reassembles VP8 video frames from RTP packets and hands each finished frame to sendPacket in the
 * video base class. The packets of one frame are collected as fragments of a single RTPPacket,
 * which ensurePacket opens at the first packet; the packet that carries the RTP marker bit sends
 * it. Each sequence number is compared with the last accepted one. Late or duplicate packets are
 * dropped. A forward gap, or any gap once more than 30 have been seen without an in-order packet,
 * discards the partial frame and starts a wait that drops every packet up to and including the
 * next marker packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 128;
	public static final int FLAGS_ISLAST = 64;
	public static final int FLAGS_ISKEY = 1;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] frameBuffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the latest in-order packet, or of the marker packet that ended a wait; -1 until
	 * then, which makes getAdjTimecode return -1.
	 */
	private long keyFrameTimecode = -1;
	/**
	 * Sequence value of the last accepted packet; -1 means none yet, so the first packet can never
	 * count as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While this is true every packet is dropped; the next marker packet clears it and is dropped
	 * as well.
	 */
	private boolean waitingForKeyFrame = false;
	private int frameCount = 0;
	private boolean dropFrame = false;
	private int pendingCount = 0;
	private byte[] configBuffer = null;
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
	private boolean unusedLatch = false;
	private long initialTimecode = -1;
	private long lastTimecodeSent = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gapped packets since the last in-order one and is reset only when a packet is
	 * accepted in order.
	 */
	private int sequenceGapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVP8()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(114 - 63, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(-33 - 4, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -54 - -44) + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(74 + 47, "") + DebugUtils.formatBytesShort(rtcpBuf, offset, Math.min(packetSize, 16)) + "");

		if (!checkRTCPSSRC(sockAddr, rtpTrack, rtcpBuf, offset, packetSize))
			return;
	    
		this.rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuf, offset, packetSize);
	}
	
	private final void ensurePacket(long timecode)
	{
		// Only the first packet of a frame creates the packet, so that packet's timestamp becomes
		// the frame timecode; frame type starts at 2 and is changed to 1 for key frames when the
		// frame is sent.
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(IVHost.CONTENTTYPE_VIDEO);
			this.packet.setCodec(IVHost.CODEC_VIDEO_VP8);
			this.packet.setFrameType(2);
			this.packet.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String durString = "";
		Date durDate = new Date();
		FastDateFormat fd = FastDateFormat.getInstance(Base64.valueOf("", 59 * 15), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// Uses a fixed label when the track is null; the current wall-clock time is formatted with
		// the system default zone and locale.
		return (rtpTrack == null ? Base64.valueOf("", 39 + 7) : rtpTrack.getStream().getStreamName())+FileChunk.getChars(78 + 90, "")+fd.format(durDate)+Base64.valueOf("", 40 - 50);
	}
	
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(74 - 2, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(16 + 44, "") + DebugUtils.formatBytesShort(buf, offset, Math.min(packetSize, 16)) + "");

		this.receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buf, offset, packetSize);

		if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, packetSize))
			return;
					
		int rtpLen = removeRTPPadding(buf, offset, packetSize);

		this.sequence.handleRTPPacket(rtpTrack, buf, offset, rtpLen);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		this.timestamp.set(rtpTimecode);
		
		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_VP8);

		try
		{
			// skip RTP header and extension headers
			int i = skipRTPExtensions(buf, offset, rtpLen, 12);

			// The marker is the top bit of the second header byte; after the mask, sign extension
			// has no effect, so 0xE0 gives 1 and 0x60 gives 0.
			boolean rtpMarker = ((buf[offset+1] >> 7) & 0x01) == 0x01;
			
			if(waitingForKeyFrame)
			{
				if(rtpMarker)
				{
					// The marker packet ends the damaged frame and becomes the resync point, but
					// its payload is still discarded by the return below.
					this.keyFrameTimecode = this.timestamp.get();
					this.lastSequence = this.sequence.longValue();
					
					waitingForKeyFrame = false;
				}
				
				frameCount++;
				this.packet = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.getChars(524 / 92, "")+frameCount);
				}
				
				return;
			}
			else
			{
				long seq = this.sequence.longValue();
				// Example: with last 100, packet 103 is a forward gap and starts a wait, while
				// packet 99 is late and is dropped on its own, leaving lastSequence at 100.
				if(this.lastSequence != -1L && this.lastSequence+1 != seq)
				{
					sequenceGapCount++;
					// Once more than 30 gaps have been seen without an in-order packet, any gap,
					// forward or backward, forces a wait.
					if(sequenceGapCount > 30)
					{
						waitingForKeyFrame = true;
						frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.valueOf("", 36 + 122)+seq+FileChunk.getChars(-35 + 82, "")+lastSequence+FileChunk.getChars(972 / 215, "")+sequenceGapCount);
						}
					}
					else if(seq > this.lastSequence)
					{
						waitingForKeyFrame = true;
						frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.getChars(34 - 60, "")+seq+FileChunk.getChars(4 + 89, "")+lastSequence+Base64.valueOf("", 33 - -49)+sequenceGapCount);
						}
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.valueOf("", 2 - -19)+seq+FileChunk.getChars(-65 - -12, "")+lastSequence+FileChunk.getChars(63 - 25, "")+sequenceGapCount);
						}
						// A late or duplicate packet is skipped without changing lastSequence or
						// the frame being built.
						return;
					}
					if(waitingForKeyFrame)
					{
						// The partial frame is discarded and lastSequence moves to this packet, so
						// the wait starts from here.
						this.packet = null;
						this.lastSequence = this.sequence.longValue();
						return;
					}
				}
				// Runs for every accepted packet, so keyFrameTimecode follows the latest in-order
				// timestamp and not only key frames.
				this.keyFrameTimecode = this.timestamp.get();
				this.lastSequence = this.sequence.longValue();
				sequenceGapCount = 0;

				int j = i;
				
				// A packet with no payload, or with only the one descriptor byte, still counts as
				// accepted for sequencing but adds nothing to the frame.
				if(j >= rtpLen)
					return;

				// VP8 payload descriptor
				byte descriptor = buf[offset+j];
				j++;
				
				// Exactly one descriptor byte is skipped, and its low bit is read as the key-frame
				// flag.
				boolean isKeyFrame = ((descriptor&0x01) == 0x01);

				if(j >= rtpLen)
					return;

				ensurePacket(this.timestamp.get());
				
				PacketFragment packetFragment = new PacketFragment(buf, offset+j, rtpLen-j);
				this.packet.addFragment(packetFragment);
				
				if(rtpMarker)
				{
					if(this.packet != null)
					{
						// Only the descriptor of the marker packet decides the frame type.
						if(isKeyFrame)
							this.packet.setFrameType(1);
						// sendPacket can still drop the frame if time sync is not ready.
						sendPacket(rtpTrack, this.packet, false);
					}
					this.packet = null;
				}
			}
		}
		catch (Exception ex)
		{
			// The frame being built is not cleared here, so later fragments keep appending to it.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(-2 - 41, "") + ex.toString());
			ex.printStackTrace();
		}
	}
		
	public void startup(RTPTrack rtpTrack)
    {
    	// When the track asks to wait for the first end, packets are dropped until the first
    	// marker packet, so the first kept frame starts on a frame boundary.
    	waitingForKeyFrame = rtpTrack.isWaitForFirstEnd();
    	this.timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);	    	
	    setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {
    }

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
	    // Returns -1 until keyFrameTimecode is set and rtcpHandler can sync it; otherwise it
	    // returns that timestamp converted with the track's timescale.
	    if (this.keyFrameTimecode == -1 || !this.rtcpHandler.isTimeSyncReady(rtpTrack, this.keyFrameTimecode))
	    	return -1;
	    return this.rtcpHandler.convertTimeSyncTimecode(this.keyFrameTimecode, rtpTrack.getTimescale());
	}
}
