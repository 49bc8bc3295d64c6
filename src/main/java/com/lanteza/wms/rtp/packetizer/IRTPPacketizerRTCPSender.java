/*
 * Contract for sending RTCP for one track alongside a packetizer: init binds the application
 * instance, the RTP session and the packetizer, and sendRTCP then writes to the given OutputStream
 * for one AMF packet at a timecode.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
