/*
 * Gives each event to every recorder in the map, iterating over a copy of the values so the loop
 * does not break if the map changes, and skips null entries. A packet event first starts the
 * recorder on this stream if it holds a different stream, then passes the packet on. Any other
 * event type resets the recorder's stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// hands the packets of a live stream to its DVR recorders, in order, on the handler thread pool
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
	}

	protected void handleEvent(RunnerEvent event)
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
}
