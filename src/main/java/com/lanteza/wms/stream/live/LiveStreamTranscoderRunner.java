/*
 * Fans each queued stream event out to every transcoder in the current map, on the base class's
 * single drain. handlePacket and resetTimecodes from the base, and handleOnMetadata, close and
 * shutdown here, each enqueue one event. handleEvent then calls the matching transcoder method on
 * each transcoder in turn.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// hands the packets of a live stream to its transcoders, in order, on the handler thread pool
public class LiveStreamTranscoderRunner extends LiveStreamRunnerBase
{
	/**
	 * These continue the base class codes 1 and 2.
	 */
	private static final int EVENT_ONMETADATA = 3;
	private static final int EVENT_CLOSE = 4;
	private static final int EVENT_SHUTDOWN = 5;

	/**
	 * Replaced as a whole by setLiveStreamTranscoders; handleEvent uses whichever map is set when
	 * the event is handled, not when it was queued.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isModified)
	{
		addEvent(EVENT_ONMETADATA, packet, timecode, isModified);
	}

	public void close()
	{
		addEvent(EVENT_CLOSE, null, 0, false);
	}

	public void shutdown()
	{
		addEvent(EVENT_SHUTDOWN, null, 0, false);
	}

	protected void handleEvent(RunnerEvent event)
	{
		// The values are copied first, so the loop walks a fixed list even if the map changes
		// while a transcoder call runs.
		for (ILiveStreamTranscoder transcoder : new ArrayList<ILiveStreamTranscoder>(liveStreamTranscoders.values()))
		{
			// Each transcoder has its own try, so an exception from one is logged and the rest
			// still receive the event.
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
					// After a transcoder shuts down, the application instance is told it is being
					// destroyed, but only when the instance is the concrete ApplicationInstance
					// type.
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					if (appInstance instanceof ApplicationInstance)
						((ApplicationInstance)appInstance).notifyLiveStreamTranscoderDestroy(transcoder, stream);
					break;
				}
			}
			catch (Exception e)
			{
				logError(e);
			}
		}
	}
}
