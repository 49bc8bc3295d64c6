/*
 * Splits each FLV MP3 audio packet into RTP packets and builds the SDP description of the track.
 * handleAMFPacket lets the inherited RTCP sender report first. It then cuts the MP3 bytes into
 * buffers sized for a 12-byte RTP header, a 4-byte payload header and the data, queues them with
 * addPendingBlock and sends them all with writePendingBlocks before returning. getDescribeInfo
 * reads the first audio packet's MP3 frame header to pick the clock rate and channel count. It
 * keeps both in fields and returns them with the SDP text in an RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The <code>RTPPacketizerRFC2250MP3</code> class packetizes MP3 audio payloads as RFC2250 encoded packets.
 *
 */
public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Size before the RTP header; after the 4-byte payload header each buffer holds at most 1356
	 * MP3 bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Both this and channels are -1 until the first getDescribeInfo call, which overwrites them on
	 * every call.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		// Static payload type, written into the SDP and passed to writePendingBlocks.
		sdpTypeId = 14;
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
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			
			if (audioCodec != IVHost.CODEC_AUDIO_MP3)
				return bytesWritten;
			
			byte[] amfData = amfPacket.getData();
			// MP3 data follows the single FLV audio tag byte.
			int amfDataOffset = 1;
			int amfDataSize = amfPacket.getSize() - amfDataOffset;

			int packetOffset = 0;

			int rtpTimecodeScale = rtpTrack.getTimescale();
			
			int payloadHeaderSize = 4;

	    	int dataSize;
			do
			{
				// A 1000-byte frame fits one buffer of 12+4+1000 = 1016 bytes, while a 3000-byte
				// frame splits into 1356, 1356 and 288 bytes.
				dataSize = maxPacketSize - payloadHeaderSize;
				if (dataSize > amfDataSize-packetOffset)
				{
					dataSize = amfDataSize-packetOffset;
				}
				
				int size = 12 + payloadHeaderSize + dataSize;
				byte[] data = new byte[size];

				// The timestamp scales the millisecond timecode to the track clock, so 1000 ms at
				// 44100 gives 44100.
				PendingBlock pendingBlock = new PendingBlock(data, size, timecode*rtpTimecodeScale/1000);
				addPendingBlock(pendingBlock);
				
				// write mpeg header
				BufferUtils.intToByteArray(packetOffset, data, 2, 2);

				// copy data packet
				System.arraycopy(amfData, amfDataOffset+packetOffset, data, 12+payloadHeaderSize, dataSize);
				packetOffset += dataSize;
			}
			while(packetOffset < amfDataSize);
			
			bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.valueOf("", 43*7)+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}
	
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket secondPacket, int pid, int connId)
	{
		StringBuffer sdpBuf = new StringBuffer();
		channels = 0;
		// The connection-supplied rate wins; the frame header's frequency is used only when this
		// is zero or negative.
		timescale = connId;
		
		try
		{
			if (firstPacket != null)
			{
				byte[] audioData = firstPacket.getData();
				int audioDataOffset = 1;
				int audioDataSize = firstPacket.getSize() - audioDataOffset;

				byte[] header = new byte[4];
				// The four bytes after the tag byte are taken as the MP3 frame header; a packet
				// shorter than five bytes throws here, is logged, and leaves the SDP string empty.
				System.arraycopy(audioData, audioDataOffset, header, 0, header.length);
				
				MP3HeaderData mp3Header = new MP3HeaderData();
				
				int headerInt = MP3BufferedDecoder.syncHeader((byte)0, header, mp3Header);
				
				// A zero result means no header was found, so channels stays 0 and timescale stays
				// connId.
				if (headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3Header);
					if (timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(mp3Header);
					
					channels = 0;
					// Modes 0 to 2 give two channels and mode 3 gives one; any other value leaves
					// channels at 0.
					switch(mp3Header.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
				}
			}
			
			// The timescale is written immediately followed by the channel count, so 44100 Hz
			// stereo yields 441002 between the surrounding pieces from Base64.valueOf.
			sdpBuf.append(Base64.valueOf("", 261)+sdpTypeId+Base64.valueOf("", 1029)+timescale+""+channels+Base64.valueOf("", 275)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.valueOf("", 976/207)+e.toString());
		}

		RTPDescribeInfo rtpDescInfo = new RTPDescribeInfo();
		rtpDescInfo.setSDPStr(sdpBuf.toString());
		rtpDescInfo.setTimescale(timescale);
		rtpDescInfo.setChannels(channels);
		rtpDescInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescInfo;
	}
	
}
