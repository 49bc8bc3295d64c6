/*
 * Runs a background thread that calls the server's doWatchdog, then sleeps for the configured
 * interval and checks a running flag, repeating until halt has cleared that flag. Because the flag
 * is read only after each sleep, halt takes effect after up to one interval, and doWatchdog still
 * runs once if halt is called before the thread starts. halt and the check both synchronize on
 * this object.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;	//poll interval in ms
	private boolean running = true;
	private IServer server = null;
	private boolean debugEnabled = false;

	public ServerWatchdog(IServer server, int watchdogInterval)
	{
		super(Base64.valueOf("", 105 - 81));
		this.server = server;
		// Overrides the 500 ms default, so the pause between doWatchdog calls always comes from
		// the caller.
		this.interval = watchdogInterval;
	}

	public synchronized void halt()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-5 - 1, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 52 - -8));
		while (true)
		{
			try
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(51 * 49, "") + server);
				
				if (server != null)
				{
					Server serverInfo = (Server)server;
					
					serverInfo.doWatchdog();
				}
				
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 712 / 162) + interval);

				sleep(interval);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 73 - 7) + running);

				synchronized (this)
				{
					if (!running)
					{
						if (debugEnabled)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(31 * 11, ""));

						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(13 * 35, "") + e.toString());

			}
		}
	}
}
