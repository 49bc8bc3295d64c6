/*
 * Rebuilds MPEG-4 video frames by concatenating the payloads of all RTP packets that share a
 * timestamp, with no per-packet payload header to strip. When the timestamp changes, the buffered
 * frame is flushed. Codec configuration is taken from the track or else from the frame and sent
 * once, then the frame is passed through MPEG4Utils.formatPacket and written with a timecode
 * converted by the RTCP handler. The first timestamp group is discarded, and payload is collected
 * only after RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Set until the first timestamp change; the group collected while it is set is never written.
	 */
	private boolean waitingForStart = true;

	/**
	 * Configuration bytes once found; after that neither the track nor later frames are consulted
	 * again.
	 */
	private byte[] codecConfig = null;
	private boolean sendCodecConfig = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(
				Base64.valueOf("", 43 * 25)
			);
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 826 / 154)))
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
				FileChunk.getChars(479 / 122, "") + rtpTrack.getTrackId() + "" + len
						+ FileChunk.getChars(76 - 29, "") + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, len);
	}

	/**
	 * Creates the frame buffer lazily with frame type 2, which this class does not change
	 * afterwards.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(IVHost.CODEC_VIDEO_MPEG4);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.valueOf("", 45 * 63) + rtpTrack.getTrackId() + "" + len
						+ FileChunk.getChars(78 - 45, "") + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, len);

		if (!checkRTPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		sequence.handleRTPPacket(rtpTrack, buf, offset, len);

		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestamp.set(rtpTimecode);
		timecode = timestamp.get();
		int rtpTrackTimescale = rtpTrack.getTimescale();
		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_MPEG4);

		long tc = timestamp.get();
		// A timestamp different from the buffered frame's marks that frame complete, because this
		// packet starts the next one.
		if (currentPacket != null && currentPacket.getTimecode() != tc)
		{
			if (!waitingForStart)
			{
				// Converts the finished frame's timecode, not the timecode of the packet that
				// triggered the flush.
				long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), rtpTrackTimescale);

				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = rtpTrack.getConfigBytes();
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 63 * 57) + configInfo.toString());
					}
				}

				if (codecConfig != null && sendCodecConfig)
				{
					// Stores the configuration on the track, resets the stream's sent-metadata
					// flag and writes a configuration packet ahead of the frame, once per
					// instance.
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, IVHost.CODEC_VIDEO_MPEG4, timecodeAdj, codecConfig);
					sendCodecConfig = false;
				}

				//change format for publish
				boolean configFound = MPEG4Utils.formatPacket(currentPacket, codecConfig);
				// Frames are written only when a configuration is known and formatPacket succeeds;
				// earlier frames are dropped.
				if (codecConfig != null && configFound)
					currentPacket.write(rtpTrack, timecodeAdj);
			}

			// Every timestamp change ends here, so the buffer is replaced by a fresh one for this
			// packet's timestamp.
			waitingForStart = false;
			currentPacket = null;
		}

		if (currentPacket == null)
			currentPacket = getPacket(tc);

		try
		{
			int i = 0;

			// i starts past the fixed 12-byte RTP header plus any extension, counted from offset.
			i += skipRTPExtensions(buf, offset, len, 12);

			if (currentPacket != null)
			{
				// Without RTCP time sync the payload is skipped and the missing-RTCP warning check
				// runs, though timestamp grouping still advances.
				boolean isRTCPPacketReceived = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

				if (!isRTCPPacketReceived)
				{
					if (!isRTCPPacketReceived)
						checkRTCPMissingWarning();
				}
				else
				{
					// If skipRTPExtensions returns 12, a 1400-byte packet appends a 1388-byte
					// fragment.
					int dataLen = len - (i + 0);
					if (dataLen > 0)
						currentPacket.addFragment(new PacketFragment(buf, offset + i + 0, dataLen));
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(
				Base64.valueOf("", 59 * 55) + e.toString()
			);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Gives the latest packet's timecode converted through RTCP time sync, or -1 before any
		// packet or while sync is not ready.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
