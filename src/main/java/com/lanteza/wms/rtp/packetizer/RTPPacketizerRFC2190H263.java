/*
 * Splits each FLV H.263 video packet into RTP packets and describes the track for SDP.
 * handleAMFPacket first lets the inherited RTCP sender send its reports. It then fills one buffer
 * per fragment, queues each with addPendingBlock and sends the whole queue through
 * writePendingBlocks in the same call, so flushPackets has nothing left to send. getDescribeInfo
 * supplies the SDP text and the clock rate that handleAMFPacket later reads back through the
 * track's getTimescale to scale timecodes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>RTPPacketizerRFC2190H263</code> class packetizes FLV H263 payloads as RFC2190 encoded packets.
 *
 */
public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload header plus data per fragment; the 12 bytes reserved for the RTP
	 * header come on top, so a full buffer is 12+2+1436 = 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		// Dynamic payload type, written into the SDP and passed to writePendingBlocks.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;
		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return bytesWritten;

			int firstByte = amfPacket.getFirstByte();
			amfPacket.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			if (videoCodec != IVHost.CODEC_VIDEO_H263)
				return bytesWritten;

			byte[] amfData = amfPacket.getData();
			// Video bytes start three bytes into the FLV body, so the first three bytes are never
			// copied.
			int amfDataOffset = 3;
			int amfDataSize = amfPacket.getSize() - amfDataOffset;

			int packetOffset = 0;

			int rtpTimecodeScale = rtpTrack.getTimescale();
			
			int payloadHeaderSize = 2;

	    	int dataSize;
			do
			{
				// Each fragment carries up to 1436 data bytes, so a 3000-byte frame becomes
				// fragments of 1436, 1436 and 128 bytes.
				dataSize = maxPacketSize - payloadHeaderSize;
				if (dataSize > amfDataSize-packetOffset)
				{
					dataSize = amfDataSize-packetOffset;
				}
				
				int size = 12 + payloadHeaderSize + dataSize;
				byte[] packet = new byte[size];

				// The RTP timestamp is the millisecond timecode scaled to the track clock: 2000 ms
				// at 90000 gives 180000, and every fragment of one frame shares it.
				PendingBlock pendingBlock = new PendingBlock(packet, size, timecode*rtpTimecodeScale/1000);
				addPendingBlock(pendingBlock);
								
				int header = 0x04;
				// Only the first fragment of a frame gets 0x04 in the first payload header byte;
				// later fragments get 0x00, and the second header byte stays zero.
				if (packetOffset == 0)
					header = 0x04;
				else
					header = 0x00;

				packet[12] = (byte)(header & 0xFF);
				
				System.arraycopy(amfData, amfDataOffset+packetOffset, packet, 12+payloadHeaderSize, dataSize);
				packetOffset += dataSize;
			}
			while(packetOffset < amfDataSize);
			
			// Sends every fragment queued above, adding those bytes to the count already returned
			// by the RTCP sender.
			bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(36, "") + e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}

		return bytesWritten;
	}
	
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}


	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstVideoPacket, AMFPacket firstAudioPacket, int pid, int connId)
	{
		StringBuffer sdpBuf = new StringBuffer();
		
		// A non-positive value falls back to a 90000 clock, which is written into the SDP and
		// reported as the track timescale.
		if (connId <= 0)
			connId = 90000;
		
		try
		{
			sdpBuf.append(Base64.valueOf("", -41)+sdpTypeId+FileChunk.getChars(30, "")+connId+FileChunk.getChars(802/119, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(477/105, "")+e.toString());//$NON-NLS-1$
		}

		RTPDescribeInfo rtpDescInfo = new RTPDescribeInfo();
		rtpDescInfo.setSDPStr(sdpBuf.toString());
		rtpDescInfo.setTimescale(connId);
		rtpDescInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescInfo;
	}

}
