/*
 * Holds a list of groups under lock, filled by addNameGroup. On init it initializes each group and
 * starts at most one checker thread over a snapshot of that list, so groups added after init are
 * never checked. The running flag, set by init and cleared by shutdown under the same lock, is the
 * only signal that stops the checker between passes. A group leaves the pending list once it has
 * been sent, or once checking or sending it has thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream name groups of a transcoder stream. After init a daemon thread checks every CHECK_INTERVAL ms
 * whether the groups' members are ready and announces each group once it is, or once the transcoder's
 * stream name group delay start timeout has passed.
 */
public class TranscoderStreamNameGroups
{
	/**
	 * Milliseconds slept between passes while any group is still pending.
	 */
	public static final long CHECK_INTERVAL = 100;

	private Object lock = new Object();
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private boolean running = false;

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	private List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized(lock)
		{
			// Returns a copy so callers can iterate without holding the lock while addNameGroup
			// runs.
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(final LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		final List<TranscoderStreamNameGroup> groups = getNameGroups();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcoderStream);

		// With no groups no thread starts and running stays false.
		if (groups.size() <= 0)
			return;

		synchronized(lock)
		{
			running = true;
		}

		Thread checker = new Thread()
		{
			public void run()
			{
				sendWhenReady(liveStreamTranscoder, groups);
			}
		};
		checker.setName("TranscoderStreamNameGroups:" + liveStreamTranscoder.getContextStr());
		// Daemon, so a checker still waiting does not keep the JVM alive.
		checker.setDaemon(true);
		checker.start();
	}

	private void sendWhenReady(LiveStreamTranscoder liveStreamTranscoder, List<TranscoderStreamNameGroup> groups)
	{
		// The timeout is measured from when the thread starts running, not from init.
		long start = System.currentTimeMillis();
		List<TranscoderStreamNameGroup> pending = new ArrayList<TranscoderStreamNameGroup>(groups);
		while (pending.size() > 0)
		{
			synchronized(lock)
			{
				// Checked once per pass, so shutdown ends the loop at the start of the next pass
				// without sending the rest.
				if (!running)
					return;
			}

			// Once timed out, every pending group is sent in that same pass, ready or not; with a
			// 2000 ms timeout that is after about 20 passes.
			boolean timedOut = (System.currentTimeMillis() - start) >= liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			List<TranscoderStreamNameGroup> sent = new ArrayList<TranscoderStreamNameGroup>();
			for (TranscoderStreamNameGroup nameGroup : pending)
			{
				try
				{
					TranscoderStreamNameGroupRediness testValues = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(testValues);
					if (testValues.isReady || timedOut)
					{
						nameGroup.send(liveStreamTranscoder);
						sent.add(nameGroup);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroups.class).error("TranscoderStreamNameGroups.sendWhenReady: " + e.toString());
					// A group that threw is dropped from pending and is never retried.
					sent.add(nameGroup);
				}
			}
			pending.removeAll(sent);

			if (pending.size() > 0)
			{
				try
				{
					Thread.sleep(CHECK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the thread and leaves the pending groups unsent.
					return;
				}
			}
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			running = false;
		}
		// Iterates over a copy, so groups are shut down outside the lock.
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
