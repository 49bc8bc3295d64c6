package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// hands the packets of a live stream to its packetizers, in order, on the handler thread pool
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
	}

	protected void handleEvent(RunnerEvent event)
	{
		// Works on a copy of the names so the map may change while looping.
		for (String packetizerName : new ArrayList<String>(liveStreamPacketizers.keySet()))
		{
			// a packetizer that timed out is made again by the next packet
			boolean create = event.type == EVENT_PACKET;
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, create);
			// The looked-up packetizer, null included, replaces the old value. The name stays in
			// the map so a later packet can create it again.
			liveStreamPacketizers.put(packetizerName, packetizer);
			if (packetizer == null)
				continue;

			if (event.type == EVENT_PACKET)
			{
				// startStream runs only when this call returns a stream other than this one.
				if (packetizer.getAndSetStartStream(stream) != stream)
					packetizer.startStream(stream);
				// Reset events pass create as false, so only packetizers that already exist are
				// reset.
				packetizer.handlePacket(stream, event.packet);
			}
			else
				packetizer.resetStream(stream);
		}
	}
}
