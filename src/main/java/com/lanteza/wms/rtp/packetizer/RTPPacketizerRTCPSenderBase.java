/*
 * Keeps the three values passed to init in protected fields for subclasses and leaves sendRTCP
 * abstract. sendRTCP still receives a packetizer argument of its own, separate from the one stored
 * by init, so a subclass has to choose which one it uses.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RTPPacketizerRTCPSenderBase implements IRTPPacketizerRTCPSender
{
	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizer packetizer = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
	}

	public abstract int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
