/*
 * Contract for turning the AMF media packets of a stream into RTP output for one track. init binds
 * the packetizer to an application instance and an RTP session. handleAMFPacket writes the packets
 * for one AMF packet at a timecode, and flushPackets writes what is pending; both write to the
 * caller's OutputStream and return an int. getDescribeInfo builds the track's RTPDescribeInfo from
 * cached packets, and the counters report packets and RTCP octets.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket cachedPacket, AMFPacket cachedConfigPacket, int instanceID, int defaultTimescale);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfConfigPacket);

	public long getPacketCount();

	public long getRTCPOctetCount();

	public void setRTPWrapped(boolean isRTPWrapped);

	public void setSDPTypeId(int sdpTypeId);
}
