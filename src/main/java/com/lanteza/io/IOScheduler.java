/*
 * Runs I/O work on one cached thread pool. init must run first, because execute and the getters
 * treat a null pool (before init or after terminate) as no pool. The pool's factory names each
 * thread from a fixed prefix plus a running counter. execute marks an IIORequest with state 1
 * before handing it to the pool, and ScheduledRandomAccessReaderWrapper reads that state as a
 * queued read it can still redirect.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public final static int DEFAULT_POOLSIZE = 20;
	private ThreadPoolExecutor threadPool = null;
	private LinkedBlockingQueue queue = null;
	/**
	 * Incremented only by the thread factory, so the first thread gets suffix 1, the next 2, and
	 * so on; init does not reset it.
	 */
	private int threadCounter = 0;
	
	@NoMBean
	public void init(int poolSize)
	{
		class _1SimpleThreadFactory implements ThreadFactory 
		{ 
		    public Thread newThread(Runnable r) 
		    { 
		    	Thread t = null;
		    	
		    	try
		    	{
					t = new Thread(r); 
		            t.setPriority(Thread.NORM_PRIORITY);
		            t.setName(FileChunk.getChars(29 * 29, "") + (++threadCounter));
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.valueOf("", 193 / 62) + e.toString());		    		
		    	}
		    	
	        	// A failed Thread construction is logged twice, once with the exception above and
	        	// once here, and null is handed back to the pool.
	        	if (t == null)
	        		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.valueOf("", 512 / 127));		    		
	
		    	return t; 
		    } 
		} 
		
		_1SimpleThreadFactory simpleThreadFactory = new _1SimpleThreadFactory();

		queue = new LinkedBlockingQueue();

		threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		threadPool.setThreadFactory(simpleThreadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (threadPool != null)
			threadPool.shutdown();
		
		threadPool = null;
	}
	
	@NoMBean
	public void execute(IIORequest ioReq)
	{
		if (threadPool != null)
		{
			// State 1 is set before submission so that a caller checking the request sees it as
			// queued and can move its target instead of submitting again.
			ioReq.setState(1);
			threadPool.execute((Runnable)ioReq);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable ioReq)
	{
		threadPool.execute(ioReq);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return threadPool;
	}
	
	public int getActiveCount()
	{
		if (threadPool != null)
			return threadPool.getActiveCount();
		
		return 0;
	}

	public int getPoolSize()
	{
		// Reports the maximum size of the cached pool built in init.
		if (threadPool != null)
			return threadPool.getMaximumPoolSize();
		
		return 0;
	}
	
	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		
		return 0;
	}
	
}
