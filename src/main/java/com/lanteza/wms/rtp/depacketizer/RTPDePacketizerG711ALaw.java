/*
 * Turns RTP packets carrying G.711 A-law or mu-law audio into audio packets on an RTPTrack, one
 * output packet per RTP packet. canHandle picks the codec from the track's sample type and stores
 * it in codecId. handleRTPPacket later stamps that codec on the track and on each packet.
 * handleRTPPacket feeds the receiver report handler, drops packets failing the source check,
 * strips padding and extensions, and writes the payload only once the RTCP handler reports time
 * sync ready. startup registers this object as the RTCP event handler's timecode provider, and
 * getAdjTimecode converts the last timecode kept by handleRTPPacket.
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

/**
 * The Class RTPDePacketizerG711ALaw.
 */
public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Added to rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();	//!< The rtcp event handler.
	private RTPSequence				rtpSequence			= new RTPSequence();								//!< The rtp sequence.
	/**
	 * Extended RTP timestamp of the latest accepted packet; while it is -1, getAdjTimecode returns
	 * -1.
	 */
	private long					lastTimecode		= -1;												//!< The last timecode.
	private RolloverLong			rtpTimestamp		= new RolloverLong(32);								//!< The RTP timestamp.
	private RTPPacket				currentPacket		= null;												//!< The current packet.
	private int						fragmentCount		= 0;												//!< The fragment count.
	private boolean					started				= true;												//!< The started.
	/**
	 * Set by canHandle; stays zero when the sample type matches neither prefix.
	 */
	private	int						codecId				= 0;

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase#init(com.lanteza.wms.rtp.model.RTPContext, com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem)
	 */
	@Override
	public void init(RTPContext context, RTPDePacketizerItem config)
	{
		super.init(context, config);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1470 / 250, ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		boolean ret = false;
		// Only audio tracks qualify, and the sample type is lowercased before prefix matching, so
		// case is ignored; each matching call overwrites codecId.
		if (track.isAudio())
		{
			String rtpSampleType = track.getSampleType();
			if (rtpSampleType != null)
			{
				if (rtpSampleType.toLowerCase().startsWith(FileChunk.getChars(101 - 6, "")))
				{
					codecId = IVHost.CODEC_AUDIO_G711_ALAW;
					ret = true;
				}
				else if (rtpSampleType.toLowerCase().startsWith(Base64.valueOf("", 47 - 25)))
				{
					codecId = IVHost.CODEC_AUDIO_G711_MULAW;
					ret = true;
				}
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#handleRTCPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtcpBuffer, int source, int rtcpPacketSize)
	{
		if (debugLog)
		{
			int length = Math.min(rtcpPacketSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1427 / 245, "") + track.getTrackId() + "" + rtcpPacketSize + FileChunk.getChars(84 - 36, "") + DebugUtils.formatBytesShort(rtcpBuffer, source, length) + "");
		}

		// Packets from an unexpected address or SSRC never reach the RTCP handler.
		if (checkRTCPSSRC(socketAddress, track, rtcpBuffer, source, rtcpPacketSize) == false)
		{
			return;
		}
			
		rtcpHandler.handleRTCPPacket(socketAddress, track, rtcpBuffer, source, rtcpPacketSize);

	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#handleRTPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpBuffer, int source, int rtpPacketSize)
	{
		if (debugLog)
		{
			int length = Math.min(rtpPacketSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-17 - 29, "") + track.getTrackId() + "" + rtpPacketSize + Base64.valueOf("", 63 * 15) + DebugUtils.formatBytesShort(rtpBuffer, source, length) + "");
		}

		// The receiver report handler sees every packet, including ones the source check below
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, track, rtpBuffer, source, rtpPacketSize);

		if (checkRTPSSRC(socketAddress, track, rtpBuffer, source, rtpPacketSize) == false)
			return;

		// remove padding if present
		rtpPacketSize = removeRTPPadding(rtpBuffer, source, rtpPacketSize);

		// track the received rtp packet seq num
		rtpSequence.handleRTPPacket(track, rtpBuffer, source, rtpPacketSize);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which the rollover counter
		// extends before it becomes lastTimecode.
		long rawTimescale = BufferUtils.byteArrayToLong(rtpBuffer, source + 4, 4);

		rtpTimestamp.set(rawTimescale);
		lastTimecode = rtpTimestamp.get();
		int timescale = track.getTimescale();
		int numChannels = track.getChannelCount();
		// A zero or negative channel count is treated as mono so the frame type below stays in
		// range.
		if(numChannels <= 0)
			numChannels = 1;
		
		// Only the first call changes the track, because the base class latches a flag after
		// setting it.
		setAudioCodecId(track, codecId);
		
		try
		{
			// Payload starts after the 12-byte fixed header; with the extension bit set and an
			// extension length field of 1, c becomes 12 + (1 + 1) * 4 = 20.
			int c = skipRTPExtensions(rtpBuffer, source, rtpPacketSize, 12);

			int payloadOffset = 0;

			if (codecId <= 0)
			{
				String rtpSampleType = track.getSampleType();
				if (rtpSampleType != null)
				{
					if (rtpSampleType.toLowerCase().startsWith(Base64.valueOf("", 9 * 55)))
					{
						codecId = IVHost.CODEC_AUDIO_G711_ALAW;
					}
					else if (rtpSampleType.toLowerCase().startsWith(Base64.valueOf("", 55 * 19)))
					{
						codecId = IVHost.CODEC_AUDIO_G711_MULAW;
					}
				}
			}

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				currentPacket.setCodec(codecId);
				
				// sound size bit plus channel bit, sample rate bits are added below
				int audioFrameType = 2 + (numChannels - 1);
				
				// Sample-rate bits are ORed onto the channel value: mono at 8000 stays 2, stereo
				// at 16000 gives 3 | 0x08 = 11, and stereo at 44100 gives 3 | 0x0c = 15.
				if(timescale > 22050) {
					audioFrameType = (byte) (audioFrameType | 0x0c);
				}
				else if(timescale > 11025) {
					audioFrameType = (byte) (audioFrameType | 0x08);
				}
				else if(timescale > 8000) {
					audioFrameType = (byte) (audioFrameType | 0x04);
				}
				
				currentPacket.setFrameType(audioFrameType);
				currentPacket.setTimecode(rtpTimestamp.get());
			}

			// The fragment length excludes the header, any extension and the padding already
			// removed above.
			PacketFragment fragment = new PacketFragment(rtpBuffer, source + c + payloadOffset, rtpPacketSize - (c + payloadOffset));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// every RTP packet is written as one audio packet once RTCP time sync is ready
			boolean bTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			// Before sync is ready nothing is written, yet the packet is still dropped below, so
			// audio arriving before RTCP sync is discarded and only the missing-RTCP warning
			// fires, at most once per warning interval.
			if (bTimeSyncReady == false)
			{
				if (bTimeSyncReady == false)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the extended RTP timestamp to a synced timecode using the track's
				// timescale.
				long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, timecode);
			}
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 330 / 66) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		// Also adds an optional listener class named by a property, given this object as its
		// timecode provider.
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#shutdown(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;

		// Stays -1 until a packet has arrived and the RTCP handler reports sync ready for its
		// timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode) == true)
		{
			timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		
		return timecode;
	}
}
