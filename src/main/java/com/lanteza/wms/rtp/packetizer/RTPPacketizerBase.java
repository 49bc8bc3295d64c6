package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Common super class for RTPPacketizers.
 * 
 * @see com.lanteza.wms.rtp.packetizer.RTPPacketizerAudioBase
 */
public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12; // size of RTP header
	public static final int UDPOVERHEAD = 28; // packet + UDP header overhead (20 bytes (IP) + 8 bytes (UDP))
	
	/**
	 * A packet buffer waiting to be sent
	 */
	protected class PendingBlock
	{
		byte[] data = null; // packetized data
		int length = 0; // RTP data size
		long timecode = 0; // RTP timestamp
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
    protected AtomicLong packetCount = new AtomicLong();
    protected AtomicLong byteCount = new AtomicLong(); 
    
    protected boolean isRTPWrapped = false;
    
    protected String baseType = Base64.valueOf("", 923/223);

    protected int sdpTypeId = 0;
	
	/**
	 * Initialize RTPPacketizer
	 * @see com.lanteza.wms.application.IApplicationInstance
	 * @see com.lanteza.wms.rtp.model.RTPSession
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	/**
	 * Append a pending block
	 * @param pendingBlock PendingBlock to add to the list.
	 */
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * Fill an array of bytes with an RTP header
	 * @param header Byte array to fill.
	 * @param marker RTP has marker
	 * @param sequence RTP sequence number.
	 * @param timecode RTP media timecode.
	 * @param ssrc RTP SSRC
	 * @param sdpTypeId RTP payload type id
	 */
	protected void fillHeader(byte[] header, boolean marker, long sequence, long timecode, long ssrc, int sdpTypeId)
	{
		header[0] = (byte)(128); // version = 10000000
		header[1] = (byte)((marker ? 128 : 0)+sdpTypeId); // has marker = 10000000 and sdpTypeId 
		BufferUtils.longToByteArray(sequence, header, 2, 2); // sequence number (16 bits)
		BufferUtils.longToByteArray(timecode, header, 4, 4); // timecode (32 bits)
		BufferUtils.longToByteArray(ssrc, header, 8, 4); // ssrc (32 bits)
	}

    public long getPacketCount()
    {
    	return packetCount.get();
    }
    
    public long getByteCount()
    {
    	return byteCount.get();
    }

    public long getRTCPOctetCount()
    {
    	return byteCount.get() - packetCount.get()*RTPHEADERSIZE;
    }

	
    protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int sdpTypeId)
    {
    	int totalReserved = 0;
    	
		int pendingCount = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		
		if (pendingCount > 0)
		{
			for (int i = 0; i < pendingCount; i++)
			{
				PendingBlock pb = pendingBlocks.get(i);
				
				sequence++;
				
				// set RTP header
				fillHeader(pb.data, i==pendingCount-1, sequence, pb.timecode, ssrc, sdpTypeId);

				// write packet to socket
				rtpTrack.sendRTPMessage(os, pb.data, 0, pb.length);
				
				totalReserved += pb.length;

				packetCount.incrementAndGet();
				byteCount.addAndGet(pb.length);
			}
			
			pendingBlocks.clear();
		}
		
		return totalReserved;
    }
    
    public boolean isRTPWrapped()
    {
		return isRTPWrapped;
    }

    /**
     * Sets the RTP-wrapped flag.
     * @param isRTPWrapped Indicates whether the RTPStream is wrapped.
     */
    public void setRTPWrapped(boolean isRTPWrapped)
    {
		this.isRTPWrapped = isRTPWrapped;
    }
	
    /**
     * Resets the sequence id.
     */
	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		return (int)((sequence + 1) & 0xffff);
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfConfigPacket)
	{
		
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
	
}
