/*
 * Runs a background loop that asks its virtual host to do its watchdog work and then sleeps for
 * the configured interval. halt() clears the running flag under the instance lock, and the loop
 * reads that flag under the same lock after each sleep, so a stop request takes effect at the end
 * of the current pass. runCount counts passes and can be read through getRunCount().
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int sleepInterval = 1000; 
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Incremented at the start of each pass, before doWatchdog, so passes that throw are counted
	 * too.
	 */
	private long runCount = 0;
	
	/**
	 * The host is handed to the parent and also kept here as the concrete type so doWatchdog can
	 * be called; sleepInterval is in milliseconds, as Thread.sleep takes it.
	 */
	public VHostWatchdog(VHost vHost, int sleepInterval)
	{
		super(vHost);
		this.vHost = vHost;
		this.sleepInterval = sleepInterval;
	}
	
	public synchronized void halt()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-1 - -59, ""));
		}
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(35, ""));
		while (true)
		{
			// Any exception in a pass, including an interrupt during the sleep, is caught below
			// and the next pass starts without checking running.
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(new StringBuilder().append(FileChunk.getChars(-1 - -21, "")).append(vHost).toString());
				runCount++;
				if (vHost != null)
					vHost.doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(new StringBuilder().append(Base64.valueOf("", 66 + 36)).append(sleepInterval).toString());
				Thread.currentThread();
				Thread.sleep(sleepInterval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(new StringBuilder().append(Base64.valueOf("", 7 + 47)).append(running).toString());
				// Reading running under the same monitor that halt() writes it under makes the
				// change visible to this thread, since the field is not volatile.
				synchronized (this)
				{
				    if (!running)
				    {
				        break;				    
				    }
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(new StringBuilder().append(FileChunk.getChars(61 * 35, "")).append(e.toString()).toString());
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 1 + 111));
	}
}
