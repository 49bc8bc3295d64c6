/*
 * Rebuilds H.263 video frames from RTP packets by grouping them on their RTP timestamp.
 * handleRTPPacket sends the frame under construction as soon as a packet with a new timestamp
 * arrives, then strips the packet's payload header and appends the rest to currentPacket. Payload
 * is kept only while RTCP time sync is ready for the frame's timecode. The first payload of each
 * frame sets its frame type. When no key frame shows up early, key frames are forced at a fixed
 * interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingBuffer = null;
	private BitWriter bitWriter = null;
	private long sequenceBase = -1;
	private int frameCount = 0;
	private int frameIndex = 0;
	private H263Frame lastH263Frame = null;
	private byte[] lastH263HeaderBytes = null;
	private byte[] h263HeaderBytes = null;
	private Object h263HeaderLock = new Object();
	/**
	 * Latest packet timestamp after rollover extension, which getAdjTimecode converts; -1 before
	 * any packet.
	 */
	private long timecodeBase = -1;
	private long pendingTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int sequence = 0;
	private boolean firstPacketFound = false;
	private int mbNum = 0;
	private byte[] startOfPacket = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long startTS = -1;
	private RTPPacket packetToSend = null;
	private boolean sendLastPacket = true;

	/**
	 * Two-byte fragment inserted before the payload when header3Bit is set; it is allocated in
	 * init, so init must run before packets are handled.
	 */
	private byte[] fragmentHeader = null;
	
	/**
	 * Count of frames sent so far, used for key-frame tracking.
	 */
	private long numPackets = 0;
	/**
	 * Value of numPackets at the last decoded key frame, -1 while none has been seen.
	 */
	private long lastKeyFrame = -1;
	private boolean forceIFrames = false;
	/**
	 * With no key frame by frame 300, every 48th frame from then on is marked as a key frame.
	 */
	private int forceIFramesAfter = 300;
	private int forceInterval = 48;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 45 * 59));
	
		fragmentHeader = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(604 / 129, "")))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -27 - 8) + rtpTrack.getTrackId() + "" + len + Base64.valueOf("", 297 / 50) + DebugUtils.formatBytesShort(data, offset, Math.min(len, 16)) + "");

		if (!checkRTCPSSRC(sockAddr, rtpTrack, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, data, offset, len);
	}

	/**
	 * Lazily creates a frame with type 2 as its default and the given timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(IVHost.CODEC_VIDEO_H263);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 15 * 11) + rtpTrack.getTrackId() + "" + len + FileChunk.getChars(30 + 100, "") + DebugUtils.formatBytesShort(data, offset, Math.min(len, 16)) + "");

		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, data, offset, len);
		
		if (!checkRTPSSRC(sockAddr, rtpTrack, data, offset, len))
			return;

		len = removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(rtpTrack, data, offset, len);
		
		long genericTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(genericTimecode);
		// Every packet's timestamp becomes the base for getAdjTimecode, including packets later
		// dropped for lack of time sync.
		timecodeBase = timestampRollover.get();
		
		rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack,IVHost.CODEC_VIDEO_H263);
				
		long currentTimecode = timestampRollover.get();
		// A timestamp change means the previous frame is complete; it is sent without waiting for
		// a marker bit, and numPackets counts it.
		if (currentPacket != null && currentPacket.getTimecode() != currentTimecode)
		{
			sendPacket(rtpTrack, currentPacket, false);
			numPackets++;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(currentTimecode);
		}
		
		try
		{
			int readOffset = skipRTPExtensions(data, offset, len, 12);
			
			int payloadOffset = 0;
			// Bit 1 adds one byte to the payload header, bit 2 asks for the fragment header, and
			// bit 0 is the high bit of a 6-bit extra length whose low 5 bits are the top of the
			// second byte; bit 0 set with a second byte of 0x18 gives 32 + 3 = 35 extra bytes.
			boolean header2Bit = ((data[offset + readOffset + payloadOffset] >> 1) & 0x01) == 1;
			boolean header3Bit = ((data[offset + readOffset + payloadOffset] >> 2) & 0x01) == 1;
			int srcFormatBit = data[offset + readOffset + payloadOffset] & 0x01;
			payloadOffset++;
			int extraLengthSrcFormat = (srcFormatBit << 5) + ((data[offset + readOffset + payloadOffset] >> 3) & 0x1F);
			int trailingBits = data[offset + readOffset + payloadOffset] & 0x07;
			payloadOffset++;
			
			if (header2Bit)
			{
				payloadOffset++;
			}

			if (currentPacket != null)
			{
				// without RTCP time sync the packet can't be placed, so it is dropped
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				// Until RTCP sync is ready the payload is discarded and only the missing-RTCP
				// warning check runs; the empty frame still exists and is sent on the next
				// timestamp change.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (extraLengthSrcFormat > 0)
					{
						payloadOffset += extraLengthSrcFormat;
					}
					
					// Type detection runs only on a frame's first payload, so the decoded header
					// belongs to the start of the frame.
					boolean firstPacket = currentPacket.getSize() <= 0;
					if (header3Bit)
					{
						currentPacket.addFragment(new PacketFragment(fragmentHeader));
					}
					
					int payloadLen = len - (readOffset + payloadOffset);
					if (payloadLen > 0)
					{
						// At least 5 bytes are needed to decode, and a null decode keeps type 2.
						if (firstPacket && payloadLen >= 5)
						{
							int frameType = 2;
							H263Frame h263Frame = H263Utils.decodeH263Header(data, offset + readOffset + payloadOffset, payloadLen);
							if (h263Frame != null)
								frameType = h263Frame.frameType;
							
							if (frameType == 1)
							{
								lastKeyFrame = numPackets;
							}
							
							// Forcing turns on only if numPackets equals forceIFramesAfter exactly
							// when a first payload is processed, and then stays on.
							if (lastKeyFrame < 0 && numPackets == forceIFramesAfter)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1015 / 187, "") + forceIFramesAfter);
								forceIFrames = true;
							}

							if (forceIFrames)
							{
								// Frames 300, 348, 396 and so on are forced to type 1 whatever
								// their decoded type.
								if (((numPackets - forceIFramesAfter) % forceInterval) == 0)
								{
									frameType = 1;
								}
							}
							
							currentPacket.setFrameType(frameType);
						}

						currentPacket.addFragment(new PacketFragment(data, offset+readOffset+payloadOffset, payloadLen));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the rest of this packet is skipped, while the frame under
			// construction is kept.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(47 * 51, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{		
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecodeBase != -1 && rtcpHandler.isTimeSyncReady(track, timecodeBase))
			return rtcpHandler.convertTimeSyncTimecode(timecodeBase, track.getTimescale());

		return -1;
	}
}
