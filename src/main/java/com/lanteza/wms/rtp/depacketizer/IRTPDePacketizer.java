package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Per-track depacketizer. canHandle decides whether it fits a track, and packets arrive as a slice
 * of a shared buffer (offset, length).
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public boolean canHandle(RTPTrack rtpTrack);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
