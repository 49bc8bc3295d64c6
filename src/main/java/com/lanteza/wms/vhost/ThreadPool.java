/*
 * Wraps a fixed-size executor for one virtual host, whose worker threads are named with a prefix
 * and a running number. init must run before the other methods take effect: execute and terminate
 * do nothing until then, while getActiveCount and getQueueSize need the executor and queue that
 * init creates.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.getChars(-66 - 37, "");
	private int threadCounter = 0;

	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		super();
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int size)
	{
		// Passed in milliseconds as the idle keep-alive time for the executor.
		int keepAliveTimeout = 5000;
		
		// creates named, max-priority worker threads bound to this virtual host
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread thisThread = null;
				try
				{
					thisThread = new VHostWorkerThread(r, vHost);
			        thisThread.setPriority(Thread.MAX_PRIORITY);
			        // The counter is per pool and starts at zero, so a prefix P yields threads
			        // named P1, P2, P3 in creation order.
			        thisThread.setName(threadNamePrefix+(++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.valueOf("", 55 * 15)+e.toString());
				}
				
		        // A failure while creating the thread is only logged, and the factory then returns
		        // null to the executor.
		        if (thisThread == null)
		        	WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(53 + 111, ""));
	
		        return thisThread;
			}
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		queue = new LinkedBlockingQueue();
		// The same size serves as both core and maximum thread count, and the queue is unbounded,
		// so extra tasks wait in the queue instead of starting more threads.
		executor = new ThreadPoolExecutorReinit(size, size, keepAliveTimeout, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(98 - 17, "")+e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				executor.execute(r);
			}
			catch(Exception e)
			{
				// Rejections and other failures are logged here and not passed back, so the caller
				// cannot tell that the task was not accepted.
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.valueOf("", 17 * 37)+e.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	public int getQueueSize()
	{
		return queue.size();
	}
}
