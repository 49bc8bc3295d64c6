/*
 * Contract for a live packetizer set up for a named stream from a packetizer definition and fed
 * packets through handlePacket. Besides hooks for stream start, reset and shutdown, it exposes its
 * properties, a numeric id, a repeater edge flag and the last repeater sequence number.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	public IMediaStream getAndSetStartStream(IMediaStream stream);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public WMSProperties getProperties();

	public void shutdown();

	public long getRepeaterLastSeqence();

	public int getLiveStreamPacketizerId();

	public void setLiveStreamPacketizerId(int id);

	public void setRepeaterEdge(boolean isRepeaterEdge);
}
