/*
 * Reassembles RTP audio payloads into Vorbis packets and passes each finished packet on through
 * sendPacket. For each RTP packet, handleRTPPacket feeds the receiver report handler, checks the
 * SSRC, strips padding, advances the sequence tracker and reads the RTP timestamp. It then either
 * discards packets while waiting for a marker packet, or checks sequence continuity and appends
 * the payload to currentPacket, sending it when the marker bit is set. startup must run first: it
 * decides whether to wait for a marker and registers this object as the timecode provider for RTCP
 * events, which getAdjTimecode serves from the last accepted timestamp.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Tracks incoming RTP sequence numbers; its longValue is what lastSequence is compared
	 * against.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being assembled from fragments; null between packets and after any reset.
	 */
	private RTPPacket currentPacket = null;
	private byte[] packetBuffer = null;
	private byte[] codebookBuffer = null;
	private Object lock = new Object();

	/**
	 * Timestamp of the last accepted packet, or -1 before any; getAdjTimecode reports -1 in that
	 * case.
	 */
	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit.
	 */
	private boolean waitingForStart = false;
	private int frameCount = 0;
	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * The 32-bit RTP timestamp field is stored through this counter on every packet, including
	 * discarded ones.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean unusedFlag2 = false;
	private long unusedTime1 = -1;
	private long unusedTime2 = -1;
	private RTPPacket unusedPacket = null;
	private int sequenceGapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
		
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);			
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 58 - 59));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 15 - 47)))
			{	
				return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int count = Math.min(length, 16);
		    WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 11 * 59) + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(86 - 17, "") + DebugUtils.formatBytesShort(data, offset, count) + "");
		}
		
		if (!checkRTCPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, data, offset, length);
	}

	/**
	 * Only creates a packet when none is open, so the timestamp of the first fragment becomes the
	 * timecode of the whole packet.
	 */
	private final void startNewPacket(long timecode)
	{
		if (currentPacket == null)
		{
            currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
            currentPacket.setCodec(IVHost.CODEC_AUDIO_VORBIS);
            currentPacket.setTimecode(timecode);
        }
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String debugInfo = "";
		Date now = new Date();
	    FastDateFormat format = FastDateFormat.getInstance(Base64.valueOf("", 58 - 29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		debugInfo += rtpTrack == null ? FileChunk.getChars(30 + 106, "") : rtpTrack.getStream().getStreamName();
	    debugInfo += Base64.valueOf("", 10 + 122) + format.format(now) + Base64.valueOf("", 70 + 71);
	    return debugInfo;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{	
		if (debugLog)
		{
			int count = Math.min(length, 16);
		    WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 19 * 51) + rtpTrack.getTrackId() + "" + length + Base64.valueOf("", 57 * 23) + DebugUtils.formatBytesShort(data, offset, count) + "");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
		
		int paddedLength = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, paddedLength);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long except = BufferUtils.byteArrayToLong(data, offset + 4, 4);	
		timestamp.set(except);

		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_VP8);
		
		try
		{
			// 12 is the size of the fixed RTP header; pos is relative to offset and lands on the
			// first payload byte after any extensions.
			int pos = skipRTPExtensions(data, offset, paddedLength, 12);
			// Top bit of the second header byte is the RTP marker, which ends a packet here.
			boolean isLast = ((data[(offset + 1)] >> 7) & 1) == 1;
			
			if (waitingForStart)
			{
				if (isLast)
				{
					// start tracking at the first packet with marker set
					lastTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForStart = false;
				}

				// The marker packet that ends the wait is discarded as well; lastSequence is set
				// from it, so its successor passes the continuity check.
				frameCount++;
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.valueOf("", -25 - 37) + frameCount);
				
				return;				
			}
			else
			{
				long seq = sequence.longValue();
				
				// check for missed packets 
				if (lastSequence != -1)
				{
					if (lastSequence + 1 != seq)
					{
						// Counts consecutive out-of-order packets; only an in-sequence packet
						// resets it below. Example: lastSequence 100, seq 99 increments it and
						// drops the packet; once it passes 30, the stream resets and waits for a
						// marker.
						sequenceGapCount++;
						if (sequenceGapCount > 30)
						{
							// reset to wait for key frame
							waitingForStart = true;
							frameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(23 + 32, "") + seq + FileChunk.getChars(770 / 114, "") + lastSequence + FileChunk.getChars(-47 - -27, "") + sequenceGapCount);
						}
						else if (seq > lastSequence)
						{
							// reset to wait for key frame
							waitingForStart = true;
							frameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(84 + 108, "") + seq + FileChunk.getChars(1081 / 169, "") + lastSequence + FileChunk.getChars(587 / 125, "") + sequenceGapCount);
						}
						else
						{						
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.valueOf("", 4 + 59) + seq + Base64.valueOf("", 1029 / 254) + lastSequence + FileChunk.getChars(5 - -13, "") + sequenceGapCount);
							}
							
							// drop
							return;
						}
						
						// After a reset, the partly built packet is dropped and lastSequence moves
						// to the current packet, so the wait starts from here.
						if (waitingForStart)
						{
							currentPacket = null;
							lastSequence = sequence.longValue();
							return;
						}
					}
				}
					
				// Reached only for the next expected sequence number or for the first packet after
				// startup.
				lastTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				sequenceGapCount = 0;

				if (pos < paddedLength)
				{
					// The first payload byte is consumed and not added to the packet.
					byte header = data[(offset + pos++)];
					// A payload holding only that byte adds nothing, and a marker on it does not
					// flush the open packet.
					if (pos < paddedLength)
					{
						startNewPacket(timestamp.get());
															  
						PacketFragment packetFragment = new PacketFragment(data, offset + pos, paddedLength - pos);
						currentPacket.addFragment(packetFragment);
							
						if (isLast)
						{								
							if (currentPacket != null)
							{
								sendPacket(rtpTrack, currentPacket, false);
							}
							
							currentPacket = null;
						}
					}
				}
			}
			
		}
		catch (Exception err)
		{
			// Errors are logged and swallowed, so the next packet is processed with whatever state
			// was left.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.valueOf("", 10 + 36) + err.toString());
            err.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// The track decides whether the first packets are discarded until a marker arrives.
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync
		// ready; otherwise it converts the last RTP timestamp using the track timescale.
		long theTimecode = lastTimecode;
		if (theTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, theTimecode))
			theTimecode = rtcpHandler.convertTimeSyncTimecode(theTimecode, rtpTrack.getTimescale());
		else
			theTimecode = -1;
		return theTimecode;
	}
}
