package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its transcoders, in order, on the handler thread pool
public class LiveStreamTranscoderRunner implements Runnable
{
	private static final int EVENT_PACKET = 1;
	private static final int EVENT_ONMETADATA = 2;
	private static final int EVENT_RESETTIMECODES = 3;
	private static final int EVENT_CLOSE = 4;
	private static final int EVENT_SHUTDOWN = 5;

	class RunnerEvent
	{
		int type = 0;
		AMFPacket packet = null;
		long timecode = 0;
		boolean isModified = false;

		RunnerEvent(int type, AMFPacket packet, long timecode, boolean isModified)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isModified = isModified;
		}
	}

	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
	private List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	private boolean isRunning = false;
	private Object runnerLock = new Object();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet, 0, false));
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isModified)
	{
		addEvent(new RunnerEvent(EVENT_ONMETADATA, packet, timecode, isModified));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null, 0, false));
	}

	public void close()
	{
		addEvent(new RunnerEvent(EVENT_CLOSE, null, 0, false));
	}

	public void shutdown()
	{
		addEvent(new RunnerEvent(EVENT_SHUTDOWN, null, 0, false));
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

			for (ILiveStreamTranscoder transcoder : new ArrayList<ILiveStreamTranscoder>(liveStreamTranscoders.values()))
			{
				try
				{
					switch (event.type)
					{
					case EVENT_PACKET:
						transcoder.handlePacket(stream, event.packet);
						break;
					case EVENT_ONMETADATA:
						transcoder.handleOnMetadata(stream, event.packet, event.timecode, event.isModified);
						break;
					case EVENT_RESETTIMECODES:
						transcoder.resetStream(stream);
						break;
					case EVENT_CLOSE:
						transcoder.close(stream);
						break;
					case EVENT_SHUTDOWN:
						transcoder.shutdown(stream);
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						if (appInstance instanceof ApplicationInstance)
							((ApplicationInstance)appInstance).notifyLiveStreamTranscoderDestroy(transcoder, stream);
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error("LiveStreamTranscoderRunner.run[" + stream.getContextStr() + "]: " + e.toString());
				}
			}
		}
	}
}
