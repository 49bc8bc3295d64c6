/*
 * Serializes a stream's events through one queue, so that a drain task is posted only when none is
 * already pending. addEvent appends an event under runnerLock. The first append while no drain is
 * active sets isRunning and submits this runnable to the thread pool. run then removes events in
 * FIFO order and passes each to the subclass's handleEvent until the queue is empty.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;

// queues the events of a live stream and hands them on, in order, on the handler thread pool
public abstract class LiveStreamRunnerBase implements Runnable
{
	/**
	 * Event type codes stored in RunnerEvent.type; subclasses add their own codes and must not
	 * reuse 1 or 2.
	 */
	protected static final int EVENT_PACKET = 1;
	protected static final int EVENT_RESETTIMECODES = 2;

	protected class RunnerEvent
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

	protected IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	private boolean isRunning = false;
	/**
	 * Guards both events and isRunning, which must change together or an event could be left
	 * queued with no drain posted.
	 */
	private Object runnerLock = new Object();

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(EVENT_PACKET, packet, 0, false);
	}

	public void resetTimecodes()
	{
		addEvent(EVENT_RESETTIMECODES, null, 0, false);
	}

	protected void addEvent(int type, AMFPacket packet, long timecode, boolean isModified)
	{
		boolean post = false;
		synchronized (runnerLock)
		{
			events.add(new RunnerEvent(type, packet, timecode, isModified));
			if (!isRunning)
			{
				isRunning = true;
				post = true;
			}
		}
		// The task is submitted after runnerLock is released, so execute never runs while the lock
		// is held.
		if (post)
			threadPool.execute(this);
	}

	protected abstract void handleEvent(RunnerEvent event);

	protected void logError(Exception e)
	{
		WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".run[" + stream.getContextStr() + "]: " + e.toString());
	}

	public void run()
	{
		while (true)
		{
			RunnerEvent event = null;
			synchronized (runnerLock)
			{
				// The empty check and the clearing of isRunning share one locked block. An
				// addEvent that follows sees false and posts a new drain, while an event added
				// before it is taken by this loop.
				if (events.size() == 0)
				{
					isRunning = false;
					break;
				}
				event = events.remove(0);
			}

			// A failing handler is logged and the loop moves on, so one bad event neither stalls
			// the queue nor leaves isRunning stuck true.
			try
			{
				handleEvent(event);
			}
			catch (Exception e)
			{
				logError(e);
			}
		}
	}
}
