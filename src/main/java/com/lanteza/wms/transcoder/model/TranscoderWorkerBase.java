package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A transcoding step that runs on the virtual host's handler thread pool whenever it has work: runIfNeeded(),
 * called under the worker's lock, starts one run at a time; the run sets isRunning back to false when its
 * work is done and calls runIfNeeded() again for work that came in meanwhile.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0L;
	/**
	 * Subclasses replace this in init with a lock shared with the rest of the session, so all
	 * guarded state must go through this field after init.
	 */
	protected Object lock = new Object();
	protected boolean active = false;
	protected boolean isRunning = false;
	/**
	 * A run handles about this many items and then ends, so one busy worker does not hold a pool
	 * thread; the run's own runIfNeeded() call queues a fresh run for what is left.
	 */
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.active = true;
	}

	protected abstract boolean isWorkWaiting();

	public abstract void run();

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// Checking and setting isRunning under one lock means at most one run is queued or
			// running at any time.
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}

		try
		{
			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
		}
		catch (Exception e)
		{
			// If the pool rejects the run, isRunning is cleared so a later runIfNeeded() can start
			// one again.
			synchronized(lock)
			{
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	/** Stops taking new work; true when a run is still going on. */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			frameCount++;
			return frameCount;
		}
	}

	/** An encoder is in use once it has been handed frames to encode (pass-through and disabled encodes never are). */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return active && frameCount > 0;
		}
	}
}
