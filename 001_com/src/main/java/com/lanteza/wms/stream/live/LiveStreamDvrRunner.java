package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its DVR recorders, in order, on the handler thread pool
public class LiveStreamDvrRunner implements Runnable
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
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
	private List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	private boolean isRunning = false;
	private Object runnerLock = new Object();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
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
				for (ILiveStreamDvrRecorder recorder : new ArrayList<ILiveStreamDvrRecorder>(liveStreamDvrs.values()))
				{
					if (recorder == null)
						continue;
					if (event.type == EVENT_PACKET)
					{
						if (recorder.getStream() != stream)
							recorder.startStream(stream);
						recorder.handlePacket(stream, event.packet);
					}
					else
						recorder.resetStream(stream);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + stream.getContextStr() + "]: " + e.toString());
			}
		}
	}
}
