/*
 * Receives RTP and RTCP packets for one video track whose sample type matches a fixed prefix. Each
 * RTP packet is reported to the receiver-report handler, checked for its SSRC, stripped of padding
 * and counted by the sequence tracker. Its 32-bit timestamp then becomes the current timecode, the
 * codec id is set to CODEC_VIDEO_SPARK and the first bits of the payload are read. RTCP packets go
 * to the shared rtcpHandler, which getAdjTimecode uses to map the stored timecode once time sync
 * is ready. startup registers this object with rtcpHandler as a timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check; getAdjTimecode returns -1 while
	 * it holds that value.
	 */
	private long timecode = -1;
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Built for 32 bits; the value read from each header goes in through set and the timecode is
	 * read back through get.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 3 * 55));
	}

	/** 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// The sample type is lowercased before the prefix test, so matching ignores case; a
			// null sample type or a non-video track is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(608 / 179, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 776 / 120) + rtpTrack.getTrackId() + "" + packetSize + Base64.valueOf("", 31 * 41) + DebugUtils.formatBytesShort(rtcpBuf, offset, Math.min(packetSize, 16)) + "");

		// Packets whose SSRC check fails are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(sockAddr, rtpTrack, rtcpBuf, offset, packetSize))
			return;

		this.rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuf, offset, packetSize);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int packetSize)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-62 - 61, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(103 - 61, "") + DebugUtils.formatBytesShort(buf, offset, Math.min(packetSize, 16)) + "");

		// This runs before the SSRC check, so the receiver-report handler sees every packet,
		// including the ones dropped just below.
		this.receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buf, offset, packetSize);

		if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, packetSize))
			return;
		
		int rtpLen = removeRTPPadding(buf, offset, packetSize);

		this.sequence.handleRTPPacket(rtpTrack, buf, offset, rtpLen);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		this.timestamp.set(rtpTimecode);
		this.timecode = this.timestamp.get();

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_SPARK);

		try
		{
			System.out.println(DebugUtils.formatBytes(buf, offset, Math.min(rtpLen, 128)));
			System.out.println(Base64.valueOf("", 23 * 21)+this.timestamp.get()+Base64.valueOf("", 301 / 67)+rtpLen+FileChunk.getChars(85 + 27, "")+this.sequence.longValue());

			// skip RTP header and extension headers
			int extHeaderLen = skipRTPExtensions(buf, offset, rtpLen, 12);
			int i = 0;

			BitReader bitReader = new BitReader(buf, offset + rtpLen);
			// The reader counts from the start of buf, so the payload's byte position (offset plus
			// header and extension length) is shifted left by 3 to give bits; with offset 0 and a
			// bare 12-byte header this skips 96 bits.
			bitReader.skip((offset + extHeaderLen + i) << 3);
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		}
		catch (Exception ex)
		{
			// A failure while reading the payload is logged as an error; the timecode has already
			// been updated by this point.
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 1544 / 254) + ex.toString());
		}
	}	
	
	public void startup(RTPTrack rtpTrack)
    {
		// Copies the track's wait flag, then registers the timecode handler with rtcpHandler.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		this.timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.timecodeEventHandler);	    	
	    setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
    }

	public void shutdown(RTPTrack rtpTrack)
    {
    }
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
	    // Returns -1 before any packet is seen or while rtcpHandler cannot yet sync this timecode;
	    // otherwise the stored timecode is converted using the track's timescale.
	    if (this.timecode == -1 || !this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode))
	    	return -1;
	    return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
	}
}
