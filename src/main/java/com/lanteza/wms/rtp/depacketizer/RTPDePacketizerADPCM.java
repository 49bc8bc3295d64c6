/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed prefix, matched without
 * regard to case. Every accepted RTP packet becomes one audio packet marked as big-endian PCM,
 * with a frame-type byte built from channel count and sample rate. RTCP packets that pass the SSRC
 * check go to the inherited RTCP handler. startup registers an RTCPEventHandlerGeneric with that
 * handler so SDES items become stream data events. Audio is written only once the handler reports
 * time sync ready; until then packets are dropped. getAdjTimecode exposes the latest RTP timestamp
 * in synced milliseconds.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1L;
	/**
	 * Extends each packet's 32-bit RTP timestamp; its value becomes the packet timecode and
	 * lastTimecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean initialized = true;

	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerRegisterItem)
	{
		super.init(rtpContext, dePacketizerRegisterItem);

        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",125));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// A null sample type never matches.
			if ((sampleType != null) && (sampleType.toLowerCase().startsWith(FileChunk.getChars(325, ""))))
				return true;
			return false;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sa, RTPTrack track, byte[] data, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(329, "") + track.getTrackId() + "" + len + Base64.valueOf("", 27) + DebugUtils.formatBytesShort(data, off, debugLen) + "");
		}

		// RTCP from an unexpected SSRC is ignored.
		if(!checkRTCPSSRC(sa,track,data,off,len))
			return;

		rtcpHandler.handleRTCPPacket(sa,track, data, off, len);
	}

	public void handleRTPPacket(SocketAddress sa, RTPTrack track, byte[] data, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(32, "") + track.getTrackId() + "" + len + Base64.valueOf("", 126) + DebugUtils.formatBytesShort(data, off, debugLen) + "");
		}

		// Runs before the SSRC check, so receiver-report statistics see every arriving RTP packet.
		receiverReportHandler.handleRTPPacket(sa, track, data, off, len);

		if(!checkRTPSSRC(sa,track,data,off,len))
			return;

		// The returned value is used below as the packet length with padding removed.
		int padding = removeRTPPadding(data, off, len);

		sequence.handleRTPPacket(track, data, off, padding);

		// Bytes 4 to 7 of the RTP fixed header hold the timestamp.
		long timestamp = BufferUtils.byteArrayToLong(data, off + 4, 4);
		rolloverTimestamp.set(timestamp);
		lastTimecode = rolloverTimestamp.get();

		int sampleRate = track.getTimescale();
		int channelNum = track.getChannelCount();

		this.setAudioCodecId(track, IVHost.CODEC_AUDIO_PCM_BE);

		try
		{
			// Starting after the 12-byte fixed header, the result is the offset where the payload
			// begins.
			int skipNum = skipRTPExtensions(data, off, padding, 12);
			int payloadStart = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				currentPacket.setCodec(IVHost.CODEC_AUDIO_PCM_BE);


				// Mono gives 2 and stereo 3, then rate bits are ORed in: above 22050 Hz adds 12,
				// above 11025 adds 8, above 8000 adds 4. E.g. 44100 Hz stereo gives 3|12 = 0x0F;
				// 8000 Hz mono stays 2.
				int codecType = 2 + (channelNum - 1);

				if (sampleRate > 22050)
					codecType = (byte) (codecType | 12);
				else if (sampleRate > 11025)
					codecType = (byte) (codecType | 8);
				else if (sampleRate > 8000)
					codecType = (byte) (codecType | 4);

				System.out.println(Base64.valueOf("", 575)+sampleRate+""+channelNum+""+Integer.toHexString(codecType&0xFF));
				currentPacket.setFrameType(codecType);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}

			PacketFragment fragment = new PacketFragment(data, off + skipNum + payloadStart, padding
					- (skipNum + payloadStart));

			currentPacket.addFragment(fragment);
			fragmentCount += 1;
			// Checked with the packet timecode, which also updates the handler's smallest timecode
			// and wait timer.
			boolean isSyncTimecodeSynced = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isSyncTimecodeSynced)
			{
				if (!isSyncTimecodeSynced) checkRTCPMissingWarning();
			}
			else
			{
				// The track timescale serves as the sample rate; e.g. with plain RTP timing,
				// timestamp 16000 at 8000 Hz becomes 2000 ms.
				long offsetTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), sampleRate);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, offsetTimecode);
			}
			// The packet is cleared whether it was written or not, so each RTP packet produces at
			// most one output packet and nothing is reassembled across packets.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1071, "") + ex.toString());
		}
	}

	/**
	 * The timecode provider is set before the event handler is registered, so it is in place
	 * before any SDES event reaches the handler.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until an RTP packet has arrived and sync is ready; the readiness check has the
	 * same side effects as during packet handling.
	 */
	public long getAdjTimecode(RTPTrack track) {
		if((lastTimecode!=-1L) && rtcpHandler.isTimeSyncReady(track,lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1L;
	}
}
