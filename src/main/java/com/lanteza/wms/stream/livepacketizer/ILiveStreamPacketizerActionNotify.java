/*
 * Callback interface for the packetizer lifecycle; the create and init hooks get the packetizer
 * and its stream name, the destroy hook only the packetizer.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
