/*
 * Turns FLV Speex audio packets into RTP payload blocks and describes the track for SDP.
 * handleAMFPacket first lets the RTCP sender run. It then splits the audio bytes that follow the
 * one-byte FLV audio tag header into blocks of at most maxPacketSize bytes. Each block is padded
 * to a multiple of four and queued with a timestamp, and writePendingBlocks then sends them.
 * getDescribeInfo sets the timescale and channel count that the returned description reports.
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

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes per block, not counting the 12-byte header space or the
	 * padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();		
	protected int timescale = -1;
	protected int channels = -1;
		
	public RTPPacketizerSpeex()
	{
		// 96 is the first RTP dynamic payload type number.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpPacketizerTrackInfo, AMFPacket amfPacket, long timecode)
	{
		int sendResult = 0;
		
		sendResult += rtcpSender.sendRTCP(outputStream, this, stream, rtpPacketizerTrackInfo, amfPacket, timecode);

        try
        { 
            // 11 is the FLV sound format id for Speex. A packet of fewer than two bytes has no
            // payload after the tag byte.
            if(amfPacket.getSize() < 2 || FLVUtils.getAudioCodec(amfPacket.getFirstByte()) != 11)
    		   return sendResult;
            
    	    byte[] inAudioData = amfPacket.getData();
    	    
    	    // Skips the FLV audio tag byte, so the payload starts at data index 1.
    	    int offset = 1;
    	    int size = amfPacket.getSize() - offset;
    	    int timeMul = rtpPacketizerTrackInfo.getTimescale();
	    	    
			int blockSize = 0;
			int blockPadding = 0;
			int curPosition = 0;

			// Example: a 3000-byte packet gives a size of 2999, split into blocks of 1438, 1438
			// and 123 bytes. Padding is 2, 2 and 1, so the blocks are 1452, 1452 and 136 bytes.
			// The size is always at least 1, so the loop body always runs at least once.
			do
			{
				blockSize = maxPacketSize;
				if (blockSize > (size - curPosition)) 
					blockSize = size - curPosition;
				
				blockPadding = 0;
				if ((blockSize % 4) > 0)
					blockPadding = 4 - (blockSize % 4);
				
				int pendingBlockSize = 12 + blockSize + blockPadding;
				byte[] pendingBlockData = new byte[pendingBlockSize];
				// Converts the millisecond timecode to timescale units: 2000 ms at 16000 gives
				// 32000. Every block from one packet gets the same timestamp.
				PendingBlock pendingBlock = new PendingBlock(pendingBlockData, pendingBlockSize, (timecode * timeMul / 1000l));
				addPendingBlock(pendingBlock);

				// The first 12 bytes of each block are left free for the RTP header.
				System.arraycopy(inAudioData, curPosition + offset, pendingBlockData, 12, blockSize);
				
				// pad the payload to a 4-byte boundary
				for (int i = 0; i < blockPadding; i++)
					pendingBlockData[12 + blockSize + i] = (byte) ((i == 0) ? 0x7F : 0xFF);
				
				curPosition += blockSize;			
			}
			while (curPosition < size);

			sendResult += writePendingBlocks(outputStream, rtpPacketizerTrackInfo, sdpTypeId);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.valueOf("", 15-48) + e.toString());        	
            e.printStackTrace();
        }

        return sendResult;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpPacketizerTrackInfo)
	{
		// Always reports zero; this class keeps no state between packets.
		int bytesWritten = 0;
		return bytesWritten;
	}

	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpPacketizerTrackInfo, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket aCodecPacket, int videoLength, int rate)
	{		
		StringBuffer SDPData = new StringBuffer();
		
		// Defaults to mono and to the caller's rate. 16000 is used only when metadata is present
		// and the rate is zero or negative.
		channels = 1;
		this.timescale = rate;
		
		{
			try
			{
				if (metaDataPacket != null)
				{
				    byte audioData[] = metaDataPacket.getData();
				    int headerSize = metaDataPacket.getSize() - 1;

				    if (timescale <= 0) 
				    	this.timescale = 16000;
				    
					// The low bit of the FLV audio tag byte marks stereo.
					if ((audioData[0] & 1) == 1) 
						channels = 2;
				}
				SDPData.append(Base64.valueOf("", 1021/223) + sdpTypeId + Base64.valueOf("", 190/56)+timescale+""+channels+FileChunk.getChars(-25-23, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.getChars(88-61,"") + e.toString());						
			}
		}
		
		RTPDescribeInfo rtnDescribeInfo = new RTPDescribeInfo();
		rtnDescribeInfo.setSDPStr(SDPData.toString());
		rtnDescribeInfo.setTimescale(this.timescale);
		rtnDescribeInfo.setChannels(this.channels);
		rtnDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtnDescribeInfo;
	}

	
}
