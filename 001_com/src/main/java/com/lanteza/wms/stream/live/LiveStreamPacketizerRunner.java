package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its packetizers, in order, on the handler thread pool
public class LiveStreamPacketizerRunner implements Runnable
{
	private static final int EVENT_PACKET = 1;
	private static final int EVENT_RESETTIMECODES = 2;

	class RunnerEvent
	{
		int type = 0;
		AMFPacket packet = null;

		RunnerEvent(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	private boolean isRunning = false;
	private Object runnerLock = new Object();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null));
	}

	private void addEvent(RunnerEvent event)
	{
		boolean post = false;
		synchronized (runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				post = true;
			}
		}
		if (post)
			threadPool.execute(this);
	}

	public void run()
	{
		while (true)
		{
			RunnerEvent event = null;
			synchronized (runnerLock)
			{
				if (events.size() == 0)
				{
					isRunning = false;
					break;
				}
				event = events.remove(0);
			}

			try
			{
				for (String packetizerName : new ArrayList<String>(liveStreamPacketizers.keySet()))
				{
					// a packetizer that timed out is made again by the next packet
					boolean create = event.type == EVENT_PACKET;
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, create);
					liveStreamPacketizers.put(packetizerName, packetizer);
					if (packetizer == null)
						continue;

					if (event.type == EVENT_PACKET)
					{
						if (packetizer.getAndSetStartStream(stream) != stream)
							packetizer.startStream(stream);
						packetizer.handlePacket(stream, event.packet);
					}
					else
						packetizer.resetStream(stream);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + stream.getContextStr() + "]: " + e.toString());
			}
		}
	}
}
