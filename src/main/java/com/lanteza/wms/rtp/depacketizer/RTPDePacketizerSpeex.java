/*
 * Turns each RTP packet of an audio track into one Speex RTPPacket and writes it to the track once
 * RTCP time sync is ready. A packet passes through the receiver-report handler, the SSRC check,
 * padding removal and sequence tracking, and its timestamp then becomes the current timecode. The
 * payload after the RTP header and extensions, minus up to two trailing filler bytes, is added as
 * the only fragment of a new RTPPacket. If rtcpHandler cannot yet sync that timecode, the packet
 * is dropped after a missing-RTCP warning check; on both paths the packet reference is then
 * cleared for the next call.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built for each RTP packet and cleared after it is written or dropped; it stays set only when
	 * an exception skips the reset, and then the next call adds its fragment to this leftover
	 * packet.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Limits the warning about a timescale other than 16000 to one per instance.
	 */
	private boolean firstTimescaleCheck = true;
	
	public RTPDePacketizerSpeex()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 11 + 12));
	}

	/** 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(19 * 27, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 57 - 34) + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(53 * 15, "") + DebugUtils.formatBytesShort(rtcpBuf, offset, Math.min(packetSize, 16)) + "");

		if (!checkRTCPSSRC(sockAddr, rtpTrack, rtcpBuf, offset, packetSize))
			return;
	    
		this.rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuf, offset, packetSize);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 2 + 83) + rtpTrack.getTrackId() + "" + packetSize + Base64.valueOf("", -25 - -60) + DebugUtils.formatBytesShort(buf, offset, Math.min(packetSize, 16)) + "");

		this.receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buf, offset, packetSize);

		if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, packetSize))
			return;

		int rtpLen = removeRTPPadding(buf, offset, packetSize);

		this.sequence.handleRTPPacket(rtpTrack, buf, offset, rtpLen);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		this.timestamp.set(rtpTimecode);
		this.timecode = this.timestamp.get();

		int timescale = rtpTrack.getTimescale();
		int audioChannels = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, IVHost.CODEC_AUDIO_SPEEX);
		
		try
		{
			// skip RTP header and extension headers
			int i = skipRTPExtensions(buf, offset, rtpLen, 12);

			if (this.packet == null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(IVHost.CONTENTTYPE_AUDIO);
				this.packet.setCodec(IVHost.CODEC_AUDIO_SPEEX);
				// Frame type is 2 plus the channel count minus one: one channel gives 2, two
				// channels give 3.
				int frameType = 0x02;
				frameType += audioChannels - 1;
				// This is only a warning; a packet with a timescale other than 16000 is still
				// built and written.
				if(timescale != 16000)
				{
					if(firstTimescaleCheck)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(83 + 4, ""));
						firstTimescaleCheck = false;
					}
				}
				
				this.packet.setFrameType(frameType);
				this.packet.setTimecode(this.timestamp.get());
			}

			int maxLen = offset + rtpLen;


			int fragLen = 0;
			// The loop below checks at most the last two payload bytes, from the end: each 0xff
			// counts as trailer, and a 0x7f counts and ends the scan. A tail of 0x7f 0xff gives 2,
			// a tail of 0xff 0x7f gives 1, and a tail ending in any other byte gives 0.
			int trailerLen = 0;
			
			// remove trailing end and filler bits
			for(int j=1; j < 3 && (buf[maxLen-j] == (byte)0xff || buf[maxLen-j] == (byte)0x7f); j++)
			{
				trailerLen++;
				if(buf[maxLen-j] == (byte)0x7f)
					break;
			}
			// The fragment excludes the header, the extensions and the trailer; for example,
			// rtpLen 60 with a 12-byte header and a trailer of 1 gives 47 bytes.
			fragLen = rtpLen - i - trailerLen;
			
			PacketFragment packetFragment = new PacketFragment(buf,offset + i, fragLen);
			this.packet.addFragment(packetFragment);
			this.fragmentCount++;

			// Sync is checked against the packet's timecode, which was set when the packet was
			// created.
			boolean isSyncReady = this.rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
			if (!isSyncReady)
			{
				if (!isSyncReady)
					// force a warning to be logged then skip
					checkRTCPMissingWarning();
			}
			else
			{
				// The timestamp passed here equals the packet timecode set in this call;
				// rtcpHandler maps it into the track's timescale.
				long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
				if (debugLog)
					this.packet.setDebugLog(true);
				this.packet.write(rtpTrack, adjTimecode);
			}

			// Runs after both the write path and the drop path, so each RTP packet produces at
			// most one written frame.
			this.packet = null;
			this.fragmentCount = 0;
		}
		catch (Exception ex)
		{
			// Errors are logged only at debug level, and packet and fragmentCount are not reset on
			// this path.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(399 / 86, "") + ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
    {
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
	    // Returns -1 until a timestamp has been seen and sync is ready; otherwise it returns the
	    // latest RTP timecode converted with the track's timescale.
	    if (this.timecode == -1 || !this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode))
	    	return -1;
	    return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
	}
}
