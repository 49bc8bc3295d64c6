/*
 * Rebuilds MP3 frames from RTP audio packets whose payload begins with a four-byte header: two
 * skipped bytes, then a two-byte fragment offset. A zero offset starts a frame, and the MP3 header
 * at its front gives the size the frame must reach. Later packets with a nonzero offset are
 * appended while sequence numbers stay contiguous, and the frame is written once its buffered size
 * reaches that total. currentPacket, expectedSize, waitingForFrameStart and lastSequenceNumber
 * carry this state from one handleRTPPacket call to the next. No frame is written until the RTCP
 * handler reports time sync ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Extended RTP timestamp of the latest accepted packet; it stays -1 until one arrives, and
	 * getAdjTimecode treats -1 as unavailable.
	 */
	private long timecode = -1;

	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the previous packet that got through without an exception; the current
	 * one is compared against it to detect gaps inside a frame.
	 */
	private long lastSequenceNumber = -1;

	/**
	 * Set until a frame-start packet is seen, and set again after a sequence gap; continuation
	 * fragments are ignored while it is set.
	 */
	private boolean waitingForFrameStart = true;
	/**
	 * Byte size the frame being built must reach before it is written, or -1 when no frame header
	 * has been decoded.
	 */
	private int expectedSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(
				Base64.valueOf("", 15 * 45)
			);
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isAudio())
			return false;
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.valueOf("", 72 + 7)))
			return false;
		if (rtpTrack.getRTPMapType() == 14)
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
				FileChunk.getChars(107 + 71, "") + rtpTrack.getTrackId() + "" + len
						+ FileChunk.getChars(801 / 161, "") + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, len);
	}

	/**
	 * Creates the frame buffer lazily and returns the same instance until a caller clears
	 * currentPacket, so the timecode argument only matters on creation.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			currentPacket.setCodec(IVHost.CODEC_AUDIO_MP3);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(
				FileChunk.getChars(-56 - -36, "") + rtpTrack.getTrackId() + "" + len
						+ FileChunk.getChars(51 * 63, "") + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, len);

		if (!checkRTPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		sequence.handleRTPPacket(rtpTrack, buf, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which the 32-bit RolloverLong
		// turns into the long timecode used for frames and for getAdjTimecode.
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestamp.set(rtpTimecode);
		timecode = timestamp.get();
		int rtpTrackTimescale = rtpTrack.getTimescale();
		setAudioCodecId(rtpTrack, IVHost.CODEC_AUDIO_MP3);

		try
		{
			RTPPacket pkt = null;
			int i = 0;
			// i starts past the fixed 12-byte RTP header plus any header extension, counted from
			// offset.
			i += skipRTPExtensions(buf, offset, len, 12);
			i += 2; // MBZ
			int frag_offset = BufferUtils.byteArrayToInt(buf, i + offset, 2);
			i += 2;

			if (frag_offset > 0)
			{
				if (!waitingForFrameStart)
				{
					// A gap, e.g. lastSequenceNumber 41 with the current sequence at 43, abandons
					// the partial frame until the next zero-offset packet replaces currentPacket.
					if (sequence.longValue() != lastSequenceNumber + 1)
					{
						waitingForFrameStart = true;
					}
					else
					{
						pkt = getPacket(timestamp.get());
						pkt.addFragment(new PacketFragment(buf, offset + i, len - i));
					}
				}
			}
			else
			{
				// A zero offset resets all frame state, discarding any unfinished frame, before
				// the new header is parsed.
				waitingForFrameStart = false;
				expectedSize = -1;
				currentPacket = null;

				byte[] frameHeader = new byte[4];
				System.arraycopy(buf, i + offset, frameHeader, 0, frameHeader.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// A zero result means the four bytes did not sync as an MP3 header; pkt then stays
				// null and nothing from this packet is kept.
				int synch = MP3BufferedDecoder.syncHeader((byte)0, frameHeader, mp3HeaderData);
				if (synch != 0)
				{
					MP3BufferedDecoder.decodeHeader(synch, 0, mp3HeaderData);
					// The frame is written once the buffered fragments, counted from the header
					// onward, reach calculateFrameSize plus 4.
					expectedSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData) + 4;
					pkt = getPacket(timestamp.get());
					pkt.addFragment(new PacketFragment(buf, i + offset, len - i));
				}
			}

			if (pkt != null && expectedSize != -1)
			{
				// Without RTCP time sync the frame timecode cannot be converted, so the partial
				// frame is dropped and the missing-RTCP warning check runs.
				boolean isRTCPPacketReceived = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				if (!isRTCPPacketReceived)
				{
					currentPacket = null;
					expectedSize = -1;

					if (!isRTCPPacketReceived)
						checkRTCPMissingWarning();
				}
				else if (pkt.getSize() >= expectedSize)
				{
					// The timecode comes from the latest packet's RTP timestamp, converted with
					// the track timescale by the RTCP handler.
					long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), rtpTrackTimescale);
					if (debugLog)
						pkt.setDebugLog(true);
					pkt.write(rtpTrack, timecodeAdj);
					currentPacket = null;
					expectedSize = -1;
				}
			}

			// Recorded for every packet that reaches this point, including ignored or dropped
			// ones, so the next call's gap check compares against it.
			lastSequenceNumber = sequence.longValue();
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(null).error(
				FileChunk.getChars(61 * 39, "") + e.toString()
			);
		}
	}

	/**
	 * Hooks this object into the RTCP handler as timecode provider through rtcpEventListener, then
	 * links the handler to the application instance.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Converts the latest packet's timecode through RTCP time sync, or returns -1 before any
	 * packet or while sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
