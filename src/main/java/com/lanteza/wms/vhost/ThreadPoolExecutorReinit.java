/*
 * A ThreadPoolExecutor whose afterExecute hook clears the running worker thread when that thread
 * implements IWorkerThreadClear, so state one task leaves on a reused thread does not reach the
 * next task; other threads are left as they are.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	// pooled worker threads are reused: drop the context of the last task
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// afterExecute runs on the worker that ran the task, so this is that worker.
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
